/*
 * Keeps server connection settings in the SERVER_CONFIGURATION table using Apache Commons DbUtils,
 * with each method opening its own QueryRunner on the DatabaseController data source. add flattens
 * the optional security, SASL and schema-registry settings into plain columns and then inserts or
 * updates. get, getAll and the private helpers rebuild ServerConfig objects, turning each column
 * group back into a nested config or null. Every SQLException is logged and swallowed: add and the
 * readers then return null, while the remove methods and clear return silently.
 */
package com.melrara.kadeck.api.server;

import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerRepository {
    private static final Logger log = LogManager.getLogger(ServerRepository.class);

    /**
     * The table name is formatted into the SQL text of each statement, while all row values are
     * bound as parameters.
     */
    public static String TABLE_NAME = "SERVER_CONFIGURATION";
    /**
     * Fixed id under which add stores the row when it is called with id -2.
     */
    public static final int EMBEDDED_CLUSTER_ID = 999999;

    /**
     * The id selects the action: -1 inserts a row with a database-assigned id, -2 inserts with
     * EMBEDDED_CLUSTER_ID, and any other value updates the row with that id. The returned config
     * is built from the arguments, not read back; a new server carries its generated id, the
     * embedded cluster -2.
     */
    public ServerConfig add(
        String name,
        String addresses,
        String schemareg,
        String type,
        int id,
        ServerConfig.SecurityConfig securityConfig,
        ServerConfig.SaslConfig saslConfig,
        ServerConfig.SchemaConfig schemaSecurity) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Each missing nested config turns its whole column group into NULLs. The readers
            // treat a NULL PROTOCOL, CONFIG or SCHEMA_USERINFO as an absent group and rebuild no
            // nested config for it.
            String ts_loc = securityConfig != null ? securityConfig.getTruststore_loc() : null;
            String ts_pass = securityConfig != null ? securityConfig.getTruststore_pass() : null;
            String ks_loc = securityConfig != null ? securityConfig.getKeystore_loc() : null;
            String ks_pass = securityConfig != null ? securityConfig.getKeystore_pass() : null;
            String ks_ppass = securityConfig != null ? securityConfig.getKeystore_privatepass() : null;
            String protocol = securityConfig != null ? securityConfig.getProtocol() : null;
            String config = saslConfig != null ? saslConfig.getConfig() : null;
            String mechanism = saslConfig != null ? saslConfig.getMechanism() : null;
            String schemaProtocol = schemaSecurity != null ? schemaSecurity.getProtocol() : null;
            String schemaUserinfo = schemaSecurity != null ? schemaSecurity.getUserinfo() : null;
            int result;
            if(id != -1 && id != -2) { // -1 inserts a new server, -2 inserts the embedded cluster
                // The update binds by position, so the column list given to the SET generator and
                // the value order in runner.update must match, and id must stay last for the WHERE
                // placeholder.
                String sql = String.format(
                    "UPDATE %s " +
                        DatabaseController.generateUpdateStatementsFromArguments("name,schemaregistry,address, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schema_protocol, schema_userinfo, contype") +
                        " WHERE id = ?", TABLE_NAME);
                // Here result is the number of affected rows, which is 0 when no row has that id.
                result = runner.update(
                    sql, name, schemareg, addresses, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schemaProtocol, schemaUserinfo, type, id);
            } else {
                if(id == -2){
                    String sql = String.format(
                        "INSERT INTO %s(id,name,schemaregistry,address, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schema_protocol, schema_userinfo, contype) " +
                            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE_NAME);
                    // The id is bound explicitly as EMBEDDED_CLUSTER_ID, so the database generates
                    // no key; result is the count that QueryRunner.execute reports.
                    result = runner.execute(
                        sql, EMBEDDED_CLUSTER_ID, name, schemareg, addresses, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schemaProtocol, schemaUserinfo, type);
                } else {
                    // The id column is left out, so the database supplies it; result holds that id.
                    String sql = String.format(
                        "INSERT INTO %s(name,schemaregistry,address, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schema_protocol, schema_userinfo, contype) " +
                            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", TABLE_NAME);
                    result = runner.insert(
                        sql, new ScalarHandler<Number>(), name, schemareg, addresses, ts_loc, ts_pass, ks_loc, ks_pass, ks_ppass, config, mechanism, protocol, schemaProtocol, schemaUserinfo, type).intValue();
                }
            }
            // Only an insert with -1 takes its id from result. For example, a generated key of 7
            // gives a config with id 7, while an update keeps the id that was passed in.
            ServerConfig serverConfig = new ServerConfig(addresses, name, schemareg, type, id == -1 ? result : id, securityConfig, saslConfig, schemaSecurity);
            log.debug("{} statement affected {} records", id == -1 ? "INSERT" : "UPDATE", result);
            return serverConfig;
        } catch (SQLException e) {
            log.error(e);
        }
        // Reached only after a logged SQLException.
        return null;
    }

    public void remove(int id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Deleting an id that is not present changes nothing and logs a count of 0.
            int count = runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME), id);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    public void remove(String name) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Every row carrying that name is deleted, not only the first one.
            int count = runner.update(String.format("DELETE FROM %s WHERE NAME = ?", TABLE_NAME), name);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    public ServerConfig get(int id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // The handler reads at most the first row, and an empty result set maps to null
            // instead of throwing.
            ServerConfig config = runner.query(
                String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME),
                (rs) -> {
                    if (rs.next()) {
                        return new ServerConfig(
                            rs.getString("ADDRESS"),
                            rs.getString("NAME"),
                            rs.getString("SCHEMAREGISTRY"),
                            rs.getString("CONTYPE"),
                            rs.getInt("ID"),
                            securityConfig(rs),
                            saslConfig(rs),
                            schemaSecurity(rs));
                    } else {
                        return null;
                    }
                },
                id);
            // The logged count is only 1 or 0, inferred from whether the handler built a config.
            log.debug("SELECT statement affected {} records", config != null ? 1 : 0);
            return config;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * A schema config is rebuilt only when userinfo is present and the protocol is not NONE in any
     * letter case. For example, protocol "none" with userinfo set yields null, which also hides
     * the NONE default that ServerService.post stores.
     */
    private ServerConfig.SchemaConfig schemaSecurity(ResultSet rs) throws SQLException {
        if (rs.getString("SCHEMA_USERINFO") != null && !rs.getString("SCHEMA_PROTOCOL").equalsIgnoreCase("NONE")) {
            return new ServerConfig.SchemaConfig(rs.getString("SCHEMA_PROTOCOL"), rs.getString("SCHEMA_USERINFO"));
        } else {
            return null;
        }
    }

    /**
     * Only the CONFIG column decides whether a SASL config exists; MECHANISM is copied even when
     * it is null.
     */
    private ServerConfig.SaslConfig saslConfig(ResultSet rs) throws SQLException {
        if (rs.getString("CONFIG") != null) {
            return new ServerConfig.SaslConfig(rs.getString("CONFIG"), rs.getString("MECHANISM"));
        } else {
            return null;
        }
    }

    /**
     * Only PROTOCOL decides whether a security config exists; the truststore and keystore columns
     * are copied as they are, nulls included.
     */
    private ServerConfig.SecurityConfig securityConfig(ResultSet rs) throws SQLException {
        if (rs.getString("PROTOCOL") != null) {
            return new ServerConfig.SecurityConfig(rs.getString("TS_LOC"), rs.getString("TS_PASS"), rs.getString("KS_LOC"), rs.getString("KS_PASS"), rs.getString("KS_PPASS"), rs.getString("PROTOCOL"));
        } else {
            return null;
        }
    }

    public ServerConfig get(String name) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // When several rows share the name, only the first row the database returns is mapped.
            ServerConfig config = runner.query(
                String.format("SELECT * FROM %s WHERE NAME = ?", TABLE_NAME),
                (rs) -> {
                    if (rs.next()) {
                        return new ServerConfig(
                            rs.getString("ADDRESS"),
                            rs.getString("NAME"),
                            rs.getString("SCHEMAREGISTRY"),
                            rs.getString("CONTYPE"),
                            rs.getInt("ID"),
                            securityConfig(rs),
                            saslConfig(rs),
                            schemaSecurity(rs));
                    } else {
                        return null;
                    }
                }, name);
            log.debug("SELECT statement affected {} records", config != null ? 1 : 0);
            return config;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public List<ServerConfig> getAll() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Each row is mapped the same way as in get, so an empty table gives an empty list,
            // not null.
            List<ServerConfig> result = runner.query(
                String.format("SELECT * FROM %s", TABLE_NAME), (rs) -> {
                    List<ServerConfig> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new ServerConfig(
                            rs.getString("ADDRESS"),
                            rs.getString("NAME"),
                            rs.getString("SCHEMAREGISTRY"),
                            rs.getString("CONTYPE"),
                            rs.getInt("ID"),
                            securityConfig(rs),
                            saslConfig(rs),
                            schemaSecurity(rs)));
                    }
                    return list;
                });
            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        // null comes back only after a failed query; callers that stream the result directly get
        // no list in that case.
        return null;
    }

    public void clear() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Removes every server row at once; the affected count is logged as a long.
            long count = runner.update(String.format("DELETE FROM %s", TABLE_NAME));
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }
}

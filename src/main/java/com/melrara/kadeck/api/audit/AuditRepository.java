/*
 * Stores and reads audit entries in the AUDIT table through a Commons DbUtils QueryRunner on
 * DatabaseController's data source. add inserts one row; getAll and the three get overloads return
 * entries newest first, filtered by user, by an upper timestamp bound, or both, each mapped
 * through createListFromResultSet. Every method catches SQLException, logs it and returns null, or
 * returns nothing in the case of clear, so callers must check for null rather than catch.
 */
package com.melrara.kadeck.api.audit;

import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuditRepository {
    private static final Logger log = LogManager.getLogger(AuditRepository.class);

    /**
     * Public and not final; every statement reads it at call time through String.format, so
     * assigning it changes the table for all later queries.
     */
    public static String TABLE_NAME = "AUDIT";

    /**
     * Reads every remaining row in cursor order, so the query's ORDER BY decides the list order;
     * an empty result set yields an empty list, not null.
     */
    private static List<AuditEntry> createListFromResultSet(ResultSet rs) throws SQLException {
        List<AuditEntry> list = new ArrayList<>();
        while(rs.next()) {
            list.add(new AuditEntry(
                    rs.getLong("ID"),
                    rs.getString("TITLE"),
                    rs.getString("DETAIL"),
                    rs.getString("USERNAME"),
                    rs.getLong("TIMESTAMP")
            ));
        }
        return list;
    }

    /**
     * Reads only the first row and returns null when the result set is empty.
     */
    private static AuditEntry createItemFromResultSet(ResultSet rs) throws SQLException {
        if(!rs.next()) {
            return null;
        }

        return new AuditEntry(
                rs.getLong("ID"),
                rs.getString("TITLE"),
                rs.getString("DETAIL"),
                rs.getString("USERNAME"),
                rs.getLong("TIMESTAMP")
        );
    }

    /**
     * Adds an audit entry.
     *
     * @return the added entry with id -1, or null on error
     */
    public AuditEntry add(String title, String detail, String user, long timestamp) {
        String statement;
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // ID is left out of the column list, so its value depends on the table definition.
            statement = String.format("INSERT INTO %s(TITLE,DETAIL,USERNAME,TIMESTAMP) VALUES(?,?,?,?)", TABLE_NAME);
            int result =
                    runner.execute(statement, title, detail, user, timestamp);

            log.debug("INSERT statement affected {} records", result);

            // The generated ID is not read back, so the returned entry always carries -1 together
            // with the caller's values.
            return new AuditEntry(-1L, title, detail, user, timestamp);
        } catch (SQLException e) {
            log.error("Error while adding audit entry", e);
        }

        return null;
    }

    public void clear() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // No WHERE clause, so every audit row is deleted.
            long count = runner.update(String.format("DELETE FROM %s", TABLE_NAME));
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error("Error while clearing AuditRepository", e);
        }
    }

    public List<AuditEntry> getAll(long limit) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // Unlike the other queries, limit is written into the SQL text rather than bound;
            // since it is a long, it can only render as an integer, e.g. "LIMIT 1000".
            List<AuditEntry> result = runner.query(String.format("SELECT * FROM %s ORDER BY TIMESTAMP DESC LIMIT %s", TABLE_NAME, limit), AuditRepository::createListFromResultSet);

            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error("Error while retrieving audit logs", e);
        }

        return null;
    }

    public List<AuditEntry> get(long timeStamp, long limit) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // The timestamp is an exclusive upper bound: passing the oldest timestamp of a
            // previous page, say 1700, returns entries at 1699 and earlier, so rows with exactly
            // 1700 are not returned again.
            List<AuditEntry> result =
                    runner.query(String.format("SELECT * FROM %s WHERE TIMESTAMP < ? ORDER BY TIMESTAMP DESC LIMIT ?", TABLE_NAME),
                            AuditRepository::createListFromResultSet,
                            timeStamp,
                            limit
                    );

            // The null check only guards the log line; the result is returned as it is.
            log.debug("SELECT statement affected {} records", result != null ? result.size() : 0);

            return result;
        } catch (SQLException e) {
            log.error("Error while retrieving audit logs", e);
        }

        return null;
    }

    public List<AuditEntry> get(long timeStamp, String user, long limit) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // Same paging as above, with an exact match on the user name added.
            List<AuditEntry> result =
                    runner.query(String.format("SELECT * FROM %s WHERE TIMESTAMP < ? AND USERNAME = ? ORDER BY TIMESTAMP DESC LIMIT ?", TABLE_NAME),
                            AuditRepository::createListFromResultSet,
                            timeStamp,
                            user,
                            limit
                    );

            log.debug("SELECT statement affected {} records", result != null ? result.size() : 0);

            return result;
        } catch (SQLException e) {
            log.error("Error while retrieving audit logs", e);
        }

        return null;
    }

    public List<AuditEntry> get(String user, long limit) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            // Filters by user only, newest first, with no timestamp bound.
            List<AuditEntry> result =
                    runner.query(String.format("SELECT * FROM %s WHERE USERNAME = ? ORDER BY TIMESTAMP DESC LIMIT ?", TABLE_NAME),
                            AuditRepository::createListFromResultSet,
                            user,
                            limit
                    );

            log.debug("SELECT statement affected {} records", result != null ? result.size() : 0);

            return result;
        } catch (SQLException e) {
            log.error("Error while retrieving audit logs", e);
        }

        return null;
    }
}

/*
 * Stores one credential row per user id, with its password and mode, in a database table. Each
 * method opens a QueryRunner on the shared data source. An SQLException is logged instead of
 * thrown, so failures reach callers only as null results or not at all.
 */
package com.melrara.kadeck.api.user;

import com.melrara.kadeck.auth.model.UserCredential;
import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CredentialRepository {

    private static final Logger log = LogManager.getLogger(CredentialRepository.class);

    public static String TABLE_NAME = "USER_CREDENTIAL";

    public void remove(String user_id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME), user_id);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Replaces a credential by deleting the user's row and then inserting, as two separate
     * statements; if the insert fails, the old row has already been removed and null is returned.
     */
    public UserCredential add(UserCredential credential) {
        remove(credential.getUserid());
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            String sql = String.format("INSERT INTO %s(id, password, mode) VALUES(?,?,?)",
                    TABLE_NAME);
            int result = runner.execute(sql, credential.getUserid(), credential.getPassword(),
                    credential.getMode());
            log.debug("INSERT statement affected {} records", result);
            return credential;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Returns null both when no row matches and when the query fails, so a caller cannot tell the
     * two apart; only the first matching row is read.
     */
    public UserCredential get(String user_id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            UserCredential credential = runner.query(String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME), rs -> {
                if (!rs.next()) return null;
                return fromResultSet(rs);
            }, user_id);
            log.debug("SELECT statement affected {} records", credential != null ? 1 : 0);
            return credential;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public void clear() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s", TABLE_NAME));
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * The password is returned exactly as stored, with no transformation here.
     */
    private UserCredential fromResultSet(ResultSet rs) throws SQLException {
        return new UserCredential(
           rs.getString("ID"),
           rs.getString("PASSWORD"),
           rs.getString("MODE")
        );
    }
}

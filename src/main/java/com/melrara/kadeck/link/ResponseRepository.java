/*
 * Stores one licence response string in a fixed row of a database table and reads it back. Each
 * call builds a QueryRunner over the shared DatabaseController data source. save replaces the row
 * and load returns it as an Optional. SQL failures are logged and never thrown, so callers see a
 * failed load as an empty result.
 */
package com.melrara.kadeck.link;

import com.melrara.kadeck.database.DatabaseController;

import java.sql.SQLException;
import java.util.Optional;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the last signed licence response, as received, in one row.
 */
public class ResponseRepository {

    private static final Logger log = LogManager.getLogger(ResponseRepository.class);

    /**
     * The table name is formatted into the SQL text rather than bound as a parameter.
     */
    public static String TABLE_NAME = "LICENCE_RESPONSE";
    /**
     * Both methods use this id, so this class keeps at most one row.
     */
    private static final int ROW_ID = 1;

    public void save(String response) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // The delete and insert run as one statement string, and the id is bound twice before
            // the response, so saving again overwrites the earlier row instead of failing on the
            // key.
            runner.execute(String.format("DELETE FROM %1$s WHERE ID = ?; INSERT INTO %1$s(ID, RESPONSE) VALUES(?,?);",
                    TABLE_NAME), ROW_ID, ROW_ID, response);
        } catch (SQLException e) {
            // The error is only logged, so the caller cannot tell that the save failed.
            log.error(e);
        }
    }

    public Optional<String> load() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Read with getString: a TEXT column comes back as a Clob from H2.
            return Optional.ofNullable(runner.query(String.format("SELECT RESPONSE FROM %s WHERE ID = ?", TABLE_NAME),
                    rs -> rs.next() ? rs.getString("RESPONSE") : null, ROW_ID));
        } catch (SQLException e) {
            log.error(e);
            // A failed query gives the same result as a missing row.
            return Optional.empty();
        }
    }
}

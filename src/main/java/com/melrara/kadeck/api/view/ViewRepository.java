package com.melrara.kadeck.api.view;

import com.melrara.kadeck.database.DatabaseController;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonValue;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores topic views in the VIEW table. Every method catches SQLException and only logs it, so
 * failed reads return null rather than an empty list, and failed writes pass silently.
 */
public class ViewRepository {
    private static final Logger log = LogManager.getLogger(ViewRepository.class);
    /**
     * This name is formatted directly into every SQL string. The field is public and not final, so
     * reassigning it redirects all later statements.
     */
    public static String TABLE_NAME = "VIEW";

    /**
     * Builds one view per row. CONFIGURATION must hold non-null JSON text, otherwise the
     * StringReader or the JSON reader throws.
     */
    private static List<TopicView> createListFromResultSet(final ResultSet rs) throws SQLException {
        List<TopicView> list = new ArrayList<>();
        // move on to the next row.  Will return false if no more row left
        // to iterate
        while (rs.next()) {
            list.add(new TopicView(
                // map db columns to view object
                rs.getInt("ID"),
                rs.getString("TOPIC"),
                rs.getString("NAME"),
                Json.createReader(new StringReader(rs.getString("CONFIGURATION"))).read(),
                rs.getBoolean("ISDEFAULT"),
                rs.getInt("SERVER"),
                rs.getString("DESCRIPTION"),
                rs.getString("AUTHOR"),
                rs.getString("LASTUSER"),
                rs.getLong("CREATEDAT"),
                rs.getLong("UPDATEDAT")
            ));
        }

        return list;
    }

    /**
     * Returns null when the result is empty. Only the first row is read, and any further rows are
     * ignored.
     */
    private static TopicView createTopicViewFromResultSet(final ResultSet rs) throws SQLException {
        if (!rs.next()) {
            return null;
        }

        return new TopicView(
            // map db columns to view object
            rs.getInt("ID"),
            rs.getString("TOPIC"),
            rs.getString("NAME"),
            Json.createReader(new StringReader(rs.getString("CONFIGURATION"))).read(),
            rs.getBoolean("ISDEFAULT"),
            rs.getInt("SERVER"),
            rs.getString("DESCRIPTION"),
            rs.getString("AUTHOR"),
            rs.getString("LASTUSER"),
            rs.getLong("CREATEDAT"),
            rs.getLong("UPDATEDAT")
        );
    }

    /**
     * Adds a new view to the table
     *
     * @param id              Primary key / -1 -> ID is autoincremented
     * @param topic           Name of target topic
     * @param name            Name of the view
     * @param configuration   Configuration to store for the view
     * @param isDefault       Is view the default view for the target topic
     * @param serverConfigId  Id of the host configuration we can reach the topic
     * @param description     a view description
     * @param author          the author of the view
     * @param lastUser        the user editing the view
     * @param createdAt       timestamp of view creation
     * @param updatedAt       timestamp of view update
     *
     * @return the topic view object
     */
    public TopicView add(int id, String topic, String name, JsonValue configuration, boolean isDefault, int serverConfigId, String description, String author, String lastUser, long createdAt, long updatedAt) {
        try {
            // The argument order in both statements must follow this column list. The UPDATE
            // builds its SET clause from it and binds id last, for the WHERE.
            String columns = "TOPIC, NAME, CONFIGURATION, ISDEFAULT, SERVER, DESCRIPTION, AUTHOR, LASTUSER, CREATEDAT, UPDATEDAT";
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int result;

            // we should create a new row
            if (id == -1) {
                // id -1 inserts a new row and lets the database assign ID; result holds that id. Any
                // other id overwrites all ten columns of that row.
                result = runner.insert(String.format("INSERT INTO %1$s(%2$s) VALUES(?,?,?,?,?,?,?,?,?,?)", TABLE_NAME, columns), new ScalarHandler<Number>(),
                        topic, name, configuration.toString(), isDefault, serverConfigId, description, author, lastUser, createdAt, updatedAt).intValue();
            } else {
                // we are updating an existing row
                result = runner.update(String.format("UPDATE %1$s %2$s WHERE ID = ?", TABLE_NAME,
                        DatabaseController.generateUpdateStatementsFromArguments(columns)),
                topic, name, configuration.toString(), isDefault, serverConfigId, description, author, lastUser, createdAt, updatedAt, id);
            }

            log.debug("{} statement affected {} records", id == -1 ? "INSERT" : "UPDATE", result);

            // The returned view mirrors the arguments rather than re-reading the row, so an insert
            // yields the assigned id, and an update of an unknown id still returns a view.
            return new TopicView(id == -1 ? result : id, topic, name, configuration, isDefault, serverConfigId, description, author, lastUser, createdAt, updatedAt);
        } catch (SQLException e) {
            log.error(e);
        }

        return null;
    }

    /**
     * Removes all topic views
     */
    public void clear() {
        // Removes every view for every server.
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // remove all rows
            long count = runner.update(String.format("DELETE FROM %s", TABLE_NAME));

            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Lists all views from the table
     * @return A list of all views
     */
    public List<TopicView> getAll() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            List<TopicView> result = runner.query(String.format("SELECT * FROM %s", TABLE_NAME), (ResultSet rs) -> createListFromResultSet(rs));

            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
            // Returns null instead of an empty list when the query fails.
            return null;
        }
    }

    /**
     * Removes one view from the table
     * @param id view id
     */
    public void remove(long id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // remove the row with the given id
            int count = runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME), id);

            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Removes one view from the table by its name
     * @param name          the name of the view
     * @param serverConfigId the id of the server
     */
    public void remove(String name, int serverConfigId) {
        // Deletes by name and server only, so views with the same name on other topics of that
        // server are removed too.
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // remove the rows matching name and server
            int count = runner.update(String.format("DELETE FROM %s WHERE NAME = ? AND SERVER = ?", TABLE_NAME), name, serverConfigId);

            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Return a single view
     *
     * @return The view (when existing)
     */
    public TopicView get(long id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            TopicView result = runner.query(String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME), (ResultSet rs) -> createTopicViewFromResultSet(rs), id);

            log.debug("SELECT statement affected {} records", result != null ? 1 : 0);

            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Return a single view
     *
     * @return The view (when existing)
     */
    public TopicView get(String name, String topicName, long serverConfigId) {
        // LIMIT 1 makes sure at most one row comes back even when the name repeats.
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            TopicView result = runner.query(String.format("SELECT * FROM %s WHERE NAME = ? AND SERVER = ? AND TOPIC = ? LIMIT 1", TABLE_NAME),
                (ResultSet rs) -> createTopicViewFromResultSet(rs), name, serverConfigId, topicName);

            log.debug("SELECT statement affected {} records", result != null ? 1 : 0);

            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Return the default view for a topic
     *
     * @return The view (when existing)
     */
    public TopicView getDefaultByTopic(String topicName, long serverConfigId) {
        // There is no ORDER BY, so if several defaults exist, whichever row the database returns
        // first is used.
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            TopicView result = runner.query(String.format("SELECT * FROM %s WHERE TOPIC = ? AND ISDEFAULT = TRUE AND SERVER = ?", TABLE_NAME),
                    (ResultSet rs) -> createTopicViewFromResultSet(rs), topicName, serverConfigId);

            log.debug("SELECT statement affected {} records", result != null ? 1 : 0);

            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Return all views for a topic
     *
     * @return A list containing all views for the topic
     */
    public List<TopicView> getAllByTopic(String topicName, long serverConfigId) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            List<TopicView> result = runner.query(String.format("SELECT * FROM %s WHERE TOPIC = ? AND SERVER = ?", TABLE_NAME),
                (ResultSet rs) -> createListFromResultSet(rs), topicName, serverConfigId);

            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Return all views for a server
     *
     * @return A list containing all views for the server
     */
    public List<TopicView> getAll(long serverConfigId) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // select query
            List<TopicView> result = runner.query(String.format("SELECT * FROM %s WHERE SERVER = ?", TABLE_NAME),
                    (ResultSet rs) -> createListFromResultSet(rs), serverConfigId);

            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }
}

package com.melrara.kadeck.api.role;

import com.melrara.kadeck.api.group.GroupRepository;
import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.database.DatabaseController;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonException;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each method opens a QueryRunner on the shared DataSource. An SQLException is logged and turned
 * into a null return, or into nothing for void methods, and is never thrown. The rights of a role
 * are stored as a JSON array in the column RIGHTS.
 */
public class RoleRepository {

    /** Logger */
    private final static Logger log = LogManager.getLogger(RoleRepository.class);

    /** role table name, created by Application.initDatabase */
    private static final String TABLE_NAME = "ROLE";

    /**
     * Returns the role with given id.
     * @param roleid ID of the role
     * @return Role or null
     */
    public Role get(int roleid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Role role = runner.query(
                    String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME),
                    rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        return fromResultSet(rs);
                    },
                    roleid
            );

            log.debug("SELECT statement affected {} records", (role != null ? 1 : 0));
            return role;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns all roles.
     * @return List of roles, empty if there are none, or null on failure.
     */
    public List<Role> getAll() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<Role> result = runner.query(
                    String.format("SELECT * FROM %s ORDER BY ID", TABLE_NAME),
                    rs -> {
                        List<Role> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(fromResultSet(rs));
                        }
                        return list;
                    }
            );

            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns the roles with the given IDs. Null and repeated IDs are ignored, unknown ones give
     * no role.
     * @param roleIds IDs of the roles, may be null
     * @return List of roles, never null (empty on failure).
     */
    public List<Role> getAll(List<Integer> roleIds) {
        if (roleIds == null)
            return new ArrayList<>();

        List<Integer> ids = roleIds.stream()
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        if (ids.isEmpty())
            return new ArrayList<>();

        // One placeholder per ID, e.g. "?,?,?" for three IDs.
        String placeholders = ids.stream().map(id -> "?").collect(Collectors.joining(","));

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<Role> result = runner.query(
                    String.format("SELECT * FROM %s WHERE ID IN (%s) ORDER BY ID", TABLE_NAME, placeholders),
                    rs -> {
                        List<Role> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(fromResultSet(rs));
                        }
                        return list;
                    },
                    ids.toArray()
            );

            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
            return new ArrayList<>();
        }
    }

    /**
     * Adds a new role. createdAt is stored as given, null rights become an empty list.
     * @param role Role to be created.
     * @return Created role with the generated ID, or null on failure.
     */
    public Role add(Role role) {
        try {
            log.info("Creating role {}", role.getName());
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            String sql = String.format("INSERT INTO %s(name, description, createdat, rights) VALUES(?,?,?,?)", TABLE_NAME);
            Number id = runner.insert(sql, new ScalarHandler<Number>(),
                    role.getName(),
                    role.getDescription(),
                    role.getCreatedAt(),
                    rightsToJson(role.getRights()));
            if (id == null) {
                log.error("No ID generated for role {}", role.getName());
                return null;
            }
            role.setId(id.intValue());
            if (role.getRights() == null)
                role.setRights(new ArrayList<>());

            log.debug("INSERT statement created role {}", role.getId());
            return role;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Updates name, description and rights of a role; createdAt stays as stored.
     * @param role Role (with new values) to be updated.
     * @return The role as given, or null on failure or if no role has its ID.
     */
    public Role update(Role role) {
        try {
            log.info("Updating role {}", role.getName());
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            String sql = String.format("UPDATE %s " + DatabaseController.generateUpdateStatementsFromArguments("name, description, rights") + " WHERE id = ?", TABLE_NAME);
            int count = runner.update(sql,
                    role.getName(),
                    role.getDescription(),
                    rightsToJson(role.getRights()),
                    role.getId());

            log.debug("UPDATE statement affected {} records", count);
            return count > 0 ? role : null;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Deletes a role and its assignments to users and groups.
     * @param roleid ID of the role to be deleted.
     */
    public void remove(int roleid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE ROLEID = ?", UserRepository.TABLE_NAME_USER_ROLE), roleid);
            count += runner.update(String.format("DELETE FROM %s WHERE ROLEID = ?", GroupRepository.TABLE_NAME_GROUP_ROLE), roleid);
            count += runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME), roleid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Maps a ResultSet entry to a model object. Works on joined rows whose role columns are all
     * NULL as well: such a role has ID 0 and no rights.
     * @param resultSet Entry
     * @return Role object
     * @throws SQLException if resultSet is not readable.
     */
    public static Role fromResultSet(ResultSet resultSet) throws SQLException {
        return new Role(
                resultSet.getInt("ID"),
                resultSet.getString("NAME"),
                resultSet.getString("DESCRIPTION"),
                rightsFromJson(resultSet.getString("RIGHTS")),
                resultSet.getLong("CREATEDAT")
        );
    }

    /**
     * Null rights are stored as an empty array.
     */
    private static String rightsToJson(List<Right> rights) {
        JsonArrayBuilder array = Json.createArrayBuilder();
        if (rights != null) {
            rights.stream()
                    .filter(Objects::nonNull)
                    .map(right -> right.toJson(Json.createObjectBuilder()))
                    .forEach(array::add);
        }
        return array.build().toString();
    }

    /**
     * NULL, empty or unreadable text gives an empty list.
     */
    private static List<Right> rightsFromJson(String text) {
        List<Right> rights = new ArrayList<>();
        if (text == null || text.isBlank())
            return rights;

        try {
            JsonArray array = Json.createReader(new StringReader(text)).readArray();
            for (JsonValue value : array) {
                if (value.getValueType() != JsonValue.ValueType.OBJECT)
                    continue;
                JsonObject object = value.asJsonObject();
                rights.add(new Right(
                        object.getString("action", null),
                        object.getString("resource", null),
                        object.getString("effect", null)));
            }
        } catch (JsonException | IllegalStateException e) {
            log.error("Cannot read rights {}", text, e);
        }
        return rights;
    }
}

package com.melrara.kadeck.api.group;

import com.melrara.kadeck.api.group.model.Group;
import com.melrara.kadeck.api.role.RoleRepository;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each method opens a QueryRunner on the shared DataSource. An SQLException is logged and turned
 * into a null return, or into nothing for void methods, and is never thrown. For list queries,
 * null means failure and an empty list means no rows.
 */
public class GroupRepository {

    /** Logger */
    private final static Logger log = LogManager.getLogger(GroupRepository.class);

    /** group table names */
    public static String TABLE_NAME_GROUP = "GROUP_TABLE";
    public static String TABLE_NAME_USER_GROUP = "GROUP_USER_ASSIGNMENT";
    public static String TABLE_NAME_GROUP_ROLE = "GROUP_ROLE_ASSIGNMENT";


    /**
     * Returns a group with given id.
     * @param groupid ID of the group
     * @return Group or null
     */
    public Group getGroupById(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Group group = runner.query(
                    String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME_GROUP),
                    rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        return fromResultSet(rs);
                    },
                    groupid
            );

            log.debug("SELECT statement affected {} records", (group != null ? 1 : 0));
            return group;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns all entries of group table.
     * @return List of groups or EmptyList if no entries are available.
     */
    public List<Group> getAll() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<Group> result = runner.query(
                    String.format("SELECT * FROM %s", TABLE_NAME_GROUP),
                    rs -> {
                        List<Group> list = new ArrayList<>();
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
     * Returns all entries of group table of a certain user.
     * Retrieves the entries from the assignment table and JOINS the group table.
     * @param userid User ID
     * @return List of groups or EmptyList if no entries are available.
     */
    public List<Group> getAllByUser(String userid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<Group> result = runner.query(
                    String.format("SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.GROUPID = %2$s.ID WHERE %1$s.USERID = ?",
                            TABLE_NAME_USER_GROUP,
                            TABLE_NAME_GROUP),
                    rs -> {
                        List<Group> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(fromResultSet(rs));
                        }
                        return list;
                    },
                    userid
            );

            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns the IDs of the users of the group.
     * @param groupid Group ID which is queried
     * @return List of user IDs or null
     */
    public List<String> getGroupMembers(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<String> result = runner.query(
                    String.format("SELECT * FROM %s WHERE GROUPID = ?", TABLE_NAME_USER_GROUP), new ColumnListHandler<>("USERID"), groupid
            );

            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Receives all users and groups assignments.
     * @return Map from GroupID to list of users.
     */
    public Map<Integer, List<User>> getGroupMembers() {
        // The map is filled inside the handler, and the query's own return value is ignored.
        // Groups without assignment rows are absent from the map. The logged count is the number
        // of groups, not rows.
        HashMap<Integer, List<User>> usersPerGroup = new HashMap<>();

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            runner.query(
                    String.format("SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.USERID = %2$s.ID",
                            TABLE_NAME_USER_GROUP,
                            UserRepository.TABLE_NAME
                    ),
                    rs -> {
                        while (rs.next()) {
                            int groupid = rs.getInt("GROUPID");
                            if (!usersPerGroup.containsKey(groupid))
                                usersPerGroup.put(groupid, new ArrayList<>());

                            List<User> users = usersPerGroup.get(groupid);
                            users.add(UserRepository.fromResultSet(rs));
                            usersPerGroup.put(groupid, users);
                        }
                        return usersPerGroup;
                    }
            );

            log.debug("SELECT statement affected {} records", usersPerGroup.size());
            return usersPerGroup;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Deletes a group.
     * @param groupid ID of group which will be deleted.
     */
    public void deleteGroup(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME_GROUP), groupid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Clears all tables.
     */
    public void clear() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Three separate statements. If one fails, the later ones are skipped and the count is
            // not logged.
            int count = runner.update(String.format("DELETE FROM %s", TABLE_NAME_GROUP));
            count += runner.update(String.format("DELETE FROM %s", TABLE_NAME_GROUP_ROLE));
            count += runner.update(String.format("DELETE FROM %s", TABLE_NAME_USER_GROUP));
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Updates a group in the Database.
     * All assignments needs to be managed manually.
     * @param group Group (with new values) to be updated.
     * @return Updated group.
     */
    public Group update(Group group) {
        return add(group, true);
    }

    /**
     * Adds a new group to Database.
     * All assignments needs to be managed manually.
     * @param group Group to be created.
     * @return Created group (ID is copied).
     */
    public Group add(Group group) {
        return add(group, false);
    }

    /**
     * Insert stores name, description and createdAt, then copies the generated key into the group.
     * Update writes only name and description by ID, leaving createdAt and assignments as they
     * were. It returns the group even when no row had that ID, which is why callers check
     * existence first.
     */
    private Group add(Group group, boolean update) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int result;
            if (!update) {
                log.info("Creating group {}", group.getName());
                String sql = String.format("INSERT INTO %s(name, description, createdat) VALUES(?,?,?)", TABLE_NAME_GROUP);
                // The generated key must come back as an Integer for the assignment to int to
                // succeed.
                result = runner.insert(sql, new ScalarHandler<>(),
                        group.getName(),
                        group.getDescription(),
                        group.getCreatedAt());
                group.setId(result);
            } else {
                log.info("Updating group {}", group.getName());
                // Parameters are bound as name, description, id, so the generated SET part must
                // list exactly name and then description.
                String sql = String.format("UPDATE %s " + DatabaseController.generateUpdateStatementsFromArguments("name, description") + " WHERE id = ?", TABLE_NAME_GROUP);
                result = runner.update(sql,
                        group.getName(),
                        group.getDescription(),
                        group.getId());

            }

            log.debug("{} statement affected {} records", (!update ? "INSERT" : "UPDATE"), result);
            return group;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Maps a ResultSet entry to a model object.
     * Roles and Users need to be managed manually.
     * @param resultSet Entry
     * @return Group object
     * @throws SQLException if resultSet is not readable.
     */
    public Group fromResultSet(ResultSet resultSet) throws SQLException {
        // Columns are read by label. In the joined queries these labels must resolve to the group
        // table's columns. Users and roles stay null until a caller fills them.
        return new Group(
            resultSet.getInt("ID"),
            resultSet.getString("NAME"),
            resultSet.getString("DESCRIPTION"),
            resultSet.getLong("CREATEDAT"),
            null, // User
            null  // Role
        );
    }

    //#region roles_assignment
    /**
     * Returns IDs of all roles assigned to a group.
     * @param groupid Group ID to be queried.
     * @return List of IDs or null.
     */
    public List<Integer> getRoles(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<Integer> result = runner.query(
                    String.format("SELECT * FROM %s WHERE GROUPID = ?", TABLE_NAME_GROUP_ROLE), new ColumnListHandler<>("ROLEID"), groupid);

            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Deletes all role assignments of a group.
     * @param groupid Group to be cleaned.
     */
    public void deleteRoleAssignments(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE GROUPID = ?", TABLE_NAME_GROUP_ROLE), groupid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Deletes all users assignments of a group.
     * @param groupid Group
     */
    public void deleteUserAssignments(int groupid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE GROUPID = ?", TABLE_NAME_USER_GROUP), groupid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Adds all roles to a group in the database.
     * @param groupId Group to get roles
     * @param roleIds IDs of roles to assign to groups.
     */
    public void addRoles(final int groupId, final List<Integer> roleIds) {
        // A null or empty list returns early, so an empty batch is never sent. Duplicate IDs are
        // inserted as given.
        if (roleIds == null || roleIds.size() < 1)
            return;

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Object[][] params = roleIds.stream()
                    .map(roleId -> new Object[]{groupId, roleId})
                    .toArray(Object[][]::new);

            String sql = String.format("INSERT INTO %s(GROUPID, ROLEID) VALUES(?,?)", TABLE_NAME_GROUP_ROLE);
            runner.insertBatch(sql, new ScalarHandler<>(), params);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Adds all users to a group in the database.
     * @param groupId Group to get users
     * @param userIDs IDs of users to assign to the group.
     */
    public void addUsers(final int groupId, final List<String> userIDs) {
        // A null or empty list returns early. All user IDs go to the database as one batch.
        if (userIDs == null || userIDs.size() < 1)
            return;

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Object[][] params = userIDs.stream()
                    .map(userId -> new Object[]{groupId, userId})
                    .toArray(Object[][]::new);

            String sql = String.format("INSERT INTO %s(GROUPID, USERID) VALUES(?,?)", TABLE_NAME_USER_GROUP);
            runner.insertBatch(sql, new ScalarHandler<>(), params);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Writes (GROUPID, USERID) pairs for one user. Existing assignments of the user are kept, so
     * call deleteGroupAssignmentsOfUser first to replace them.
     */
    public void addGroupAssignmentsForUser(String userid, List<Integer> groupids) {
        if (groupids == null || groupids.size() < 1)
            return;

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Object[][] params = groupids.stream()
                    .map(groupid -> new Object[]{groupid, userid})
                    .toArray(Object[][]::new);

            String sql = String.format("INSERT INTO %s(GROUPID, USERID) VALUES(?,?)", TABLE_NAME_USER_GROUP);
            runner.insertBatch(sql, new ScalarHandler<>(), params);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    public void deleteGroupAssignmentsOfUser(String userid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE USERID = ?", TABLE_NAME_USER_GROUP), userid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Same table and pairs as addGroupAssignmentsForUser, with the columns listed in the other
     * order.
     */
    public void assignGroupsToUser(String userid, List<Integer> groupids) {
        if (groupids == null || groupids.size() < 1)
            return;

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            Object[][] params = groupids.stream()
                .map(groupid -> new Object[]{userid, groupid})
                .toArray(Object[][]::new);

            String sql = String.format("INSERT INTO %s(USERID, GROUPID) VALUES(?,?)", TABLE_NAME_USER_GROUP);
            runner.insertBatch(sql, new ScalarHandler<>(), params);
        } catch (SQLException e) {
            log.error(e);
        }
    }
    //#endregion

    //#region General
    /**
     * Returns all role assignments.
     * @return GroupID to List(Roles)
     */
    public Map<Integer, List<Role>> getRoles() {
        // Keyed by GROUPID. Groups without role assignments are absent, and an assignment whose
        // ROLEID has no row in ROLE yields a Role built from NULL columns.
        HashMap<Integer, List<Role>> rolesPerGroup = new HashMap<>();

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            runner.query(
                    String.format("SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.ROLEID = %2$s.ID",
                            TABLE_NAME_GROUP_ROLE,
                            "ROLE"
                    ),
                    rs -> {
                        while (rs.next()) {
                            int groupid = rs.getInt("GROUPID");
                            if (!rolesPerGroup.containsKey(groupid))
                                rolesPerGroup.put(groupid, new ArrayList<>());

                            List<Role> roles = rolesPerGroup.get(groupid);
                            roles.add(RoleRepository.fromResultSet(rs));
                            rolesPerGroup.put(groupid, roles);
                        }
                        return rolesPerGroup;
                    }
            );

            log.debug("SELECT statement affected {} records", rolesPerGroup.size());
            return rolesPerGroup;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Returns all group assignments.
     * @return UserID to List(Group)
     */
    public Map<String, List<Group>> getGroupsByUser() {
        // Keyed by USERID. Users without assignments are absent from the map.
        HashMap<String, List<Group>> groupsPerUser = new HashMap<>();

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            runner.query(
                    String.format("SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.GROUPID = %2$s.ID",
                            TABLE_NAME_USER_GROUP,
                            TABLE_NAME_GROUP
                    ),
                    rs -> {
                        while (rs.next()) {
                            String userid = rs.getString("USERID");
                            if (!groupsPerUser.containsKey(userid))
                                groupsPerUser.put(userid, new ArrayList<>());

                            List<Group> groups = groupsPerUser.get(userid);
                            groups.add(fromResultSet(rs));
                            groupsPerUser.put(userid, groups);
                        }
                        return groupsPerUser;
                    }
            );

            log.debug("SELECT statement affected {} records", groupsPerUser.size());
            return groupsPerUser;
        } catch (SQLException e) {
            log.error(e);
            return null;
        }
    }

    //#endregion
 }

/*
 * Reads and writes user profile rows and the direct user-to-role assignment table, and resolves
 * roles granted through groups by joining the group tables named in GroupRepository. Both add and
 * update go through one private method that picks an INSERT or an UPDATE. Each method opens its
 * own QueryRunner on the shared data source, so consecutive calls do not form one transaction.
 * SQLExceptions are logged and swallowed: methods with a result give null on failure, and void
 * methods just return. Removing a user also clears that user's direct role assignments, while
 * clear empties only the user table.
 */
package com.melrara.kadeck.api.user;

import com.melrara.kadeck.api.group.GroupRepository;
import com.melrara.kadeck.api.role.RoleRepository;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.database.DatabaseController;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserRepository {

    private static final Logger log = LogManager.getLogger(UserRepository.class);

    public static String TABLE_NAME = "USER_TABLE";
    public static String TABLE_NAME_USER_ROLE = "USER_ROLE_ASSIGNMENT";

    public User update(User user) {
        return add(user, true);
    }

    public User add(User user) {
        return add(user, false);
    }

    /**
     * On success the same User object is returned unchanged, even when an UPDATE matched no row;
     * null means an SQLException. The insert writes id and created, while the update leaves both
     * untouched and uses the id only to pick the row.
     */
    private User add(User user, boolean update) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int result;
            if(!update) {
                String sql =
                    String.format("INSERT INTO %s(id, username, email, created, firstname, lastname, company," +
                            " department, position, phone, mobile) VALUES(?,?,?,?,?,?,?,?,?,?,?)",
                        TABLE_NAME);
                result =
                    runner.execute(sql, user.getUserid(), user.getUsername(), user.getEmail(), user.getCreated(),
                        user.getFirstname(), user.getLastname(), user.getCompany(), user.getDepartment(),
                        user.getPosition(), user.getPhone(), user.getMobile());
            }else{

                // The values bound below follow the order of this column list, with the user id
                // last for the WHERE clause, so both lists must change together.
                String sql =
                        String.format("UPDATE %s "
                                    + DatabaseController.generateUpdateStatementsFromArguments("username, email, firstname, lastname, company, department, position, phone, mobile")
                              + " WHERE id = ?",
                            TABLE_NAME);
                result =
                    runner.update(sql, user.getUsername(), user.getEmail(),
                        user.getFirstname(), user.getLastname(), user.getCompany(), user.getDepartment(),
                        user.getPosition(), user.getPhone(), user.getMobile(), user.getUserid());
            }
            log.debug("{} statement affected {} records", !update ? "INSERT" : "UPDATE", result);
            return user;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public User get(String user_id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            User user = runner.query(String.format("SELECT * FROM %s WHERE ID = ?", TABLE_NAME), rs -> {
                if (!rs.next()) return null;
                return fromResultSet(rs);
            }, user_id);
            log.debug("SELECT statement affected {} records", user != null ? 1 : 0);
            return user;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public List<User> getAll(List<String> userIds) {
        if(userIds == null || userIds.size() < 1) return new ArrayList<>(); // just return an empty list

        // The first placeholder is part of the fixed query text, so only size minus one OR terms
        // are added. For ids [a, b, c] the query becomes WHERE ID = ? followed by two OR ID = ?
        // terms, with three bound values. Ids that match no row are left out of the result, and
        // rows come back in database order, not input order.
        String whereClause = userIds.size() > 0 ?
                userIds.stream()
                        .limit(userIds.size() - 1)
                        .map(s -> " OR ID = ?")
                        .collect(Collectors.joining()) :
                "";

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<User> result = runner.query(String.format(
                    "SELECT * FROM %1$s WHERE ID = ? %2$s",
                    TABLE_NAME,
                    whereClause
                ),
                rs -> {
                    List<User> list = new ArrayList<>();
                    while (rs.next()) list.add(fromResultSet(rs));
                    return list;
                }, userIds.toArray());

            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public List<User> getAll() {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            List<User> result = runner.query(String.format("SELECT * FROM %s", TABLE_NAME),
                    rs -> {
                        List<User> list = new ArrayList<>();
                        while (rs.next()) list.add(fromResultSet(rs));
                        return list;
                    });
            log.debug("SELECT statement affected {} records", result.size());
            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * The user row is deleted before the role assignments; if that delete throws, the assignments
     * are left in place. A failure in deleteRoleAssignments is logged by that method and does not
     * stop this one. Credentials are not touched here.
     */
    public void remove(String user_id) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE ID = ?", TABLE_NAME), user_id);
            deleteRoleAssignments(user_id);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Only the user table is emptied; role assignments remain.
     */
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
     * Public and static so other repositories can map user rows; the last two constructor
     * arguments are passed as null, so this mapper fills only the user table's own columns.
     */
    public static User fromResultSet(ResultSet resultSet) throws SQLException {
        return new User(
                resultSet.getString("ID"),
                resultSet.getString("USERNAME"),
                resultSet.getString("EMAIL"),
                resultSet.getLong("CREATED"),
                resultSet.getString("FIRSTNAME"),
                resultSet.getString("LASTNAME"),
                resultSet.getString("COMPANY"),
                resultSet.getString("DEPARTMENT"),
                resultSet.getString("POSITION"),
                resultSet.getString("PHONE"),
                resultSet.getString("MOBILE"),
                null,
                null);
    }

    /************************************************
     *                   ROLE AREA                  *
     ************************************************/

    /**
     *
     * @param userid to get roles for
     * @return a list of role ids
     */
    public List<Integer> getRoles(String userid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // Only direct assignments are returned; roles that come through groups are read by
            // getAllRoles.
            List<Integer> result = runner.query(String.format("SELECT * FROM %s WHERE USERID = ?", TABLE_NAME_USER_ROLE),
                    new ColumnListHandler<>("ROLEID"), userid);
            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public List<Integer> getAllRoles(String userid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            // The first SELECT uses -1 in place of a group id so both halves have the same three
            // columns, and the user id is bound once for each half. UNION drops only rows that are
            // equal in all three columns. A role 5 held both directly and through group 2
            // therefore gives rows (-1, u, 5) and (2, u, 5), and 5 appears twice in the returned
            // list.
            List<Integer> result = runner.query(String.format(
                    "SELECT -1, USERID, ROLEID FROM %1$s WHERE USERID = ? UNION " +
                            "SELECT %2$s.GROUPID, USERID, ROLEID FROM %2$s " +
                            "LEFT JOIN %3$s ON %2$s.GROUPID = %3$s.GROUPID " +
                        "WHERE USERID = ?"
                    , TABLE_NAME_USER_ROLE, GroupRepository.TABLE_NAME_USER_GROUP, GroupRepository.TABLE_NAME_GROUP_ROLE),
                    new ColumnListHandler<>("ROLEID"), userid, userid);
            log.debug("SELECT statement affected {} records", result.size());

            return result;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    public void deleteRoleAssignments(String userid) {
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            int count = runner.update(String.format("DELETE FROM %s WHERE USERID = ?", TABLE_NAME_USER_ROLE), userid);
            log.debug("DELETE statement affected {} records", count);
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Null or empty input does nothing. One row per role id is inserted in a single batch, next to
     * any assignments the user already has; deleteRoleAssignments is what removes old ones. The
     * generated keys read by the ScalarHandler are discarded.
     */
    public void addRoles(String userid, List<Integer> roleIds) {
        if(roleIds == null || roleIds.size() < 1) return;

        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());

            Object[][] params = roleIds.stream()
                .map(roleId -> new Object[]{userid, roleId})
                .toArray(Object[][]::new);

            String sql = String.format("INSERT INTO %s(USERID, ROLEID) VALUES(?,?)", TABLE_NAME_USER_ROLE);
            runner.insertBatch(sql, new ScalarHandler<>(), params);
        } catch (SQLException e) {
            log.error(e);
        }


    }

    /**
     * Groups direct assignments by USERID and maps each joined row to a Role through
     * RoleRepository.fromResultSet. Only users with at least one direct assignment appear as keys,
     * and roles granted through groups are not included. The debug count is the number of users,
     * not rows, and null is returned on failure.
     */
    public Map<String, List<Role>> getRolesByUser() {
        HashMap<String, List<Role>> rolesPerUser = new HashMap<>();
        try {
            QueryRunner runner = new QueryRunner(DatabaseController.getDataSource());
            runner.query(String.format(
                            "SELECT * FROM %1$s LEFT JOIN %2$s ON %1$s.ROLEID = %2$s.ID"
                            , TABLE_NAME_USER_ROLE, "ROLE"),
                    rs -> {
                        while (rs.next()) {
                            String userid = rs.getString("USERID");
                            if (!rolesPerUser.containsKey(userid)) rolesPerUser.put(userid, new ArrayList<>());
                            List<Role> roles = rolesPerUser.get(userid);
                            roles.add(RoleRepository.fromResultSet(rs));
                            rolesPerUser.put(userid, roles);
                        }

                        return rolesPerUser;
                    }
                    );
            log.debug("SELECT statement affected {} records", rolesPerUser.size());

            return rolesPerUser;
        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }
}

package com.melrara.kadeck.api.group;

import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.group.model.Group;
import com.melrara.kadeck.api.role.RoleRepository;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.auth.model.User;

import io.helidon.security.SecurityContext;
import io.helidon.webserver.ServerRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Assembles groups with their users and roles from the three repositories. Call an audit overload
 * before any method that changes data, so the audit entries carry the actor.
 */
public class GroupController {

    private static final Logger log = LogManager.getLogger(GroupController.class);
    private final GroupRepository groupRepository = new GroupRepository();
    private final UserRepository userRepository = new UserRepository();
    private final RoleRepository roleRepository = new RoleRepository();

    // Audit purposes
    private String userActor;

    public GroupController() {
    }

    /**
     * Returns null when no row has this ID or the lookup failed. Users and roles are first set to
     * empty lists, so a failed membership query leaves empty lists rather than the nulls that
     * fromResultSet sets.
     */
    public Group getGroup(int groupid) {
        Group group = groupRepository.getGroupById(groupid);
        if (group == null)
            return null;

        group.setUsers(new ArrayList<>());
        group.setRoles(new ArrayList<>());

        List<String> userIds = groupRepository.getGroupMembers(groupid);
        if (userIds != null) {
            List<User> users = userRepository.getAll(userIds);
            group.setUsers(users);
        }

        List<Integer> roleIds = groupRepository.getRoles(groupid);
        if (roleIds != null) {
            List<Role> roles = roleRepository.getAll(roleIds);
            group.setRoles(roles);
        }

        return group;
    }

    public void deleteUsersGroupAssignments(String userid) {
        groupRepository.deleteGroupAssignmentsOfUser(userid);
    }

    public void createGroupAssignmentsForUser(String userid, List<Integer> groups) {
        groupRepository.addGroupAssignmentsForUser(userid, groups);
    }

    public List<Group> getGroupsByUser(String userid) {
        return getGroupsByUser(userid, false, true);
    }

    /**
     * Each group from the join is read again by ID. Users and roles then cost one query per group
     * each, so this grows linearly with the number of groups.
     */
    public List<Group> getGroupsByUser(String userid, boolean includeUsers, boolean includeRoles) {
        List<Group> groups = groupRepository.getAllByUser(userid)
            .stream()
            .map(Group::getId)
            .map(groupRepository::getGroupById)
            .collect(Collectors.toList());

        if (includeUsers) {
            groups.forEach(group -> {
               List<String> userIds = groupRepository.getGroupMembers(group.getId());
               group.setUsers(new ArrayList<>());
               if (userIds != null) {
                   List<User> users = userRepository.getAll(userIds);
                   group.setUsers(users);
               }
            });
        }

        if (includeRoles) {
            groups.forEach(group -> {
                List<Integer> roleIds = groupRepository.getRoles(group.getId());
                group.setRoles(new ArrayList<>());
                if (roleIds != null) {
                    List<Role> roles = roleRepository.getAll(roleIds);
                    group.setRoles(roles);
                }
            });
        }

        return groups;
    }

    public Group saveGroup(Group group) {

        Group result;
        // An ID of -1 marks a group that is not stored yet. Any other ID is treated as existing
        // and updated.
        if (group.getId() == -1) {
            result = createGroup(group);
        } else {
            result = updateGroup(group);
        }

        return result;
    }

    /**
     * Updates a group in the database.
     * @param group Group (with new values) to update.
     * @return The updated group.
     */
    public Group updateGroup(Group group) {
        // Assignments are replaced, not merged. Both assignment tables are cleared for this group
        // and then refilled from the group's lists, so a null roles or users list leaves that side
        // empty. The group is returned as sent, not read back. A null return only means update hit
        // an SQLException.
        int groupId = group.getId();
        // Updates the basic group data.
        if (groupRepository.update(group) == null) {
            return null;
        }

        // Delete all assignments.
        groupRepository.deleteRoleAssignments(groupId);
        groupRepository.deleteUserAssignments(groupId);

        if (group.getRoles() != null) {
            groupRepository.addRoles(groupId, group.getRoles().stream().map(Role::getId).collect(Collectors.toList()));
        }

        if (group.getUsers() != null) {
            groupRepository.addUsers(groupId, group.getUsers().stream().map(User::getUserid).collect(Collectors.toList()));
        }

        logAudit("Updated", group);
        return group;
    }

    public Group createGroup(Group group) {
        // Overwrites any createdAt sent by the caller, so the stored value is always the time of
        // this call.
        group.setCreatedAt(System.currentTimeMillis());

        // add also writes the generated ID into the group. The setId below keeps the returned
        // object consistent either way.
        int groupId = groupRepository.add(group).getId();
        if (group.getRoles() != null) {
            groupRepository.addRoles(groupId, group.getRoles().stream().map(Role::getId).collect(Collectors.toList()));
        }

        if (group.getUsers() != null) {
            groupRepository.addUsers(groupId, group.getUsers().stream().map(User::getUserid).collect(Collectors.toList()));
        }

        group.setId(groupId);
        logAudit("Created", group);
        return group;
    }

    /**
     * Extracts the actor from a given ServerRequest request for audit purposes.
     * @param req ServerRequest
     * @return this
     */
    public GroupController audit(ServerRequest req) {
        // Leaves userActor unchanged when the request has no SecurityContext.
        req.context().get(SecurityContext.class).ifPresent(securityContext -> userActor = securityContext.userName());
        return this;
    }

    /**
     * Extracts the actor from the given username for audit purposes.
     * @param userid Username
     * @return this
     */
    public GroupController audit(String userid) {
        this.userActor = userid;
        return this;
    }

    //#region deletion
    /**
     * Deletes the group with given ID, all assignments to users and roles.
     * @param groupid Group ID to be deleted
     */
    public void wipeGroupAndAssignments(int groupid) {
        // The assignments are removed before the group row. Each repository call logs and swallows
        // its own SQLException, so a failed step does not stop the next one or the audit entry.
        groupRepository.deleteRoleAssignments(groupid);
        groupRepository.deleteUserAssignments(groupid);
        groupRepository.deleteGroup(groupid);
        AuditService.audit(String.format("Group %s", "Deleted"), ""  + groupid, userActor);
    }
    //#endregion

    //#region Helper
    /**
     * Creates a log entry for each modification of a group.
     * @param action Modification (update, created, etc.)
     * @param group  Affected group (new values if update)
     */
    private void logAudit(String action, Group group) {
        AuditService.audit(String.format("Group %s", action.toLowerCase()), group.toString(), userActor);
    }

    /**
     * Attaches roles and users to multiple groups at once.
     * Function for saving database operations.
     * @param allGroups Input groups.
     * @return Groups with attached roles and users.
     */
    public List<Group> attachUsersAndRoles(List<Group> allGroups) {
        // Two whole-table queries replace two queries per group. Groups missing from a map get
        // empty lists. The input groups are changed in place and returned in the same order.
        Map<Integer, List<User>> groupMembers = groupRepository.getGroupMembers();
        Map<Integer, List<Role>> groupRoles = groupRepository.getRoles();

        return allGroups.stream().map(group -> {
            if (groupMembers.containsKey(group.getId()))
                group.setUsers(groupMembers.get(group.getId()));
            else
                group.setUsers(new ArrayList<>());

            if (groupRoles.containsKey(group.getId()))
                group.setRoles(groupRoles.get(group.getId()));
            else
                group.setRoles(new ArrayList<>());

            return group;
        }).collect(Collectors.toList());
    }

    /**
     * Attaches groups to multiple users at once.
     * Function for saving database operations.
     * @param users Input users.
     * @return Users with attached groups.
     */
    public List<User> attachGroups(List<User> users) {
        // One whole-table query for all users. A user with no assignments gets an empty list.
        Map<String, List<Group>> groupsByUser = groupRepository.getGroupsByUser();

        return users.stream().map(user -> {
            if (groupsByUser.containsKey(user.getUserid()))
                user.setGroups(groupsByUser.get(user.getUserid()));
            else
                user.setGroups(new ArrayList<>());

            return user;
        }).collect(Collectors.toList());
    }

    /**
     * Attaches roles to multiple users at once.
     * Function for saving database operations.
     * @param users Input users.
     * @return Users with attached roles.
     */
    public List<User> attachRoles(List<User> users) {
        // One whole-table query for all users. A user with no roles gets an empty list.
        Map<String, List<Role>> rolesByUser = userRepository.getRolesByUser();

        return users.stream().map(user -> {
            if (rolesByUser.containsKey(user.getUserid()))
                user.setRoles(rolesByUser.get(user.getUserid()));
            else
                user.setRoles(new ArrayList<>());

            return user;
        }).collect(Collectors.toList());
    }
    //#endregion
}

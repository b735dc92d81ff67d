package com.melrara.kadeck;

import com.melrara.kadeck.api.group.GroupController;
import com.melrara.kadeck.api.group.model.Group;
import com.melrara.kadeck.api.role.RoleRepository;
import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.api.user.CredentialRepository;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.auth.model.UserCredential;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Performs initial setup when starting up KaDeck for the first time (i.e. no user has been created yet).
 */
public class InitialSetup {
    private static final Logger log = LogManager.getLogger(InitialSetup.class);

    private static Right rightAdminAccess = new Right("Admin", Right.NO_RESOURCE, "Allow");
    /**
     * This right's name is the same string AuditService passes to rolesAllowed for reading audit
     * logs.
     */
    private static Right rightAuditLog = new Right("AuditlogAccess", Right.NO_RESOURCE, "Allow");
    private static Right rightFullTopicAccess = new Right("TopicAccessAll", "*:*", "Allow");
    private static Right rightQuickProcessor = new Right("QuickProcessorModify", "*", "Allow");

    /**
     * Set by createRoles and read by createGroups; they stay null until createRoles has run.
     */
    private static Role adminRole;
    private static Role fullTopicAccessRole;

    private static Group groupSuperuser;
    private static Group groupDevelopers;

    private static GroupController groupController = new GroupController();

    /**
     * Initialize KaDeck if it has not been done yet.
     */
    public static void init() {
        // Only the user count decides whether setup runs, so roles and groups are created again on
        // any start that finds no user.
        UserRepository userRepository = new UserRepository();

        // If no users exist, the initialization procedure will be executed
        if(userRepository.getAll().size() == 0) {
            log.info("Executing initial setup procedure.");

            // Order is required: groups reference the roles, and the admin user references
            // groupSuperuser, both through static fields set by the earlier step.
            log.info("1) Creating initial roles");
            createRoles();

            log.info("2) Creating initial groups");
            createGroups();

            createUser();

            log.info("Finished initialization.");
        }
    }

    /**
     * Creates the admin user and sets all relevant records.
     */
    private static void createUser() {
        // This user is allowed to configure KaDeck
        String userid = new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin");
        // The user id and the password come from the KEY_INITWITHUSERID and KEY_INITWITHPASSWORD
        // settings and both default to "admin"; the password is hashed into the credential below.
        String password = new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHPASSWORD).asString().orElse("admin");
        log.info("3) Creating admin user. Use user id '{}' and the password of setting {} (default 'admin') to log in. Remember to change this password.", userid, AppConfiguration.KEY_INITWITHPASSWORD);
        User adminUser = new UserRepository().add(new User(
                userid,
                "Administrator",
                "",
                System.currentTimeMillis(),
                "", "", "", "", "", "",
                "",
                new ArrayList<>(),
                Arrays.asList(groupSuperuser)
        ));

        // Assign superuser group
        new GroupController().createGroupAssignmentsForUser(adminUser.getUserid(), Arrays.asList(groupSuperuser.getId()));

        // Add user to credential repository with the configured password
        new CredentialRepository().add(new UserCredential(adminUser.getUserid(), UserCredential.createHash(password), UserCredential.MODE_BASIC));
    }

    /**
     * Creates initial groups.
     */
    private static void createGroups() {
        // Recorded under "system", since no user exists at this point. The group returned here is
        // stored and later given to the admin user.
        groupSuperuser = groupController.audit("system").createGroup(new Group(
                -1,
                "Superusers",
                "Access to all functionality necessary for development.",
                System.currentTimeMillis(),
                Arrays.asList(adminRole, fullTopicAccessRole),
                new ArrayList<>()
        ));

        groupDevelopers = groupController.audit("system").createGroup(new Group(
                -1,
                "Developers",
                "Access to all topic features and QuickProcessor.",
                System.currentTimeMillis(),
                Arrays.asList(fullTopicAccessRole),
                new ArrayList<>()
        ));
    }

    /**
     * Creates initial roles.
     */
    private static void createRoles() {
        // Each role is built with id -1, and the object returned by add is the one kept in the
        // static fields.
        RoleRepository roleRepository = new RoleRepository();

        // Admin role: Configuration access
        adminRole = roleRepository.add(new Role(
            -1,
            "Admin",
            "Full access to the administration page.",
            Arrays.asList(
                    rightAdminAccess,
                    rightAuditLog
            ),
            System.currentTimeMillis()
        ));

        // Full access to topics and KaDeck itself.
        fullTopicAccessRole = roleRepository.add(new Role(
                -1,
                "Full Topic Access",
                "Access to all KaDeck functionality.",
                Arrays.asList(
                        rightFullTopicAccess,
                        rightQuickProcessor
                ),
                System.currentTimeMillis()
        ));
    }
}

package com.melrara.kadeck.api.user;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.group.GroupController;
import com.melrara.kadeck.api.group.model.Group;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.api.user.model.UserRequest;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.auth.model.UserCredential;
import com.melrara.kadeck.link.Licence;
import com.melrara.kadeck.link.LicenceStore;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(UserService.class);
    public static final String API_ENDPOINT = "/users";

    private final UserRepository userRepository = new UserRepository();
    private final CredentialRepository credentialRepository = new CredentialRepository();

    @Override
    public void update(Routing.Rules rules) {
        // The any() security rule is registered first so that it runs before every handler below.
        // The bare get matches every GET path, so it has to stay after the get with {userid}.
        rules
                .any(WebSecurity.authenticate().authorize())
                .post(WebSecurity.rolesAllowed("ADMIN"), Handler.create(UserRequest.class, (req, res, user) -> post(req, res, user)))
                .put(Handler.create(UserRequest.class, (req, res, user) -> put(req, res, user)))
                .delete("/{userid}", WebSecurity.rolesAllowed("ADMIN"), this::delete)
                .get("/{userid}", this::get)
                .get(this::getAll)
                .options(this::optionsOk);
    }

    /**
     * Returns 404 when no user has the decoded id. Otherwise the user is returned with its groups
     * attached.
     */
    private void get(ServerRequest req, ServerResponse res) {
        final User user = userRepository.get(extractUserId(req));
        if (null == user) {
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        // attach groups
        final GroupController groupController = new GroupController();
        user.setGroups(groupController.getGroupsByUser(user.getUserid(), false, false));

        res.send(user);
    }

    /**
     * Lists all users with their groups. Roles are attached only when the caller has ADMIN, so
     * other callers never see role assignments.
     */
    private void getAll(final ServerRequest req, final ServerResponse res) {
        final GroupController groupController = new GroupController();

        // get users from repository
        List<User> allUsers = userRepository.getAll();

        // attach user groups
        allUsers = groupController.attachGroups(allUsers);

        // check if we should attach roles
        if (req.context().get(SecurityContext.class).isPresent()) {
            final SecurityContext securityContext = req.context().get(SecurityContext.class).get();
            // the user requests is admin
            if (securityContext.isUserInRole("ADMIN")) {
                // attach roles to users
                allUsers = groupController.attachRoles(allUsers);
            }
        }

        // send data to client
        res.send(new UserResponse(allUsers, new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin"), LicenceStore.getAllLicences()));
    }

    /**
     * Creates a user and returns 409 if the userid exists or 400 if there is no password. Both
     * checks come before any write, so a rejected request stores nothing; 500 if the user cannot
     * be stored.
     */
    private void post(ServerRequest req, ServerResponse res, UserRequest user) {
        // This must run first, because the duplicate check and every store below are keyed by
        // userid.
        defaultFillUserIdIfEmpty(user);

        // do we have already such a user in our repository?
        if (null != userRepository.get(user.getUserid())) {
            log.error("Cannot create user {}: user is already existent.", user.getUserid());
            // reject with http.409
            res.status(Http.Status.CONFLICT_409).send();
            return;
        }

        // we need a password
        if (null == user.getPassword()) {
            log.error("Cannot create user {}: no password set.", user.getUserid());
            res.status(Http.Status.BAD_REQUEST_400).send();
            return;
        }

        // set the created timestamp
        user.setCreated(System.currentTimeMillis());

        // create the user; if that fails, neither credential nor audit entry is written
        final User savedUser = userRepository.add(user);
        if (null == savedUser) {
            res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
            return;
        }

        // add credential to storage
        credentialRepository.add(new UserCredential(user.getUserid(), UserCredential.createHash(user.getPassword()), UserCredential.MODE_BASIC));

        // add audit for created user
        auditUser("Created", user, req);

        // assign the roles to the created user
        if (user.getRoles() != null) {
            userRepository.addRoles(savedUser.getUserid(), savedUser.getRoles().stream().map(Role::getId).collect(Collectors.toList()));
        }

        // create group assignments for user
        if (user.getGroups() != null) {
            new GroupController().audit(req).createGroupAssignmentsForUser(savedUser.getUserid(), user.getGroups().stream().map(Group::getId).collect(Collectors.toList()));
        }

        res.send(savedUser);
    }

    /**
     * Updates a user. A non-admin may only update the record whose userid exactly equals their own
     * user name. Admins may update anyone, and only admins can replace roles and groups. A null
     * password keeps the stored credential.
     */
    private void put(ServerRequest req, ServerResponse res, UserRequest user) {
        final Optional<SecurityContext> context = req.context().get(SecurityContext.class);
        if (context.isPresent()) {
            final SecurityContext securityContext = context.get();
            // This flag is evaluated once and reused below to decide whether role and group
            // assignments are replaced.
            final boolean isAdmin = securityContext.isUserInRole("ADMIN");
            // check if the user is allowed, otherwise kick him
            if (!isAdmin && !securityContext.userName().equals(user.getUserid())) {
                log.error("{} is not allowed to update user {}", securityContext.userName(), user.getUserid());
                finishWith403Forbidden(res);
            } else {
                // does user exist, if not we must fail
                if (null == userRepository.get(user.getUserid())) {
                    log.error("Cannot update user {}: user is not existent.", user.getUserid());
                    // reject unknown user
                    res.status(Http.Status.NOT_FOUND_404).send();
                    return;
                }

                // update the user; if that fails, credential and assignments stay as they are
                final User updatedUser = userRepository.update(user);
                if (null == updatedUser) {
                    res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
                    return;
                }

                // if there is a password set
                if (null != user.getPassword()) {
                    // save the credential
                    credentialRepository.add(new UserCredential(user.getUserid(), UserCredential.createHash(user.getPassword()), UserCredential.MODE_BASIC));
                }

                // add audit for updated user
                auditUser("Updated", user, req);

                // role and group assignments can only be changed by admins
                if (isAdmin) {
                    // the roles have to be removed before...
                    userRepository.deleteRoleAssignments(user.getUserid());
                    // ...the groups
                    final GroupController groupController = new GroupController().audit(req);
                    // For admins the existing role and group assignments are always cleared first,
                    // so an admin update that sends null roles or groups leaves the user with
                    // none.
                    groupController.deleteUsersGroupAssignments(updatedUser.getUserid());

                    // assign the new given roles
                    if (user.getRoles() != null) {
                        userRepository.addRoles(updatedUser.getUserid(), user.getRoles().stream().map(Role::getId).collect(Collectors.toList()));
                    }

                    // assign the new given groups
                    if (user.getGroups() != null) {
                        groupController.createGroupAssignmentsForUser(updatedUser.getUserid(), user.getGroups().stream().map(Group::getId).collect(Collectors.toList()));
                    }
                }

                // respond with updated user
                res.send(updatedUser);
            }
        } else {
            // we should not get here, because it is an auth rest call and therefore is already for sure authenticated
            finishWith400BadReq(res);
        }
    }

    /**
     * Deletes a user together with their credentials, role assignments and group assignments, and
     * invalidates their session. The configured first user, "admin" when unset, can never be
     * deleted.
     */
    private void delete(ServerRequest req, ServerResponse res) {
        // get username out of request
        final String user_id = extractUserId(req);

        // we allow to delete other users except the first user
        final String firstUserId = new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin");
        // The check ignores case, so "ADMIN" is refused just like "admin".
        if (firstUserId.equalsIgnoreCase(user_id)) {
            log.error("Cannot delete user {}: user is first user.", user_id);
            res.status(Http.Status.FORBIDDEN_403).send("First user cannot be deleted.");
            return;
        }

        // get user from repository
        final User user = userRepository.get(user_id);
        if (null == user) {
            log.error("Cannot delete user {}: user is not existent.", user_id);
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        // user exists so lets remove them
        userRepository.remove(user.getUserid());
        // as well as his credentials
        credentialRepository.remove(user.getUserid());
        // and all role assignments of that user
        userRepository.deleteRoleAssignments(user.getUserid());
        // and the group assignments
        new GroupController().audit(req).deleteUsersGroupAssignments(user.getUserid());

        // we should invalidate the session for that user, so he is forced to have a logout
        SessionStore.invalidateSessionForUser(user.getUserid());

        // add audit for deleted user
        auditUser("Deleted", user, req);

        res.status(Http.Status.OK_200).send();
    }

    /**
     * Null and "" both fall back to the username. A userid made only of spaces is kept as it is.
     */
    private void defaultFillUserIdIfEmpty(User user) {
        if (null == user.getUserid() || user.getUserid().length() < 1) {
            user.setUserid(user.getUsername());
        }
    }

    /**
     * An audit entry is written only when a security context is present. "Created" is recorded as
     * "User created".
     */
    private void auditUser(String action, User user, ServerRequest req) {
        req.context().get(SecurityContext.class).ifPresent(securityContext -> {
            AuditService
                    .audit(String.format("User %s", action.toLowerCase()), user.toString(), securityContext.userName());
        });
    }

    /**
     * The path parameter is decoded as UTF-8, so "a%40b" becomes "a@b" and "+" becomes a space. If
     * decoding throws UnsupportedEncodingException, the raw value is returned.
     */
    private String extractUserId(ServerRequest req) {
        try {
            return URLDecoder.decode(req.path().absolute().param("userid"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.error(e);
            return req.path().absolute().param("userid");
        }
    }

    /**
     * The UserResponse for a GET for all users contains meta information.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UserResponse {
        private List<User> users;
        /**
         * Tells the client which user cannot be deleted. This uses the same config key and "admin"
         * default as delete.
         */
        private String firstuserid;
        private List<Licence> licences;
    }
}

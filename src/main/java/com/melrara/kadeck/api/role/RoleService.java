package com.melrara.kadeck.api.role;

import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.role.model.Role;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to manage roles and their rights.
 */
public class RoleService extends GeneralService implements Service {

    /* Default logger */
    private final static Logger log = LogManager.getLogger(RoleService.class);

    /** The global API endpoint of the role service */
    public static final String API_ENDPOINT = "/roles";

    /** Repository managing connections to the database */
    private final RoleRepository roleRepository = new RoleRepository();

    /**
     * Every route requires authentication. POST, PUT and DELETE also require the ADMIN role, while
     * the GETs and OPTIONS need authentication only.
     */
    @Override
    public void update(Routing.Rules rules) {
        rules.any(WebSecurity.authenticate().authorize())
            .post(
                    WebSecurity.rolesAllowed("ADMIN"),
                    Handler.create(Role.class, this::save)
            )
            .put(
                    WebSecurity.rolesAllowed("ADMIN"),
                    Handler.create(Role.class, this::save)
            )
            .delete("/{roleid}", WebSecurity.rolesAllowed("ADMIN"), this::delete)
            .get("/{roleid}", this::get)
            .get(this::getAll)
            .options(this::optionsOk);
    }

    /**
     * Returns all roles.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void getAll(ServerRequest req, ServerResponse res) {
        List<Role> allRoles = roleRepository.getAll();
        if (null == allRoles) {
            res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
            return;
        }

        res.send(allRoles);
    }

    /**
     * Returns the role with the ID of the path.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void get(ServerRequest req, ServerResponse res) {
        Integer id = extractId(req);
        Role role = (null == id) ? null : roleRepository.get(id);
        if (null == role) {
            log.error("Cannot get role {}: role is not existent.", req.path().absolute().param("roleid"));
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        res.send(role);
    }

    /**
     * Deletes a role together with its assignments to users and groups.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void delete(ServerRequest req, ServerResponse res) {
        Integer id = extractId(req);
        if (null == id || null == roleRepository.get(id)) {
            log.error("Cannot delete role {}: role is not existent.", req.path().absolute().param("roleid"));
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        roleRepository.remove(id);
        AuditService.audit("Role deleted", "" + id, actor(req));
        res.status(Http.Status.OK_200).send();
    }

    /**
     * Creates the role when its ID is -1, otherwise updates the stored role with that ID.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     * @param role Role of the request body.
     */
    private void save(ServerRequest req, ServerResponse res, Role role) {
        log.info("Role received: {}", role);

        if (role.getId() == -1) {
            if (null == role.getName()) {
                log.error("Cannot create role {}: no name set.", role);
                res.status(Http.Status.BAD_REQUEST_400).send();
                return;
            }

            role.setCreatedAt(System.currentTimeMillis());
            Role savedRole = roleRepository.add(role);
            if (null == savedRole) {
                res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
                return;
            }

            AuditService.audit("Role created", savedRole.toString(), actor(req));
            res.send(savedRole);
            return;
        }

        if (null == roleRepository.get(role.getId())) {
            log.error("Cannot update role {}: role is not existent.", role);
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        // Read back so that the answer carries the stored createdAt.
        Role updatedRole = (null == roleRepository.update(role)) ? null : roleRepository.get(role.getId());
        if (null == updatedRole) {
            res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
            return;
        }

        AuditService.audit("Role updated", updatedRole.toString(), actor(req));
        res.send(updatedRole);
    }

    /**
     * Name of the user performing the request, for audit entries; null without security context.
     */
    private String actor(ServerRequest req) {
        return req.context().get(SecurityContext.class).map(SecurityContext::userName).orElse(null);
    }

    /**
     * Returns null if the path parameter is not a number.
     */
    private Integer extractId(ServerRequest req) {
        try {
            return Integer.parseInt(req.path().absolute().param("roleid"));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

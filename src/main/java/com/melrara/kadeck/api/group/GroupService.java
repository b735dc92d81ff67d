package com.melrara.kadeck.api.group;

import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.group.model.Group;

import io.helidon.common.http.Http;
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
 * Provides access to manage groups.
 */
public class GroupService extends GeneralService implements Service {

    /* Default logger */
    private final static Logger log = LogManager.getLogger(GroupService.class);

    /** The global API endpoint of the group service */
    public static final String API_ENDPOINT = "/groups";

    /** Repository managing connections to the database */
    private final GroupRepository groupRepository = new GroupRepository();

    /**
     * Every route requires authentication. POST, PUT and DELETE also require the ADMIN role, while
     * the GETs and OPTIONS need authentication only.
     */
    @Override
    public void update(Routing.Rules rules) {
        rules.any(WebSecurity.authenticate().authorize())
            .post(
                    WebSecurity.rolesAllowed("ADMIN"),
                    Handler.create(Group.class, (req, res, group) -> post(req, res, group))
            )
            .put(
                    WebSecurity.rolesAllowed("ADMIN"),
                    Handler.create(Group.class, (req, res, group) -> put(req, res, group))
            )
            .delete("/{groupid}", WebSecurity.rolesAllowed("ADMIN"), this::delete)
            .get("/{groupid}", this::get)
            .get(this::getAll)
            .options(this::optionsOk);
    }

    /**
     * Returns the model class representation of all database tuples representing groups.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void getAll(ServerRequest req, ServerResponse res) {
        GroupController groupController = new GroupController();
        List<Group> allGroups = groupRepository.getAll();

        // Function for saving database operations
        res.send(groupController.attachUsersAndRoles(allGroups));
    }

    /**
     * Returns the model class representation of the database tuple representing a group.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void get(ServerRequest req, ServerResponse res) {
        int id = extractId(req);

        Group group = new GroupController().getGroup(id);
        if (null == group) {
            log.error("Cannot get group {}: group is not existent.", id);
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        res.send(group);
    }

    /**
     * Deletes a group from the persistent storage.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void delete(ServerRequest req, ServerResponse res) {
        int id = extractId(req);

        Group groupToDelete = groupRepository.getGroupById(id);
        if (null == groupToDelete) {
            log.error("Cannot delete group {}: group is not existent.", id);
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        // The existence check above matters because the wipe reports no row counts and would
        // otherwise record a deletion of a group that never existed.
        new GroupController().audit(req).wipeGroupAndAssignments(id);
        res.status(Http.Status.OK_200).send();
    }

    /**
     * Updates an existing group in the persistent storage.
     * Also manages group to role mappings and group to user mappings.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void put(ServerRequest req, ServerResponse res, Group group) {
        log.info("Group received: {}", group.toString());

        // Checked here because updateGroup reports success even when no row has this ID.
        if (null == groupRepository.getGroupById(group.getId())) {
            log.error("Cannot update group {}: group is not existent.", group);
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        Group updatedGroup = new GroupController().audit(req).updateGroup(group);
        res.send(updatedGroup);
    }

    /**
     * Creates a new group in the persistent storage and returns a representative of the model class.
     * @param req Contains metadata such as path parameters.
     * @param res Performs the response.
     */
    private void post(ServerRequest req, ServerResponse res, Group group) {

        // Only the name is required. The body goes through saveGroup, so an ID other than -1
        // updates that group instead of creating one.
        if (null == group.getName()) {
            log.error("Cannot create group {}: no name set.", group);
            res.status(Http.Status.BAD_REQUEST_400).send();
            return;
        }
        // createGroup sets createdAt again, so this value is replaced on the create path.
        group.setCreatedAt(System.currentTimeMillis());

        Group savedGroup = new GroupController().audit(req).saveGroup(group);
        res.send(savedGroup);
    }

    private int extractId(ServerRequest req) {
        // A non-numeric groupid makes parseInt throw NumberFormatException, which is not handled
        // here.
        return Integer.parseInt(req.path().absolute().param("groupid"));
    }
}

/*
 * Serves the saved topic views over HTTP: fetch one by id, list all for a server, delete by id,
 * and create or update from a JSON body, all stored through one ViewRepository. Every route first
 * passes through WebSecurity authentication and authorization. The server id comes from the
 * request path via ServerService.extractServerFromUrl. Saving a default view first demotes the
 * topic's current default on that server. Save and delete each write an audit entry under the
 * caller's user name when the request carries a SecurityContext.
 */
package com.melrara.kadeck.api.view;

import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.server.ServerService;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"PublicMethodWithoutLogging"})
public class ViewService extends GeneralService implements Service {

    private static final Logger log = LogManager.getLogger(ViewService.class);
    public static final String API_ENDPOINT = "/views";
    // One factory, built with an empty config map, shared by all requests to build the JSON
    // arrays.
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.<String, Object>emptyMap());
    private static final String VIEW_ID = "viewid";
    private final ViewRepository viewRepository;

    public ViewService() {
        viewRepository = new ViewRepository();
    }

    @Override
    public void update(Routing.Rules rules) {
        // The any() rule is registered first and matches every method and path, so authentication
        // and authorization run before each handler below.
        rules
                .any(WebSecurity.authenticate().authorize())
                .get("/{viewid}", this::get)
                .get(this::getAll)
                .delete("/{viewid}", this::delete)
                .post(Handler.create(JsonObject.class, (req, res, view) -> save(req, res, view)))
                .options(this::optionsOk);
    }

    private void delete(ServerRequest req, ServerResponse res) {
        // A non-numeric id makes parseInt throw NumberFormatException, which propagates out of the
        // handler.
        int id = Integer.parseInt(req.path().param(VIEW_ID));
        // The view is read before removal so the audit entry can describe what was deleted; if no
        // view had this id, the audit step returns early.
        TopicView topicView = viewRepository.get(id);
        viewRepository.remove(id);
        auditTopicViewDeleteAction(req, id, topicView);
        res.status(Http.Status.OK_200).send();
    }

    private void save(ServerRequest req, ServerResponse res, final JsonObject view) {
        int serverConfigId = ServerService.extractServerFromUrl(req.path());
        // javax.json getBoolean and getString without a default throw if the key is missing or has
        // the wrong type, so isDefault and topic are required.
        boolean isDefault = view.getBoolean("isDefault");

        // Optional values
        String description = view.getString("description", "");
        String author = view.getString("author", "");
        String lastUser = view.getString("lastUser", "");
        JsonNumber jsonUpdatedAt = view.getJsonNumber("updatedAt");
        JsonNumber jsonCreatedAt = view.getJsonNumber("createdAt");

        // Absent timestamps become 0; longValueExact throws ArithmeticException on a fraction or a
        // value outside the long range.
        long createdAt = jsonCreatedAt != null ? jsonCreatedAt.longValueExact() : 0;
        long updatedAt = jsonUpdatedAt != null ? jsonUpdatedAt.longValueExact() : 0;

        String topic = view.getString("topic");
        // -1 marks a new view and later makes the audit say "created" instead of "updated".
        int id = view.getInt("id", -1);

        // If input is new default view, set current default for this topic to false
        if (isDefault) {
            TopicView defaultTopicView = viewRepository.getDefaultByTopic(topic, serverConfigId);
            if (defaultTopicView != null) {
                // Re-saving the current default needs no demotion: with default id 7, saving id 7
                // as default skips this, while saving id -1 as default demotes view 7.
                if (defaultTopicView.getId() != id) {
                    // The demoted view keeps all its own fields; only the default flag changes.
                    defaultTopicView = viewRepository.add(defaultTopicView.getId(), topic, defaultTopicView.getName(), defaultTopicView.getConfiguration(), false, serverConfigId, defaultTopicView.getDescription(), defaultTopicView.getAuthor(), defaultTopicView.getLastUser(), defaultTopicView.getCreatedAt(), defaultTopicView.getUpdatedAt());
                    // The demotion must have stored isDefault false; otherwise the error goes to
                    // req.next and the new view is never saved.
                    if (defaultTopicView == null || defaultTopicView.isDefault()) {
                        req.next(new IllegalStateException("Recent default TopicView should have been updated to be no default view anymore."));
                        return;
                    }
                }
            }
        }

        // Saves the current 'view' parameter
        TopicView topicView = viewRepository.add(id, topic,
                view.getString("name", "default"),
                view.getJsonObject("configuration"),
                isDefault,
                serverConfigId, description, author, lastUser, createdAt, updatedAt);

        if (topicView == null) {
            req.next(new SQLException("Returned TopicView which was created or updated is null. This indicates a database problem."));
            return;
        }

        // The view is reloaded by its stored id so the response carries the stored state. An
        // update of an id that does not exist stored nothing.
        topicView = viewRepository.get(topicView.getId());
        if (topicView == null) {
            finishWith404NotFound(res);
            return;
        }
        // Uses the incoming id rather than the stored one, so a request with id -1 is audited as
        // "created".
        auditTopicViewSaveAction(req, id, topicView);
        res.send(topicView.toJson());
    }

    private void getAll(ServerRequest req, ServerResponse res) {
        int serverConfigId = ServerService.extractServerFromUrl(req.path());
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        // Views are converted to JSON in the order the repository returns them; an empty list
        // yields [].
        getAllViewsByServer(serverConfigId).stream().map(TopicView::toJson).forEach(jsonArrayBuilder::add);
        res.send(jsonArrayBuilder.build());
    }

    private void get(ServerRequest req, ServerResponse res) {
        // Unlike delete, a missing view here is answered with 404.
        TopicView topicView = viewRepository.get(Integer.parseInt(req.path().param(VIEW_ID)));
        if (topicView == null) {
            finishWith404NotFound(res);
            return;
        }
        res.status(Http.Status.OK_200).send(topicView.toJson());
    }

    // Builds the same JSON form as getAll, but filtered by topic and server; no route in update()
    // calls it.
    public JsonArray getViewsByTopic(String topic, int serverConfigId) {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        viewRepository.getAllByTopic(topic, serverConfigId).stream().map(TopicView::toJson).forEach(jsonArrayBuilder::add);
        return jsonArrayBuilder.build();
    }

    public List<TopicView> getAllViewsByServer(int serverConfigId) {
        return viewRepository.getAll(serverConfigId);
    }

    private void auditTopicViewSaveAction(ServerRequest req, int id, TopicView topicView) {
        if (topicView == null || req==null) return;

        // The header ends with a newline so configuration entries follow on their own lines.
        String topicViewDescription = String.format("Name: %s \n" +
                        "Topic: %s\n" +
                        "Server: %s\n" +
                        "Default View: %s\n",
                topicView.getName(), topicView.getTopic(), topicView.getServerConfigId(), topicView.isDefault());

        if (topicView.getConfiguration() != null) {
            // Only the keys are recorded, each marked "set" or "unset", so configuration values
            // never reach the audit log; {"filter":"x","cols":null} becomes "filter: set\ncols:
            // unset". An empty object reduces to nothing.
            Optional<String> reduce = topicView.getConfiguration().asJsonObject().entrySet().stream()
                    .map(e -> String.format("%s: %s", e.getKey(), e.getValue() != null && e.getValue() != JsonValue.NULL ? "set" : "unset"))
                    .reduce((e1, e2) -> e1 + "\n" + e2);
            if (reduce.isPresent()) {
                topicViewDescription += reduce.get();
            }
        }

        // The lambda below needs an effectively final copy because topicViewDescription was
        // reassigned.
        String detail = topicViewDescription;

        // With no SecurityContext in the request context, no audit entry is written.
        req.context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(String.format("TopicView %s (%s) for topic %s %s",
                        topicView.getName(), topicView.getId(), topicView.getTopic(),
                        id == -1 ? "created" : "updated"), detail, securityContext.userName())
                );
    }

    private void auditTopicViewDeleteAction(ServerRequest req, int id, final TopicView topicView) {
        if (topicView == null || req==null) return;

        // No configuration summary here; the text ends at the default flag.
        String topicViewDescription = String.format("Name: %s \n" +
                        "Topic: %s\n" +
                        "Server: %s\n" +
                        "Default View: %s",
                topicView.getName(), topicView.getTopic(), topicView.getServerConfigId(), topicView.isDefault());

        req.context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(String.format("TopicView %s (%s) for topic %s deleted",
                        topicView.getName(), topicView.getId(), topicView.getTopic()), topicViewDescription, securityContext.userName())
                );
    }
}

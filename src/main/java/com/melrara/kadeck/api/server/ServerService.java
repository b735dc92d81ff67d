/*
 * Serves the /servers HTTP API with Helidon. It lists, reads, creates or updates, and deletes
 * server configurations through ServerRepository, and nests the topic, view and consumer-group
 * services under /{server}. Each request is first authenticated and authorized, and post and
 * delete also demand the ADMIN role. The {server} path parameter is parsed as the numeric server
 * id, and toJson is given whether the caller holds the admin attribute. Creating, updating,
 * deleting and viewing details are each recorded through AuditService under the caller's user
 * name.
 */
package com.melrara.kadeck.api.server;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.consumergroup.ConsumerGroupService;
import com.melrara.kadeck.api.topic.TopicService;
import com.melrara.kadeck.api.view.TopicView;
import com.melrara.kadeck.api.view.ViewRepository;
import com.melrara.kadeck.api.view.ViewService;
import com.melrara.kadeck.client.StatusResponse;
import com.melrara.kadeck.client.StreamingClient;

import io.helidon.common.http.Http;
import io.helidon.common.http.HttpRequest;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(ServerService.class);
    public static final String CONNECTION_TIMEOUT = "ConnectionTimeout";
    public static final String API_ENDPOINT = "/servers";
    private final ServerRepository serverRepository = new ServerRepository();
    /**
     * Used only by delete, to remove a server's views before the server row goes.
     */
    private final ViewRepository viewRepository = new ViewRepository();

    /**
     * Shared builder factory for the JSON that getDetails answers with.
     */
    private final static JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    @Override
    public void update(Routing.Rules rules) {
        // Rules are matched in order: the authenticate rule runs for any method first, and
        // "/{server}/details" is listed before the bare "/{server}" get so that it is not
        // swallowed by it.
        rules
            .any(WebSecurity.authenticate().authorize())

            .register("/{server}/topics", new TopicService())
            .register("/{server}/views", new ViewService())

            .post(WebSecurity.rolesAllowed("ADMIN"), Handler.create(JsonObject.class, (req, res, jsonObject) -> this.post(req, res, jsonObject)))
            .register("/{server}/consumergroups", new ConsumerGroupService())
            .get("/{server}/details", this::getDetails)
            .get("/{server}", this::get)
            .get(this::getAll)
            .delete("/{server}", WebSecurity.rolesAllowed("ADMIN"), this::delete)

            .options(this::optionsOk)
        ;
    }


    private void post(ServerRequest req, ServerResponse res, JsonObject jsonObject) {
        // address has no default, so a body without it throws before anything is stored. name
        // falls back to address, and a missing id falls back to -1, which the repository treats as
        // an insert.
        String address = jsonObject.getString("address");
        String name = jsonObject.getString("name", address);
        String schemaregistry= jsonObject.getString("schemaregistry");
        int id =  jsonObject.getInt("id", -1) ;
        String type = jsonObject.getString("type", "KAFKA");
        ServerConfig.SecurityConfig securityConfig = null;
        ServerConfig.SaslConfig saslConfig = null;
        ServerConfig.SchemaConfig schemaSecurity = null;

        // Each nested object is read only when its key is present and not JSON null, and its
        // missing fields become null.
        if(jsonObject.containsKey("security") && !jsonObject.isNull("security") && jsonObject.getJsonObject("security") != null) {
            JsonObject obj = jsonObject.getJsonObject("security");
            securityConfig = new ServerConfig.SecurityConfig(
                obj.getString("ts_loc", null),
                obj.getString("ts_pass", null),
                obj.getString("ks_loc", null),
                obj.getString("ks_pass", null),
                obj.getString("ks_ppass", null),
                obj.getString("protocol", null));
        }

        if(jsonObject.containsKey("sasl") && !jsonObject.isNull("sasl") && jsonObject.getJsonObject("sasl") != null) {
            JsonObject obj = jsonObject.getJsonObject("sasl");
            saslConfig = new ServerConfig.SaslConfig(
                obj.getString("config", null),
                obj.getString("mechanism", null));
        }

        if(jsonObject.containsKey("schemasecurity") && !jsonObject.isNull("schemasecurity") && jsonObject.getJsonObject("schemasecurity") != null) {
            JsonObject obj = jsonObject.getJsonObject("schemasecurity");
            // A missing protocol defaults to NONE, and the repository reads a NONE schema config
            // back as absent.
            schemaSecurity = new ServerConfig.SchemaConfig(
                obj.getString("protocol", "NONE"),
                obj.getString("userinfo", null));
        }

        ServerConfig serverConfig = serverRepository.add(name, address,schemaregistry, type, id, securityConfig, saslConfig, schemaSecurity);
        // The stored row is read back so the answer and the audit carry its id and stored state.
        serverConfig = serverConfig == null ? null : serverRepository.get(serverConfig.getId());
        // The audit runs before the null check, because auditCreateServer itself skips a null
        // config. It labels the action from the request id, so -1 is "created" and any other id is
        // "updated".
        auditCreateServer(req, id, serverConfig);
        // Nothing was stored: the store failed or the update named an id that does not exist.
        if (serverConfig == null) {
            finishWith404NotFound(res);
            return;
        }
        res
            .status(Http.Status.OK_200)
            .send(serverConfig.toJson(isAdmin(req)).build());
    }


    private void getAll(ServerRequest req, ServerResponse res) {
        boolean isAdmin = isAdmin(req);
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        // With no stored servers this sends an empty JSON array.
        serverRepository.getAll().stream().map( entry -> entry.toJson(isAdmin).build()).forEach(jsonArrayBuilder::add);
        res.send(jsonArrayBuilder.build());
    }

    private boolean isAdmin(ServerRequest req) {
        Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);
        // Returns true when the principal has an ABAC attribute named admin in any letter case.
        // Both Optionals are unwrapped with get, so the security context and principal are
        // expected to be present.
        return securityContext.get().userPrincipal().get().abacAttributeNames().stream().anyMatch(s -> s.equalsIgnoreCase("admin"));
    }

    private void getDetails(ServerRequest req, ServerResponse res) {
        int id = extractServerFromUrl(req.path());
        ServerConfig serverConfig = serverRepository.get(id);
        if(serverConfig == null) {
            finishWith404NotFound(res);
            return;
        }
        // Connecting to the cluster runs on its own thread, so the handler returns at once and the
        // response is sent later from the serverDetails callback. The client is built for the
        // consumer identity derived from the user name.
        Thread t = new Thread(() -> {
            StreamingClient streamingClient = StreamingClient.Builder.create(serverConfig, ConsumerIdentityProvider.getConsumerIdentity(req.context().get(SecurityContext.class).get().userName()));
            streamingClient.serverDetails((status, details) -> {
                JsonObjectBuilder response = jsonFactory.createObjectBuilder();
                response.add("status", status.toJson());
                // A FATAL status or empty details ends the request with 412 and only the status,
                // so codec setup and the audit entry are skipped.
                if (status.getType() == StatusResponse.TYPE.FATAL || details.isEmpty()){
                    res
                        .status(Http.Status.PRECONDITION_FAILED_412)
                        .send(response.build());
                    return;
                }
                response.add("details", details.get());
                // Codec setup errors are sent under "codecs" as an array, which is empty when
                // setup reports none.
                CodecRepository codecRepository = new CodecRepository();
                List<CodecRepository.ErrorMessage> codecErrors = codecRepository.onInit(serverConfig, ConsumerIdentityProvider.getConsumerIdentity(req.context().get(SecurityContext.class).get().userName()));
                JsonArrayBuilder errors = jsonFactory.createArrayBuilder();
                codecErrors.stream().map(CodecRepository.ErrorMessage::toJson).forEach(errors::add);
                response.add("codecs", errors);
                // Detail viewing is audited only on the successful path.
                auditConnectServer(req, serverConfig, id);
                res
                    .status(Http.Status.OK_200)
                    .send(response.build());
            });
        });
        t.start();
    }


    private void get(ServerRequest req, ServerResponse res) {
        int id = extractServerFromUrl(req.path());
        ServerConfig config = serverRepository.get(id);
        if (config == null) {
            finishWith404NotFound(res);
        } else {
            res.send(config.toJson(isAdmin(req)).build());
        }
    }


    private void delete(ServerRequest req, ServerResponse res) {
        final int id = extractServerFromUrl(req.path());
        ServerConfig serverConfig = serverRepository.get(id);
        if(serverConfig == null){
            finishWith404NotFound(res);
            return;
        }

        // Remove all associated Views
        viewRepository.getAll(id).stream().map(TopicView::getId).forEach(viewRepository::remove);
        // An unknown id has already been answered with 404, so nothing is removed for it.
        // Otherwise the views go first, then the server row, then the audit entry and the 200.
        serverRepository.remove(id);
        auditDeleteServer(req, serverConfig, id);
        finishWith200OK(res);
    }

    public static int extractServerFromUrl(HttpRequest.Path path) {
        // The parameter is read from the absolute path, so it comes from the /{server} segment of
        // the full URL. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(path.absolute().param("server"));
    }

    public ServerConfig getServerFromPath(HttpRequest.Path path) {
        // Returns null when the id names no stored server.
        return serverRepository.get(extractServerFromUrl(path));
    }

    private void auditCreateServer(ServerRequest req, int id, ServerConfig serverConfig){
        // Nothing is audited without a request or config, nor when the request carries no security
        // context.
        if(req == null || serverConfig == null) return;
        String detail = getAuditRepresentation(serverConfig);
        req.context().get(SecurityContext.class).ifPresent(securityContext ->
            AuditService.audit(String.format("Server configuration %s (%s) %s", serverConfig.getName(), serverConfig.getId(), id == -1 ? "created": "updated"), detail, securityContext.userName())
        );
    }

    private void auditDeleteServer(ServerRequest req, ServerConfig serverConfig, int id){
        if(req == null || serverConfig == null) return;
        String detail = getAuditRepresentation(serverConfig);
        req.context().get(SecurityContext.class).ifPresent(securityContext ->
            AuditService.audit(String.format("Server configuration %s (%s) deleted", serverConfig.getName(), id), detail, securityContext.userName())
        );
    }

    private void auditConnectServer(ServerRequest req, ServerConfig serverConfig, int id){
        if(req == null || serverConfig == null) return;
        req.context().get(SecurityContext.class).ifPresent(securityContext ->
            AuditService.audit(String.format("View details of server %s (%s)", serverConfig.getName(), id), null, securityContext.userName())
        );
    }

    private String getAuditRepresentation(ServerConfig serverConfig){
        // Builds the non-admin JSON view and joins its entries as "key: value" lines, each ending
        // in a newline. An object with no entries gives the empty string that the reduce starts
        // from.
        return serverConfig.toJson(false).build().entrySet().stream()
            .map(s -> String.format("%s: %s\n", s.getKey(), s.getValue()))
            .reduce("", (s, s2) -> s + s2);
    }
}

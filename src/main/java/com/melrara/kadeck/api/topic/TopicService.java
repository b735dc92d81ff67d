/*
 * Serves the REST resource for the Kafka topics of a configured server: listing, describing,
 * creating, deleting, wiping records from, and reading or changing the configuration of a topic,
 * with an audit entry after each successful change. Each handler first resolves the server from
 * the request path and answers 404 if it is unknown. For single-topic actions it then checks the
 * caller's rights through RightsResolver, using the list from resolveRights, and answers 403 on
 * denial. Create, list and delete start a new thread that drives a StreamingClient and answer from
 * its status callback. Wipe and configuration calls build an AdminClient from the server's Kafka
 * properties, answer from chained futures and close the client in those callbacks.
 */
package com.melrara.kadeck.api.topic;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.message.MessageService;
import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.server.ServerService;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.api.topic.model.KafkaConfig;
import com.melrara.kadeck.api.topic.model.WipeRequest;
import com.melrara.kadeck.api.view.TopicView;
import com.melrara.kadeck.api.view.ViewService;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.client.StatusResponse;
import com.melrara.kadeck.client.StreamDescription;
import com.melrara.kadeck.client.StreamingClient;
import com.melrara.kadeck.rights.RightsResolver;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AlterConfigsOptions;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements Helidon's Service so the route table in update can be installed on a router.
 * Per-request data lives only in locals and lambdas, so one instance serves concurrent requests.
 * Most handlers return before the response is written, because the response is completed later
 * from a callback or future.
 */
public class TopicService extends GeneralService implements Service
{
    private static final Logger log = LogManager.getLogger(TopicService.class);

    public final static String API_ENDPOINT = "/topics";

    /**
     * Milliseconds, kept as a string so it can be wrapped in a SettingsEntry and parsed with asInt
     * when the ConnectionTimeout setting is absent. getTopicDescription and
     * updateTopicConfiguration use the parsed value as a millisecond bound.
     */
    public final static String DEFAULT_CONNECTION_TIMEOUT = "14000";

    protected final ServerService serverService = new ServerService();

    protected final ViewService viewService = new ViewService();

    /**
     * One static factory, built with an empty configuration map, is shared by every handler and
     * helper that builds JSON responses.
     */
    protected final static JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    /**
     * Registers the endpoint routes and their associated handler methods.
     */
    @Override
    public void update(Routing.Rules rules)
    {
        // The authenticate-and-authorize filter is registered first so it runs before every
        // handler. The more specific "/{topic}/..." GET routes come before "/{topic}", and the
        // path-less get(getAll) comes after both, so a request for one topic is handled by its own
        // route and not by the list handler.
        rules
            .any(WebSecurity.authenticate().authorize())
            .register("/{topic}/messages", new MessageService())
            .get("/{topic}/configuration", this::getConfiguration)
            .get("/{topic}", this::get)
            .get(this::getAll)
            .post("/{topic}/wipe", Handler.create(WipeRequest.class, this::wipe))
            .post("/{topic}/configuration", Handler.create(Map.class, this::updateConfiguration))
            .post(Handler.create(JsonObject.class, this::post))
            .delete("/{topic}", this::delete)
			.options(this::optionsOk);
    }

    /**
     * Create new topic if previously RBAC allows it.
     */
    @SuppressWarnings("Duplicates")
    protected void post(ServerRequest req, ServerResponse res, JsonObject jsonObject)
    {
        // The server id is taken from the request path; an unknown id ends the request with 404
        // before the body is used.
        final ServerConfig server = serverService.getServerFromPath(req.path());
        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        // Todo: verify if jsonObject is not null and has a name attribute.
        final String streamName = jsonObject.getString("name");

        // The create right is checked on the request thread, before any thread is spawned, so a
        // denied caller gets 403 at once and no client is built.
        final List<Right> rights = resolveRights(req);
        if (!RightsResolver
                .resolve(rights)
                .topics()
                .canCreate(streamName, server)) {
            finishWith403Forbidden(res);
            return;
        }

        // spawn a new thread
        Thread newThread = new Thread(() -> {
            // The client is built with a consumer identity derived from the authenticated user's
            // name, so the broker calls are tied to that user rather than shared.
            final StreamingClient streamingClient = StreamingClient.Builder.create(
                    server,
                    ConsumerIdentityProvider.getConsumerIdentity(
                            req.context()
                            .get(SecurityContext.class)
                            .get()
                            .userName()
                    )
            );
            streamingClient.createTopic(
                    jsonObject,
                    (status) -> {
                        // A FATAL status becomes 502 with the body {"status": ...}. Any other
                        // status type counts as success: the creation is audited and 200 is sent
                        // with an empty body.
                        if (status.getType() == StatusResponse.TYPE.FATAL) {
                            res
                                    .status(Http.Status.BAD_GATEWAY_502)
                                    .send(jsonFactory.createObjectBuilder()
                                            .add("status", status.toJson())
                                            .build()
                                    );
                        } else {
                            auditTopicCreation(streamName, server, req);
                            res
                                    .status(Http.Status.OK_200)
                                    .send();
                        }
                    }
            );
        });

        // The handler returns right after starting the thread; the HTTP response is written later
        // from inside the createTopic callback on that thread.
        newThread.start();
    }

    /**
     * Lists every topic of the server that the caller may read. Each item is the stream
     * description's JSON plus a "write" flag and a "views" array. No request-level right is
     * checked up front; unreadable topics are simply filtered out of the result.
     */
    protected void getAll(ServerRequest req, ServerResponse res) {
        final ServerConfig server = serverService.getServerFromPath(req.path());
        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        // spawn a new thread
        Thread newThread = new Thread(() -> {
            final StreamingClient streamingClient = StreamingClient.Builder.create(
                    server,
                    ConsumerIdentityProvider.getConsumerIdentity(
                            req.context()
                            .get(SecurityContext.class)
                            .get()
                            .userName()
                    )
            );
            // The callback receives a status and an optional list of descriptions; the response is
            // written from within it on the spawned thread.
            streamingClient.describeAllTopics((status, result) -> {
                log.debug(status.toString());
                // Either a missing result or a FATAL status is treated as a broker failure and
                // answered with 502 and {"status": ...}. The return keeps the success branch from
                // writing a second response.
                if (result.isEmpty() || status.getType() == StatusResponse.TYPE.FATAL) {
                    res
                            .status(Http.Status.BAD_GATEWAY_502)
                            .send(jsonFactory.createObjectBuilder()
                                    .add("status", status.toJson())
                                    .build()
                            );
                    return;
                }
                // Views for the whole server are fetched once and grouped by topic name. For
                // example, views A and B on "orders" and C on "audit" give {"orders": [A, B],
                // "audit": [C]}. A topic with no views has no key, so the lookup yields null.
                Map<String, List<TopicView>> viewsGroupedByTopic = viewService
                        .getAllViewsByServer(server.getId())
                        .stream()
                        .collect(Collectors.groupingBy(TopicView::getTopic));
                final JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
                final List<Right> rights = resolveRights(req);
                List<StreamDescription> streamDescriptions = result.get();
                // Topics failing canRead are dropped before JSON is built. With topics "orders"
                // and "secret" and a read right only for "orders", the array holds one object. Its
                // "write" flag comes from a separate canWrite check.
                streamDescriptions
                        .stream()
                        .filter(streamDescription -> RightsResolver.resolve(rights).topics().canRead(streamDescription.name(), server))
                        .map(streamDescription ->
                                jsonFactory.createObjectBuilder(streamDescription.toJson())
                                        .add("write", RightsResolver.resolve(rights).topics().canWrite(streamDescription.name(), server))
                                        .add("views", topicViewsToJson(viewsGroupedByTopic.get(streamDescription.name())))
                        )
                        .forEach(jsonArrayBuilder::add);
                // No status is set explicitly, so Helidon's default success status is used for the
                // array.
                res.send(jsonArrayBuilder.build());
            });
        });

        newThread.start();
    }

    /**
     * Describes one topic. Unlike the other broker calls, this one runs directly on the request
     * thread without spawning a new thread. The 403 check uses the read right for the topic named
     * in the path.
     */
    protected void get(ServerRequest req, ServerResponse res)
    {
        String paramTopic = req.path().param("topic");

        final ServerConfig server = serverService.getServerFromPath(req.path());
        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final List<Right> rights = resolveRights(req);

        boolean canRead = RightsResolver
                .resolve(rights)
                .topics()
                .canRead(paramTopic, server);
        // reject if not allowed
        if (!canRead) {
            finishWith403Forbidden(res);
            return;
        }

        final StreamingClient streamingClient = StreamingClient.Builder.create(
                server,
                ConsumerIdentityProvider.getConsumerIdentity(
                        req.context()
                        .get(SecurityContext.class)
                        .get()
                        .userName()
                )
        );
        streamingClient.describeTopics(Collections.singletonList(paramTopic), ((status, result) -> {
            // On failure the body is the bare status JSON, not wrapped in a "status" field as in
            // the other handlers, so clients see a different error shape here.
            if (result.isEmpty() || status.getType() == StatusResponse.TYPE.FATAL) {
                res
                        .status(Http.Status.BAD_GATEWAY_502)
                        .send(status.toJson());
                return;
            }
            // Only the first description is used. An empty list, meaning the broker returned
            // nothing for the name, ends in 404 through the single-argument finishWith404NotFound.
            // Views here come from viewService.getViewsByTopic instead of the grouped map used by
            // getAll.
            result
                    .get()
                    .stream()
                    .map(streamDescription ->
                            jsonFactory.createObjectBuilder(streamDescription.toJson())
                                    .add("write", RightsResolver.resolve(rights).topics().canWrite(streamDescription.name(), server))
                                    .add("views", viewService.getViewsByTopic(streamDescription.name(), server.getId()))
                    )
                    .findFirst()
                    .ifPresentOrElse(jsonObjectBuilder -> res.status(Http.Status.OK_200).send(jsonObjectBuilder.build()), () -> finishWith404NotFound(res));
        }));
    }

    /**
     * Deletes the topic named in the path. It needs the delete right, checked on the request
     * thread, and then runs the StreamingClient call on a new thread.
     */
    protected void delete(ServerRequest req, ServerResponse res)
    {
        String paramTopic = req.path().param("topic");

        final ServerConfig server = serverService.getServerFromPath(req.path());
        if (server == null)
        {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final List<Right> rights = resolveRights(req);
        boolean canDelete =  RightsResolver
                .resolve(rights)
                .topics()
                .canDelete(paramTopic, server);

        // reject if not allowed
        if (!canDelete)
        {
            finishWith403Forbidden(res);
            return;
        }

        // spawn a new thread
        Thread newThread = new Thread(() -> {
            final StreamingClient streamingClient = StreamingClient.Builder.create(
                    server,
                    ConsumerIdentityProvider.getConsumerIdentity(
                            req.context()
                            .get(SecurityContext.class)
                            .get()
                            .userName()
                    )
            );
            // FATAL maps to 502 with {"status": ...}. Otherwise the deletion is audited before the
            // empty 200 response is sent.
            streamingClient.deleteTopic(paramTopic, (status) -> {
                if (status.getType() == StatusResponse.TYPE.FATAL) {
                    res
                            .status(Http.Status.BAD_GATEWAY_502)
                            .send(jsonFactory.createObjectBuilder()
                                    .add("status", status.toJson())
                                    .build()
                            );
                } else {
                    auditTopicDeletion(paramTopic, server, req);
                    res.status(Http.Status.OK_200).send();
                }
            });
        });

        newThread.start();
    }

    /**
     * Deletes records below a given offset, either in one partition or, when the partition is -1,
     * in every partition of the topic. It requires the delete right, the same right as deleting
     * the topic.
     */
    protected void wipe(ServerRequest req, ServerResponse res, WipeRequest wipeRequest) {
        final ServerConfig server = serverService.getServerFromPath(req.path());
        String topic = req.path().param("topic");

        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final List<Right> rights = resolveRights(req);
        boolean canDelete =  RightsResolver
                .resolve(rights)
                .topics()
                .canDelete(topic, server);

        // reject if not allowed
        if (!canDelete)
        {
            finishWith403Forbidden(res);
            return;
        }

        // The ConnectionTimeout setting falls back to DEFAULT_CONNECTION_TIMEOUT when it is absent.
        final SettingsEntry connTimeoutSetting = SettingsRepository
                .get("ConnectionTimeout")
                .orElse(new SettingsEntry(null, DEFAULT_CONNECTION_TIMEOUT));

        final int connTimeout = connTimeoutSetting.asInt();

        // Kafka client properties come from the server configuration; a new AdminClient is created
        // for each wipe request and must be closed on every completion path below.
        final Properties props = server.toKafkaProperties(new Properties());

        log.debug("Received wipe request '{}'", wipeRequest);

        AdminClient adminClient = AdminClient.create(props);

        // A partition of -1 means all partitions, so the topic must be described first to learn
        // its partition numbers before the delete map can be built.
        if (wipeRequest.getPartition() == -1) {
            adminClient
                    .describeTopics(Collections.singleton(topic))
                    .all()
                    .whenComplete((topicDescriptionMap, throwable) -> {
                        // A describe failure, for example an unknown topic, closes the client and
                        // answers 400 with the root cause message, without attempting any
                        // deletion.
                        if (throwable != null) {
                            log.error("Execution error while describing topic " + topic + " (wipe).", throwable);
                            adminClient.close();
                            res.status(Http.Status.BAD_REQUEST_400).send(ExceptionUtils.getRootCauseMessage(throwable));
                            return;
                        }
                        // Every partition gets the same cut-off offset. For a topic with
                        // partitions 0, 1 and 2 and offset 100, the map holds three entries, each
                        // beforeOffset(100).
                        Map<TopicPartition, RecordsToDelete> allTopicPartitions = topicDescriptionMap
                                .get(topic)
                                .partitions()
                                .stream()
                                .map(topicPartitionInfo -> new TopicPartition(topic, topicPartitionInfo.partition()))
                                .collect(Collectors.toMap(o -> o, o -> RecordsToDelete.beforeOffset(wipeRequest.getOffset())));
                        wipeRecords(res, wipeRequest, topic, adminClient, allTopicPartitions)
                                .whenComplete((aVoid, executionThrowable) -> {
                                    if (executionThrowable != null) {
                                        // The throwable here is the RuntimeException built by
                                        // wipeRecords, so getCause() returns the Kafka-side
                                        // exception it wrapped, and that exception's text becomes
                                        // the 400 body.
                                        res.status(Http.Status.BAD_REQUEST_400).send(executionThrowable.getCause().toString());
                                        return;
                                    }
                                    // Auditing comes before the close and the 200 response, so an
                                    // audit entry exists once the client sees success.
                                    auditTopicWipe(topic, server, wipeRequest, req);
                                    adminClient.close();
                                    res.status(Http.Status.OK_200).send();
                                });
                    });
        } else {
            // With an explicit partition only that single partition is targeted. The partition
            // number is passed through unchecked, so a nonexistent partition surfaces as a
            // deleteRecords failure and a 400 response.
            wipeRecords(res, wipeRequest, topic, adminClient, Collections.singletonMap(
                    new TopicPartition(topic, wipeRequest.getPartition()), RecordsToDelete.beforeOffset(wipeRequest.getOffset())
            ))
                    .whenComplete((aVoid, executionThrowable) -> {
                        if (executionThrowable != null) {
                            res.status(Http.Status.BAD_REQUEST_400).send(executionThrowable.getCause().toString());
                            log.error(executionThrowable);
                            return;
                        }
                        auditTopicWipe(topic, server, wipeRequest, req);
                        // wipeRecords closes the admin client only when the deletion fails.
                        adminClient.close();
                        res.status(Http.Status.OK_200).send();
                    });
        }
    }

    /**
     * Bridges the KafkaFuture returned by deleteRecords into a CompletableFuture so the callers
     * can chain whenComplete on it. On failure it logs the error, closes the admin client and
     * completes exceptionally with a RuntimeException that wraps the Kafka exception.
     */
    protected CompletableFuture<Void> wipeRecords(ServerResponse res, WipeRequest wipeRequest, String topic, AdminClient adminClient, Map<TopicPartition, RecordsToDelete> recordsToDelete) {
        CompletableFuture<Void> voidCompletableFuture = new CompletableFuture<>();
        adminClient.deleteRecords(recordsToDelete)
                .all()
                .whenComplete((aVoid, e) -> {
                    if (e != null) {
                        log.error("Execution error during topic '" + topic + "' wipe action.", e);
                        adminClient.close();
                        voidCompletableFuture.completeExceptionally(
                                new RuntimeException("An error occurred" +
                                        "during topic '" + topic +  "' wipe action.", e)
                        );
                    }
                    voidCompletableFuture.complete(null);
                });
        return voidCompletableFuture;
    }

    /**
     * @param topics List of topics, at least containing 1 topic
     * @return A List of topic descriptions, or null if a topic was not found
     **/
    public List<TopicDescription> getTopicDescription(ServerConfig server, List<String> topics)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        // Synchronously describes the given topics. It reads the ConnectionTimeout setting, or the
        // default of 14000 ms, and blocks at most that long, so a TimeoutException or
        // InterruptedException reaches the caller. The returned list's order follows the values of
        // the map returned by Kafka.
        final SettingsEntry connTimeoutSetting = SettingsRepository
                .get("ConnectionTimeout")
                .orElse(new SettingsEntry(null, DEFAULT_CONNECTION_TIMEOUT));

        final int connTimeout = connTimeoutSetting.asInt();

        final Properties props = server.toKafkaProperties(new Properties());

        // Try-with-resources closes the admin client on every exit, including the rethrow and the
        // not-found path.
        try (AdminClient adminClient = AdminClient.create(props)) {
            return new ArrayList<>(adminClient.describeTopics(topics)
                            .all()
                            .get(connTimeout, TimeUnit.MILLISECONDS)
                            .values()
                    );
        } catch (ExecutionException ex) {
            // Only an unknown topic or partition is absorbed: it is logged and control falls
            // through to return null. Any other cause is rethrown as the original
            // ExecutionException.
            if (ex.getCause() instanceof UnknownTopicOrPartitionException) {
                log.error("Exception during retrieving TopicDescription for topics {}: not found.", Arrays.toString(topics.toArray()));
            } else {
                throw ex;
            }
        }
        return null;
    }

    /**
     * Update topic configuration with the supplied values if previously RBAC allow it.
     */
    protected void updateConfiguration(ServerRequest req, ServerResponse res, Map<String, Object> configuration) {
        // Replaces a topic's configuration with the posted key/value map and audits it. The
        // permission checked is canCreate on the topic, not a separate configuration right.
        final ServerConfig server = serverService.getServerFromPath(req.path());
        String topic = req.path().param("topic");

        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final List<Right> rights = resolveRights(req);

        boolean canCreate =  RightsResolver
                                .resolve(rights)
                                .topics()
                                .canCreate(topic, server);

        // reject if not allowed
        if (!canCreate) {
            finishWith403Forbidden(res);
            return;
        }

        log.debug("Received configuration update request for topic {}", topic);

        // The admin client is created only after the permission check, so a 403 never leaves an
        // unclosed client behind.
        AdminClient adminClient = AdminClient.create(server.toKafkaProperties(new Properties()));

        updateTopicConfiguration(topic, adminClient, configuration)
                .whenComplete((aVoid, throwable) -> {
                    // The audit call sits inside the try. If auditing throws, that exception
                    // replaces the null throwable and the request falls through to the 400 branch
                    // below instead of returning 200.
                    try {
                        if (throwable == null) {
                            auditTopicConfigurationUpdate(topic, server, configuration, req);
                            res.status(Http.Status.OK_200).send();
                            adminClient.close(Duration.ofSeconds(20));
                            return;
                        }
                    } catch (Exception e) {
                        log.error("Error during configuration update request.", e);
                        throwable = e;
                    }
                    res.status(Http.Status.BAD_REQUEST_400).send(ExceptionUtils.getRootCauseMessage(throwable));
                    // The admin client is closed on both paths, with a 20 s upper bound on the
                    // close.
                    adminClient.close(Duration.ofSeconds(20));
                });
    }

    /**
     * Returns the topic's configuration entries as a JSON array, one KafkaConfig JSON per entry.
     * Reading requires only the read right on the topic.
     */
    private void getConfiguration(ServerRequest req, ServerResponse res) {
        final ServerConfig server = serverService.getServerFromPath(req.path());
        String topic = req.path().param("topic");

        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final List<Right> rights = resolveRights(req);

        boolean canRead =  RightsResolver
                .resolve(rights)
                .topics()
                .canRead(topic, server);

        // reject if not allowed
        if (!canRead) {
            finishWith403Forbidden(res);
            return;
        }

        log.debug("Received get configuration request for topic {}", topic);

        AdminClient adminClient = AdminClient.create(server.toKafkaProperties(new Properties()));

        getTopicConfigurations(topic, adminClient)
                .whenComplete((configurations, throwable) -> {
                    // The entries, or null on failure, are logged at info level before the outcome
                    // is checked.
                    log.info(configurations);
                    try {
                        if (throwable != null) {
                            res.status(Http.Status.BAD_REQUEST_400).send(ExceptionUtils.getRootCauseMessage(throwable));
                            return;
                        }
                        // Each ConfigEntry is wrapped in KafkaConfig and turned into JSON. The
                        // result is sent as a list of JsonValue, relying on the response's
                        // registered writers to serialise it.
                        List<JsonValue> jsonConfigEntries = configurations.stream()
                                .map(KafkaConfig::new)
                                .map(KafkaConfig::toJson)
                                .collect(Collectors.toList());
                        res.status(Http.Status.OK_200).send(jsonConfigEntries);
                    } catch (Exception e) {
                        log.error("Error while updating topic configuration", e);
                        throwable = e;
                        res.status(Http.Status.BAD_REQUEST_400).send(ExceptionUtils.getRootCauseMessage(throwable));
                    } finally {
                        // The finally block closes the client on success, on a reported failure
                        // and on a conversion exception alike.
                        adminClient.close();
                    }
                });
    }

    /**
     * Update the underlying kafka topic configuration.
     */
    protected CompletionStage<Void> updateTopicConfiguration(String topic, AdminClient adminClient, Map<String, Object> configuration) {
        // Builds a single-resource AlterConfigs request from the posted map and exposes its
        // outcome as a CompletionStage. Failures are logged and wrapped in a RuntimeException
        // naming the topic.
        CompletableFuture<Void> voidCompletableFuture = new CompletableFuture<>();

        final SettingsEntry connTimeoutSetting = SettingsRepository
                .get("ConnectionTimeout")
                .orElse(new SettingsEntry(null, DEFAULT_CONNECTION_TIMEOUT));

        final int connTimeout = connTimeoutSetting.asInt();

        // Every value is stringified with toString, so numbers and booleans from the JSON body
        // become their text form, for example 86400000 becomes "86400000". A null value throws
        // NullPointerException while this list is being built.
        List<ConfigEntry> configEntries = configuration.entrySet().stream()
                .map(entry -> new ConfigEntry(entry.getKey(), entry.getValue().toString()))
                .collect(Collectors.toList());

        ConfigResource resource = new ConfigResource(ConfigResource.Type.TOPIC, topic);
        // The legacy alterConfigs call is not incremental: the submitted entries form the topic's
        // whole set of overrides, and overrides left out of the map revert to their defaults.
        Map<ConfigResource, Config> configMap = Map.of(resource, new Config(configEntries));

        // The request timeout is the ConnectionTimeout setting, or 14000 ms by default, passed to
        // Kafka as timeoutMs.
        adminClient
                .alterConfigs(configMap, new AlterConfigsOptions().timeoutMs(connTimeout))
                .all()
                .whenComplete((aVoid, throwable) -> {
                    if (throwable != null) {
                        log.error("Execution error during topic '" + topic +  "' configuration update action.", throwable);
                        voidCompletableFuture.completeExceptionally(
                                new RuntimeException("An error occurred" +
                                        "during topic '" + topic +  "' configuration update action.", throwable)
                        );
                        return;
                    }
                    voidCompletableFuture.complete(null);
                });
        return voidCompletableFuture;
    }

    /**
     * Describes the configuration of one topic resource and completes with all of its entries
     * flattened into a list. Failures complete the future exceptionally with a RuntimeException
     * wrapping the Kafka error.
     */
    protected CompletionStage<List<ConfigEntry>> getTopicConfigurations(String topic, AdminClient adminClient) {
        CompletableFuture<List<ConfigEntry>> completableFuture = new CompletableFuture<>();

        Collection<ConfigResource> cr = Collections.singleton(new ConfigResource(ConfigResource.Type.TOPIC, topic));

        adminClient
                .describeConfigs(cr)
                .all()
                .whenComplete((resourceMap, throwable) -> {
                    if (throwable != null) {
                        log.error("Execution error during topic '" + topic +  "' configuration list action.", throwable);
                        completableFuture.completeExceptionally(
                                new RuntimeException("An error occurred" +
                                        "during topic '" + topic +  "' configuration list action.", throwable)
                        );
                        return;
                    }
                    // Only one resource was requested, so flattening across the map entries yields
                    // just that topic's entries, including defaults as reported by the broker.
                    List<ConfigEntry> configEntries = resourceMap.entrySet()
                            .stream()
                            .flatMap(entry -> entry.getValue().entries().stream())
                            .collect(Collectors.toList());
                    completableFuture.complete(configEntries);
                });
        return completableFuture;
    }

    /**
     * Fetch all the user rights from the current SecurityContext.
     */
    protected List<Right> resolveRights(ServerRequest req)
    {
        // Produces the rights used by every permission check. The principal id from the security
        // context is looked up in SessionStore, and the stored principal's origRights are
        // returned. A missing context, missing principal or unknown session each yield an empty,
        // mutable list instead of null.
        Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);

        return securityContext
                .map(context -> context.userPrincipal()
                        .map(principal -> {
                            // get original principal
                            SessionStore.Principal orig = SessionStore.getPrincipalByUserid(principal.id());
                            if (orig != null) {
                                return orig.origRights;
                            } else {
                                return new ArrayList<Right>();
                            }
                        })
                        .orElse(new ArrayList<>())
                )
                .orElseGet(ArrayList::new);
    }

    /**
     * Converts a possibly null list of views into a JSON array, so a topic without views gets []
     * rather than a null field.
     */
    protected JsonArray topicViewsToJson(List<TopicView> topicViews) {
        JsonArrayBuilder viewsArray = jsonFactory.createArrayBuilder();
        if (topicViews != null) {
            topicViews.forEach(topicView -> viewsArray.add(topicView.toJson()));
        }
        return viewsArray.build();
    }

    /**
     * Accepts the views as a list, converts them the same way topicViewsToJson does, and delegates
     * to the JsonArray overload.
     */
    protected JsonValue topicDescriptionToJson(TopicDescription topicDescription, List<TopicView> topicViews, boolean canWrite) {
        JsonArrayBuilder viewsArray = jsonFactory.createArrayBuilder();
        if (topicViews != null) {
            topicViews.forEach(topicView -> viewsArray.add(topicView.toJson()));
        }
        return topicDescriptionToJson(topicDescription, viewsArray.build(), canWrite);
    }

    /**
     * Builds a topic JSON object with "views", "partitions", "name" and "write". Each partition
     * lists its number, in-sync replicas, leader and replicas, with nodes rendered by nodeToJson.
     */
    protected JsonValue topicDescriptionToJson(TopicDescription topicDescription, JsonArray topicViews, boolean canWrite) {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        topicDescription
                .partitions()
                .forEach(p -> jsonArrayBuilder.add(
                        jsonFactory.createObjectBuilder()
                                .add("partition", p.partition())
                                .add("isr", nodesToJson(p.isr()))
                                .add("leader", p.leader() == null ? JsonValue.NULL : nodeToJson(p.leader()))
                                .add("replicas", nodesToJson(p.replicas()))
                                .build()
                ));
        return jsonFactory.createObjectBuilder()
                .add("views", topicViews)
                .add("partitions", jsonArrayBuilder.build())
                .add("name", topicDescription.name())
                .add("write", canWrite)
                .build();
    }

    /**
     * Maps each node to its id/port/host object in the collection's iteration order.
     */
    protected JsonArray nodesToJson(Collection<Node> nodes) {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        nodes
                .stream()
                .map(this::nodeToJson)
                .forEach(jsonArrayBuilder::add);
        return jsonArrayBuilder.build();
    }

    protected JsonValue nodeToJson(Node node) {
        return jsonFactory.createObjectBuilder()
                .add("id", node.id())
                .add("port", node.port())
                .add("host", node.host())
                .build();
    }

    /**
     * Records a topic creation in the audit log under the caller's user name. A null argument
     * skips auditing silently.
     */
    protected void auditTopicCreation (String name, ServerConfig server, ServerRequest req) {
        if (name == null || server == null || req == null) {
            return;
        }
        String detail = String.format(
                "Broker IP: %s\nServerconfig(id): %s(%s)\nName: %s",
                server.getAddressDescription(),
                server.getName(),
                server.getId(),
                name
        );
        // The audit entry is written only when a security context is present; without one nothing
        // is recorded and no error is raised.
        req
                .context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(
                        String.format("Creating stream %s.", name),
                        detail,
                        securityContext.userName()
                ));
    }

    /**
     * Same pattern as auditTopicCreation, with a deletion title; the detail text carries the
     * broker address, server name and id, and the topic name.
     */
    protected void auditTopicDeletion (String topicName, ServerConfig server, ServerRequest req) {
        if (topicName == null || server == null || req == null) {
            return;
        }
        String detail = String.format("Broker IP: %s\nServerconfig(id): %s(%s)\nName: %s",
                server.getAddressDescription(),
                server.getName(),
                server.getId(),
                topicName
        );
        req
                .context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(
                        String.format("Deleting stream %s.", topicName),
                        detail,
                        securityContext.userName()
                ));
    }

    /**
     * Audits a wipe. A partition or offset of -1 is written as "all". For example, partition 3 and
     * offset -1 give "Partition: 3" and "Offset: all", while partition -1 and offset 500 give
     * "Partition: all" and "Offset: 500".
     */
    protected void auditTopicWipe (String topicName, ServerConfig server, WipeRequest wipeRequest, ServerRequest req) {
        if (topicName == null || server == null || req == null) {
            return;
        }
        String detail = String.format(
                "Broker IP: %s\nServerconfig(id): %s(%s)\nName: %s\nPartition: %s\nOffset: %s",
                server.getAddressDescription(),
                server.getName(),
                server.getId(),
                topicName,
                wipeRequest.getPartition() == -1 ? "all" : wipeRequest.getPartition(),
                wipeRequest.getOffset() == -1 ? "all" : wipeRequest.getOffset()
        );
        req
                .context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(
                        String.format("Deleting topic %s.", topicName),
                        detail,
                        securityContext.userName()
                ));
    }

    /**
     * Audits a configuration change, listing each submitted key and value.
     */
    protected void auditTopicConfigurationUpdate (String topicName, ServerConfig server, Map<String, Object> configuration, ServerRequest req) {
        if (topicName == null || server == null || req == null) {
            return;
        }
        // Each pair becomes "key:value" followed by a newline. For example {retention.ms=1000,
        // cleanup.policy=delete} yields two lines, ordered by the map's iteration.
        String configurationString = configuration.entrySet()
                .stream()
                .map(entry -> String.format(
                        "%s:%s\n", entry.getKey(), entry.getValue()
                )).collect(Collectors.joining());
        String detail = String.format(
                "Broker IP: %s\nServerconfig(id): %s(%s)\nName: %s\nConfiguration: %s",
                server.getAddressDescription(),
                server.getName(),
                server.getId(),
                topicName,
                configurationString
        );
        req
                .context()
                .get(SecurityContext.class)
                .ifPresent(securityContext -> AuditService.audit(
                        String.format("Updating topic configuration of %s.", topicName),
                        detail,
                        securityContext.userName()
                ));
    }
}

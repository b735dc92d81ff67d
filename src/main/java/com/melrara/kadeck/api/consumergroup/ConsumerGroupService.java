/*
 * Serves an authenticated HTTP GET that returns the consumer groups of one topic on a configured
 * server, but only after checking that the caller may read that topic. The handler first resolves
 * the server from the request path. It then resolves the caller's rights through the session store
 * and passes the topic to a streaming client, whose callback writes the response asynchronously.
 * The helper methods turn Kafka consumer group descriptions, per-partition offsets and partition
 * totals into one JSON object holding a consumerGroups array and a partitionOffsets map, and they
 * look up member assignment offsets by a topic-partition key.
 */
package com.melrara.kadeck.api.consumergroup;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.consumergroup.model.OffsetsAndMetaData;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.server.ServerService;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.client.StatusResponse;
import com.melrara.kadeck.client.StreamingClient;
import com.melrara.kadeck.rights.RightsResolver;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumerGroupService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(ConsumerGroupService.class);

    public static final String API_ENDPOINT = "/consumergroups";

    /**
     * Fallback timeout, kept as a string because SettingsEntry takes a string value and getTimeout
     * parses it with asInt.
     */
    public static final String DEFAULT_CONNECTION_TIMEOUT = "14000";

    private ServerService serverService = new ServerService();

    /**
     * Factory built with no configuration and shared by every JSON object and array this class
     * creates.
     */
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    @Override
    public void update(Routing.Rules rules) {
        // Every route needs an authenticated and authorized caller; GET /topic/{topic} returns the
        // consumer groups of that topic, and OPTIONS requests are answered by optionsOk.
        rules.any(WebSecurity.authenticate().authorize())
                .get("/topic/{topic}", this::getByTopic)
                .options(this::optionsOk);
    }

    /**
     * Ends in one of three ways: 404 when the path names no known server, 403 when the caller
     * lacks read rights on the topic for that server, and otherwise the streaming client's result.
     */
    private void getByTopic(ServerRequest req, ServerResponse res) {
        String paramTopic = req.path().param("topic");

        ServerConfig server = serverService.getServerFromPath(req.path());
        if (server == null) {
            finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
            return;
        }

        final Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);
        // Read permission is false when there is no user principal or when the session store holds
        // no principal for its id; only a stored principal's original rights are checked against
        // the topic and the server.
        boolean canRead = securityContext.get().userPrincipal().map(principal -> {
            final SessionStore.Principal principalByUserid = SessionStore.getPrincipalByUserid(principal.id());
            if(principalByUserid != null) {
                return RightsResolver.resolve(principalByUserid.origRights).topics().canRead(paramTopic, server);
            } else {
                return false;
            }
        }).orElse(false);

        if(!canRead) {
            finishWith403Forbidden(res);
            return;
        }

        // The client is built for the resolved server, with a consumer identity derived from the
        // caller's user name.
        StreamingClient streamingClient = StreamingClient.Builder.create(
                server,
                ConsumerIdentityProvider.getConsumerIdentity(securityContext.get().userName()));
        // The response is sent from this callback rather than from getByTopic itself; a FATAL
        // status becomes a 502 carrying the status as JSON, and any other status type sends the
        // consumers with 200.
        streamingClient.consumers(paramTopic, (statusResponse, consumers) -> {
            if(statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                res.status(Http.Status.BAD_GATEWAY_502).send(statusResponse.toJson());
                return;
            }

            res.status(Http.Status.OK_200).send(consumers);
        });
    }

    /**
     * Produces {"consumerGroups": [...], "partitionOffsets": {...}}, and each group's offsets are
     * picked from the offsets map by its group id.
     */
    private JsonObjectBuilder toJson(List<Map.Entry<String, ConsumerGroupDescription>> descriptions, HashMap<String, Map<String, OffsetsAndMetaData>> offsets, Map<Integer, Long> partitionTotals) {
        JsonObjectBuilder response = jsonFactory.createObjectBuilder();
        JsonArrayBuilder consumerGroups = jsonFactory.createArrayBuilder();
        JsonObjectBuilder partitionOffsets = jsonFactory.createObjectBuilder();

        for (Map.Entry<String, ConsumerGroupDescription> entry : descriptions) {
            consumerGroups.add(consumerGroupDescriptionToJson(entry.getValue(), offsets.get(entry.getValue().groupId())));
        }
        
        // Partition numbers become string keys, so partition 3 with a total of 120 is written as
        // "3": 120.
        partitionTotals.entrySet().forEach(partitionEntry -> {
            partitionOffsets.add(partitionEntry.getKey().toString(), partitionEntry.getValue().longValue());
        });
        
        response.add("consumerGroups", consumerGroups);
        response.add("partitionOffsets", partitionOffsets);
        
        return response;
    }

    /**
     * Flattens one group description; the coordinator appears both as host:port text, for example
     * "broker1:9092", and as its numeric node id.
     */
    private JsonObjectBuilder consumerGroupDescriptionToJson(ConsumerGroupDescription value, Map<String, OffsetsAndMetaData> offsets) {
        JsonObjectBuilder jsonObjectBuilder = jsonFactory.createObjectBuilder();
        jsonObjectBuilder.add("groupid", value.groupId());
        jsonObjectBuilder.add("state", value.state().name());
        jsonObjectBuilder.add("isSimpleConsumerGroup", value.isSimpleConsumerGroup());
        jsonObjectBuilder.add("partitionAssignor", value.partitionAssignor());
        jsonObjectBuilder.add("coordinatorHost", value.coordinator().host() + ":" + value.coordinator().port());
        jsonObjectBuilder.add("coordinatorId", value.coordinator().id());
        jsonObjectBuilder.add("members", membersToJson(value.members(), offsets));
        return jsonObjectBuilder;
    }

    private JsonArrayBuilder membersToJson(Collection<MemberDescription> members, Map<String, OffsetsAndMetaData> offsets) {
        JsonArrayBuilder jsonMembers = jsonFactory.createArrayBuilder();
        
        members.forEach(desc -> {
            JsonObjectBuilder jsonObjectBuilder = jsonFactory.createObjectBuilder();
            jsonObjectBuilder.add("consumerId", desc.consumerId());
            jsonObjectBuilder.add("clientId", desc.clientId());
            jsonObjectBuilder.add("host", desc.host());
            
            JsonArrayBuilder assignments = jsonFactory.createArrayBuilder();
            desc.assignment().topicPartitions().forEach(topicPartition ->
            {
                JsonObjectBuilder partitionBuilder = jsonFactory.createObjectBuilder();
                partitionBuilder.add("topic", topicPartition.topic());
                partitionBuilder.add("partition", topicPartition.partition());
                // Offsets are keyed by topic name, a hyphen and the partition number, so partition
                // 0 of topic orders is looked up as "orders-0".
                OffsetsAndMetaData offsetAndMetadata = offsets.get(topicPartition.topic() + "-" + topicPartition.partition());
                // When no offset entry exists for the partition, both offset and lastOffset are
                // left out of the JSON rather than written as null.
                if(offsetAndMetadata != null) {
                    partitionBuilder.add("offset", offsetAndMetadata.offset());
                }
                if(offsetAndMetadata != null) {
                    // lastOffset is the partition offset attached to the entry, which stays -1
                    // unless it was set.
                    partitionBuilder.add("lastOffset", offsetAndMetadata.getPartitionOffset());
                }

                assignments.add(partitionBuilder);
            });
            jsonObjectBuilder.add("assignments", assignments);
            
            jsonMembers.add(jsonObjectBuilder);
        });
        return jsonMembers;
    }

    private long getTimeout() {
        // Reads the ConnectionTimeout setting and falls back to the default when it is absent; the
        // int from asInt widens to the long return type.
        return SettingsRepository.get("ConnectionTimeout").orElse(new SettingsEntry(null, DEFAULT_CONNECTION_TIMEOUT)).asInt();
    }
}

/*
 * Streams topic records to a websocket client. Each text message is parsed on a new thread and
 * checked against a lease and the caller's read rights. It is then fed to a StreamingClient whose
 * callback pushes record batches and status objects back over the session. A message whose command
 * is STOP only stops the consumer for that identity. The per-instance activeRequest field lets a
 * newer message end the stream of an older one, and the static threadPool map lets onClose
 * interrupt the worker that serves the session's latest request.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.server.ServerRepository;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.client.StatusResponse;
import com.melrara.kadeck.client.StreamingClient;
import com.melrara.kadeck.rights.RightsResolver;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WsMessageService extends Endpoint {
    private static final Logger log = LogManager.getLogger(WsMessageService.class);

    public static final String API_ENDPOINT = "/ws";

    protected static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    protected static final ServerRepository serverRepository = new ServerRepository();
    protected static final LeaseRepository leaseRepository = new LeaseRepository();

    /**
     * Id of the newest request started on this endpoint instance; running stream callbacks compare
     * it with their own id and stop once it has moved on. It is volatile because workers on
     * different threads write and read it.
     */
    private volatile long activeRequest = 0;

    /**
     * Shared by all sessions and keyed by lease plus request id, so onClose can find and interrupt
     * the worker thread of its session's latest request. A worker removes its entry when it ends.
     */
    private static final Map<String, Thread> threadPool = new ConcurrentHashMap<>();

    @Override
    public void onOpen(final Session session, EndpointConfig config) {
        log.info("Websocket - onOpen");
        session.addMessageHandler(new MessageHandler.Whole<String>() {
            @Override
            public void onMessage(final String message) {
                // Each message gets its own thread, so onMessage returns at once while the worker
                // parses, checks and streams.
                Thread t = new Thread(() -> {
                    log.info("Websocket - onMessage");
                    StreamingClient streamingClient = null;
                    try {
                        log.info("Websocket - onMessage");
                        JsonObject request = Json.createReader(new StringReader(message)).readObject();
                        String lease = request.getString("lease");
                        // A lease that maps to no identity closes the session before anything is
                        // stored in its user properties.
                        String identity = leaseRepository.getIdentity(lease);
                        if (identity == null) {
                            log.debug("Websocket - Closing session (invalid lease).");
                            session.close();
                            return;
                        }
                        // Stored so that onClose can rebuild the threadPool key for this session.
                        session.getUserProperties().put("lease", lease);

                        // Wall-clock milliseconds serve as the request id, so two messages on one
                        // lease in the same millisecond get the same id and the same map key.
                        long requestId = System.currentTimeMillis();
                        session.getUserProperties().put("requestid", "" + requestId);

                        threadPool.put(lease + requestId, Thread.currentThread());

                        // With no principal for the identity, the rights list stays empty.
                        List<Right> rights = new ArrayList<>();
                        SessionStore.Principal principal = SessionStore.getPrincipalByUserid(identity);
                        if (principal != null) {
                            rights = principal.origRights;
                        }
                        String topic = request.getJsonObject("topic").getString("name");
                        int serverId = request.getJsonObject("server").getInt("id");

                        ServerConfig serverConfig = serverRepository.get(serverId);
                        if (serverConfig == null) {
                            session.getBasicRemote().sendText(connectionNotFoundStatus().toJson().toString());
                            session.close();
                            return;
                        }

                        // This is set before the STOP branch too, so a STOP message also makes any
                        // older stream's callback see a changed id and stop on its next batch.
                        activeRequest = requestId;


                        // A STOP command stops the consumer built for this identity and returns
                        // without a rights check or any reply.
                        if (request.containsKey("command") && request.getString("command").equalsIgnoreCase("STOP")) {
                            streamingClient = StreamingClient.Builder.create(serverConfig, ConsumerIdentityProvider.getConsumerIdentity(identity));
                            streamingClient.stop();
                            return;
                        }

                        boolean access = RightsResolver.resolve(rights).topics().canRead(topic, serverConfig);
                        if (!access) {
                            log.debug("Websocket - Skipping request (no access rights)");
                            session.getAsyncRemote().sendObject(missingPrivilegesStatus().toJson().toString());
                            return;
                        }

                        streamingClient = StreamingClient.Builder.create(serverConfig, ConsumerIdentityProvider.getConsumerIdentity(principal.userid));
                        // The new client is stopped once before records is called, which is the
                        // same call the STOP branch makes.
                        streamingClient.stop();

                        JsonObject consumptionRequest = request.getJsonObject("consumptionRequest");

                        // This is the id captured for this stream. For example, if a first message
                        // gets id 1000 and a second gets 1500, the first stream's next callback
                        // sees 1000 != 1500 and stops.
                        long currentRequest = activeRequest;
                        StreamingClient finalStreamingClient = streamingClient;
                        streamingClient.records(consumptionRequest, topic, (status, result) -> {
                            if (!session.isOpen()) {
                                finalStreamingClient.stop();
                                return;
                            }
                            if (currentRequest != activeRequest) {
                                finalStreamingClient.stop();
                                return;
                            }
                            // Each batch of records is sent as one JSON array text, and a failed
                            // send stops the stream.
                            result.ifPresent(data -> {
                                JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
                                data.forEach(jsonArrayBuilder::add);
                                try {
                                    session.getAsyncRemote().sendObject(jsonArrayBuilder.build().toString());
                                } catch (Throwable ignore) {
                                    finalStreamingClient.stop();
                                }
                            });

                            status.ifPresent(statusResponse -> {
                                try {
                                    session.getAsyncRemote().sendObject(statusResponse.toJson().toString());
                                } catch (Throwable ignore) {
                                    finalStreamingClient.stop();
                                }
                                // Only INFO statuses keep the stream going; any other type is sent
                                // and then ends it.
                                if (statusResponse.getType() != StatusResponse.TYPE.INFO) {
                                    finalStreamingClient.stop();
                                }
                            });
                        });

                    } catch (Exception e) {
                        // An interrupt from onClose lands here when it is the exception's cause,
                        // and only then is the client stopped before logging.
                        if (e.getCause() instanceof InterruptedException) {
                            if (streamingClient != null) {
                                streamingClient.stop();
                            }
                        }
                        log.error("Exception while sending data.", e);
                    } finally {
                        // Removes the entry whose value is this thread, whatever key it was stored
                        // under, so a finished worker leaves no map entry behind.
                        threadPool.values().remove(Thread.currentThread());
                    }
                });
                t.start();
            }
        });
    }

    private StatusResponse missingPrivilegesStatus() {
        return new StatusResponse("Access forbidden", "You don't have the required permissions to access this topic.", StatusResponse.TYPE.FATAL);
    }

    private StatusResponse connectionNotFoundStatus() {
        return new StatusResponse("Connection not found", "The streaming connection could not be found.", StatusResponse.TYPE.FATAL);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        log.info("Websocket - onClose");
        String lease = (String) session.getUserProperties().get("lease");
        String requestId = (String) session.getUserProperties().get("requestid");

        // If no message was ever accepted, lease and requestid are both null, so the key is the
        // string nullnull and nothing is found to interrupt.
        Thread thread = threadPool.get(lease + requestId);
        if (thread != null && thread.isAlive()) {
            try {
                thread.interrupt();
            } catch (Exception ignore) {
            }
        }
        super.onClose(session, closeReason);
    }
}

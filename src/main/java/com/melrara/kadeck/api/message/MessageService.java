/*
 * Exposes message reading and publishing for the server named in the request path, behind an
 * authenticate-and-authorize filter. GET turns the "limit" query parameter into fetch parameters
 * and reuses the POST fetch routine. That routine checks read rights, streams records through a
 * streaming client and answers once the client reports completion, adding the topic's consumer
 * groups. PUT checks write rights, builds an ingestion order from the JSON body and publishes it
 * on a new thread, auditing and answering 200 on success. Both paths answer 404 when the path
 * names no known server.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.server.ServerService;
import com.melrara.kadeck.api.topic.TopicService;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.client.StatusResponse;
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

import java.util.ArrayList;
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

/**
 * Publish and fetch messages to/from a server.
 */
public class MessageService extends GeneralService implements Service {
	private static final Logger log = LogManager.getLogger(MessageService.class);

	public static final String DATA_FETCH_TIMEOUT = "DataFetchTimeout";
	public static final String DATA_FETCH_MAXRECORDS = "DataFetchMaxRecords";
	public static final String API_ENDPOINT = "/messages";

	private final ServerService serverService = new ServerService();
	private final TopicService topicService = new TopicService();
	private final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

	@Override
	public void update(Routing.Rules rules) {
		// POST carries the fetch parameters as a JSON body, while PUT carries a body describing
		// the records to publish. OPTIONS is answered by optionsOk from the base class.
		rules
		.any(WebSecurity.authenticate().authorize())
		.post(Handler.create(JsonObject.class, (req, res, jsonObject) -> getFromTo(req, res, jsonObject)))
		.get(this::get)
		.put(Handler.create(JsonObject.class, (req, res, object) -> publish(req, res, object)))
		.options(this::optionsOk)
		;
	}

	private void get(ServerRequest req, ServerResponse res) {
		// The limit defaults to 100, and "?limit=20" becomes {"limit":20}. A non-numeric value
		// makes parseInt throw NumberFormatException before any response is written.
		int paramLimit = Integer.parseInt(req.queryParams().first("limit").orElse("100"));
		JsonObject params = jsonFactory.createObjectBuilder()
				.add("limit", paramLimit)
				.build();
		getFromTo(req, res, params);
	}

	/**
	 * Fetches records of the requested topic and responds with the records
	 * together with the topic's consumer groups.
	 *
	 * @param req
	 * @param res
	 * @param jsonObject
	 *            fetch parameters passed on to the streaming client, e.g.
	 *            "limit".
	 */
	private void getFromTo(ServerRequest req, ServerResponse res, JsonObject jsonObject) {
		log.debug("Received request: {}", jsonObject.toString());

		// The server is resolved from the request path. On a miss, the 404 message names the
		// server segment extracted from the URL.
		ServerConfig config = serverService.getServerFromPath(req.path());
		if (config == null) {
			finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
			return;
		}

		Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);
		String paramTopic = req.path().absolute().param("topic");

		boolean access = false;
		// Rights come from the session store entry found by the principal's id, not from the
		// security context itself. A principal without such an entry, or a request without a
		// principal, is checked against an empty rights list.
		List<Right> rights = securityContext.get().userPrincipal().map(p -> {
			SessionStore.Principal principal = SessionStore.getPrincipalByUserid(p.id());
			if (principal != null) {
				return principal.origRights;
			}

			return new ArrayList<Right>();
		}).orElse(new ArrayList<Right>());

		// Read access is decided per topic and per server config, so the same topic name can be
		// allowed on one server and refused on another.
		access = RightsResolver.resolve(rights).topics().canRead(paramTopic, config);
		if(!access) {
			log.info("Not authorized: Received fetch request from user {} for topic {} .", securityContext.get().userName(), paramTopic);
			finishWith403Forbidden(res);
			return;
		}

		log.info("Received fetch request from user {} with consumer {} .", securityContext.get().userName(), ConsumerIdentityProvider.getConsumerIdentity(securityContext.get().userName()));
		// The client's consumer identity is derived from the user name, the same value that is
		// logged above.
		StreamingClient streamingClient = StreamingClient.Builder.create(config, ConsumerIdentityProvider.getConsumerIdentity(securityContext.get().userName()));

		List<JsonObject> jsonObjects = new ArrayList<>();
		// The callback can run many times. A call without a status appends its batch to
		// jsonObjects, which accumulates across calls. A FATAL status answers 502 with the status
		// JSON and stops. Any other status also appends its batch, but only DONE builds the
		// response.
		streamingClient.records(jsonObject, paramTopic, (status, result) -> {
			if(status.isPresent()) {
				StatusResponse statusResponse = status.get();
				if(statusResponse.getType() == StatusResponse.TYPE.FATAL) {
					res.status(Http.Status.BAD_GATEWAY_502).send(statusResponse.toJson());
					return;
				} else {
					result.ifPresent(jsonObjects::addAll);

					// XXX: Indicate partial data fetching better
					if(statusResponse.getType() == StatusResponse.TYPE.DONE) {
						JsonArrayBuilder builder = Json.createArrayBuilder();
						jsonObjects.forEach(builder::add);
						JsonObjectBuilder responseBuilder = jsonFactory.createObjectBuilder();
						responseBuilder.add("records", builder.build());
						// The response is sent only from inside this second asynchronous query for
						// consumer groups. Its shape is {"records":[...],"consumers":[...]}, and
						// "consumers" is an empty array when the query returns no result.
						streamingClient.consumers(paramTopic, (s, consumers) -> {
							JsonArrayBuilder consumerGroups = jsonFactory.createArrayBuilder();
							consumers.ifPresent(consumersResult -> {
								consumersResult.getJsonArray("consumerGroups").forEach(consumerGroups::add);
							});
							responseBuilder.add("consumers", consumerGroups);
							res.status(Http.Status.OK_200).send(responseBuilder.build());
						});
					}
				}
			} else {
				result.ifPresent(jsonObjects::addAll);
			}
		});
	}

	private void publish(ServerRequest req, ServerResponse res, JsonObject data) {
		ServerConfig config = serverService.getServerFromPath(req.path());
		if (config == null) {
			finishWith404NotFound(res, String.format("Server %s not found.", ServerService.extractServerFromUrl(req.path())));
			return;
		}

		// The topic in the body takes precedence over the "topic" path parameter. The partition is
		// -1 when the body has none and is passed into the order as given.
		String paramTopic = data.getString("topic", req.path().absolute().param("topic"));
		final int partition = data.getInt("partition", -1);

		Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);

		boolean access = false;
		List<Right> rights = securityContext.get().userPrincipal().map(p -> {
			SessionStore.Principal principal = SessionStore.getPrincipalByUserid(p.id());
			if (principal != null) {
				return principal.origRights;
			}

			return new ArrayList<Right>();
		}).orElse(new ArrayList<Right>());

		access = RightsResolver.resolve(rights).topics().canWrite(paramTopic, config);
		if(!access) {
			log.info("Not authorized: Received publish request from user {} for topic {} .", securityContext.get().userName(), paramTopic);
			finishWith403Forbidden(res);
			return;
		}

		log.info("Received publish request from user {} with producer {} .", securityContext.get().userName(), ConsumerIdentityProvider.getConsumerIdentity(securityContext.get().userName()));
		// The body must contain "keyDecoder", "valueDecoder" and "records", because javax.json
		// getters without defaults throw when a name is missing.
		IngestionOrder ingestionOrder = new IngestionOrder(paramTopic, partition, data.getString("keyDecoder"), data.getString("valueDecoder"),
						IngestionOrder.IngestionRecord.fromJsonList(data.getJsonArray("records")));

		// Publishing runs on its own thread, so the handler returns at once and the response is
		// written later from the publish callback. A FATAL result answers 500 with {"status":
		// ...}. Any other result audits the ingestion and then answers 200.
		new Thread(() -> {
			StreamingClient streamingClient = StreamingClient.Builder.create(config, ConsumerIdentityProvider.getConsumerIdentity(securityContext.get().userName()));
			streamingClient.publish(ingestionOrder, paramTopic, result -> {
				if(result.getType() == StatusResponse.TYPE.FATAL) {
					log.error(result.toString());
					res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send(jsonFactory.createObjectBuilder().add("status", result.toJson()).build());
					return;
				}

				auditMessageIngestion(config, ingestionOrder, paramTopic, req);

				finishWith200OK(res);
			});
		}).start();
	}

	private void auditMessageIngestion(ServerConfig server, IngestionOrder order, String topic, ServerRequest req) {
		// Any null argument skips auditing silently rather than failing the already successful
		// publish.
		if(order == null || server == null || req == null || topic == null) {
			return;
		}

		String detail = String.format("Broker IP: %s\n" +
				"Serverconfig(id): %s(%s)\n" +
				"Topic: %s\n" +
				"Partition: %s\n" +
				"Message Count: %s\n" +
				"Key Decoder: %s\n" +
				"Value Decoder: %s",
				server.getAddressDescription(), server.getName(), server.getId(), topic, order.getPartition(), order.getRecords().size(), order.getKeyDecoder(), order.getValueDecoder());

		// An audit entry is written only when a security context is present, under that user's
		// name. The summary is singular for exactly one record: 3 records to topic "orders",
		// partition 2, give "Ingesting 3 messages in topic orders(-2).", and 1 record gives
		// "message".
		req.context().get(SecurityContext.class)
		.ifPresent(c -> AuditService.audit(String.format("Ingesting %s %s in topic %s(-%s).", order.records.size(), order.records.size()>1?"messages":"message", topic, order.getPartition()), detail, c.userName()));
	}
}

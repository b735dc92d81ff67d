/*
 * Serves the codec listing: every request must be authenticated, GET returns a JSON array
 * describing the codecs available to the caller's consumer identity, and OPTIONS goes to the
 * shared optionsOk handler. Lookups go through a CodecRepository, whose state is static and so
 * shared with every other repository instance.
 */
package com.melrara.kadeck.api.codec;

import com.melrara.kadeck.ConsumerIdentityProvider;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.codec.RecordCodec;

import io.helidon.common.http.Http;
import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.Collections;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodecService extends GeneralService implements Service {

  private static final Logger log = LogManager.getLogger(CodecService.class);
  public static final String API_ENDPOINT = "/codecs";
  private final static JsonBuilderFactory jsonFactory =
      Json.createBuilderFactory(Collections.emptyMap());

  private final static CodecRepository CODEC_REPOSITORY = new CodecRepository();

  @Override
  public void update(Routing.Rules rules) {
    rules
        .any(WebSecurity.authenticate())
        .get(this::getAll)
        .options(this::optionsOk);
  }

  /**
   * Maps the caller's user name to a consumer identity, whose codecs are loaded on first use and
   * returned as fresh instances. Each codec becomes one JSON object, in the repository's HashMap
   * order rather than by priority.
   */
  private void getAll(ServerRequest req, ServerResponse res) {
    Optional<SecurityContext> securityContext =
        req.context().get(SecurityContext.class);
    JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
    // Relies on authenticate() having set a SecurityContext.
    CODEC_REPOSITORY
        .getAllByIdentity(ConsumerIdentityProvider.getConsumerIdentity(
            securityContext.get().userName()))
        .values()
        .stream()
        .map(this::toJson)
        .forEach(jsonArrayBuilder::add);
    res.status(Http.Status.OK_200).send(jsonArrayBuilder.build());
  }

  private JsonObject toJson(RecordCodec recordCodec) {
    return jsonFactory
        .createObjectBuilder()
        .add("id", recordCodec.id())
        .add("encode", recordCodec.canEncode())
        .add("priority", recordCodec.priority())
        .build();
  }
}

/*
 * Serves the settings REST endpoint. Every request must pass authentication and authorization. GET
 * returns all cached settings as a JSON array, POST lets only the ADMIN role save a JSON array of
 * id/value pairs, and OPTIONS is answered by optionsOk. A POST runs each element through filter
 * and stores the accepted ones one by one through the shared repository, then writes one audit
 * record listing the stored pairs and replies with the full list via getAll. Reads come from the
 * repository's in-memory copy, so that copy must have been initialised before requests arrive.
 */
package com.melrara.kadeck.api.settings;

import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;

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
import java.util.stream.Collector;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsService extends GeneralService implements Service {

    private static final Logger log = LogManager.getLogger(SettingsService.class);

    public final static String API_ENDPOINT = "/settings";
    private final static JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    /**
     * Static and shared by all service instances; the data it reads lives in SettingsRepository's
     * static map, so every instance sees the same settings.
     */
    private static final SettingsRepository settingsRepository = new SettingsRepository();

    @Override
    public void update(Routing.Rules rules) {
        // The any rule is registered first and applies to every method, so each route below,
        // including the ADMIN check on POST, sits behind authentication and authorization.
        rules.any(WebSecurity.authenticate().authorize())
                .get(this::getAll)
                .post( // Only Admins are allowed to edit general settings
                        WebSecurity.rolesAllowed("ADMIN"),
                        Handler.create(JsonArray.class, (req, res, body) -> post(req, res, body))
                )
                .options(this::optionsOk);

    }

    /**
     * Each accepted entry is written separately, so a failure part way through leaves the other
     * entries stored; only the stored ones are audited. The reply is the full settings list, or
     * 500 when an entry could not be stored.
     */
    private void post(ServerRequest req, ServerResponse res, JsonArray jsonArray) {
        List<String> audit = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        jsonArray.stream()
                .map(JsonValue::asJsonObject)
                .filter(this::filter)
                .forEach(val -> {
                    // A numeric value is turned into its JSON text, for example 42 becomes "42"
                    // and 3.5 becomes "3.5"; a string value is stored as it is.
                    if (null != settingsRepository.add(
                        new SettingsEntry(
                                val.getString("id"),
                                val.get("value").getValueType().equals(JsonValue.ValueType.NUMBER) ? // numbers are stored as text
                                                    "" + val.getJsonNumber("value") :
                                                    val.getString("value")
                        )
                    )) {
                        // The audit line uses the JSON form of the value, so strings keep their
                        // quotes: id theme with value dark gives theme = "dark" followed by a
                        // space and a newline.
                        audit.add(String.format("%s = %s \n", val.getString("id"), val.get("value").toString()));
                    } else {
                        failed.add(val.getString("id"));
                    }
                });
        // Auditing runs before the failure check, so entries stored before a failure are still
        // recorded even though the reply is 500.
        auditSettingsSaveAction(req, audit);

        if (!failed.isEmpty()) {
            res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
            return;
        }
        // On success the reply lists all settings, not only the ones just sent.
        getAll(req, res);
    }

    /**
     * Accepts only entries with a string id and a value that is a string or a number. Entries
     * without such an id, and missing, null, boolean, object and array values are dropped without
     * an error.
     */
    private boolean filter(JsonObject jsonObject) {
            if(jsonObject.getString("id", null) == null) return false;
            if(!jsonObject.containsKey("value") || jsonObject.isNull("value")) return false;
            if(jsonObject.get("value").getValueType().equals(JsonValue.ValueType.STRING)) return true;
            return jsonObject.get("value").getValueType().equals(JsonValue.ValueType.NUMBER);
    }

    private void getAll(ServerRequest req, ServerResponse res) {
        res.status(Http.Status.OK_200).send(toJson(settingsRepository.getAll()));
    }

    /**
     * Folds the entries into one JSON array of id/value objects; for example, a single entry
     * theme/dark gives [{"id":"theme","value":"dark"}]. The addAll combiner is used only if the
     * stream runs in parallel.
     */
    private String toJson(List<SettingsEntry> settings) {
        JsonArrayBuilder jsonArrayBuilder = settings.stream()
                .collect(Collector.of(
                        jsonFactory::createArrayBuilder,
                        (builder, entry) -> builder.add(jsonFactory.createObjectBuilder()
                                .add("id", entry.getId())
                                .add("value", entry.getValue())
                                .build()),
                        JsonArrayBuilder::addAll
                ));
        return jsonArrayBuilder.build().toString();
    }

    /**
     * Does nothing for an empty list, so a POST that stores nothing writes no audit record. The
     * lines are joined in order into one text, and the record is written only when the request
     * carries a SecurityContext, using its user name.
     */
    private void auditSettingsSaveAction(ServerRequest req, List<String> audit) {
        if(audit == null || req == null || audit.size() == 0) return;
        Optional<String> reduce = audit
                .stream()
                .reduce((s, s2) -> s + s2);
        req.context()
                .get(SecurityContext.class)
                .ifPresent(
                        (securityContext) ->
                                reduce.ifPresent(s ->
                                        AuditService.audit(
                                                "Updated Settings",
                                                s,
                                                securityContext.userName()
                                        )
                                )
                );
    }
}

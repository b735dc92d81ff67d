/*
 * Serves the audit log over HTTP and records new audit entries. update sends every route through
 * authentication and authorization, then lets only AuditlogAccess holders POST a JSON filter,
 * which post maps onto one of four AuditRepository queries. The static audit method is the write
 * path; it stamps the current time and trims the detail. Both paths share one static repository.
 */
package com.melrara.kadeck.api.audit;

import com.melrara.kadeck.api.GeneralService;

import io.helidon.common.http.Http;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonNumber;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuditService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(AuditService.class);

    /**
     * AuditRepository has no instance fields, so a single static instance can serve both the
     * request handler and audit.
     */
    private static final AuditRepository AUDIT_REPOSITORY = new AuditRepository();

    public static final String API_ENDPOINT = "/audit";

    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    @Override
    public void update(Routing.Rules rules) {
        // any() is registered first so authentication and authorization run before the POST and
        // OPTIONS handlers; the role name matches the right that InitialSetup puts in the Admin
        // role.
        rules
            .any(WebSecurity.authenticate().authorize())
            .post(
                WebSecurity.rolesAllowed("AuditlogAccess"),
                Handler.create(JsonObject.class, (req, res, jsonObject)
                        -> post(req, res, jsonObject))
            )
            .options(this::optionsOk);
    }

    /**
     * Get specified number of audit logs.
     * @param req Request
     * @param res Response
     * @param jsonObject {"timestamp": <number>, "limit": <number>, "user": <string>}.
     *                   timestamp: Get until this timestamp
     *                   limit: Max. number of logs returned
     *                   user: Filter logs for user
     */
    private void post(ServerRequest req, ServerResponse res, JsonObject jsonObject) {
        log.info("Get log");
        // Defaults: timestamp 0 means "no upper bound", and limit falls back to 1000.
        long timeStamp = 0;
        long limit = 1000;

        JsonNumber jsonNumberTimestamp = jsonObject.getJsonNumber("timestamp");
        JsonNumber jsonNumberLimit = jsonObject.getJsonNumber("limit");

        if(jsonNumberTimestamp != null) {
            timeStamp = jsonNumberTimestamp.longValue();
        }
        if(jsonNumberLimit != null) {
            limit = jsonNumberLimit.longValue();
        }

        // Yields null when "user" is absent or is not a JSON string, which selects the unfiltered
        // queries.
        String user = jsonObject.getString("user", null);

        List<AuditEntry> auditEntries;
        // Example: {"timestamp":1700,"limit":50} calls get(1700, 50), while {} calls getAll(1000).
        if(user != null) {
            if(timeStamp != 0) {
                auditEntries = AUDIT_REPOSITORY.get(timeStamp, user, limit);
            } else {
                auditEntries = AUDIT_REPOSITORY.get(user, limit);
            }
        } else {
            if(timeStamp != 0) {
                auditEntries = AUDIT_REPOSITORY.get(timeStamp, limit);
            } else {
                auditEntries = AUDIT_REPOSITORY.getAll(limit);
            }
        }

        // The repository returns null on SQL errors; the client then gets 500, not an empty log.
        if(auditEntries == null) {
            res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send();
            return;
        }

        JsonArrayBuilder arrayBuilder = jsonFactory.createArrayBuilder();

        // Entries keep the repository's newest-first order in the JSON array.
        auditEntries.stream()
                .map(AuditEntry::toJson)
                .forEach(arrayBuilder::add);

        res.status(Http.Status.OK_200).send(arrayBuilder.build());
    }

    /**
     * add's return value is ignored, so a failed insert is only logged by the repository and the
     * caller is not told.
     */
    public static void audit(String title, String detail, String user) {
        long timeStamp = System.currentTimeMillis();

        // Shorten detail if necessary
        if(detail != null) {
            // A detail of 1500 characters is stored as its first 1020; a null detail is stored as
            // null.
            if(detail.length() > 1020) {
                detail = detail.substring(0, 1020);
            }
        }

        AUDIT_REPOSITORY.add(title, detail, user, timeStamp);
    }
}

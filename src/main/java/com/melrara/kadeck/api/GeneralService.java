/*
 * Shared base for the web services, with helpers that each set one HTTP status on a Helidon
 * response and send it at once. Subclasses such as AuditService call these instead of building
 * responses inline.
 */
package com.melrara.kadeck.api;

import io.helidon.common.http.Http;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;

/**
 * General Webservice class containing different useful methods.
 */
public class GeneralService {
    /**
     * Finishes a request with the 404 error.
     */
    protected void finishWith404NotFound(ServerResponse res) {
        res.status(Http.Status.NOT_FOUND_404).send();
    }

    /**
     * Same 404 status as the overload above, but sends the given cause text as the response body.
     */
    protected void finishWith404NotFound(ServerResponse res, String cause) {
        res.status(Http.Status.NOT_FOUND_404).send(cause);
    }

    protected void finishWith504Timeout(ServerResponse res) {
        // The body is the fixed text "ConnectionTimeout", so clients see the reason without any
        // further detail.
        res.status(Http.Status.GATEWAY_TIMEOUT_504).send("ConnectionTimeout");
    }

    protected void finishWith200OK(ServerResponse res) {
        res.status(Http.Status.OK_200).send();
    }

    protected void finishWith400BadReq(ServerResponse res) {
        res.status(Http.Status.BAD_REQUEST_400).send();
    }

    protected void finishWith401Unauthorized(ServerResponse res) {
        res.status(Http.Status.UNAUTHORIZED_401).send();
    }

    protected void finishWith403Forbidden(ServerResponse res) {
        res.status(Http.Status.FORBIDDEN_403).send();
    }

    /**
     * Sends OK on an OPTIONS request.
     */
    protected void optionsOk(ServerRequest req, ServerResponse res) {
        // The request is not read; any OPTIONS call gets 200 with an empty body, which lets
        // subclasses pass this method directly as a route handler.
        res.status(Http.Status.OK_200).send();
    }
}

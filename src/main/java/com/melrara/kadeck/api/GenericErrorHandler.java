/*
 * Turns exceptions thrown by request handlers into HTTP responses. HttpException is split off
 * first and answered with its own status, except that a 404 outside the API is redirected to the
 * root. Any other exception is logged under a fresh random UUID, and the same UUID is sent back in
 * an HTML 500 page, so a user's report can be matched to the log entry.
 */
package com.melrara.kadeck.api;

import io.helidon.common.http.Http;
import io.helidon.webserver.ErrorHandler;
import io.helidon.webserver.HttpException;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GenericErrorHandler implements ErrorHandler<Exception> {
    private final static Logger log = LogManager.getLogger(GenericErrorHandler.class);

    @Override
    public void accept(ServerRequest req, ServerResponse res, Exception ex) {
        if(ex instanceof HttpException) {
            handleHttpException((HttpException) ex, req, res);
            return;
        }

        // Prepare message
        UUID uuid = UUID.randomUUID();

        // Make necessary log entry
        log.error(String.format("ERROR [%s]", uuid.toString()), ex);

        // Send response
        res.headers().add("Content-Type", "text/html; charset=utf-8");
        // The UUID is the only error detail in the response; the exception and its stack trace
        // appear only in the log.
        res.status(Http.Status.INTERNAL_SERVER_ERROR_500).send(String.format("<b>[%s]</b> An error occurred. See logs for more information.", uuid.toString()));
    }

    private void handleHttpException(HttpException e, ServerRequest req, ServerResponse res) {
        log.info("Catching HttpException with status code {}", e.status());
        // The test for a non-API path is a substring match on the raw path, so any path with "api"
        // anywhere in it counts as API and gets a plain 404.
        if(e.status().code() == Http.Status.NOT_FOUND_404.code()) {
            // Non-API paths are redirected to root instead of answering with 404
            if(!req.path().toRawString().contains("api")) {
                res.headers().add("Location", "/");
                res.status(Http.Status.MOVED_PERMANENTLY_301).send();
                return;
            }
            res.status(Http.Status.NOT_FOUND_404).send();
            return;
        }

        // Every status other than 404 is passed through unchanged with an empty body.
        res.status(e.status()).send();
    }

}

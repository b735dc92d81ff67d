/*
 * Permits each request that carries an authenticated subject and ends the others with
 * FAILURE_FINISH. Role checks match a role name against the principal's attribute names, such as
 * the rights and ADMIN added by AuthenticationProvider.
 */
package com.melrara.kadeck.security;

import io.helidon.security.AuthorizationResponse;
import io.helidon.security.ProviderRequest;
import io.helidon.security.SecurityResponse;
import io.helidon.security.Subject;
import io.helidon.security.spi.AuthorizationProvider;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthorisationProvider implements AuthorizationProvider {
    private final static Logger log = LogManager.getLogger(AuthorisationProvider.class);
    private static final String COOKIE = "Cookie";

    @Override
    public CompletionStage<AuthorizationResponse> authorize(ProviderRequest providerRequest) {
        // Only the presence of a subject is checked; no per-resource decision is made here.
        if(providerRequest.subject().isPresent())
            return CompletableFuture.completedFuture(AuthorizationResponse.permit());
        return CompletableFuture.completedFuture(AuthorizationResponse.builder()
                .status(SecurityResponse.SecurityStatus.FAILURE_FINISH)
                .build());
    }

    @Override
    public boolean isUserInRole(Subject subject, String role) {
        // Comparison ignores case, so a role named admin matches the ADMIN attribute.
        return subject.principal().abacAttributeNames().stream().anyMatch(s -> s.equalsIgnoreCase(role));
    }
}

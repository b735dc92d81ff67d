/*
 * Serves GET requests on the lease endpoint. After the security filter authenticates and
 * authorizes the caller, it looks up the lease stored for the caller's principal id, asks the
 * repository for a new one if none is found, and returns the lease as a JSON object with a single
 * "lease" field.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.api.GeneralService;

import io.helidon.security.SecurityContext;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.util.Collections;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>This service hands out the lease of the authenticated user, creating a
 * new one if none exists yet.</p>
 *
 */
public class LeaseService extends GeneralService implements Service {
	private static final Logger log = LogManager.getLogger(LeaseService.class);

	public static final String API_ENDPOINT = "/lease";
	
	private LeaseRepository leaseRepository = new LeaseRepository();
	protected static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

	@Override
	public void update(Routing.Rules rules) {
		// Authentication and authorization run for every method before the GET handler, so get
		// only has to check that a principal is present.
		rules.any(WebSecurity.authenticate().authorize())
		.get(this::get);
	}
	
	private void get(ServerRequest req, ServerResponse res) {
		Optional<SecurityContext> securityContext = req.context().get(SecurityContext.class);
		// Without a security context or a principal there is no id to key the lease on, so the
		// caller gets 401 before the repository is touched.
		if (securityContext.isEmpty() || securityContext.get().userPrincipal().isEmpty()) {
			finishWith401Unauthorized(res);
			return;
		}
		String identity = securityContext.get().userPrincipal().get().id();
		String lease = leaseRepository.getLease(identity);
		// A null from getLease means the id has no lease yet, and the value from newLease is sent
		// in its place.
		if (lease == null) {
			lease = leaseRepository.newLease(identity);
		}
		res.send(jsonFactory.createObjectBuilder().add("lease", lease).build());
	}
}

/*
 * Serves the admin-only licence endpoints: a plain GET returns the current licence state, GET
 * /update first refreshes licences through LinkCommander, and PUT or POST take a signed challenge
 * response that creates licences. The static lastUpdated timestamp is shared by every instance of
 * the service, so sync requests from all of them are throttled together. The GET paths end in get,
 * which builds a LicenceResponse; a successful PUT or POST ends in finishWith200OK.
 */
package com.melrara.kadeck.api.licence;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.licence.model.ChallengeResponse;
import com.melrara.kadeck.api.licence.model.LicenceResponse;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.link.LicenceStore;
import com.melrara.kadeck.link.LinkCommander;
import com.melrara.kadeck.link.SignedResponse;

import io.helidon.common.http.Http;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenceService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(LicenceService.class);
    public static final String API_ENDPOINT = "/licences";
    private static final UserRepository userRepository = new UserRepository();

    /**
     * Milliseconds of the last sync attempt; 0 means no attempt yet, so the first /update always
     * syncs.
     */
    private static AtomicLong lastUpdated = new AtomicLong(0);


    public LicenceService() {
    }

    @Override
    public void update(Routing.Rules rules) {
        // Both security handlers apply to every route below, and /update is registered before the
        // pathless get so that it reaches updateLicences.
        rules.any(
                WebSecurity.authenticate().authorize(),
                WebSecurity.rolesAllowed("ADMIN")
        )
                .get("/update", this::updateLicences)
                .get(this::get)
                .put(Handler.create(ChallengeResponse.class, (req, res, challengeResponse) -> put(req, res, challengeResponse)))
                .post(Handler.create(ChallengeResponse.class, (req, res, challengeResponse) -> put(req, res, challengeResponse)))
                .options(this::optionsOk);
    }

    private void updateLicences(ServerRequest req, ServerResponse res) {
        // Only one sync per 10 seconds; otherwise answer with the current state
        if (lastUpdated.get() > System.currentTimeMillis() - Duration.ofSeconds(10).toMillis()) {
            log.debug("[XEOTEKLINK] Skipping sync request as one was already initiated.");
            get(req, res);
            return;
        }
        // Set before the attempt, so a sync that fails still blocks further syncs for the
        // 10-second window.
        lastUpdated.set(System.currentTimeMillis());

        try {
            LinkCommander.retrieveLicences(new AppConfiguration());
        } catch (Exception e) {
            // An IllegalStateException carries a message worth logging as is; any other failure
            // gets the credentials hint.
            if (e instanceof IllegalStateException) {
                log.warn("[XEOTEKLINK] {}", e.getMessage());
            } else {
                log.warn("[XEOTEKLINK] Unknown error during handshake. Are your credentials correct?");
            }
            // A failed sync falls back to the licences held in memory, and the request is still
            // answered with get.
            LinkCommander.retrieveLicencesFromMemory();
        }
        get(req, res);
    }

    private void put(ServerRequest req, ServerResponse res, ChallengeResponse challengeResponse) {
        final SignedResponse signedResponse;
        try {
            signedResponse = challengeResponse.toSignedResponse();
        } catch (Exception e) {
            log.error("Could not parse challenge response", e);
            res.status(Http.Status.BAD_REQUEST_400).send("Could not parse challenge response: " + e.toString());
            return;
        }

        // The signed response must be valid for this instance's id; a failure returns 400 with no
        // body.
        if (!signedResponse.isValid(LinkCommander.getInstanceId())) {
            res.status(Http.Status.BAD_REQUEST_400).send();
            return;
        }

        // A response for another team is refused with 409 before any licences are created.
        if (!signedResponse.getTeamId().equals(new AppConfiguration().getTeamId())) {
            res.status(Http.Status.CONFLICT_409).send("ChallengeResponse does not match teamid of this instance.");
            return;
        }

        LinkCommander.createLicencesFromChallengeResponse(signedResponse);

        finishWith200OK(res);
    }

    private void get(ServerRequest req, ServerResponse res) {
        res.send(LicenceResponse.create(LicenceStore.getAllLicences(), userRepository.getAll(), LinkCommander.getInstanceId(), new AppConfiguration()));
    }
}

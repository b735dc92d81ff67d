/*
 * Exposes HTTP endpoints that check, configure, start and stop a cluster run from a local
 * installation folder through ExternalCluster. A POST either saves the folder as a setting after
 * validating it, or runs a start or stop command against the saved folder. GET reports the current
 * status and DELETE stops the cluster. Response bodies are JSON objects, built either here or by a
 * ProcessResponse.
 */
package com.melrara.kadeck.api.embedded;

import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;

import io.helidon.common.http.Http;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.io.File;
import java.util.Collections;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmbeddedService extends GeneralService implements Service {
    private static final Logger log = LogManager.getLogger(EmbeddedService.class);

    public static final String API_ENDPOINT = "/embedded";

    /**
     * Settings key written by the rootPath POST and read by the start, stop and DELETE paths.
     */
    private static final String SETTING_EMBEDDED_CLUSTER_ROOT_PATH = "EmbeddedClusterRootPath";

    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    /**
     * Instance used only to add the root path; every lookup goes through the static
     * SettingsRepository.get.
     */
    private final SettingsRepository settingsRepository = new SettingsRepository();

    @Override
    public void update(Routing.Rules rules) {
        // Every method needs a logged-in user; setting the root path, starting and stopping need
        // the ADMIN role.
        rules.any(WebSecurity.authenticate().authorize())
             .post(WebSecurity.rolesAllowed("ADMIN"), Handler.create(JsonObject.class, (req, res, jsonObject) -> post(req, res, jsonObject)))
             .get(this::get)
             .delete(WebSecurity.rolesAllowed("ADMIN"), this::delete)
             .options(this::optionsOk);
    }

    private void get(ServerRequest req, ServerResponse res) {
        // The status is wrapped in a ProcessResponse with an empty message, so GET returns the
        // same JSON shape as start and stop.
        res.send(new ExternalCluster.ProcessResponse("", ExternalCluster.status()).toJson(jsonFactory.createObjectBuilder()));
    }

    private void post(ServerRequest req, ServerResponse res, JsonObject jsonObject) {
        // Body keys are checked in order: rootPath takes precedence over command, and a body with
        // neither key gets a 404 with a message.
        if(jsonObject.containsKey("rootPath")) {
            String path = jsonObject.getString("rootPath");

            // A folder counts as an installation only if it has both config and bin subfolders;
            // the message names the first missing one, config before bin, for example
            // "/opt/x/config" when config is absent.
            if(!(new File(path + "/config").exists()
                    && new File(path + "/bin").exists())) {
                res.status(Http.Status.EXPECTATION_FAILED_417)
                   .send(jsonFactory.createObjectBuilder()
                                    .add("rootPath", path)
                                    .add("message", String.format("Library could not be detected. \"%s\" expected but could not be found.", !new File(path + "/config").exists()
                                                                                                                                       ? new File(path + "/config").getPath()
                                                                                                                                       : new File(path + "/bin").getPath()))
                                    .build());
                return;
            }

            // The folder itself must be both readable and writable before it is saved.
            if(!(new File(path).canWrite() && new File(path).canRead())) {
                res.status(Http.Status.EXPECTATION_FAILED_417)
                   .send(jsonFactory.createObjectBuilder().add("rootPath", path).add("message", "Read and write permissions for folder "+path+" needed.").build());
                return;
            }

            // The path is stored and echoed back with 200 only after both checks pass.
            settingsRepository.add(new SettingsEntry(SETTING_EMBEDDED_CLUSTER_ROOT_PATH, jsonObject.getString("rootPath")));
            res.status(Http.Status.OK_200).send(jsonFactory.createObjectBuilder().add("rootPath", path).build());
        } else if(jsonObject.containsKey("command")) {
            // Only the value "start", in any letter case, starts the cluster; every other command
            // value, not only "stop", runs the stop branch.
            if(jsonObject.getString("command").equalsIgnoreCase("start")) {
                // Without a saved root path, both start and stop answer 404.
                if(SettingsRepository.get(SETTING_EMBEDDED_CLUSTER_ROOT_PATH).isPresent()) {
                    ExternalCluster.ProcessResponse processResponse = ExternalCluster.startCluster(SettingsRepository.get(SETTING_EMBEDDED_CLUSTER_ROOT_PATH).get().getValue());
                    res.status(Http.Status.OK_200).send(processResponse.toJson(jsonFactory.createObjectBuilder()));
                } else {
                    finishWith404NotFound(res);
                }
            } else {
                if(SettingsRepository.get(SETTING_EMBEDDED_CLUSTER_ROOT_PATH).isPresent()) {
                    ExternalCluster.ProcessResponse processResponse = ExternalCluster.stopCluster(SettingsRepository.get(SETTING_EMBEDDED_CLUSTER_ROOT_PATH).get().getValue());
                    res.status(Http.Status.OK_200).send(processResponse.toJson(jsonFactory.createObjectBuilder()));
                } else {
                    finishWith404NotFound(res);
                }
            }
        } else {
            finishWith404NotFound(res, "no arguments supplied.");
        }
    }

    private void delete(ServerRequest req, ServerResponse res) {
        // Unlike the POST stop command, DELETE does not check for a saved root path; it passes
        // null to stopCluster when none is set and answers 200 with the resulting ProcessResponse.
        ExternalCluster.ProcessResponse processResponse = ExternalCluster.stopCluster(SettingsRepository.get(SETTING_EMBEDDED_CLUSTER_ROOT_PATH).map(SettingsEntry::getValue).orElse(null));
        res.status(Http.Status.OK_200).send(processResponse.toJson(jsonFactory.createObjectBuilder()));
    }
}

/*
 * Fills the LicenceStore in one of two ways. Online, it posts the team id, the secret and the
 * instance id to the configured licence server. Offline, it uses a stored response or a challenge
 * answer. retrieveLicences and retrieveLicencesFromMemory pass a response on only after
 * SignedResponse.isValid accepts it for this instance's id. createLicencesFromChallengeResponse
 * expects an already verified response; it saves that response and then updates the store. The
 * instance id is read from the settings, or created and saved there, and is then cached for all
 * later calls.
 */
package com.melrara.kadeck.link;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.json.Json;
import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Talks to the licence server and keeps what it granted: only a response that is bound to this
 * instance and whose signature verifies fills the LicenceStore.
 */
public class LinkCommander {

    private static final Logger log = LogManager.getLogger(LinkCommander.class);
    private static final String SETTING_INSTANCE_ID = "InstanceId";
    private static final Jsonb jsonb = JsonbBuilder.create();

    /**
     * Null until getInstanceId first runs; after that every call returns this same value.
     */
    private static volatile String instanceId;

    private LinkCommander() {
    }

    /**
     * The id of this installation, created once and kept in the settings.
     */
    public static synchronized String getInstanceId() {
        if (instanceId == null) {
            // A stored id is reused. Only when the setting is missing is a random UUID generated
            // and saved, so the id outlives restarts.
            instanceId = SettingsRepository.get(SETTING_INSTANCE_ID).map(SettingsEntry::getValue).orElseGet(() -> {
                String id = UUID.randomUUID().toString();
                new SettingsRepository().add(new SettingsEntry(SETTING_INSTANCE_ID, id));
                return id;
            });
        }
        return instanceId;
    }

    /**
     * Asks the licence server for this instance's licences. A refusal, or an answer that does not
     * verify, throws IllegalStateException with the reason.
     */
    public static void retrieveLicences(AppConfiguration configuration) {
        HttpPost post = new HttpPost(configuration.getUplinkUrl());
        post.setHeader("x-api-key", configuration.getUplinkApiKey());
        post.setEntity(new StringEntity(Json.createObjectBuilder()
                .add("teamId", configuration.getTeamId())
                .add("secret", configuration.getSecret())
                .add("instanceId", getInstanceId())
                .build().toString(), ContentType.APPLICATION_JSON));

        String body;
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // The body is read before the status check so that a refusal can report it. A response
            // without an entity reads as empty text.
            body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // This IllegalStateException is not an IOException, so it passes the catch below
            // unchanged.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IllegalStateException(String.format("Licence server refused the request (%d): %s",
                        response.getStatusLine().getStatusCode(), body));
            }
        } catch (IOException e) {
            // Network failures surface as the same exception type as a refusal, so callers handle
            // a single type.
            throw new IllegalStateException("Licence server not reachable: " + e.getMessage(), e);
        }

        SignedResponse signedResponse;
        try {
            // JsonbException is a RuntimeException, so any parsing error is caught here and
            // rethrown.
            signedResponse = jsonb.fromJson(body, SignedResponse.class);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Licence server answer could not be read.", e);
        }
        // A null result is refused just like a response that fails verification against this
        // instance's id.
        if (signedResponse == null || !signedResponse.isValid(getInstanceId())) {
            throw new IllegalStateException("Licence server answer does not verify.");
        }
        createLicencesFromChallengeResponse(signedResponse);
    }

    /**
     * Loads the stored response; only a response that still verifies fills the LicenceStore.
     */
    public static void retrieveLicencesFromMemory() {
        // The store is cleared first, so a missing, unreadable or failing stored response leaves
        // no licences from an earlier load.
        LicenceStore.setLicences(null);
        new ResponseRepository().load().ifPresent(stored -> {
            try {
                SignedResponse signedResponse = jsonb.fromJson(stored, SignedResponse.class);
                // The stored response is checked again against the current instance id on every
                // load.
                if (signedResponse.isValid(getInstanceId())) {
                    LicenceStore.setLicences(signedResponse.getLicences());
                } else {
                    log.warn("Stored licence response does not verify.");
                }
            } catch (RuntimeException e) {
                log.warn("Stored licence response could not be read.", e);
            }
        });
    }

    /**
     * The challenge for the offline path: instance and team id, Base64 encoded.
     */
    public static String createChallenge(AppConfiguration configuration) {
        // The challenge holds only the instance id and the team id, never the secret.
        String challenge = Json.createObjectBuilder()
                .add("instanceId", getInstanceId())
                .add("teamId", configuration.getTeamId())
                .build().toString();
        return Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores a verified response and takes its licences.
     */
    public static void createLicencesFromChallengeResponse(SignedResponse signedResponse) {
        // The response is saved before the store is updated, so retrieveLicencesFromMemory can
        // restore it after a restart.
        new ResponseRepository().save(jsonb.toJson(signedResponse));
        LicenceStore.setLicences(signedResponse.getLicences());
    }
}

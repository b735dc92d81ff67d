/*
 * Checks the licence state shown to the first user, login rules without a licence, and refusal of
 * responses whose signature does not verify. One test starts a stub licence server as a separate
 * Java process on the uplink port and reads its output through a background thread into a
 * thread-safe list that printed polls. Another test saves a response through ResponseRepository,
 * reads it back, and has LinkCommander load it, which keeps no licence.
 */
package com.melrara.kadeck.identity;

import static com.melrara.kadeck.TestServer.ADMIN;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.link.LicenceStore;
import com.melrara.kadeck.link.LinkCommander;
import com.melrara.kadeck.link.ResponseRepository;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class LicenceTest {

    @Test
    void stateShowsChallengeAndOnlyTheFirstUserLogsInWithoutLicence() throws Exception {
        String id = "unlicensed" + System.nanoTime();
        call("POST", "/api/users", Json.createObjectBuilder().add("userid", id).add("username", "U").add("password", "pw")
                .build().toString());
        try {
            JsonObject state = object(call("GET", "/api/licences", null));
            // The instance id from the session must match the one in the licence state and in its
            // challenge.
            String instance = object(call("GET", "/api/auth", null)).getString("instance");
            assertEquals(instance, state.getString("instanceid"));
            // The challenge is Base64 of a JSON object, decoded as UTF-8 and parsed to check its
            // instance and team.
            JsonObject challenge = Json.createReader(new StringReader(new String(Base64.getDecoder()
                    .decode(state.getString("challengeResponse")), StandardCharsets.UTF_8))).readObject();
            assertEquals(instance, challenge.getString("instanceId"));
            assertEquals("desktop", challenge.getString("teamId"));
            assertEquals(0, state.getJsonArray("validLicences").size());
            assertEquals("FREE", state.getJsonObject("userLicenceMap").getString(ADMIN));
            assertEquals("NONE", state.getJsonObject("userLicenceMap").getString(id));
            // With no valid licence, only the first user is covered (FREE), so notCovered is the
            // map size minus one; with two users it is 1.
            assertEquals(state.getJsonObject("userLicenceMap").size() - 1, state.getInt("notCovered"));

            // A user without a licence cannot log in and gets 404, while the first user still can.
            assertEquals(404, call("POST", "/api/auth", credentials(id, "pw"), null).statusCode());
            assertNotNull(TestServer.login(ADMIN, ADMIN));
        } finally {
            call("DELETE", "/api/users/" + id, null);
        }
    }

    @Test
    void updateAsksTheLicenceServerWhichRefuses() throws Exception {
        TestServer.start();
        URI uplink = URI.create(new AppConfiguration().getUplinkUrl());
        assertEquals("127.0.0.1", uplink.getHost(), "the licence server is asked on this machine only");
        int port = uplink.getPort();
        // Runs the stub as a single-file source program with the same java executable as this JVM,
        // falling back to "java", and merges stderr into stdout.
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                "stubs/licence-server/LicenceServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        List<String> output = new CopyOnWriteArrayList<>();
        // The reader thread appends lines as they arrive; CopyOnWriteArrayList lets printed stream
        // the list while lines are still being added.
        new Thread(() -> new BufferedReader(new InputStreamReader(server.getInputStream())).lines().forEach(output::add)).start();
        try {
            assertTrue(printed(output, "listening", server), output.toString());

            // The update asks the stub, which refuses, so both the full and the valid licence
            // lists stay empty.
            JsonObject state = object(call("GET", "/api/licences/update", null));
            assertEquals(0, state.getJsonArray("allLicences").size());
            assertEquals(0, state.getJsonArray("validLicences").size());
            String refusal = "refused POST /graphql: 403 No licence for team desktop and instance " + state.getString("instanceid");
            assertTrue(printed(output, refusal, server), output.toString());
        } finally {
            // Stops the stub even if an assertion fails, so the port is free for later runs.
            server.destroy();
        }
    }

    @Test
    void challengeResponsesThatDoNotVerifyAreRefused() throws Exception {
        String instance = object(call("GET", "/api/licences", null)).getString("instanceid");
        // A response with one USER licence that never expires, but its signature does not verify.
        String signed = Json.createObjectBuilder().add("teamId", "desktop").add("instanceId", instance).add("signature", "AAAA")
                .add("licences", Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", "l1").add("type", "USER")
                        .add("validUntil", Long.MAX_VALUE))).build().toString();
        String response = Json.createObjectBuilder().add("response", signed).build().toString();
        assertEquals(400, call("PUT", "/api/licences", response).statusCode());
        assertEquals(400, call("POST", "/api/licences", response).statusCode());
        // A response that is not JSON is refused with 400 as well.
        assertEquals(400, call("PUT", "/api/licences", "{\"response\":\"no json\"}").statusCode());
        // After the refusals, no licence was stored.
        assertEquals(0, object(call("GET", "/api/licences", null)).getJsonArray("allLicences").size());
    }

    /**
     * What the program loads at start: the stored response is read back and checked again.
     */
    @Test
    void storedResponseIsReadBackAndReverified() throws Exception {
        TestServer.start();
        String stored = Json.createObjectBuilder().add("teamId", "desktop").add("instanceId", LinkCommander.getInstanceId())
                .add("signature", "AAAA").add("licences", Json.createArrayBuilder()).build().toString();
        // A second repository instance loads the text, so the check passes only if the save was
        // written where a new instance reads it back.
        new ResponseRepository().save(stored);
        assertEquals(stored, new ResponseRepository().load().orElseThrow());
        LinkCommander.retrieveLicencesFromMemory();
        // The stored response fails verification on load, so no licence is kept.
        assertEquals(0, LicenceStore.getAllLicences().size());
    }

    /**
     * Polls every 100 ms for a line containing the text, and stops early with false once the
     * process has exited or 60 seconds have passed.
     */
    private static boolean printed(List<String> output, String text, Process process) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (process.isAlive() && System.currentTimeMillis() < end) {
            if (output.stream().anyMatch(line -> line.contains(text))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static String credentials(String username, String password) {
        return Json.createObjectBuilder().add("username", username).add("password", password).build().toString();
    }
}

package com.melrara.kadeck.kafka;

import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.auth.SessionStore;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.http.HttpResponse;
import java.util.List;

import javax.json.Json;

import org.junit.jupiter.api.Test;

/**
 * The embedded cluster job (job 9) on the copy of stubs/kafka that TestServer.kafka() started.
 * It ends with the broker running again for the other tests in this JVM.
 */
class EmbeddedClusterTest {

    /**
     * Tries up to 120 connects, each with a 500 ms timeout and followed by a 500 ms pause, so it
     * gives up after one to two minutes; with expected true a successful connect returns true,
     * with expected false a failed connect does, and false means the wanted state never came.
     */
    private static boolean brokerAnswers(boolean expected) throws InterruptedException {
        for (int i = 0; i < 120; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 9092), 500);
                if (expected) {
                    return true;
                }
            } catch (IOException e) {
                if (!expected) {
                    return true;
                }
            }
            Thread.sleep(500);
        }
        return false;
    }

    /**
     * A non-200 answer fails here with its body shown, instead of later when successCode is
     * missing.
     */
    private static int status(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return object(response).getInt("successCode");
    }

    private static String detailsType() throws Exception {
        return object(call("GET", KafkaCalls.SERVER + "/details", null)).getJsonObject("status").getString("type");
    }

    @Test
    void readingNeedsALoginAndChangingNeedsAnAdmin() throws Exception {
        // With no session cookie even reading is refused with 401, while the fresh viewer session
        // below is known but gets 403 for a change.
        assertEquals(401, call("GET", "/api/embedded", null, null).statusCode());
        String viewer = "EmbeddedViewer" + System.nanoTime();
        SessionStore.createSession(viewer, new SessionStore.Principal("viewer", "Viewer", List.of(), List.of()));
        assertEquals(403, call("POST", "/api/embedded", Json.createObjectBuilder().add("rootPath", new File("src").getAbsolutePath())
                .build().toString(), "x-session-id-http=" + viewer).statusCode());
    }

    @Test
    void startsStopsAndStartsTheBrokerAgain() throws Exception {
        String folder = new File("src").getAbsolutePath();
        HttpResponse<String> refused = call("POST", "/api/embedded",
                Json.createObjectBuilder().add("rootPath", folder).build().toString());
        assertEquals(417, refused.statusCode());
        assertTrue(object(refused).getString("message").contains(folder + "/config"));

        String root = TestServer.kafka();
        assumeTrue(root != null, "a broker of another run answers on 127.0.0.1:9092, so this run cannot stop it");
        assertEquals(0, status(call("GET", "/api/embedded", null)));
        assertEquals("DONE", detailsType());

        assertEquals(6, status(call("POST", "/api/embedded", "{\"command\":\"stop\"}")));
        assertEquals(6, status(call("GET", "/api/embedded", null)));
        assertTrue(brokerAnswers(false), "broker still answers after stop");
        // DELETE on the stopped broker still answers 6, and the installation under root keeps its
        // bin folder.
        assertEquals(6, status(call("DELETE", "/api/embedded", null)));
        assertTrue(new File(root, "bin").exists());

        // The restart is the last step so that later tests in this JVM find the broker up; the
        // socket check waits for the port before status and details are read.
        assertEquals(0, status(call("POST", "/api/embedded", "{\"command\":\"start\"}")));
        assertTrue(brokerAnswers(true), "broker does not answer after start");
        assertEquals(0, status(call("GET", "/api/embedded", null)));
        assertEquals("DONE", detailsType());
    }
}

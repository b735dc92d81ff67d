/*
 * Tests streamed topic browsing over the /api/ws/retrieve WebSocket. The nested Client opens an
 * admin-cookie socket and turns each whole text message into JSON in a queue. The test reads that
 * queue with timeouts. Within one socket the test runs in order: a bounded read that ends with a
 * DONE status, a live read that picks up a newly published record, a STOP, and a request for an
 * unknown server that closes the socket. A second socket with an unknown lease closes without any
 * message.
 */
package com.melrara.kadeck.kafka;

import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static com.melrara.kadeck.kafka.KafkaCalls.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import org.junit.jupiter.api.Test;

/**
 * Streamed browsing over /api/ws/retrieve (job 21).
 */
class WebsocketTest {

    /**
     * Collects whole text messages and the close.
     */
    private static final class Client implements WebSocket.Listener {
        /**
         * Parsed messages in arrival order: arrays are batches of records, objects are status
         * reports.
         */
        final BlockingQueue<JsonStructure> messages = new LinkedBlockingQueue<>();
        /**
         * Completed with the close status code once the server closes the socket.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Holds the parts of a text message that comes in several frames, until its last part
         * arrives.
         */
        private final StringBuilder text = new StringBuilder();
        WebSocket socket;

        /**
         * Blocks up to 10 s for the handshake, with the admin session cookie on the upgrade
         * request.
         */
        Client() throws Exception {
            String url = TestServer.start().replace("http://", "ws://") + "/api/ws/retrieve";
            socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", TestServer.admin())
                    .buildAsync(URI.create(url), this).get(10, TimeUnit.SECONDS);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message is only parsed once its last part has arrived; the buffer is then cleared
            // for the next one.
            text.append(data);
            if (last) {
                messages.add(Json.createReader(new StringReader(text.toString())).read());
                text.setLength(0);
            }
            // Asks for one more message, since the listener only receives as many as it requests.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Only the status code is kept; the reason text is dropped.
            closed.complete(statusCode);
            return null;
        }

        void send(JsonObject message) {
            // Sends the whole message as one final frame and waits until it is sent.
            socket.sendText(message.toString(), true).join();
        }

        JsonStructure next(long seconds) throws InterruptedException {
            // Returns null when nothing comes within the given seconds.
            return messages.poll(seconds, TimeUnit.SECONDS);
        }
    }

    /**
     * The common part of every request: lease, topic name and server id.
     */
    private static JsonObject request(String lease, String topic, int server) {
        return Json.createObjectBuilder().add("lease", lease)
                .add("topic", Json.createObjectBuilder().add("name", topic))
                .add("server", Json.createObjectBuilder().add("id", server)).build();
    }

    /**
     * Copies the request and adds or replaces one key.
     */
    private static JsonObject with(JsonObject request, String key, JsonValue value) {
        return Json.createObjectBuilder(request).add(key, value).build();
    }

    @Test
    void streamsBatchesAndLiveRecordsUntilStop() throws Exception {
        TestServer.kafka();
        String topic = KafkaCalls.createTopic("stream", 1);
        publish(topic, "String", "String", 0, "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},"
                + "{\"key\":\"c\",\"value\":\"3\"}]");
        // A lease from the HTTP API ties the socket request to this session; an unknown lease is
        // tested at the end.
        String lease = object(call("GET", "/api/lease", null)).getString("lease");
        JsonObject request = request(lease, topic, 999999);
        Client client = new Client();

        client.send(with(request, "consumptionRequest", Json.createObjectBuilder().add("limit", 10).build()));
        List<JsonValue> records = new ArrayList<>();
        List<String> types = new ArrayList<>();
        JsonObject done = null;
        // Collects record batches and status types until a status of type DONE comes; a 30 s
        // silence fails the test.
        while (done == null) {
            JsonStructure message = client.next(30);
            assertNotNull(message, "no DONE");
            if (message instanceof JsonArray) {
                records.addAll(message.asJsonArray());
            } else {
                types.add(message.asJsonObject().getString("type"));
                done = "DONE".equals(types.get(types.size() - 1)) ? message.asJsonObject() : null;
            }
        }
        assertEquals(List.of("a", "b", "c"), KafkaCalls.keys(records));
        assertEquals("INFO", types.get(0));
        // The message counts the three records against the limit of 10.
        assertEquals("Completed with 3 records of 10 requested.", done.getString("message"));

        client.send(with(request, "consumptionRequest", Json.createObjectBuilder().add("isLive", true).build()));
        // the first poll (an empty batch, then its status) tells that the live read has taken its position
        assertEquals(JsonValue.EMPTY_JSON_ARRAY, client.next(30));
        assertEquals("INFO", ((JsonObject) client.next(30)).getString("type"));
        // Published only after the live read has reported its first poll, so the new record is
        // read live.
        publish(topic, "String", "String", 0, "[{\"key\":\"live\",\"value\":\"4\"}]");
        List<JsonValue> live = new ArrayList<>();
        // Up to 20 messages are read, skipping status objects and empty batches, until a batch
        // with the record arrives.
        for (int i = 0; i < 20 && live.isEmpty(); i++) {
            JsonStructure message = client.next(30);
            if (message instanceof JsonArray) {
                live.addAll(message.asJsonArray());
            }
        }
        assertEquals(List.of("live"), KafkaCalls.keys(live));

        client.send(with(request, "command", Json.createValue("STOP")));
        // after the poll running at STOP nothing more comes (a live read reports every poll, 2 s)
        for (int i = 0; i < 5 && client.next(3) != null; i++) {
        }
        // Once the poll that was running at STOP has been drained, 3 s pass without any message.
        assertNull(client.next(3));

        // an unknown connection is reported, then the socket closes
        client.send(with(request(lease, topic, -1), "consumptionRequest", JsonValue.EMPTY_JSON_OBJECT));
        // Server id -1 matches no connection, so an error object with the title Connection not
        // found is expected before the close.
        JsonStructure notFound = client.next(10);
        assertNotNull(notFound);
        assertEquals("Connection not found", notFound.asJsonObject().getString("title"));
        assertNotNull(client.closed.get(10, TimeUnit.SECONDS));

        // an unknown lease closes the socket without an answer
        Client stranger = new Client();
        stranger.send(with(request("unknown", topic, 999999), "consumptionRequest", JsonValue.EMPTY_JSON_OBJECT));
        assertNotNull(stranger.closed.get(10, TimeUnit.SECONDS));
        // No message was queued before the close.
        assertTrue(stranger.messages.isEmpty());
    }
}

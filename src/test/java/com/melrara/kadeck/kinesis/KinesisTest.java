/*
 * Exercises the program's Kinesis support end to end through its HTTP and WebSocket API. The
 * @BeforeAll hook installs npm packages if they are missing and starts the Node server in
 * stubs/kinesis with WRITE_LIMIT 3. It waits for that server's log to show its URL, points the AWS
 * SDK at the URL through system properties, and registers one server entry whose id every test
 * shares through a static field. Each test creates its own uniquely named stream with stream(), so
 * tests do not read each other's records. The Node process is destroyed once all tests have run.
 */
package com.melrara.kadeck.kinesis;

import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.kinesis.common.KinesisClientUtil;

/**
 * Kinesis servers through the program's HTTP API against the stand-in in stubs/kinesis (started here
 * on a free port; a shard takes 3 records a second, so refusals can be provoked).
 */
class KinesisTest {

    /**
     * Connection JSON stored as the server entry's address. The fields ak, aks and r are passed as
     * they stand, and the merge test builds its own SDK client with the same credentials and
     * region.
     */
    private static final String ADDRESS = "{\"ak\":\"key\",\"aks\":\"secret\",\"r\":\"us-east-1\"}";
    /**
     * Node process started once for the class and destroyed in stopStandIn.
     */
    private static Process front;
    /**
     * Id of the server entry created in setup. path() builds every stream URL from it, so it must
     * be set before any test runs.
     */
    private static int server;

    @BeforeAll
    static void standIn() throws Exception {
        File dir = new File("stubs/kinesis");
        if (!new File(dir, "node_modules").isDirectory()) {
            // Installs dependencies only when node_modules is absent. A non-zero exit from npm ci
            // fails the class before any test starts.
            assertEquals(0, new ProcessBuilder("npm", "ci").directory(dir).inheritIO().start().waitFor());
        }
        File log = new File("target/kinesis-front.log");
        // Port argument 0 lets the server pick a free port, which it reports in its output. Stderr
        // is merged into the same log file, so the URL is read from one place.
        ProcessBuilder builder = new ProcessBuilder("node", "front.js", "0").directory(dir).redirectErrorStream(true)
                .redirectOutput(log.getAbsoluteFile());
        // With a limit of 3, publishing four records to a one-shard stream gets 4 − 3 = 1 record
        // refused, which refusedRecordsAreAFailure expects.
        builder.environment().put("WRITE_LIMIT", "3");
        front = builder.start();
        String line = "";
        // Polls the log every 100 ms for up to 100 tries, about 10 seconds, and stops as soon as a
        // URL appears.
        for (int i = 0; i < 100 && !line.contains("http://"); i++) {
            Thread.sleep(100);
            line = Files.readString(log.toPath());
        }
        assertTrue(line.contains("http://"), "Kinesis stand-in did not start: " + line);
        System.setProperty("aws.endpointUrlKinesis", line.substring(line.indexOf("http://")).trim());
        System.setProperty("aws.cborEnabled", "false");
        // Created last, once the endpoint properties are in place.
        server = createServer("KINESIS");
    }

    @AfterAll
    static void stopStandIn() {
        // destroy() asks the process to end and does not wait for it to exit.
        front.destroy();
    }

    private static int createServer(String type) throws Exception {
        // Appending System.nanoTime() keeps the name unique, because the entry is found again by
        // its name.
        String name = "kinesis-" + type + System.nanoTime();
        call("POST", "/api/servers", Json.createObjectBuilder().add("name", name).add("type", type)
                .add("schemaregistry", "").add("address", ADDRESS).build().toString());
        // The POST response is not read. Instead the id comes from listing all servers and
        // matching the unique name, and orElseThrow fails setup if no entry matches.
        int id = array(call("GET", "/api/servers", null)).stream().map(JsonValue::asJsonObject)
                .filter(s -> s.getString("name").equals(name)).findFirst().orElseThrow().getInt("id");
        // details initialises the codecs of the user, as the web app does when it opens a server
        assertEquals("DONE", details(id).getJsonObject("status").getString("type"));
        return id;
    }

    private static JsonObject details(int id) throws Exception {
        return object(call("GET", "/api/servers/" + id + "/details", null));
    }

    /**
     * Null gives the stream list path; for example, server 7 yields /api/servers/7/topics, and a
     * stream name appends /<stream>.
     */
    private static String path(String stream) {
        return "/api/servers/" + server + "/topics" + (stream == null ? "" : "/" + stream);
    }

    /** Creates a stream and waits until it is ACTIVE. */
    private static String stream(int shards) throws Exception {
        // "s" plus nanoTime gives every call its own stream name.
        String name = "s" + System.nanoTime();
        // The shard count is sent in the "partitions" field of the topics endpoint.
        assertEquals(200, call("POST", path(null), "{\"name\":\"" + name + "\",\"partitions\":" + shards + "}").statusCode());
        // Waits up to 50 × 200 ms, about 10 seconds, for ACTIVE; the assert below fails if the
        // stream never gets there.
        for (int i = 0; i < 50 && !status(name).equals("ACTIVE"); i++) {
            Thread.sleep(200);
        }
        assertEquals("ACTIVE", status(name));
        return name;
    }

    private static String status(String stream) throws Exception {
        HttpResponse<String> response = call("GET", path(stream), null);
        // Any non-200 answer becomes the empty string, which the delete check uses to tell that a
        // stream is gone.
        return response.statusCode() == 200 ? object(response).getString("status") : "";
    }

    private static HttpResponse<String> publish(String stream, String codec, String records) throws Exception {
        // Keys are always decoded as String, and codec picks the value decoder. For example,
        // "Json" lets a record's value be a JSON object rather than a string.
        return call("PUT", path(stream) + "/messages", "{\"keyDecoder\":\"String\",\"valueDecoder\":\"" + codec + "\",\"records\":" + records + "}");
    }

    private static List<String> values(JsonArray records) {
        // toString keeps the quotes on strings, so hello becomes "\"hello\"". Sorting makes the
        // comparison independent of shard order.
        return records.stream().map(r -> r.asJsonObject().get("value").toString()).sorted().collect(Collectors.toList());
    }

    @Test
    void streamsAndServerDetails() throws Exception {
        String name = stream(2);
        assertTrue(array(call("GET", path(null), null)).stream().anyMatch(s -> s.asJsonObject().getString("name").equals(name)));
        // A stream created with 2 shards lists 2 partitions.
        assertEquals(2, object(call("GET", path(name), null)).getJsonArray("partitions").size());
        // reading one stream leaves the list of all streams whole
        String other = stream(1);
        assertEquals(1, object(call("GET", path(other), null)).getJsonArray("partitions").size());
        assertTrue(array(call("GET", path(null), null)).stream().anyMatch(s -> s.asJsonObject().getString("name").equals(name)));

        // configs holds the stream list, the open shard count and the shard limit.
        JsonObject details = details(server).getJsonObject("details");
        assertTrue(details.getJsonObject("configs").getJsonArray("streams").stream()
                .anyMatch(s -> s.asJsonObject().getString("stream").equals(name)));
        // The check is at least 2, because streams from other tests can also be open on the shared
        // server.
        assertTrue(details.getJsonObject("configs").getInt("openShardCount") >= 2);
        // The shard limit reported for this server is expected to be 10.
        assertEquals(10, details.getJsonObject("configs").getInt("shardLimit"));

        assertEquals(200, call("DELETE", path(name), null).statusCode());
        // Deletion takes effect later, so this polls up to about 10 seconds until the stream's GET
        // stops answering 200.
        for (int i = 0; i < 50 && !status(name).isEmpty(); i++) {
            Thread.sleep(200);
        }
        assertEquals("", status(name));
    }

    @Test
    void publishAndFetch() throws Exception {
        String name = stream(2);
        // Three records in total, two with String values and one with a Json value; every read
        // below sees some of them.
        assertEquals(200, publish(name, "String", "[{\"key\":\"k1\",\"value\":\"hello\"},{\"key\":\"k2\",\"value\":\"world\"}]").statusCode());
        assertEquals(200, publish(name, "Json", "[{\"key\":\"j1\",\"value\":{\"a\":1}}]").statusCode());

        // fewer records than the limit: the read ends at the latest record of each shard
        JsonObject all = object(call("GET", path(name) + "/messages?limit=100", null));
        // The Json record read with the default decoder comes back as a string holding JSON text,
        // so its toString is an escaped string.
        assertEquals(List.of("\"hello\"", "\"world\"", "\"{\\\"a\\\":1}\""), values(all.getJsonArray("records")));
        // A fresh stream has no consumers.
        assertEquals(0, all.getJsonArray("consumers").size());

        // processors run before the filter
        String upper = "record.setValue(Java.type('javax.json.Json').createValue(record.value().getString().toUpperCase()))";
        // The regex H.* matches only after upper-casing. "hello" becomes "HELLO" and passes,
        // "WORLD" starts with W, and the JSON record upper-cased starts with {.
        JsonObject order = Json.createObjectBuilder().add("limit", 10).add("limitTimeWindow", 600).add("ValueDecoder", "String")
                .add("Filter", Json.createObjectBuilder().add("value", "regex:H.*"))
                .add("processors", Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", "1").add("name", "upper")
                        .add("description", "").add("value", "").add("code", upper).add("active", true))).build();
        assertEquals(List.of("\"HELLO\""), values(object(call("POST", path(name) + "/messages", order.toString())).getJsonArray("records")));

        // Filtering on key j1 picks only the Json record. The Json decoder returns it as an
        // object, so its toString has no outer quotes.
        JsonObject json = Json.createObjectBuilder().add("limit", 10).add("ValueDecoder", "Json")
                .add("Filter", Json.createObjectBuilder().add("key", "j1")).build();
        assertEquals(List.of("{\"a\":1}"), values(object(call("POST", path(name) + "/messages", json.toString())).getJsonArray("records")));
        // processors given as null are none
        assertEquals(3, object(call("POST", path(name) + "/messages", "{\"limit\":10,\"processors\":null}")).getJsonArray("records").size());

        // The consumer group list for the stream is empty.
        assertEquals(0, object(call("GET", "/api/servers/" + server + "/consumergroups/topic/" + name, null)).getJsonArray("consumerGroups").size());
    }

    @Test
    void websocketSendsBatchesThenDone() throws Exception {
        // both keys hash to the first shard: the second one has nothing after the start time
        String name = stream(2);
        // Both records are published before the read starts, so the read can end once it has them.
        assertEquals(200, publish(name, "String", "[{\"key\":\"k2\",\"value\":\"one\"},{\"key\":\"j1\",\"value\":\"two\"}]").statusCode());

        // The lease fetched over HTTP goes into the lease field of the socket's first message.
        String lease = object(call("GET", "/api/lease", null)).getString("lease");
        // CopyOnWriteArrayList because onText runs on the client's threads while the test thread
        // reads the list after done completes.
        List<String> messages = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", TestServer.admin())
                .buildAsync(URI.create(TestServer.start().replace("http", "ws") + "/api/ws/retrieve"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        messages.add(data.toString());
                        // The first text containing "DONE" ends the wait below.
                        if (data.toString().contains("\"DONE\"")) {
                            done.complete(null);
                        }
                        // request(1) asks for the next message. Without it, the listener would get
                        // nothing after the first.
                        webSocket.request(1);
                        // Returning null tells the WebSocket the data can be reclaimed at once.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        // A limit of 10 is above the two records present.
        socket.sendText(Json.createObjectBuilder().add("lease", lease).add("topic", Json.createObjectBuilder().add("name", name))
                .add("server", Json.createObjectBuilder().add("id", server))
                .add("consumptionRequest", Json.createObjectBuilder().add("limit", 10)).build().toString(), true);
        // Waits at most 30 seconds for DONE.
        done.get(30, TimeUnit.SECONDS);
        // abort() closes at once without a close handshake.
        socket.abort();

        // Texts starting with "[" are record batches. Each is parsed and its elements are gathered
        // into one array; the empty combiner is enough for this sequential stream.
        JsonArray records = messages.stream().filter(m -> m.startsWith("[")).flatMap(m -> Json.createReader(new StringReader(m)).readArray().stream())
                .collect(Json::createArrayBuilder, (b, v) -> b.add(v), (a, b) -> { }).build();
        assertEquals(List.of("\"one\"", "\"two\""), values(records));
        // At least one INFO status must arrive, and the very last message must be DONE.
        assertTrue(messages.stream().anyMatch(m -> m.contains("\"INFO\"")));
        assertTrue(messages.get(messages.size() - 1).contains("\"DONE\""));
    }

    @Test
    void liveReadGoesOnAfterShardsAreMerged() throws Exception {
        // the merge closes both shards: a live read reads them to their end and goes on with the new one
        String name = stream(2);
        // The SDK client is built directly with the same credentials and region as ADDRESS and is
        // closed by try-with-resources after the merge.
        try (KinesisAsyncClient kinesis = KinesisClientUtil.createKinesisAsyncClient(KinesisAsyncClient.builder().region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret"))))) {
            // Merges the stream's two original shards into a new one and blocks until the call
            // completes.
            kinesis.mergeShards(merge -> merge.streamName(name).shardToMerge("shardId-000000000000")
                    .adjacentShardToMerge("shardId-000000000001")).get();
        }
        // Waits up to about 10 seconds for ACTIVE again; no assert follows the loop.
        for (int i = 0; i < 50 && !status(name).equals("ACTIVE"); i++) {
            Thread.sleep(200);
        }

        String lease = object(call("GET", "/api/lease", null)).getString("lease");
        // A blocking queue lets the test thread wait for each status as it arrives.
        BlockingQueue<String> statuses = new LinkedBlockingQueue<>();
        WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", TestServer.admin())
                .buildAsync(URI.create(TestServer.start().replace("http", "ws") + "/api/ws/retrieve"), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        // Only JSON objects are parsed, keeping their type. Texts that are record
                        // arrays are skipped.
                        if (data.toString().startsWith("{")) {
                            statuses.add(Json.createReader(new StringReader(data.toString())).readObject().getString("type"));
                        }
                        webSocket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        socket.sendText(Json.createObjectBuilder().add("lease", lease).add("topic", Json.createObjectBuilder().add("name", name))
                .add("server", Json.createObjectBuilder().add("id", server))
                .add("consumptionRequest", Json.createObjectBuilder().add("isLive", true)).build().toString(), true);
        // three shards: two passes over all of them and more
        for (int i = 0; i < 8; i++) {
            // Each poll waits up to 30 seconds. Eight INFO statuses in a row, with no DONE among
            // them, show that the live read keeps going.
            assertEquals("INFO", statuses.poll(30, TimeUnit.SECONDS));
        }
        // the read stops at its next batch once the socket is gone
        socket.abort();
    }

    @Test
    void serverTypeIgnoresCase() throws Exception {
        createServer("kinesis");
    }

    @Test
    void refusedRecordsAreAFailure() throws Exception {
        String name = stream(1);
        HttpResponse<String> response = publish(name, "String",
                "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},{\"key\":\"c\",\"value\":\"3\"},{\"key\":\"d\",\"value\":\"4\"}]");
        assertEquals(500, response.statusCode());
        // The body names the refused count out of the total, here 1 of 4.
        assertTrue(response.body().contains("1 of 4 records were refused"), response.body());
    }
}

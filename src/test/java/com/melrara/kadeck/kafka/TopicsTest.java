/*
 * Tests topic handling on the embedded cluster connection through the HTTP API: server details,
 * creating, reading, configuring, wiping and deleting topics. It also checks that wipe and
 * configuration calls close their admin clients, and that wipe failures come back as 400 answers.
 * Every topic name carries a nanoTime suffix, so tests stay apart on the shared broker. Two tests
 * build model objects directly to check their JSON for a partition without leader and a config
 * entry without value.
 */
package com.melrara.kadeck.kafka;

import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static com.melrara.kadeck.kafka.KafkaCalls.SERVER;
import static com.melrara.kadeck.kafka.KafkaCalls.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.api.topic.model.KafkaConfig;
import com.melrara.kadeck.client.kafka.KafkaStreamDescription;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartitionInfo;
import org.junit.jupiter.api.Test;

/**
 * Topics (job 16), their configuration and wipe (job 17), and the server details (job 7).
 */
class TopicsTest {

    /**
     * Names of all topics from the list endpoint, failing the test on any status other than 200.
     */
    private static List<String> names() throws Exception {
        HttpResponse<String> topics = call("GET", SERVER + "/topics", null);
        assertEquals(200, topics.statusCode(), topics.body());
        return array(topics).stream().map(t -> t.asJsonObject().getString("name")).collect(Collectors.toList());
    }

    /**
     * Finds the retention.ms entry in the topic's configuration list; the test fails if the entry
     * is missing.
     */
    private static String retention(String topic) throws Exception {
        HttpResponse<String> configuration = call("GET", SERVER + "/topics/" + topic + "/configuration", null);
        assertEquals(200, configuration.statusCode(), configuration.body());
        return array(configuration).stream().map(JsonValue::asJsonObject)
                .filter(entry -> entry.getString("name").equals("retention.ms"))
                .findFirst().orElseThrow().getString("value");
    }

    @Test
    void serverDetailsNameTopicsConsumersAndOneConfigPerBroker() throws Exception {
        TestServer.kafka();
        // Ensures there is at least one topic, so that the count asserted below is not zero on an
        // empty broker.
        KafkaCalls.createTopic("details", 1);
        HttpResponse<String> response = call("GET", SERVER + "/details", null);
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("DONE", object(response).getJsonObject("status").getString("type"));
        JsonObject details = object(response).getJsonObject("details");
        assertTrue(details.getInt("topics") >= 1);
        assertTrue(details.containsKey("consumers"));
        JsonArray configs = details.getJsonArray("configs");
        // The embedded cluster is expected to have a single broker, so there is one config, with
        // id 0.
        assertEquals(1, configs.size());
        assertEquals("0", configs.getJsonObject(0).getString("id"));
    }

    /**
     * Builds the description directly from a partition with a null leader and no replicas or
     * in-sync replicas.
     */
    @Test
    void partitionWithoutLeaderIsDescribed() {
        // as while the partition's broker is down
        JsonObject described = new KafkaStreamDescription(new TopicDescription("t", false,
                List.of(new TopicPartitionInfo(0, null, List.of(), List.of())))).toJson();
        // A missing leader is written as JSON null rather than left out or failing.
        assertEquals(JsonValue.NULL, described.getJsonArray("partitions").getJsonObject(0).get("leader"));
    }

    @Test
    void createGetConfigureWipeAndDeleteTopics() throws Exception {
        TestServer.kafka();
        String configured = "configured-" + System.nanoTime();
        // Creates the topic with a retention.ms of one hour, which is read back below before it is
        // changed to two hours.
        HttpResponse<String> created = call("POST", SERVER + "/topics", "{\"name\":\"" + configured
                + "\",\"partitions\":2,\"replicas\":1,\"configs\":[{\"key\":\"retention.ms\",\"value\":\"3600000\"}]}");
        assertEquals(200, created.statusCode(), created.body());
        String other = KafkaCalls.createTopic("other", 1);

        HttpResponse<String> one = call("GET", SERVER + "/topics/" + configured, null);
        assertEquals(200, one.statusCode(), one.body());
        assertEquals(configured, object(one).getString("name"));
        assertEquals(2, object(one).getJsonArray("partitions").size());
        // reading one topic leaves the list of all topics whole
        assertTrue(names().containsAll(List.of(configured, other)), names().toString());

        assertEquals("3600000", retention(configured));
        // The body is a flat object of config names to new values.
        HttpResponse<String> changed = call("POST", SERVER + "/topics/" + configured + "/configuration",
                "{\"retention.ms\":\"7200000\"}");
        assertEquals(200, changed.statusCode(), changed.body());
        assertEquals("7200000", retention(configured));

        publish(other, "String", "String", 0, "[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"2\"},"
                + "{\"key\":\"c\",\"value\":\"3\"}]");
        // Wiping partition 0 up to offset 2 removes a and b, which sit at offsets 0 and 1, and
        // leaves c.
        HttpResponse<String> wiped = call("POST", SERVER + "/topics/" + other + "/wipe", "{\"partition\":0,\"offset\":2}");
        assertEquals(200, wiped.statusCode(), wiped.body());
        HttpResponse<String> left = call("GET", SERVER + "/topics/" + other + "/messages?limit=10", null);
        assertEquals(List.of("c"), KafkaCalls.keys(object(left).getJsonArray("records")));

        // After the delete, the other topic must still be listed, so only the named topic is
        // removed.
        assertEquals(200, call("DELETE", SERVER + "/topics/" + configured, null).statusCode());
        List<String> names = names();
        assertFalse(names.contains(configured), names.toString());
        assertTrue(names.contains(other));
    }

    /**
     * Names of the live threads that Kafka admin clients start; each open admin client has one.
     */
    private static Set<String> adminClientThreads() {
        return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
                .filter(name -> name.startsWith("kafka-admin-client-thread")).collect(Collectors.toSet());
    }

    @Test
    void wipeOfOnePartitionAndConfigurationUpdateCloseTheirClients() throws Exception {
        TestServer.kafka();
        String topic = KafkaCalls.createTopic("closed", 1);
        // The thread names before the calls are the baseline; any new name that stays means an
        // admin client was left open.
        Set<String> before = adminClientThreads();
        assertEquals(200, call("POST", SERVER + "/topics/" + topic + "/wipe", "{\"partition\":0,\"offset\":0}").statusCode());
        assertEquals(200, call("POST", SERVER + "/topics/" + topic + "/configuration", "{\"retention.ms\":\"7200000\"}").statusCode());
        // Closing is not instant, so the check retries for up to 100 × 100 ms before the final
        // assert.
        for (int i = 0; i < 100 && !before.containsAll(adminClientThreads()); i++) {
            Thread.sleep(100);
        }
        assertTrue(before.containsAll(adminClientThreads()), adminClientThreads().toString());
    }

    @Test
    void wipeOfAllPartitionsAnswersWhenItFails() throws Exception {
        TestServer.kafka();
        String topic = KafkaCalls.createTopic("unwiped", 1);
        // Partition -1 wipes all partitions; offset 100 lies beyond the empty topic, so the
        // broker's OffsetOutOfRange error is expected in a 400 answer.
        HttpResponse<String> beyond = call("POST", SERVER + "/topics/" + topic + "/wipe", "{\"partition\":-1,\"offset\":100}");
        assertEquals(400, beyond.statusCode(), beyond.body());
        assertTrue(beyond.body().contains("OffsetOutOfRange"), beyond.body());
        // A topic name that does not exist gives UnknownTopicOrPartition, also as 400.
        HttpResponse<String> missing = call("POST", SERVER + "/topics/missing-" + System.nanoTime() + "/wipe", "{\"partition\":-1,\"offset\":0}");
        assertEquals(400, missing.statusCode(), missing.body());
        assertTrue(missing.body().contains("UnknownTopicOrPartition"), missing.body());
    }

    @Test
    void configEntryWithoutValueIsWrittenAsNull() {
        // A config entry with a null value is written with value as JSON null.
        assertTrue(new KafkaConfig(new ConfigEntry("sasl.jaas.config", null)).toJson().asJsonObject().isNull("value"));
    }
}

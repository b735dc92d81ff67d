package com.melrara.kadeck.kafka;

import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Calls on the "Embedded Cluster Connection" that the Kafka tests share.
 */
final class KafkaCalls {

    static final String SERVER = "/api/servers/999999";

    private KafkaCalls() {
    }

    /**
     * Creates a topic with a unique name through the API and returns the name.
     */
    static String createTopic(String prefix, int partitions) throws Exception {
        String name = prefix + "-" + System.nanoTime();
        HttpResponse<String> created = call("POST", SERVER + "/topics", Json.createObjectBuilder()
                .add("name", name).add("partitions", partitions).add("replicas", 1).build().toString());
        assertEquals(200, created.statusCode(), created.body());
        return name;
    }

    static void publish(String topic, String keyDecoder, String valueDecoder, int partition, String records) throws Exception {
        HttpResponse<String> published = call("PUT", SERVER + "/topics/" + topic + "/messages",
                "{\"keyDecoder\":\"" + keyDecoder + "\",\"valueDecoder\":\"" + valueDecoder + "\",\"partition\":" + partition
                        + ",\"records\":" + records + "}");
        assertEquals(200, published.statusCode(), published.body());
    }

    /**
     * Fetches with POST and returns the whole answer.
     */
    static JsonObject fetch(String topic, String order) throws Exception {
        HttpResponse<String> fetched = call("POST", SERVER + "/topics/" + topic + "/messages", order);
        assertEquals(200, fetched.statusCode(), fetched.body());
        return object(fetched);
    }

    /**
     * The keys of the records, sorted, with "-" for a record without key.
     */
    static List<String> keys(List<JsonValue> records) {
        return records.stream().map(JsonValue::asJsonObject)
                .map(record -> record.isNull("key") ? "-" : record.getString("key"))
                .sorted().collect(Collectors.toList());
    }
}

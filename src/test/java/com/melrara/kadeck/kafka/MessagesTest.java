/*
 * Tests publishing, fetching and consumer groups against the running broker through the HTTP API,
 * using one shared two-partition topic that is filled once before all tests. Most tests read that
 * topic through KafkaCalls.fetch with different JSON orders and compare the sorted keys that come
 * back. Some tests create their own topics so that their records stay apart from the shared ones.
 * Other tests call the order, filter, producer and consumer classes directly, without HTTP. The
 * tests only read the shared topic after setup, so they can run in any order, except that the
 * consumer-group test expects exactly four records in it.
 */
package com.melrara.kadeck.kafka;

import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static com.melrara.kadeck.kafka.KafkaCalls.SERVER;
import static com.melrara.kadeck.kafka.KafkaCalls.fetch;
import static com.melrara.kadeck.kafka.KafkaCalls.keys;
import static com.melrara.kadeck.kafka.KafkaCalls.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.api.message.AdhocConsumer;
import com.melrara.kadeck.api.message.AdhocProducer;
import com.melrara.kadeck.api.message.models.ConsumptionOrder;
import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.server.ServerRepository;
import com.melrara.kadeck.client.kafka.KafkaStreamData;
import com.melrara.kadeck.processor.ProcessContainer;

import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Publishing, fetching (jobs 18, 19, 22) and consumer groups (job 20) on one topic, keys with the
 * String codec and values with the Json codec: partition 1 holds k1 {"n":1} (with a header) and k2 {"n":2}, partition 0 holds k0 "early"
 * and, 2.5 s later, a record without key "plain".
 */
class MessagesTest {

    /**
     * Name of the shared topic; readable() also uses it, which is valid only after publishRecords
     * has run.
     */
    private static String topic;
    /**
     * All four shared records as first read with GET, so tests can look up single records without
     * fetching again.
     */
    private static List<JsonValue> all;

    /**
     * Runs once before any test: ensures the broker runs, then creates the topic with partitions 0
     * and 1 and publishes to each partition explicitly.
     */
    @BeforeAll
    static void publishRecords() throws Exception {
        TestServer.kafka();
        topic = KafkaCalls.createTopic("messages", 2);
        publish(topic, "String", "Json", 1, "[{\"key\":\"k1\",\"value\":{\"n\":1},"
                + "\"headers\":[{\"key\":\"h\",\"value\":{\"data\":[104,105]}}]},{\"key\":\"k2\",\"value\":{\"n\":2}}]");
        publish(topic, "String", "Json", 0, "[{\"key\":\"k0\",\"value\":\"early\"}]");
        // The pause puts the keyless record at least 2.5 s after k0, k1 and k2, which the
        // time-window fetch needs to select it alone.
        Thread.sleep(2500);
        publish(topic, "none", "Json", 0, "[{\"value\":\"plain\"}]");

        // The limit of 10 is above the four records published, so all of them come back.
        HttpResponse<String> got = call("GET", SERVER + "/topics/" + topic + "/messages?limit=10", null);
        assertEquals(200, got.statusCode(), got.body());
        all = object(got).getJsonArray("records");
    }

    /**
     * Passing null finds the record whose key is JSON null; a key absent from all records makes
     * orElseThrow fail the test.
     */
    private static JsonObject record(String key) {
        return all.stream().map(JsonValue::asJsonObject)
                .filter(r -> key == null ? r.isNull("key") : !r.isNull("key") && r.getString("key").equals(key))
                .findFirst().orElseThrow();
    }

    @Test
    void publishedRecordsComeBackByLimitPartitionOffsetAndTimeWindow() throws Exception {
        // keys() sorts, and "-" (the keyless record) sorts before the k keys.
        assertEquals(List.of("-", "k0", "k1", "k2"), keys(all));
        JsonObject k1 = record("k1");
        assertEquals(1, k1.getInt("partition"));
        assertEquals(Json.createObjectBuilder().add("n", 1).build(), k1.getJsonObject("value"));
        assertEquals("h", k1.getJsonArray("headers").getJsonObject(0).getString("key"));
        assertEquals("early", record("k0").getString("value"));
        assertEquals(0, record(null).getInt("partition"));
        assertEquals("plain", record(null).getString("value"));

        // the newest record of each partition
        assertEquals(List.of("-", "k2"), keys(fetch(topic, "{\"limit\":1}").getJsonArray("records")));
        // one record up to offset 0 of partition 1
        assertEquals(List.of("k1"), keys(fetch(topic,
                "{\"limit\":1,\"PartitionOffset\":[{\"partition\":1,\"offset\":0}]}").getJsonArray("records")));
        // one second before the last record: only that one
        long last = record(null).getJsonNumber("timestamp").longValue();
        // With referenceTime at last + 1 ms and a window of 1, the window starts about one second
        // before the last record; k0 was written at least 2.5 s earlier, so it and the partition 1
        // records fall outside.
        assertEquals(List.of("-"), keys(fetch(topic,
                "{\"limitTimeWindow\":1,\"referenceTime\":" + (last + 1) + "}").getJsonArray("records")));
    }

    @Test
    void filtersAndProcessorsSelectAndChangeRecords() throws Exception {
        // a key filter passes over the record without key instead of failing the read
        assertEquals(List.of("k0", "k1", "k2"), keys(fetch(topic,
                "{\"limit\":2,\"Filter\":{\"key\":\"k*\"}}").getJsonArray("records")));
        // The bare * pattern also skips the keyless record, so a key filter drops null keys
        // whatever the pattern is.
        assertEquals(List.of("k0", "k1", "k2"), keys(fetch(topic,
                "{\"limit\":2,\"Filter\":{\"key\":\"*\"}}").getJsonArray("records")));
        // processors given as null are none
        assertEquals(List.of("-", "k0", "k1", "k2"), keys(fetch(topic, "{\"limit\":2,\"processors\":null}").getJsonArray("records")));
        // The regex: prefix turns the pattern into a regular expression; k[12] keeps k1 and k2 and
        // drops k0.
        assertEquals(List.of("k1", "k2"), keys(fetch(topic,
                "{\"limit\":2,\"Filter\":{\"key\":\"regex:k[12]\"}}").getJsonArray("records")));
        // Only the JSON string early matches; k1 and k2 hold objects, and plain does not start
        // with ear.
        assertEquals(List.of("early"), fetch(topic, "{\"limit\":2,\"Filter\":{\"value\":\"ear*\"}}")
                .getJsonArray("records").stream().map(r -> r.asJsonObject().getString("value")).toList());
        // a key pattern that does not parse lets no record through
        assertEquals(List.of(), fetch(topic, "{\"limit\":2,\"Filter\":{\"value\":\"ear*\",\"key\":\"regex:k[\"}}")
                .getJsonArray("records"));
        // This filter compares field n inside the value objects, so only k1 with n = 1 passes; k2
        // has n = 2 and the other two values are plain strings.
        assertEquals(List.of("k1"), keys(fetch(topic, "{\"limit\":2,\"KVFilters\":[{\"id\":\"1\",\"key\":\"n\","
                + "\"value\":\"1\",\"operator\":\"=\",\"isKey\":false}]}").getJsonArray("records")));

        // JavaScript changes the value of records with key, then Python drops the record without key
        String js = "if (record.key() != null) record.setValue(Java.type('javax.json.Json').createValue('js'));";
        // The processors run in list order: JavaScript first sets the value of each keyed record
        // to the JSON string js, then Python sets record to None for the keyless one, which
        // removes it from the answer.
        String py = "if record.key() is None:\n    record = None\n";
        JsonObject order = Json.createObjectBuilder().add("limit", 2).add("processors", Json.createArrayBuilder()
                .add(processor("js", js)).add(processor("python", py))).build();
        JsonArray processed = fetch(topic, order.toString()).getJsonArray("records");
        assertEquals(List.of("k0", "k1", "k2"), keys(processed));
        // All three remaining records carry the value that the JavaScript processor set.
        processed.forEach(r -> assertEquals("js", r.asJsonObject().getString("value")));

        // a container with filters only starts and stops without record processors
        ProcessContainer filtersOnly = ProcessContainer.builder().withAttributeFilters(null).build();
        // Built with a null attribute filter list; init and shutdown are only expected to finish
        // without throwing.
        filtersOnly.init();
        filtersOnly.shutdown();
    }

    @Test
    void numericAttributeFiltersCompareWholeSignedNumbers() throws Exception {
        // A separate one-partition topic, so that the shared records play no part in the numeric
        // comparisons.
        String numbers = KafkaCalls.createTopic("numbers", 1);
        publish(numbers, "String", "Json", 0, "[{\"key\":\"a\",\"value\":{\"n\":42}},{\"key\":\"b\",\"value\":{\"n\":-5}},"
                + "{\"key\":\"c\",\"value\":{\"s\":\"n\"}},{\"key\":\"d\",\"value\":{\"b\":true}}]");
        // No record is kept, because 42 and -5 are compared with 4 as whole numbers, not as text
        // that starts with or contains a 4.
        assertEquals(List.of(), keys(fetch(numbers, numeric("=", "4")).getJsonArray("records")));
        // The != filter keeps a, b and c; only d, whose value has no field n at all, is dropped.
        assertEquals(List.of("a", "b", "c"), keys(fetch(numbers, numeric("!=", "4")).getJsonArray("records")));
        // c holds n only as a text value, d has no n
        assertEquals(List.of("b"), keys(fetch(numbers, numeric("<", "0")).getJsonArray("records")));
        // a boolean written True stands for the JSON true
        assertEquals(List.of(), keys(fetch(numbers, "{\"limit\":10,\"KVFilters\":[{\"id\":\"1\",\"key\":\"b\","
                + "\"value\":\"True\",\"operator\":\"!=\",\"isKey\":false}]}").getJsonArray("records")));
    }

    /**
     * Builds a fetch order with limit 10 and one filter on value field n; the operator and number
     * are passed as JSON text.
     */
    private static String numeric(String operator, String value) {
        return "{\"limit\":10,\"KVFilters\":[{\"id\":\"1\",\"key\":\"n\",\"value\":\"" + value + "\",\"operator\":\""
                + operator + "\",\"isKey\":false}]}";
    }

    @Test
    void recordsWithoutValueComeBackAlsoWhenTheKeyCannotBeDecoded() throws Exception {
        String bare = KafkaCalls.createTopic("bare", 1);
        // the first record has neither key nor value, the second only a key
        publish(bare, "none", "none", 0, "[{}]");
        publish(bare, "String", "none", 0, "[{\"key\":\"abc\"}]");
        // Both records come back, even though neither of them has a value.
        assertEquals(List.of("-", "abc"), keys(fetch(bare, "{\"limit\":5}").getJsonArray("records")));
        // a key that the named codec cannot decode comes back as error text
        assertEquals(List.of("-", "Error: Cannot decode 'abc'"), keys(fetch(bare,
                "{\"limit\":5,\"KeyDecoder\":\"Integer\"}").getJsonArray("records")));
    }

    @Test
    void orderFiltersPassOverMissingKeysAndValuesAndReadNegativeNumbers() {
        // Builds records in memory: tombstone has a key and no value, keyless has a value and no
        // key.
        ReadableConsumerRecord tombstone = readable(Json.createValue("k"), null);
        ReadableConsumerRecord keyless = readable(null, Json.createValue("v"));
        // A value pattern on a record without value gives false rather than throwing; the next
        // line checks the same for a key pattern on a record without key.
        assertFalse(new ConsumptionOrder.Filter().fromJson(parse("{\"value\":\"v*\"}")).test(tombstone));
        assertFalse(new ConsumptionOrder.Filter().fromJson(parse("{\"key\":\"k*\"}")).test(keyless));
        assertTrue(new ConsumptionOrder.Filter().fromJson(parse("{\"value\":\"*\"}")).test(keyless));

        // -10 < n < 10, also where "n" is the text of another field
        ConsumptionOrder order = ConsumptionOrder.fromJson(parse("{\"KVFilters\":["
                + "{\"id\":\"1\",\"key\":\"n\",\"value\":\"-10\",\"operator\":\">\",\"isKey\":false},"
                + "{\"id\":\"2\",\"key\":\"n\",\"value\":\"10\",\"operator\":\"<\",\"isKey\":false}]}"));
        List<ReadableConsumerRecord> records = new ArrayList<>();
        for (String value : List.of("{\"s\":\"n\",\"n\":5}", "{\"n\":-5}", "{\"n\":20}")) {
            records.add(readable(null, parse(value)));
        }
        // The list is filtered in place, so it is read again afterwards; 20 passes > -10 but fails
        // < 10 and is removed, which shows that a record must pass both filters.
        ConsumptionOrder.KVFilter.filter(records, order.kvFilters(), false);
        assertEquals(List.of(5, -5), records.stream().map(r -> r.value().asJsonObject().getInt("n")).toList());
    }

    private static JsonObject parse(String json) {
        return Json.createReader(new StringReader(json)).readObject();
    }

    /**
     * The constructor takes the decoded value before the key, which is why the arguments are
     * swapped here.
     */
    private static ReadableConsumerRecord readable(JsonValue key, JsonValue value) {
        // Wraps a bare ConsumerRecord at partition 0, offset 0 of the shared topic, with null raw
        // key and value.
        return new ReadableConsumerRecord(new KafkaStreamData(new ConsumerRecord<>(topic, 0, 0L, null, null)),
                value, key, null, null, null, null);
    }

    @Test
    void adhocProducerAndConsumerReportFailuresAndCloseTheirClients() throws Exception {
        // The server with id 999999 is the embedded cluster connection; the nanoTime suffix gives
        // a client id that no other test uses.
        ServerConfig config = new ServerRepository().get(999999);
        String identity = "adhoc" + System.nanoTime();
        MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
        // Kafka clients register an app-info MBean under their client id and remove it on close,
        // so finding it unregistered after a failure means the client was closed.
        ObjectName producer = new ObjectName("kafka.producer:type=app-info,id=kadeck-" + identity);
        ObjectName consumer = new ObjectName("kafka.consumer:type=app-info,id=kadeck-" + identity);

        // a value that the Integer codec cannot encode, and a record larger than the broker takes
        IngestionOrder text = new IngestionOrder(topic, 0, "none", "Integer",
                IngestionOrder.IngestionRecord.fromJsonList(Json.createArrayBuilder().add(parse("{\"value\":\"x\"}")).build()));
        // A new producer is built for each attempt, so the MBean check after each failure covers
        // that one producer.
        assertThrows(RuntimeException.class, () -> new AdhocProducer(config, identity).publish(text, topic));
        assertFalse(beans.isRegistered(producer));
        // Two million characters of x, sent with the String codec so that encoding succeeds and
        // only the broker can refuse the record.
        IngestionOrder large = new IngestionOrder(topic, 0, "none", "String", IngestionOrder.IngestionRecord.fromJsonList(
                Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", "x".repeat(2_000_000))).build()));
        assertThrows(RuntimeException.class, () -> new AdhocProducer(config, identity).publish(large, topic));
        assertFalse(beans.isRegistered(producer));

        // an unknown key codec, and a broker that does not answer
        com.melrara.kadeck.client.kafka.ConsumptionOrder order = com.melrara.kadeck.client.kafka.ConsumptionOrder.fromJson(
                parse("{\"limit\":2,\"KeyDecoder\":\"unknown\",\"PartitionOffset\":[{\"partition\":0}]}"));
        // The failure is expected to come through the future as ExecutionException; the 30 s bound
        // makes a hang fail the test instead of blocking it.
        assertThrows(ExecutionException.class, () -> new AdhocConsumer(config, identity).retrieve(order, topic).get(30, TimeUnit.SECONDS));
        assertFalse(beans.isRegistered(consumer));
        // Port 1 on localhost is taken to have no broker, so the second retrieve fails on
        // connecting rather than on the codec.
        config.setAddress("127.0.0.1:1");
        assertThrows(ExecutionException.class, () -> new AdhocConsumer(config, identity).retrieve(order, topic).get(30, TimeUnit.SECONDS));
        assertFalse(beans.isRegistered(consumer));
    }

    @Test
    void recordsWithRepeatedHeaderKeysAreReadAndEveryRecordHasItsOwnId() throws Exception {
        // offset 10 of partition 1 and offset 0 of partition 11
        String own = KafkaCalls.createTopic("ids", 12);
        // Ten records take offsets 0 to 9 of partition 1, so the next one, twice, lands at offset
        // 10 there, while p11 is at offset 0 of partition 11; written next to each other, both
        // positions give the digits 1, 1, 0.
        publish(own, "String", "String", 1, IntStream.range(0, 10).mapToObj(i -> "{\"key\":\"k" + i + "\",\"value\":\"v\"}")
                .collect(Collectors.joining(",", "[", "]")));
        publish(own, "String", "String", 1, "[{\"key\":\"twice\",\"value\":\"v\",\"headers\":["
                + "{\"key\":\"h\",\"value\":{\"data\":[1]}},{\"key\":\"h\",\"value\":{\"data\":[2]}}]}]");
        publish(own, "String", "String", 11, "[{\"key\":\"p11\",\"value\":\"v\"}]");

        JsonArray records = fetch(own, "{\"limit\":20}").getJsonArray("records");
        // 10 + 1 + 1 records, all within the limit of 20; twice has two headers with the same key
        // and must still be read.
        assertEquals(12, records.size());
        // Counting distinct ids equal to the record count shows that no two records share an id.
        assertEquals(12, records.stream().map(r -> r.asJsonObject().getString("id")).distinct().count());
    }

    /**
     * Processor JSON whose id, type and name are all the language, active, with empty description
     * and value.
     */
    private static JsonObject processor(String type, String code) {
        return Json.createObjectBuilder().add("id", type).add("type", type).add("name", type).add("description", "")
                .add("value", "").add("code", code).add("active", true).build();
    }

    @Test
    void consumerGroupWithActiveMemberIsListedWithOffsets() throws Exception {
        // A group id unique to this run, so that it is the only group that has committed offsets
        // on the shared topic.
        String group = "group-" + System.nanoTime();
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, "127.0.0.1:9092");
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        // earliest makes the new group read the records already in the topic, not just later ones.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties)) {
            consumer.subscribe(List.of(topic));
            int read = 0;
            // Up to 30 polls of 500 ms, stopping once all four records (two in each partition)
            // have been read.
            for (int i = 0; i < 30 && read < 4; i++) {
                read += consumer.poll(Duration.ofMillis(500)).count();
            }
            assertEquals(4, read);
            // Commits the positions, offset 2 in each partition, which the groups endpoint then
            // reports.
            consumer.commitSync();

            HttpResponse<String> groups = call("GET", SERVER + "/consumergroups/topic/" + topic, null);
            assertEquals(200, groups.statusCode(), groups.body());
            JsonArray consumerGroups = object(groups).getJsonArray("consumerGroups");
            // Exactly one group is expected, since no other consumer group commits on this topic.
            assertEquals(1, consumerGroups.size());
            JsonObject found = consumerGroups.getJsonObject(0);
            assertEquals(group, found.getString("groupid"));
            assertEquals("STABLE", found.getString("state"));
            JsonArray assignments = found.getJsonArray("members").getJsonObject(0).getJsonArray("assignments");
            // The single member holds both partitions of the topic.
            assertEquals(2, assignments.size());
            // each partition holds two records, all read and committed
            assignments.forEach(a -> {
                assertEquals(2, a.asJsonObject().getInt("offset"));
                assertEquals(2, a.asJsonObject().getInt("lastOffset"));
            });
            // partitionOffsets is keyed by the partition number as text, and partition 1 ends at
            // offset 2.
            assertEquals(2, object(groups).getJsonObject("partitionOffsets").getInt("1"));

            // The fetch answer also lists the topic's consumers; the consumer is still open inside
            // the try block here.
            JsonArray consumers = fetch(topic, "{\"limit\":1}").getJsonArray("consumers");
            assertEquals(group, consumers.getJsonObject(0).getString("groupid"));
        }
    }
}

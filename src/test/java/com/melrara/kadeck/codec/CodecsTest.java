package com.melrara.kadeck.codec;

import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.api.server.ServerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonValue;
import javax.tools.ToolProvider;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Codecs through the program's API on the broker, with the schema registry stand-in of
 * stubs/schema-registry started as a node process.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CodecsTest {

    private static final String ORDER = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":"
            + "[{\"name\":\"item\",\"type\":\"string\"},{\"name\":\"qty\",\"type\":\"int\"}]}";
    private static final String ITEM = "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":"
            + "[{\"name\":\"item\",\"type\":\"string\"}]}";
    private static final JsonObject PEN = Json.createObjectBuilder().add("item", "pen").add("qty", 3).build();
    private static final HttpClient http = HttpClient.newHttpClient();
    private static final List<Process> registries = new ArrayList<>();
    private static String registry;
    private static int server;
    private static final long run = System.currentTimeMillis();

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.kafka();
        registry = startRegistry();
        server = createServer("codecs-" + run, registry, null);
    }

    @AfterAll
    static void tearDown() {
        registries.forEach(Process::destroy);
    }

    @Test
    @Order(1) // before any other use of the codecs in this test JVM where possible
    void listsEveryBuiltInCodec() throws Exception {
        HttpResponse<String> response = call("GET", "/api/codecs", null);
        assertEquals(200, response.statusCode());
        Map<String, String> codecs = array(response).stream().map(JsonValue::asJsonObject)
                .collect(Collectors.toMap(c -> c.getString("id"), c -> c.get("encode") + " " + c.getInt("priority")));
        assertEquals("true 0", codecs.get("String"));
        assertEquals("true -10", codecs.get("Integer"));
        assertEquals("true -10", codecs.get("Long"));
        assertEquals("true -10", codecs.get("Float"));
        assertEquals("true -10", codecs.get("Double"));
        assertEquals("true 3", codecs.get("Json"));
        assertEquals("false -1", codecs.get("CSV"));
        assertEquals("true 1", codecs.get("Avro"));
        assertEquals("true -1", codecs.get("Avro (Record Strategy)"));
        assertEquals("true -1", codecs.get("Avro (Topic-Record Strategy)"));
        assertEquals("false 2", codecs.get("Avro Embedded"));
        assertEquals("true -20", codecs.get("Avro Legacy"));
    }

    @Test
    void plainCodecsEncodeAndDecodeByNameAndDetection() throws Exception {
        Map<String, JsonValue> values = Map.of("String", Json.createValue("hello"), "Integer", Json.createValue(42),
                "Long", Json.createValue(1234567890123L), "Float", Json.createValue(1.5),
                "Double", Json.createValue(2.25), "Json", Json.createObjectBuilder().add("a", 1).build());
        for (Map.Entry<String, JsonValue> codec : values.entrySet()) {
            String topic = topic(codec.getKey());
            publish(server, topic, codec.getKey(), record(codec.getValue(), null));
            assertEquals(codec.getValue(), fetch(server, topic, codec.getKey()).getJsonObject(0).get("value"), codec.getKey());
        }
        String json = topic("Json");
        assertEquals("Json", fetch(server, json, null).getJsonObject(0).getString("valueDecoder"));
        String text = topic("String");
        assertEquals("String", fetch(server, text, null).getJsonObject(0).getString("valueDecoder"));

        JsonObject undecodable = fetch(server, text, "Avro").getJsonObject(0);
        assertEquals("Error: Cannot decode 'hello'", undecodable.getString("value"));
        assertEquals("Cannot decode.", undecodable.getJsonObject("valueMeta").getString("error"));

        String csv = topic("csv");
        publish(server, csv, "String", record(Json.createValue("a,b"), null));
        assertEquals(Json.createObjectBuilder().add("Col_0", "a").add("Col_1", "b").build(),
                fetch(server, csv, "CSV").getJsonObject(0).get("value"));
    }

    @Test
    void avroCodecsUseTheRegistry() throws Exception {
        String topic = topic("avro");
        int item = register(registry, topic + "-value", ITEM, null);
        int order = register(registry, topic + "-value", ORDER, null);
        register(registry, topic, ITEM, null);
        register(registry, topic, ORDER, null);
        JsonObject ink = Json.createObjectBuilder().add("item", "ink").build();
        publish(server, topic, "Avro", record(PEN, null), record(ink, Json.createObjectBuilder().add("Id", item).build()));

        JsonObject latest = fetch(server, topic, "Avro").getJsonObject(0);
        assertEquals(PEN, latest.get("value"));
        assertEquals("" + order, latest.getJsonObject("valueMeta").getString("Id"));
        assertEquals("Avro", fetch(server, topic, null).getJsonObject(0).getString("valueDecoder"));
        for (String byId : List.of("Avro (Record Strategy)", "Avro (Topic-Record Strategy)")) {
            JsonArray records = fetch(server, topic, byId);
            assertEquals(PEN, records.getJsonObject(0).get("value"), byId);
            assertEquals(ink, records.getJsonObject(1).get("value"), byId);
            assertEquals("" + item, records.getJsonObject(1).getJsonObject("valueMeta").getString("Id"), byId);
        }

        String legacy = topic("legacy");
        register(registry, legacy + "-value", ORDER, null);
        publish(server, legacy, "Avro Legacy", record(PEN, null));
        assertEquals(PEN, fetch(server, legacy, "Avro Legacy").getJsonObject(0).get("value"));
    }

    @Test
    void recordStrategyReadsTheIdWithoutMagicByte() throws Exception {
        String topic = topic("rn");
        int id = register(registry, "orders", ORDER, 0x01000007);
        Schema schema = new Schema.Parser().parse(ORDER);
        GenericRecord pen = new GenericData.Record(schema);
        pen.put("item", "pen");
        pen.put("qty", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(ByteBuffer.allocate(4).putInt(id).array());
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(bytes, null);
        new GenericDatumWriter<GenericRecord>(schema).write(pen, encoder);
        encoder.flush();
        produce(topic, bytes.toByteArray());

        JsonObject record = fetch(server, topic, "Avro (Record Strategy)").getJsonObject(0);
        assertEquals(PEN, record.get("value"));
        assertEquals("" + id, record.getJsonObject("valueMeta").getString("Id"));
    }

    /**
     * The start of a record in the registry's wire format: a zero byte and the schema id.
     */
    private static ByteArrayOutputStream framed(int id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write(ByteBuffer.allocate(4).putInt(id).array());
        return bytes;
    }

    @Test
    void avroCodecsDecodeTopLevelBytes() throws Exception {
        String topic = topic("bytes");
        int id = register(registry, topic + "-value", "\"bytes\"", null);
        ByteArrayOutputStream bytes = framed(id);
        bytes.write("hello".getBytes(StandardCharsets.ISO_8859_1));
        produce(topic, bytes.toByteArray());
        List<JsonValue> values = new ArrayList<>();
        for (String codec : List.of("Avro", "Avro (Record Strategy)", "Avro Legacy")) {
            values.add(fetch(server, topic, codec).getJsonObject(0).get("value"));
        }
        assertEquals(List.of(Json.createValue("hello"), Json.createValue("hello"), Json.createValue("hello")), values);
    }

    @Test
    void avroDecodersReadTopLevelStrings() throws Exception {
        String topic = topic("string");
        int id = register(registry, topic + "-value", "\"string\"", null);
        ByteArrayOutputStream bytes = framed(id);
        bytes.write(10); // length 5 in Avro's zigzag form
        bytes.write("hello".getBytes(StandardCharsets.UTF_8));
        produce(topic, bytes.toByteArray());
        assertEquals(Json.createValue("hello"), fetch(server, topic, "Avro Legacy").getJsonObject(0).get("value"));

        ServerConfig config = new ServerConfig("127.0.0.1:9092", "decoder", registry, ServerConfig.TYPE_KAFKA, server, null, null, null);
        AvroRecordDecoder decoder = new AvroRecordDecoder();
        decoder.onInit(config);
        decoder.onStart(config, topic);
        assertEquals(Json.createValue("hello"), decoder.decodeValue(topic, bytes.toByteArray()));
    }

    @Test
    void avroDecodesFixedDecimals() throws Exception {
        String topic = topic("fixed");
        register(registry, topic + "-value", "{\"type\":\"record\",\"name\":\"Price\",\"fields\":[{\"name\":\"price\",\"type\":"
                + "{\"type\":\"fixed\",\"name\":\"Cents\",\"size\":4,\"logicalType\":\"decimal\",\"precision\":8,\"scale\":2}}]}", null);
        publish(server, topic, "Avro", record(Json.createObjectBuilder().add("price", "\u0000\u0000\u0004\u00d2").build(), null));
        assertEquals(Json.createObjectBuilder().add("price", "12.34").build(), fetch(server, topic, "Avro").getJsonObject(0).get("value"));
    }

    @Test
    void embeddedAvroIsDetected() throws Exception {
        String topic = topic("embedded");
        Schema schema = new Schema.Parser().parse(ORDER);
        GenericRecord pen = new GenericData.Record(schema);
        pen.put("item", "pen");
        pen.put("qty", 3);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(schema))) {
            writer.create(schema, file);
            writer.append(pen);
        }
        produce(topic, file.toByteArray());
        JsonObject record = fetch(server, topic, null).getJsonObject(0);
        assertEquals("Avro Embedded", record.getString("valueDecoder"));
        assertEquals(PEN, record.get("value"));
    }

    @Test
    void avroSendsTheRegistryCredentials() throws Exception {
        String secured = startRegistry("basic", "reader:secret");
        int securedServer = createServer("codecs-basic-" + run, secured,
                Json.createObjectBuilder().add("protocol", "BASIC").add("userinfo", "reader:secret").build());
        String topic = topic("basic");
        register(secured, topic + "-value", ORDER, null,
                "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes(StandardCharsets.UTF_8)));
        publish(securedServer, topic, "Avro", record(PEN, null));
        assertEquals(PEN, fetch(securedServer, topic, "Avro").getJsonObject(0).get("value"));
        assertEquals(PEN, fetch(securedServer, topic, "Avro (Record Strategy)").getJsonObject(0).get("value"));
    }

    @Test
    void customCodecJarIsListedAndUsed() throws Exception {
        Path folder = Files.createTempDirectory(new File("target").toPath(), "codecs");
        Path source = folder.resolve("src/custom/ReverseCodec.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package custom;\n"
                + "import com.melrara.kadeck.codec.*; import javax.json.*; import java.util.Properties;\n"
                + "public class ReverseCodec implements RecordCodec {\n"
                + "  public int priority() { return -30; }\n"
                + "  public String id() { return \"Reverse\"; }\n"
                + "  public boolean canEncode() { return true; }\n"
                + "  static String turn(String s) { return new StringBuilder(s).reverse().toString(); }\n"
                + "  public DecodedResult decodeValue(String t, byte[] v) { return new DecodedResult(Json.createValue(turn(new String(v)))); }\n"
                + "  public DecodedResult decodeKey(String t, byte[] v) { return decodeValue(t, v); }\n"
                + "  public byte[] encodeValue(String t, JsonValue v, Properties m) { return turn(((JsonString) v).getString()).getBytes(); }\n"
                + "}\n");
        String classpath = new File(RecordCodec.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(JsonValue.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path classes = folder.resolve("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", classpath, "-d", classes.toString(), source.toString()));
        Path jars = Files.createDirectories(folder.resolve("jars"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jars.resolve("reverse.jar")))) {
            jar.putNextEntry(new JarEntry("custom/ReverseCodec.class"));
            jar.write(Files.readAllBytes(classes.resolve("custom/ReverseCodec.class")));
        }
        assertEquals(200, call("POST", "/api/settings", Json.createArrayBuilder().add(Json.createObjectBuilder()
                .add("id", "CustomCodecPath").add("value", jars.toString())).build().toString()).statusCode());
        assertEquals(200, call("GET", "/api/servers/" + server + "/details", null).statusCode());

        assertTrue(call("GET", "/api/codecs", null).body().contains("{\"id\":\"Reverse\",\"encode\":true,\"priority\":-30}"));
        String topic = topic("custom");
        publish(server, topic, "Reverse", record(Json.createValue("abc"), null));
        assertEquals(Json.createValue("cba"), fetch(server, topic, "String").getJsonObject(0).get("value"));
        assertEquals(Json.createValue("abc"), fetch(server, topic, "Reverse").getJsonObject(0).get("value"));
    }

    private static String topic(String purpose) {
        return "codecs-" + purpose + "-" + run;
    }

    private static JsonObject record(JsonValue value, JsonObject valueMeta) {
        return Json.createObjectBuilder().add("key", "k").add("value", value)
                .add("valueMeta", valueMeta == null ? JsonValue.NULL : valueMeta).build();
    }

    private static void publish(int server, String topic, String codec, JsonObject... records) throws Exception {
        JsonArrayBuilder list = Json.createArrayBuilder();
        List.of(records).forEach(list::add);
        JsonObject order = Json.createObjectBuilder().add("keyDecoder", "String").add("valueDecoder", codec)
                .add("records", list).build();
        HttpResponse<String> response = call("PUT", "/api/servers/" + server + "/topics/" + topic + "/messages", order.toString());
        assertEquals(200, response.statusCode(), response.body());
    }

    private static JsonArray fetch(int server, String topic, String codec) throws Exception {
        JsonObject order = codec == null ? Json.createObjectBuilder().add("limit", 10).build()
                : Json.createObjectBuilder().add("limit", 10).add("ValueDecoder", codec).add("KeyDecoder", "String").build();
        HttpResponse<String> response = call("POST", "/api/servers/" + server + "/topics/" + topic + "/messages", order.toString());
        assertEquals(200, response.statusCode(), response.body());
        return object(response).getJsonArray("records");
    }

    private static void produce(String topic, byte[] value) throws Exception {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", "127.0.0.1:9092");
        try (KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(properties, new ByteArraySerializer(), new ByteArraySerializer())) {
            producer.send(new ProducerRecord<>(topic, "k".getBytes(), value)).get();
        }
    }

    private static int createServer(String name, String registry, JsonObject schemaSecurity) throws Exception {
        JsonObject server = Json.createObjectBuilder().add("name", name).add("address", "127.0.0.1:9092")
                .add("schemaregistry", registry).add("schemasecurity", schemaSecurity == null ? JsonValue.NULL : schemaSecurity).build();
        assertEquals(200, call("POST", "/api/servers", server.toString()).statusCode());
        return array(call("GET", "/api/servers", null)).stream().map(JsonValue::asJsonObject)
                .filter(s -> s.getString("name").equals(name)).findFirst().orElseThrow().getInt("id");
    }

    private static String startRegistry(String... auth) throws Exception {
        List<String> command = new ArrayList<>(List.of("node", "stubs/schema-registry/server.js", "0"));
        command.addAll(List.of(auth));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        registries.add(process);
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("listening "), "registry stand-in did not start: " + line);
        return "127.0.0.1:" + line.substring("listening ".length());
    }

    private static int register(String registry, String subject, String schema, Integer id, String... authorization) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + registry + "/subjects/" + subject + "/versions"))
                .POST(HttpRequest.BodyPublishers.ofString(Json.createObjectBuilder().add("schema", schema)
                        .add("id", id == null ? JsonValue.NULL : Json.createValue(id)).build().toString()));
        if (authorization.length > 0) {
            request.header("Authorization", authorization[0]);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return Json.createReader(new java.io.StringReader(response.body())).readObject().getInt("id");
    }
}

/*
 * Turns Confluent-framed Avro bytes into JSON for display, fetching each writer schema from a
 * Schema Registry by the id embedded in the payload. onInit or prepareDecoding builds one registry
 * client per server id and keeps it in a static map. prepareDecoding must run before decodeKey or
 * decodeValue, which throw when no client is set. decodeAvro reads the schema id, looks the schema
 * up through a time-limited static cache, decodes the body and collects schema metadata. All
 * encoding is forwarded to a held AvroRecordCodec.
 */
package com.melrara.kadeck.codec;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonValue;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

public class AvroRecordRNCodec implements RecordCodec {

    private static final Logger log = LogManager.getLogger(AvroRecordRNCodec.class);
    /**
     * Registry clients keyed by the integer value of server.id. The map is shared by every
     * instance and filled by prepareSchemaRegistryClient.
     */
    public static Map<Integer, SchemaRegistryClient> cache = new HashMap<>();
    /**
     * Fetched schemas keyed as server id, a dash, the schema id, then the topic or nothing. For
     * server.id 3, id 42 and topic orders the key is 3-42orders; without a topic it is 3-42. The
     * whole map is replaced once the retention has passed.
     */
    public static Map<String, AvroSchema> schema_cache = new HashMap<>();
    /**
     * One hour, 3600000 ms. After it, getSchemaFromCache drops every cached schema at once instead
     * of ageing entries one by one.
     */
    public static long CACHE_RETENTION = Duration.ofHours(1).toMillis();
    /**
     * Start of the current retention window. It begins at class load time and is reset whenever
     * the cache is dropped.
     */
    public static long CACHE_LAST_UPDATE = System.currentTimeMillis();
    private static final String AUTHORIZATION_HEADER = "Authorization";

    private final DecoderFactory decoderFactory = DecoderFactory.get();
    /**
     * The codec config from the last prepareDecoding, which decodeAvro reads to decide whether
     * records are rendered through Avro's JSON encoder.
     */
    private Properties tempCodecConfig;
    /**
     * Client for the server chosen by the last prepareDecoding. It is null until then, which makes
     * decodeKey and decodeValue throw.
     */
    SchemaRegistryClient actualClient;
    /**
     * Supplies server.id for the schema cache keys, so getSchema and getSchemaFromCache depend on
     * prepareDecoding having set it.
     */
    Properties actualConfig;
    /**
     * Handed back to binaryDecoder on each decode so its buffers are reused instead of being
     * allocated per record. It belongs to this instance.
     */
    private BinaryDecoder reusableDecoder;


    @Override
    public int priority() {
        return -1;
    }

    @Override
    public String id() {
        return "Avro (Record Strategy)";
    }


    @Override
    public void onInit(Properties serverConfig) throws DecoderInitialisationException {

        // A client is created here only when a registry address is set; otherwise the map gets no
        // entry for this server id.
        if (!StringUtils.isNullOrEmpty(serverConfig.getProperty("server.schemaregistry.address"))) {
            prepareSchemaRegistryClient(serverConfig);
            return;
        }
    }

    @Override
    public void prepareDecoding(Properties codecConfig, String topic) {

        // Both are cleared first, so a failure below, such as a server.id that is not a number,
        // leaves no client from an earlier call in place.
        actualConfig = null;
        actualClient = null;
        tempCodecConfig = codecConfig;
        // Reuses the client built for this server id by onInit or by an earlier call. A missing or
        // non-numeric server.id throws NumberFormatException here.
        actualClient = cache.get(Integer.parseInt(codecConfig.getProperty("server.id")));
        actualConfig = codecConfig;
        if (actualClient == null) {
            actualClient = prepareSchemaRegistryClient(codecConfig);
        }

    }

    @Override
    public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
        if (actualClient == null) {
            throw new DecodingException("Cannot decode. Could not find SchemaRegistry client.");
        }
        return decodeAvro(bytes, topic, false);

    }

    /**
     * Like values in this class, keys look up the schema by id alone, because useTopic is false.
     */
    @Override
    public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
        if (actualClient == null) {
            throw new DecodingException("Cannot decode. Could not find SchemaRegistry client.");
        }

        return decodeAvro(bytes, topic, false);
    }

    private String createUrl (String url)
    {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://".concat(url);
        }

        return url;
    }

    /**
     * Adds a request.header.Authorization entry according to server.schemaregistry.protocol, which
     * is matched ignoring case. BASIC Base64-encodes the userinfo as UTF-8, so user:pass becomes
     * Basic dXNlcjpwYXNz. BEARER sends the userinfo unchanged after Bearer. Any other or absent
     * protocol returns the map untouched.
     */
    private Map<String, String> setAuth (Map<String, String> config, Properties serverConfig)
    {
        if(!serverConfig.containsKey("server.schemaregistry.protocol")) {return config; }

        if("BASIC".equalsIgnoreCase(serverConfig.getProperty("server.schemaregistry.protocol")))
        {
            log.info("SchemaRegistry - Connecting using Basic Auth");
            String userInfo = serverConfig.getProperty("server.schemaregistry.userinfo");

            String authHeader = Base64.getEncoder().encodeToString(userInfo.getBytes(StandardCharsets.UTF_8));

            config.put("request.header."+AUTHORIZATION_HEADER, "Basic " + authHeader);
            return config;
        }

        if("BEARER".equalsIgnoreCase(serverConfig.getProperty("server.schemaregistry.protocol")))
        {
            log.info("SchemaRegistry - Connecting using Bearer Auth");
            String bearerToken = serverConfig.getProperty("server.schemaregistry.userinfo");

            config.put("request.header." + AUTHORIZATION_HEADER, "Bearer " + bearerToken);
            return config;
        }
        return config;
    }

    /**
     * Builds the client with the normalised URL and the auth headers, which are passed both in the
     * config map and as the header map, with 1000 as the client's cache capacity. The client is
     * stored under server.id so later prepareDecoding calls for the same server reuse it.
     */
    private SchemaRegistryClient prepareSchemaRegistryClient(Properties serverConfig)
    {
        String url = createUrl(serverConfig.getProperty("server.schemaregistry.address"));

        Map<String, String> headers = new HashMap<>();
        headers = setAuth(headers, serverConfig);

        Map<String, String> config = new HashMap<>();
        config.put("schema.registry.url", url);
        config.putAll(headers);

        log.info("Creating Schema Registry Client.");
        SchemaRegistryClient schemaRegistryClient = new CachedSchemaRegistryClient(url, 1000, config, headers);

        cache.put(Integer.parseInt(serverConfig.getProperty("server.id")), schemaRegistryClient);
        return schemaRegistryClient;
    }

    /**
     * With a topic, the registry is asked for the schema registered under that subject and id;
     * without one, for the id alone. The two results are cached under different keys, so the two
     * lookups never share entries. Any failure, including a result that fails the AvroSchema cast,
     * is logged and turned into a DecodingException.
     */
    protected AvroSchema getSchema(int id, String topic) {

        if (topic != null) {
            AvroSchema schema = getSchemaFromCache(id, topic);
            if (schema == null) {
                try {
                    schema = (AvroSchema) actualClient.getSchemaBySubjectAndId(topic, id);
                    schema_cache.put(String.format("%s-%s%s",Integer.parseInt(actualConfig.getProperty("server.id")), id, topic), schema);
                } catch (Exception e) {
                    String errorMessage = String.format(
                            "Could not find schema with id %s in SchemaRegistry. Malformed data?", id);
                    log.error(errorMessage, e);
                    throw new DecodingException(errorMessage);
                }
            }
            return schema;
        } else {
            AvroSchema schema = getSchemaFromCache(id);
            if (schema == null) {
                try {
                    schema = (AvroSchema) actualClient.getSchemaById(id);
                    schema_cache.put(String.format("%s-%s",Integer.parseInt(actualConfig.getProperty("server.id")), id), schema);
                } catch (Exception e) {
                    String errorMessage = String.format(
                            "Could not find schema with id %s in SchemaRegistry. Malformed data?", id);
                    log.error(errorMessage, e);
                    throw new DecodingException(errorMessage);
                }
            }
            return schema;
        }
    }

    protected DecodedResult decodeAvro(byte[] payload, String topic, boolean useTopic) {
        if (payload == null) {
            return null;
        }
        // ByteBuffer is big-endian by default, so the id bytes 0,0,0,42 read as 42.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int schemaId = -1;
        // Starts as the whole payload length and ends as the size of the Avro body once the header
        // bytes are subtracted below.
        int length = buffer.limit();
        GenericData genericData = AvroRecordCodecUtils.getDecoratedGenericData();

        try {
            int start = 0;
            AvroSchema schema;
            // A leading 0 is read as the magic byte: the id is bytes 1 to 4 and the body starts at
            // 5. For a 20-byte payload that gives a body of 15 bytes at offset 5. Without it the
            // id is bytes 0 to 3 and the body starts at 4.
            if (buffer.get() != 0) {
                buffer.position(0);
                schemaId = buffer.getInt();
                // Without the magic byte the first four bytes are the id. useTopic decides whether
                // the topic takes part in the lookup.
                schema = getSchema(schemaId, useTopic?topic:null);
                length -= 4;
            } else {
                schemaId = buffer.getInt();
                schema = getSchema(schemaId, useTopic?topic:null);
                length = (length - 1 - 4);
            }
            // Offset of the body in the backing array. wrap gives an array offset of 0, so this is
            // 4 or 5.
            start = buffer.position() + buffer.arrayOffset();

            //Handling primitive BYTES type, as no GenericDatumReader required in this scope
            Object result;
            // A plain bytes schema is copied out as is, taking length bytes from the buffer's
            // current position.
            if(schema.rawSchema().getType().equals(Schema.Type.BYTES)){
                byte[] bytes = new byte[length];
                buffer.get(bytes, 0, length);
                result = bytes;
            }
            else {
                // Reads one datum from the body only, using the fetched schema as both writer and
                // reader schema, so no schema resolution takes place.
                reusableDecoder = decoderFactory.binaryDecoder(buffer.array(), start, length, reusableDecoder);
                DatumReader<Object> reader = new GenericDatumReader<>(schema.rawSchema(), schema.rawSchema(), genericData);
                result = reader.read(null, reusableDecoder);
            }

            // Version is added to this map when the registry returned one, and Id is always added.
            // With id 42 and version 3 the map gains Version=3 and Id=42.
            Map<String, String> metaData = AvroRecordCodecUtils.getMetaDataFromSchema(schema.rawSchema());

            if (schema.version() != null) {
                metaData.put("Version", "" + schema.version());
            }

            metaData.put("Id", "" + schemaId);

            // Booleans become the JSON strings true or false, not JSON literals.
            if (schema.rawSchema().getType().equals(Schema.Type.BOOLEAN)) {
                return new DecodedResult(Json.createValue((boolean) result ? "true" : "false"), metaData);
            }

            // A non-null answer means the helper handled a primitive schema type, and the record
            // path below is skipped.
            DecodedResult primitiveResult = AvroRecordCodecUtils.returnPrimativeTypeResult(schema.rawSchema(), result, metaData);

            if(primitiveResult != null){return primitiveResult;}
            // Of the needBytes types only bytes is left here: one character per byte, as in
            // Avro's JSON encoding.
            if (AvroRecordCodecUtils.needBytes(schema.rawSchema().getType())) {
                return new DecodedResult(Json.createValue(new String((byte[]) result, StandardCharsets.ISO_8859_1)), metaData);
            }

            // With printAvroTypes set, a record is rewritten with Avro's JSON encoder, which tags
            // union branches with their type names. The text then goes through the same JSON parse
            // as plain toString output.
            if (result instanceof GenericRecord && AvroRecordCodec.printAvroTypes(tempCodecConfig)) {
               try {
                    GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema.rawSchema());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    JsonEncoder jsonEncoder = EncoderFactory.get().jsonEncoder(schema.rawSchema(), baos);

                    writer.write((GenericRecord) result, jsonEncoder);
                    jsonEncoder.flush();
                    result = baos.toString("UTF-8");
                } catch (Exception e) {
                    /*
                     * The following String casting of the GenericRecord object will perform a toString() on the object.
                     */
                }
            }

            // Every remaining result becomes JSON by parsing its string form, either a
            // GenericRecord's toString or the encoder output.
            return new DecodedResult(Json.createReader(new StringReader(result.toString())).read(), metaData);
        } catch (AvroRuntimeException exc) {
            if (exc.getMessage().contains("Length is negative")) {
                log.warn(
                        "AvroDecoder could not decode (Length is negative) record in " +
                                topic,
                        exc.getCause());
                throw new DecodingException("Cannot decode.", exc);
            } else {
                throw exc;
            }
        } catch (Exception e) {
            log.error(e);
            throw new DecodingException("Cannot decode.", e);
        }
    }


    /**
     * The key built with a null topic ends in an empty string, which matches the id-only key that
     * getSchema stores.
     */
    private AvroSchema getSchemaFromCache(int schemaId) {

        return getSchemaFromCache(schemaId, null);
    }

    private AvroSchema getSchemaFromCache(int schemaId, String topic) {

        // Once the window has expired, the whole map is replaced, dropping every server's entries
        // at once. Null is returned so the caller refetches the schema and refills the map.
        if (CACHE_LAST_UPDATE + CACHE_RETENTION < System.currentTimeMillis()) {
            schema_cache = new HashMap<>();
            CACHE_LAST_UPDATE = System.currentTimeMillis();
            return null;
        }


        return schema_cache.get(String.format("%s-%s%s", Integer.parseInt(actualConfig.getProperty("server.id")), schemaId, topic == null ? "" : topic));
    }

    //Encoding is delegated to AvroRecordCodec
    @Override
    public boolean canEncode() {
        return true;
    }

    /**
     * prepareEncoding, encodeValue and encodeKey all go to this one AvroRecordCodec instance with
     * the arguments they receive.
     */
    private final AvroRecordCodec avroRecordCodecForEncoding = new AvroRecordCodec();

    @Override
    public void prepareEncoding(Properties config, String topic) {
        avroRecordCodecForEncoding.prepareEncoding(config, topic);
    }



    @Override
    public byte[] encodeValue(String topic, JsonValue value, java.util.Properties meta) {
        return avroRecordCodecForEncoding.encodeValue(topic, value, meta);
    }

    @Override
    public byte[] encodeKey(String topic, JsonValue value, java.util.Properties meta) {
        return avroRecordCodecForEncoding.encodeKey(topic, value, meta);
    }

}

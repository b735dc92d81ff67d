/*
 * Decodes and encodes Kafka record keys and values as Avro, with schemas fetched over HTTP from a
 * schema registry. onInit stores the registry's subject list in the static cache under the
 * server.id. prepareDecoding and prepareEncoding must then run for a topic: they clear both
 * schemas and reload them from the latest versions of the topic-key and topic-value subjects,
 * recording their ids. Decoding accepts framed payloads (magic byte 0 plus a 4-byte schema id) or
 * bare Avro binary and returns JSON values. Encoding turns a JSON object into the framed form,
 * using the id from the last lookup.
 */
package com.melrara.kadeck.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.util.StringUtils;

/**
 * setAuthRequestHeaders comes from the superclass and is applied to every registry request made
 * here.
 */
public class AvroRecordCodecLegacy extends SecureSchemaRegistryConnection implements RecordCodec {

    private static final Logger log = LogManager.getLogger(AvroRecordCodecLegacy.class);
    /*
     * Global Cache
     */
    public static Map<Integer, ArrayList<String>> cache = new HashMap<>();
    /**
     * Leading byte of a framed payload; decodeAvro takes any other first byte to mean the payload
     * has no header.
     */
    protected static final byte MAGIC_BYTE = 0x0;
    /**
     * Width in bytes of the big-endian schema id after the magic byte, so a framed header is 1 + 4
     * = 5 bytes.
     */
    protected static final int idSize = 4;
    private final DecoderFactory decoderFactory = DecoderFactory.get();
    private org.apache.avro.Schema valueSchema = null;
    private org.apache.avro.Schema keySchema = null;
    /**
     * Stays -1 until a registry lookup returns an id, and encode writes whatever is here into the
     * header.
     */
    private int valueId = -1;
    private int keyId = -1;
    /**
     * Previous decoded result, handed back to the reader so Avro can fill it in place; key and
     * value decoding share it.
     */
    private Object reuseDatum;
    /**
     * Reused by decoderFactory for framed payloads instead of allocating a decoder per record.
     */
    private BinaryDecoder reuseDecoder;

    /*
     * Initialise a System-Wide Cache of Subjects
     * We store them keyed by the ServerInstanceID, so that they can be reused.
     */
    @Override
    public void onInit(Properties serverConfig) {

        // Without a registry address nothing is fetched, and the cache keeps whatever it already
        // held for this server.
        if (StringUtils.isNullOrEmpty(serverConfig.getProperty("server.schemaregistry.address")))
            return;

        String url = createUrl(serverConfig.getProperty("server.schemaregistry.address"));

        // The registry answers /subjects with a JSON array of subject names, which prepareDecoding
        // later searches for topic-key and topic-value.
        HttpGet httpget = new HttpGet(url.concat("/subjects"));
        setAuthRequestHeaders(httpget, serverConfig);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()){
            try (CloseableHttpResponse response = httpclient.execute(httpget)){
                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity = new BufferedHttpEntity(entity);
                    JsonArray values = Json.createReader(entity.getContent()).readArray();
                    ArrayList<String> list = new ArrayList<>(values.size());
                    values.forEach(jsonValue -> {
                        // Each element is cast to JsonString; a non-string entry throws
                        // ClassCastException, which ends in the generic
                        // DecoderInitialisationException below.
                        list.add(((JsonString)jsonValue).getString());
                    });
                    // Replaces this server's earlier list; if server.id does not parse as an int,
                    // the NumberFormatException is wrapped by the second catch.
                    cache.put(Integer.parseInt(serverConfig.getProperty("server.id")), list);
                }
            }
        } catch (IOException e) {
            // IOException from connecting or reading is reported as a connection failure; every
            // other exception falls to the next catch.
            throw new DecoderInitialisationException(String.format("Could not initialise %s decoder: Could not connect to Schema Registry.", id()), e);
        } catch (Exception e) {
            throw new DecoderInitialisationException(String.format("Could not initialise %s decoder.", id()), e);
        }
    }

    @Override
    public void prepareDecoding(Properties serverConfig, String topic) {

        // Clearing first means a topic without a subject, or a failed lookup, leaves that schema
        // null, so decodeKey or decodeValue throws instead of using the previous topic's schema.
        keySchema = null;
        valueSchema = null;

        // Refreshes the subject list on every prepare call, so subjects registered since the last
        // call are found.
        onInit(serverConfig);
        if (cache.containsKey(Integer.parseInt(serverConfig.getProperty("server.id")))) {
            // Subject names are the topic plus -key or -value, e.g. topic orders is looked up as
            // orders-key; this is only reached once the server's list exists.
            if (cacheContainsKey(serverConfig, topic)) { //wether there is a key and value at first place
                try {
                    // A failed fetch or parse is logged and leaves keySchema null; the value
                    // lookup still runs.
                    keySchema = new org.apache.avro.Schema.Parser().parse(retrieveKeySchema(serverConfig, topic));
                } catch (Exception ignore) {
                    log.error(ignore.getMessage(), ignore);
                }
            }
            if (cacheContainsValue(serverConfig, topic)) {
                try {
                    valueSchema = new org.apache.avro.Schema.Parser().parse(retrieveValueSchema(serverConfig, topic));
                } catch (Exception ignore) {
                    log.error(ignore.getMessage(), ignore);
                }
            }
        }
    }

    // Encoding uses the same preparation as decoding
    @Override
    public void prepareEncoding(Properties config, String topic) {
        this.prepareDecoding(config, topic);
    }

    /*
     * Get the latest schema from the registry.
     */
    private String retrieveValueSchema(Properties serverConfig, String topic) throws IOException {
        return retrieveSchemaFromRegistry(serverConfig, topic, false);
    }

    private String retrieveKeySchema(Properties serverConfig, String topic) throws IOException {
       return retrieveSchemaFromRegistry(serverConfig, topic, true);
    }

    /*
     * Persists the Last Retrieved Value and Key Ids into keyId and valueId
     */
    private String retrieveSchemaFromRegistry(Properties serverConfig, String topic, final boolean key) throws IOException {

        String url = createUrl(serverConfig.getProperty("server.schemaregistry.address"));

        HttpGet httpget = new HttpGet(url.concat(String.format("/subjects/%s/versions/latest",
            topic.concat(key ? "-key" : "-value"))));

        setAuthRequestHeaders(httpget, serverConfig);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()){
            try (CloseableHttpResponse response = httpclient.execute(httpget)){
                // Get hold of the response entity
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity = new BufferedHttpEntity(entity);
                    JsonObject body = Json.createReader(entity.getContent()).readObject();
                    // A body with error_code returns null and leaves keyId and valueId at their
                    // earlier values.
                    if (body.containsKey("error_code")) {
                        return null;
                    }else{
                        // The id is stored as a side effect so encode can write it into the
                        // header; a body without an id stores -1.
                        if(key)
                            keyId = body.getInt("id", -1);
                        else
                            valueId = body.getInt("id", -1);

                        // The schema field holds the schema as JSON text, which prepareDecoding
                        // parses.
                        return body.getString("schema", null);
                    }
                }
            }
        }

        // Reached when the response has no entity.
        return null;
    }

    private String createUrl(String url) {
        if (url.endsWith("/"))
            url = url.substring(0,url.length()-1);

        if(!(url.startsWith("http://") || url.startsWith("https://")))
            url = "http://".concat(url);

        return url;
    }

    @Override
    public int priority() {
        return -20;
    }

    @Override
    public String id() {
        // Also used in the initialisation error messages.
        return "Avro Legacy";
    }

    /*
     * Takes a schema and apply it to the incoming bytes
     */
    @Override
    public DecodedResult decodeValue(final String topic, final byte[] byteStream) throws DecodingException {
        // Can't decode a stream if we haven't got the schema.
        if(valueSchema == null){
            // valueSchema is null until prepareDecoding has found and parsed the topic's value
            // subject.
            throw new DecodingException("Cannot decode.");
        }

        return new DecodedResult(decodeAvro(valueSchema, byteStream, topic));
    }

    @Override
    public DecodedResult decodeKey(final String topic, final byte[] byteStream) throws DecodingException {
        // Can't decode a stream if we haven't got the schema.
        if(keySchema == null){
            throw new DecodingException("Cannot decode.");
        }

        return new DecodedResult(decodeAvro(keySchema, byteStream, topic));
    }

    /*
     * Take the Avro Schema and use it to decode the byte stream.
     */
    private JsonValue decodeAvro(final org.apache.avro.Schema schema, final byte[] bytes, final String topic) {

        // A null payload decodes to null rather than throwing.
        if (bytes == null) {
            return null;
        }

        try {

            Object result = null;

            ByteBuffer byteBuff = getByteBuffer(bytes);
            // On an empty array this read throws BufferUnderflowException, which ends as
            // DecodingException below.
            if(byteBuff.get() != MAGIC_BYTE){

                DatumReader<GenericRecord> reader = new SpecificDatumReader<>(schema);
                // The decoder starts at index 0 of the original array, so the byte just inspected
                // is read as part of the Avro data.
                Decoder decoder = org.apache.avro.io.DecoderFactory.get().binaryDecoder(bytes, null);
                // Only a record datum fits the GenericRecord variable; any other datum fails the
                // cast and ends as DecodingException.
                GenericRecord g = reader.read(null, decoder);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The record is re-encoded with Avro's JSON encoding and then parsed, turning it
                // into a javax.json value.
                JsonEncoder jsonEncoder = EncoderFactory.get().jsonEncoder(g.getSchema(), baos);
                DatumWriter datumWriter = new GenericDatumWriter(g.getSchema());
                datumWriter.write(g, jsonEncoder);
                jsonEncoder.flush();
                baos.flush();

                return Json.createReader(new java.io.StringReader(new String(baos.toByteArray(), StandardCharsets.UTF_8))).read();

            } else {

                // skip the schema id
                byteBuff.getInt();

                // for bytes just pass back the input stream.
                int length = byteBuff.limit() - 1 - idSize;
                // After the 5-byte header, length is what remains, e.g. a 12-byte payload leaves 7
                // bytes of Avro data; a framed payload under 5 bytes underflows at getInt. The id
                // read is not compared with keyId or valueId.
                if (schema.getType().equals(org.apache.avro.Schema.Type.BYTES)) {
                    byte[] resultBytes = new byte[length];
                    byteBuff.get(resultBytes, 0, length);
                    // One character per byte, as in Avro's JSON encoding.
                    return Json.createValue(new String(resultBytes, StandardCharsets.ISO_8859_1));
                } else {
                    // position is 5 here; adding arrayOffset turns it into an index into the
                    // backing array, which wrap sets to 0.
                    int start = byteBuff.position() + byteBuff.arrayOffset();
                    DatumReader<Object> reader = new SpecificDatumReader<>(schema);
                    reuseDecoder = decoderFactory.binaryDecoder(byteBuff.array(), start, length, reuseDecoder);
                    result = reader.read(reuseDatum, reuseDecoder);
                }

                // Not updated on the BYTES path, which returns before reaching this line.
                reuseDatum = result;

                // Booleans become the JSON strings "true" or "false", not JSON literals.
                if (schema.getType().equals(org.apache.avro.Schema.Type.BOOLEAN)) {
                    return Json.createValue(((java.lang.Boolean) result).booleanValue() ? "true" : "false");
                }

                // Strings, enums and numbers become JSON values of their own.
                DecodedResult primitiveResult = AvroRecordCodecUtils.returnPrimativeTypeResult(schema, result, null);
                if (primitiveResult != null) {
                    return primitiveResult.getValue();
                }

                // Records, arrays, maps and other remaining types are parsed from the datum's
                // toString text; if that text is not valid JSON, the reader throws and the result
                // is DecodingException.
                return Json.createReader(new java.io.StringReader(result.toString())).read();
            }

        } catch(AvroRuntimeException exc){
            // Only this message becomes DecodingException, with a warning naming the topic; any
            // other AvroRuntimeException leaves the method unwrapped.
            if(exc.getMessage().contains("Length is negative")){
                log.warn("AvroDecoder could not decode (Length is negative) record in " + topic, exc.getCause());
                throw new DecodingException("Cannot decode.", exc);
            }else{
                throw exc;
            }
        }catch (Exception e) {
            // Covers underflow on short payloads, failed casts and IOException from the readers
            // and writer.
            throw new DecodingException("Cannot decode.", e);
        }
    }

    /*
     * Get the ByteBuffer containing the Message
     */
    private ByteBuffer getByteBuffer(byte[] payload) {
        return ByteBuffer.wrap(payload);
    }

    /*
     * Determines if the cache contains the key.
     */
    private boolean cacheContainsKey(Properties config, String topic) {
        // Assumes the server's list is cached; prepareDecoding checks that before calling.
        return cache.get(Integer.parseInt(config.getProperty("server.id"))).contains(topic+"-key");
    }

    /*
     * Determines if the cache contains the value.
     */
    private boolean cacheContainsValue(Properties config, String topic) {
        return cache.get(Integer.parseInt(config.getProperty("server.id"))).contains(topic+"-value");
    }

    /*
     * Encoding logic:
     * 1)Pick the prepared key or value schema and its id.
     * 2)Convert the payload to a genericData Record using the reader. This will be used to write the data.
     * 3)Now write the magic byte, the schema id and the data to the stream, using avro specifications to do so.
     */
    private byte[] encode(String topic, JsonValue value, boolean key) throws IOException {

        // Both come from the last prepareEncoding or prepareDecoding call, so that must run for
        // this topic first.
        org.apache.avro.Schema schema = key ? this.keySchema : this.valueSchema;
        int schemaID = key ? keyId : valueId;

        DecoderFactory factory = new DecoderFactory();

        // The JsonValue must be a JSON object in Avro's JSON encoding of the schema; for a
        // non-object, asJsonObject throws ClassCastException, which encodeValue and encodeKey do
        // not catch.
        Decoder decoder = factory.jsonDecoder(schema, value.asJsonObject().toString());
        DatumReader<GenericData.Record> reader = new GenericDatumReader<>(schema);

        GenericRecord datum = reader.read(null, decoder);

        DatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(MAGIC_BYTE);
        // ByteBuffer is big-endian by default, so id 7 gives header bytes 00 00 00 00 07, and an
        // unset id of -1 gives 00 FF FF FF FF.
        os.write(ByteBuffer.allocate(idSize).putInt(schemaID).array());
        // The binary encoder buffers its output, so the flush below is needed before os holds the
        // data.
        BinaryEncoder encoder = org.apache.avro.io.EncoderFactory.get().binaryEncoder(os, null);
        try {
            writer.write(datum, encoder);
            encoder.flush();
            return os.toByteArray();
        } catch (IOException e) {
            log.error(e);
            // A failed write yields null rather than an exception.
            return null;
        }
    }

    @Override
    public byte[] encodeValue(String topic, JsonValue value, Properties config) {
        try {
            // An IOException from reading the JSON against the schema is also logged and turned
            // into null.
            return encode(topic, value, false);
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public byte[] encodeKey(String topic, JsonValue value, Properties config){
        try {
            return encode(topic, value, true);
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public boolean canEncode() {
        return true;
    }
}

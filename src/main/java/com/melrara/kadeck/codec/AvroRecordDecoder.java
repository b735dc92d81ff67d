/*
 * Decodes and encodes Kafka keys and values as Avro, using schemas fetched over HTTP from a schema
 * registry. onInit stores the registry's subject names in the static cache under the server config
 * id. onStart then fetches and parses the latest schemas of the subjects "<topic>-key" and
 * "<topic>-value", but only when those names are in that cache, and keeps the schemas and their
 * registry ids in instance fields. The decode and encode methods read those fields, so onStart
 * must run for a topic before its records are converted. Framed data is one zero byte, a 4-byte
 * schema id, then the Avro binary body.
 */
package com.melrara.kadeck.codec;

import com.melrara.kadeck.api.server.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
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

public class AvroRecordDecoder extends SecureSchemaRegistryConnection
        implements RecordDecoder {

    private static final Logger log = LogManager.getLogger(AvroRecordDecoder.class);

    /**
     * Holds the subject names per server config id, filled by onInit and read by onStart. It is
     * static, so all instances share it, and a later onInit for the same id replaces the list.
     */
    public static Map<Integer, ArrayList<String>> cache = new HashMap<>();
    /**
     * Framing header: this marker byte followed by an idSize-byte big-endian schema id, so the
     * Avro body starts at offset 5.
     */
    protected static final byte MAGIC_BYTE = 0x0;
    protected static final int idSize = 4;

    private final DecoderFactory decoderFactory = DecoderFactory.get();

    private Schema valueSchema = null;
    private Schema keySchema = null;
    /**
     * Both ids stay -1 until a successful registry response sets them, and encode writes them into
     * the header. onStart does not reset them.
     */
    private int valueId = -1;
    private int keyId = -1;

    /**
     * The last decoded datum and decoder, handed back to Avro on the next framed decode so that it
     * can reuse them.
     */
    private Object reuseDatum;
    private BinaryDecoder reuseDecoder;



    @Override
    public void onInit(final ServerConfig serverConfig) {

        // Without a configured registry no cache entry is made, so onStart leaves both schemas
        // null and every decode throws.
        if (StringUtils.isNullOrEmpty(serverConfig.getSchemaregistry())) {
            return;
        }

        String url = createUrl(serverConfig.getSchemaregistry());

        HttpGet httpget = new HttpGet(url.concat("/subjects"));

        // The codec properties of the server config are given to the inherited
        // setAuthRequestHeaders before the request runs.
        setAuthRequestHeaders(httpget, serverConfig.toCodecProperties());

        try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
            try (final CloseableHttpResponse response = httpclient.execute(httpget)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity = new BufferedHttpEntity(entity);
                    // The body must be a JSON array of strings. A non-array body or a non-string
                    // element throws a non-IO exception, which surfaces as the generic
                    // initialisation error below.
                    final JsonArray values = Json.createReader(entity.getContent()).readArray();
                    final ArrayList<String> list = new ArrayList<>(values.size());
                    // The mapping function is used only for its side effect of filling list in the
                    // array's order.
                    values.getValuesAs(jsonValue -> list.add(((JsonString) jsonValue).getString()));
                    cache.put(serverConfig.getId(), list);
                }
            }
        } catch (IOException e) {
            // Network and read failures get the "could not connect" message, and anything else
            // gets the generic one; both abort initialisation.
            throw new DecoderInitialisationException(String.format("Could not initialise %s decoder: Could not connect to Schema Registry.", id()), e);
        } catch (Exception e) {
            throw new DecoderInitialisationException(String.format("Could not initialise %s decoder.", id()), e);
        }
    }

    @Override
    public void onStart(final ServerConfig serverConfig, final String topic) {
        // Schemas are fetched only for subjects listed at init. Both are reset first, so on failure
        // the error is logged and that side stays null, as does a topic without its subject.
        keySchema = null;
        valueSchema = null;
        // This check comes first because cacheContainsKey and cacheContainsValue dereference the
        // cache entry without a null check.
        if (cache.containsKey(serverConfig.getId())) {
            if (cacheContainsKey(serverConfig, topic)) {
                try {
                    keySchema = new Schema.Parser().parse(this.retrieveKeySchema(serverConfig, topic));
                } catch (Exception ignore) {
                    log.error(ignore.getMessage(), ignore);
                }
            }
            if (cacheContainsValue(serverConfig, topic)) {
                try {
                    valueSchema = new Schema.Parser().parse(this.retrieveValueSchema(serverConfig, topic));
                } catch (Exception ignore) {
                    log.error(ignore.getMessage(), ignore);
                }
            }
        }
    }

    private String retrieveValueSchema(final ServerConfig serverConfig, final String topic) throws IOException {
       return retrieveSchemaFromRegistry(serverConfig, topic, false);
    }

    private String retrieveKeySchema(final ServerConfig serverConfig, final String topic) throws IOException {
        return retrieveSchemaFromRegistry(serverConfig, topic, true);
    }

    /**
     * Returns the schema text of the latest version of "<subject>-key" or "<subject>-value" and
     * records its id in keyId or valueId as a side effect. It returns null when the body is
     * missing, carries error_code, or has no "schema" field.
     */
    private String retrieveSchemaFromRegistry(final ServerConfig serverConfig, final String subject, final boolean isKey) throws IOException {
        String url = createUrl(serverConfig.getSchemaregistry());
        HttpGet httpget =
                new HttpGet(url.concat(String.format("/subjects/%s/versions/latest", subject.concat(isKey ? "-key" : "-value"))));

        setAuthRequestHeaders(httpget, serverConfig.toCodecProperties());

        try (final CloseableHttpClient httpclient = HttpClients.createDefault()) {
            try (final CloseableHttpResponse response = httpclient.execute(httpget)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity = new BufferedHttpEntity(entity);
                    final JsonObject body = Json.createReader(entity.getContent()).readObject();
                    // An error body returns at once, leaving keyId and valueId at their previous
                    // values.
                    if (body.containsKey("error_code")) {
                        return null;
                    } else {
                        if (isKey) {
                            // A response without an "id" field stores -1.
                            keyId = body.getInt("id", -1);
                        } else {
                            valueId = body.getInt("id", -1);
                        }
                        return body.getString("schema", null);
                    }
                }
            }
        }

        return null;
    }

    private String createUrl(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!(url.startsWith("http://") || url.startsWith("https://"))) {
            url = "http://".concat(url);
        }
        return url;
    }


    @Override
    public int priority() {
        // 10 - 9 = 1.
        return DEFAULT_PRIORITY - 9;
    }

    @Override
    public String id() {
        return "Avro";
    }

    @Override
    public JsonValue decodeValue(String topic, byte[] v) throws DecodingException {
        // valueSchema is set only by onStart, so this throws for a topic that has not been started
        // or whose value subject is unknown.
        if (valueSchema != null) {
            return decodeAvro(valueSchema, v, topic);
        } else {
            throw new DecodingException("Cannot decode.");
        }
    }

    @Override
    public JsonValue decodeKey(String topic, byte[] v) throws DecodingException {
        if (keySchema != null) {
            return decodeAvro(keySchema, v, topic);
        } else {
            throw new DecodingException("Cannot decode.");
        }
    }

    private JsonValue decodeAvro(Schema schema, byte[] v, String topic) {
        // A null payload, such as a tombstone value, gives Java null rather than JsonValue.NULL.
        if (v == null) {
            return null;
        }

        try {

            ByteBuffer buffer = getByteBuffer(v);
            // get() consumes the first byte. An empty array throws BufferUnderflowException here,
            // which the generic catch turns into a DecodingException.
            if (buffer.get() != MAGIC_BYTE) {

                // Unframed data is read as plain Avro binary from the start of v, so the first
                // byte is part of the body.
                SpecificDatumReader<GenericRecord> recordSpecificDatumReader = new SpecificDatumReader<>(schema);
                Decoder decoder = DecoderFactory.get().binaryDecoder(v, null);
                GenericRecord read = recordSpecificDatumReader.read(null, decoder);

                StringReader s = new StringReader(read.toString());
                return Json.createReader(s).read();
            }

            // The schema id is skipped rather than checked; the schema from onStart is used
            // regardless of it.
            buffer.getInt();
            // The header is 1 + 4 bytes, so a 12-byte message has a 7-byte body starting at
            // position 5.
            int length = buffer.limit() - 1 - idSize;
            Object result;
            if (schema.getType().equals(Schema.Type.BYTES)) {
                byte[] bytes = new byte[length];
                buffer.get(bytes, 0, length);
                // One character per byte, as in Avro's JSON encoding.
                return Json.createValue(new String(bytes, StandardCharsets.ISO_8859_1));
            } else {
                // The position is turned into an index of the backing array; for a wrapped array
                // arrayOffset is 0, so start is 5.
                int start = buffer.position() + buffer.arrayOffset();
                DatumReader<Object> reader = new SpecificDatumReader<>(schema);
                reuseDecoder = decoderFactory.binaryDecoder(buffer.array(), start, length, reuseDecoder);
                // This passes the previous result as the reuse object, which Avro may fill in
                // place instead of allocating a new datum.
                result = reader.read(reuseDatum, reuseDecoder);
            }
            // Only non-BYTES results are kept for reuse, because the BYTES branch has already
            // returned.
            reuseDatum = result;
            if (schema.getType().equals(Schema.Type.BOOLEAN)) {
                // Booleans come out as the JSON strings "true" or "false", not as JSON booleans.
                return Json.createValue(((Boolean) result) ? "true" : "false");
            } else {
                // Strings, enums and numbers become JSON values of their own.
                DecodedResult primitiveResult = AvroRecordCodecUtils.returnPrimativeTypeResult(schema, result, null);
                if (primitiveResult != null) {
                    return primitiveResult.getValue();
                }
                // Records and other complex values are turned back into JSON by parsing the
                // datum's toString output.
                return Json.createReader(new StringReader(result.toString())).read();
            }
        } catch (AvroRuntimeException exc) {
            // Only negative-length errors are logged and wrapped. Any other AvroRuntimeException
            // is rethrown unchanged, because the later catch does not see exceptions thrown inside
            // this one.
            if (exc.getMessage().contains("Length is negative")) {
                log.warn("AvroDecoder could not decode (" + "Length is negative"+ ") record in "+ topic, exc.getCause());
                throw new DecodingException("Cannot decode.", exc);
            } else {
                throw exc;
            }
        } catch (Exception e) {
            // Other failures are wrapped with their cause, such as a framed message shorter than 5
            // bytes (underflow on getInt) or toString output that is not valid JSON.
            throw new DecodingException("Cannot decode.", e);
        }
    }

    private ByteBuffer getByteBuffer(byte[] v) {
        return ByteBuffer.wrap(v);
    }

    /**
     * Needs a cache entry for the server id; onStart checks that this entry exists before calling.
     */
    private boolean cacheContainsKey(final ServerConfig config, final String topic) {
        return(cache.get(config.getId()).contains(topic + "-key"));
    }

    private boolean cacheContainsValue(final ServerConfig config, final String topic) {
        return(cache.get(config.getId()).contains(topic + "-value"));
    }

    private byte[] encode(String topic, JsonValue json, boolean isKey) throws IOException {

        // Uses the schema and id that the last onStart fetched for this side.
        Schema s = isKey ? keySchema : valueSchema;
        int id = (isKey ? keyId : valueId);

        DecoderFactory decoderFactory = new DecoderFactory();
        // The input must be a JSON object; it is parsed against the schema by Avro's JSON decoder
        // and then written as binary.
        Decoder decoder = decoderFactory.jsonDecoder(s, json.asJsonObject().toString());
        DatumReader<GenericData.Record> reader = new GenericDatumReader<GenericData.Record>(s);
        GenericRecord datum = reader.read(null, decoder);
        DatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(s);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(MAGIC_BYTE);
        // A big-endian id, so id 7 gives the header bytes 00 00 00 00 07, which is exactly what
        // decodeAvro skips.
        stream.write(ByteBuffer.allocate(idSize).putInt(id).array());
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(stream, null);
        try {
            datumWriter.write(datum, encoder);
            // The binary encoder buffers its output, so without this flush toByteArray could miss
            // the body.
            encoder.flush();
            return stream.toByteArray();
        } catch (IOException ioe) {
            // A write failure is logged and yields null instead of throwing.
            log.error(ioe);
            return null;
        }
    }

    @Override
    public byte[] encodeValue(String topic, JsonValue value) {
        try {
            // IOExceptions from reading the JSON against the schema are logged and give null;
            // runtime exceptions propagate.
            return encode(topic, value, false);
        } catch (IOException ioe) {
            log.error(ioe);
            return null;
        }
    }

    @Override
    public byte[] encodeKey(String topic, JsonValue key) {
        try {
            return encode(topic, key, true);
        } catch (IOException e) {
            log.error(e);
        }
        return null;
    }

    @Override
    public boolean canEncode() {
        return true;
    }
}

/*
 * Decodes Kafka record keys and values framed as one leading byte, a four-byte schema id and an
 * Avro binary payload into JSON values. decodeAvro reads the id and looks the schema up in a
 * static cache shared by every instance. On a miss it fetches the schema from the schema registry
 * over HTTP before reading the payload. onStart must run first, because the cache key and the
 * registry address both come from the stored server config.
 */
package com.melrara.kadeck.codec;

import com.melrara.kadeck.api.server.ServerConfig;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SNSAvroDecoder extends SecureSchemaRegistryConnection implements RecordDecoder {

  private static final Logger log = LogManager.getLogger(SNSAvroDecoder.class);

  /**
   * Keys combine the server config id and the schema id, e.g. "prod-42", so equal schema ids from
   * different registries map to separate schemas.
   */
  public static Map<String, Schema> cache = new HashMap<String, Schema>();

  private final DecoderFactory decoderFactory = DecoderFactory.get();
  private ServerConfig serverConfig;
  /**
   * The previous datum and decoder are handed back to Avro on the next call so it can reuse them,
   * which makes each instance stateful across decodes.
   */
  private Object reuseDatum;
  private BinaryDecoder reuseDecoder;

  @Override
  public void onStart(ServerConfig serverConfig, String topic) {
    this.serverConfig = serverConfig;
  }

  /**
   * Returns the schema JSON text from GET <registry>/schemas/ids/<id>. It returns null when the
   * response has no body, carries an error_code field, or lacks a schema field.
   */
  private String retrieveSchemaFromRegistry(ServerConfig serverConfig, int id) throws IOException {
    String url = createUrl(serverConfig.getSchemaregistry());

    HttpGet httpget = new HttpGet(url.concat(String.format("/schemas/ids/%s", id)));
    setAuthRequestHeaders(httpget, serverConfig.toCodecProperties());

    try (CloseableHttpClient httpclient = HttpClients.createDefault();
         CloseableHttpResponse response = httpclient.execute(httpget)) {

      HttpEntity entity = response.getEntity();

      if (entity != null) {
        entity = new BufferedHttpEntity(entity);

        JsonObject body = Json.createReader(entity.getContent()).readObject();
        if (body.containsKey("error_code")) {
          return null;
        }
        return body.getString("schema", null);
      }
    }

    return null;
  }

  private String createUrl(String url) {
    if (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }

    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://".concat(url);
    }

    return url;
  }

  @Override
  public int priority() {
    return -1;
  }

  @Override
  public String id() {
    return "Avro SNS";
  }

  @Override
  public JsonValue decodeValue(String topic, byte[] bytes) throws DecodingException {
    return decodeAvro(bytes, topic);
  }

  @Override
  public JsonValue decodeKey(String topic, byte[] bytes) throws DecodingException {
    return decodeAvro(bytes, topic);
  }

  private JsonValue decodeAvro(byte[] data, String topic) {

    if (data == null) {
      return null;
    }

    try {
      ByteBuffer buffer = getByteBuffer(data);

      // getInt reads big-endian, so header bytes 00 00 00 00 2A give id 42 and leave the buffer
      // position at 5.
      byte magic = buffer.get();
      int id = buffer.getInt();
      Schema schema = getSchemaFromCache(id);
      if (schema == null) {

        String result = retrieveSchemaFromRegistry(serverConfig, id);
        if (result == null) {
          throw new DecodingException(String.format("Could not find schema with id %s in SchemaRegistry. Malformed data?", id));
        }

        schema = new Schema.Parser().parse(retrieveSchemaFromRegistry(serverConfig, id));
        cache.put(String.format("%s-%s", serverConfig.getId(), id), schema);
      }

      // -1 for magic and 4 for id
      int length = buffer.limit() - 1 - 4;
      // The payload starts right after the five header bytes; arrayOffset is added because Avro
      // indexes the backing array directly rather than the buffer.
      int start = buffer.position() + buffer.arrayOffset();

      DatumReader reader = new SpecificDatumReader(schema);
      reuseDecoder = decoderFactory.binaryDecoder(buffer.array(), start, length, reuseDecoder);
      Object result = reader.read(reuseDatum, reuseDecoder);
      reuseDatum = result;

      // Boolean results become the JSON strings "true" or "false", not JSON booleans.
      if (schema.getType().equals(Schema.Type.BOOLEAN)) {
        return Json.createValue((Boolean) result ? "true" : "false");
      }

      // Other results rely on toString yielding JSON text, which is then parsed back into a
      // JsonValue.
      return Json.createReader(new StringReader(result.toString())).read();
    } catch (AvroRuntimeException exc) {
      // Only Avro errors whose message mentions a negative length are logged and wrapped; any
      // other AvroRuntimeException propagates unchanged.
      if (exc.getMessage().contains("Length is negative")) {
        log.warn("AvroDecoder could not decode (Length is negative) record in " + topic, exc.getCause());
        throw new DecodingException("Cannot decode: " + exc.getMessage(), exc);
      } else {
        throw exc;
      }
    } catch (Exception e) {
      // Everything else, including registry I/O and JSON parse failures, is wrapped in a
      // DecodingException with the original as cause.
      throw new DecodingException("Cannot decode: " + e.getMessage(), e);
    }
  }

  private Schema getSchemaFromCache(int id) {
    return cache.get(String.format("%s-%s", serverConfig.getId(), id));
  }

  private ByteBuffer getByteBuffer(byte[] data) {
    return ByteBuffer.wrap(data);
  }
}

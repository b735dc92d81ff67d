/*
 * Converts Kafka record keys and values between Avro binary and JSON, using schemas fetched over
 * HTTP from a Schema Registry. onInit stores the registry's subject names per server.id in a
 * static map. prepareDecoding or prepareEncoding must run before any decode or encode call,
 * because they reset and reload the latest key and value schemas and ids for the topic + "-key"
 * and topic + "-value" subjects. Decoding reads an optional frame of one magic byte plus a 4-byte
 * schema id, then renders the Avro datum as JSON with schema metadata. Encoding parses Avro JSON
 * and writes binary behind that same frame.
 */
package com.melrara.kadeck.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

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
import org.apache.avro.io.JsonEncoder;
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
 * 
 * Transform between JSON and bytes in the Avro format. Uses a Schema Registry
 * and Avro Decoder libs.
 *
 */
public class AvroRecordCodec extends SecureSchemaRegistryConnection implements RecordCodec {
	/**
	 * Logging gateway
	 */
	private static final Logger log = LogManager.getLogger(AvroRecordCodec.class);
	/**
	 * Codecconfig Property for setting this plugins Datatype representation
	 */
	public static final String SETTING_INCLUDE_AVRO_TYPES = "codec.AvroRecordCodec.IncludeDatatypes";
	/**
	 * Cached Schema Registry subjects per server id
	 */
	public static Map<Integer, ArrayList<String>> cache = new HashMap<>();

	/**
	 * The Constant of the Magic Byte.
	 */
	protected static final byte MAGIC_BYTE = 0x0;
	/**
	 * the Constant of the Size of the IDs.
	 */
	protected static final int idSize = 4;

	/**
	 * Created once per instance and used with reusableDecoder, so successive decodes recycle one
	 * BinaryDecoder.
	 */
	private final DecoderFactory decoderFactory = DecoderFactory.get();
	/**
	 * Latest Schema for the Value
	 */
	protected Schema valueSchema = null;
	/**
	 * Latest Schema for the Key
	 */
	protected Schema keySchema = null;
	/**
	 * Latest Schema ID for the Value
	 */
	protected int valueId = -1;
	/**
	 * Latest Schema ID for the Key
	 */
	protected int keyId = -1;
	/**
	 * Current Configuration for the Plugin
	 */
	protected Properties tempCodecConfig;

	/**
	 * Reassigned on every decode: binaryDecoder reinitialises the passed instance, so decoder
	 * state is carried from call to call.
	 */
	private BinaryDecoder reusableDecoder;

	@Override
	public void onInit(Properties serverConfig) {
		// A server without a registry address is left out of the cache, so no schema is ever
		// loaded for it.
		if (StringUtils.isNullOrEmpty(serverConfig.getProperty("server.schemaregistry.address"))) {
			return;
		}
		String url = createUrl(serverConfig.getProperty("server.schemaregistry.address"));

		HttpGet httpget = new HttpGet(url.concat("/subjects"));
		this.setAuthRequestHeaders(httpget, serverConfig);
		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(httpget);) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity = new BufferedHttpEntity(entity);
				// The /subjects endpoint answers with a JSON array of strings; each is cast to
				// JsonString, so a non-string element throws and becomes a
				// DecoderInitialisationException.
				JsonArray values = Json.createReader(entity.getContent()).readArray();
				ArrayList<String> list = new ArrayList<>(values.size());
				values.forEach((JsonValue jsonValue) -> {
					list.add(((JsonString) jsonValue).getString());
				});
				// Replaces any earlier list for this server, so each call refreshes the subjects.
				cache.put(Integer.parseInt(serverConfig.getProperty("server.id")), list);
			}

		} catch (IOException e) {
			throw new DecoderInitialisationException(
					String.format("Could not initialise %s decoder: Could not connect to Schema Registry.", this.id()),
					e);
		} catch (Exception e) {
			throw new DecoderInitialisationException(String.format("Could not initialise %s decoder.", this.id()), e);
		}

	}

	@Override
	public void prepareDecoding(Properties codecConfig, String topic) {
		// Cleared first so a topic without a matching subject cannot decode with the previous
		// topic's schema; decodeKey and decodeValue then throw.
		keySchema = null;
		valueSchema = null;
		this.tempCodecConfig = codecConfig;
		// Schemas are fetched only for servers whose subject list onInit cached under this
		// server.id, so onInit first reads the current list. Subjects are named topic + "-key"
		// and topic + "-value".
		onInit(codecConfig);
		if (cache.containsKey(Integer.parseInt(codecConfig.getProperty("server.id")))) {
			if (cacheContainsKey(codecConfig, topic)) {
				try {
					// A fetch or parse failure is only logged, which leaves keySchema null.
					keySchema = new Schema.Parser().parse(retrieveKeySchema(codecConfig, topic));
				} catch (Exception ignore) {
					log.error(ignore.getMessage(), ignore);
				}
			}
			if (cacheContainsValue(codecConfig, topic)) {
				try {
					valueSchema = new Schema.Parser().parse(retrieveValueSchema(codecConfig, topic));
				} catch (Exception ignore) {
					log.error(ignore.getMessage(), ignore);
				}
			}
		}
	}

	@Override
	public void prepareEncoding(Properties config, String topic) {
		prepareDecoding(config, topic);
	}

	private String retrieveValueSchema(Properties serverConfig, String topic) throws IOException {
		return retrieveSchemaFromRegistry(serverConfig, topic, false);
	}

	private String retrieveKeySchema(Properties serverConfig, String topic) throws IOException {
		return retrieveSchemaFromRegistry(serverConfig, topic, true);
	}

	/**
	 * Besides returning the schema text, records the registry's id in keyId or valueId; encode
	 * later writes that id into the frame header. A body with error_code yields null and leaves
	 * the ids unchanged.
	 */
	private String retrieveSchemaFromRegistry(Properties serverConfig, String subject, boolean isKey)
			throws IOException {
		String url = createUrl(serverConfig.getProperty("server.schemaregistry.address"));

		HttpGet httpget = new HttpGet(url.concat(String.format("/subjects/%s/versions/latest",
				subject.concat(isKey ? "-key" : "-value"))));
		this.setAuthRequestHeaders(httpget, serverConfig);

		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(httpget);) {

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity = new BufferedHttpEntity(entity);
				JsonObject body = Json.createReader(entity.getContent()).readObject();
				if (body.containsKey("error_code")) {
					return null;
				}
				if (isKey) {
					this.keyId = body.getInt("id", -1);
				} else {
					this.valueId = body.getInt("id", -1);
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
		if (!(url.startsWith("http://") || url.startsWith("https://"))) {
			url = "http://".concat(url);
		}
		return url;
	}

	@Override
	public int priority() {
		return 1;
	}

	@Override
	public String id() {
		return "Avro";
	}

	@Override
	public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
		if (valueSchema == null) {
			throw new DecodingException("Cannot decode.");
		}
		return decodeAvro(valueSchema, bytes, topic);
	}

	@Override
	public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
		if (keySchema == null) {
			throw new DecodingException("Cannot decode.");
		}
		return decodeAvro(keySchema, bytes, topic);
	}

	/**
	 * Returns null for a null payload; otherwise yields JSON plus metadata, with the schema id
	 * added when the magic byte is present.
	 */
	private DecodedResult decodeAvro(Schema schema, byte[] payload, String topic) {
		if (payload == null) {
			return null;
		}
		ByteBuffer buffer = getByteBuffer(payload);

		GenericData genericData = AvroRecordCodecUtils.getDecoratedGenericData();
		Map<String,String> metaData = AvroRecordCodecUtils.getMetaDataFromSchema(schema);
		try {
			Object result;

			// Reading this first byte moves the position to 1, so the framed branch can read the
			// 4-byte big-endian id next.
			if (buffer.get() == MAGIC_BYTE) {
				int schemaId = buffer.getInt();
				metaData.put("Id", "" + schemaId);

				// Payload size minus the 5 header bytes: a 15-byte payload leaves 10 bytes of Avro
				// data.
				int length = (buffer.limit() - 1 - idSize);
				if (schema.getType().equals(Schema.Type.BYTES)) {
					byte[] bytes = new byte[length];
					buffer.get(bytes, 0, length);
					result = bytes;
				} else {
					// After the magic byte and id the position is 5; arrayOffset is added so the
					// decoder starts at the right place in the backing array.
					int start = buffer.position() + buffer.arrayOffset();
					reusableDecoder = this.decoderFactory.binaryDecoder(buffer.array(), start, length, reusableDecoder);
					DatumReader<Object> reader = new GenericDatumReader<>(schema, schema, genericData);
					result = reader.read(null, reusableDecoder);
				}
			} else {
				// Without the magic byte the whole array, from byte 0, is treated as a bare Avro
				// datum.
				reusableDecoder = this.decoderFactory.binaryDecoder(buffer.array(), reusableDecoder);
				DatumReader<Object> reader = new GenericDatumReader<>(schema, schema, genericData);
				result = reader.read(null, reusableDecoder);
			}
			DecodedResult primitiveResult = AvroRecordCodecUtils.returnPrimativeTypeResult(schema, result, metaData);
			if(primitiveResult != null) {
				return primitiveResult;
			}
			// Of the needBytes types only bytes is left here: one character per byte, as in Avro's
			// JSON encoding.
			if (AvroRecordCodecUtils.needBytes(schema.getType())) {
				return new DecodedResult(Json.createValue(new String((byte[]) result, StandardCharsets.ISO_8859_1)), metaData);
			}
			// With datatypes on, a record is rewritten through Avro's JSON encoder, which wraps
			// union values in their type names. Any failure there keeps the record's own toString
			// output.
			if (result instanceof GenericRecord && printAvroTypes(tempCodecConfig)) {
				try {
					GenericDatumWriter<GenericRecord> writer = new GenericDatumWriter<>(schema);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					JsonEncoder jsonEncoder = EncoderFactory.get().jsonEncoder(schema, baos);
					writer.write((GenericRecord) result, jsonEncoder);
					jsonEncoder.flush();
					result = baos.toString("UTF-8");// overwriting result
				}catch(Exception e) {/* Nothing to do here */}
			}
			// Both branches end as JSON text and are parsed into a JsonValue here, so output that
			// is not valid JSON fails and becomes a DecodingException.
			return new DecodedResult(Json.createReader(new StringReader(result.toString())).read(),metaData);
		} catch (AvroRuntimeException exc) {
			// Only this message is turned into a DecodingException; other Avro runtime errors are
			// rethrown unchanged to the caller.
			if (exc.getMessage().contains("Length is negative")) {
				log.warn("AvroDecoder could not decode (Length is negative) record in " + topic, exc.getCause());
				throw new DecodingException("Cannot decode.", exc);
			} else {
				log.error(exc);
				throw exc;
			}
		} catch (Exception e) {
			log.error(e);
			throw new DecodingException("Cannot decode.", e);
		}

	}

	/*
	 * Util Methods
	 */
	/**
	 * Should records be rendered with their Avro datatypes? Defaults to true.
	 */
	public static boolean printAvroTypes(Properties codecConfig) {
		// Missing config or missing server.meta means datatypes are printed. server.meta must hold
		// a HashMap object, not a string property, or the cast fails.
		if (codecConfig == null || codecConfig.get("server.meta") == null) {
			return true;
		}
		String includeAvroTypes = ((HashMap<String, String>) codecConfig.get("server.meta"))
				.getOrDefault(SETTING_INCLUDE_AVRO_TYPES, "true").toString();
		return Boolean.parseBoolean(includeAvroTypes);
	}
	private ByteBuffer getByteBuffer(byte[] payload) {
		return ByteBuffer.wrap(payload);
	}

	private boolean cacheContainsKey(Properties config, String topic) {
		// Assumes the cache has an entry for this server.id; prepareDecoding checks containsKey
		// before calling these two lookups.
		return cache.get(Integer.parseInt(config.getProperty("server.id"))).contains(topic + "-key");
	}

	private boolean cacheContainsValue(Properties config, String topic) {
		return cache.get(Integer.parseInt(config.getProperty("server.id"))).contains(topic + "-value");
	}

	/*
	 * Encoding Methods
	 */

	protected byte[] encode(String topic, JsonValue value, boolean isKey,Properties config) throws IOException {
		// Defaults to the schema and id loaded by the last prepareEncoding call.
		Schema writerSchema = isKey ? this.keySchema : this.valueSchema;
		int id = isKey?this.keyId:this.valueId;
		/*Get the Schema and ID from the Config if it is present. */
		if(config.containsKey("Id")) {
			// The Id may arrive quoted, for example "\"42\"", which becomes 42 once the quotes are
			// removed.
			String idString = (String) config.get("Id");
			idString = idString.replace("\"", "");
			int orig_id = Integer.parseInt(idString);
			if(orig_id != -1&&id!=orig_id) {//If they are the same, then keep the writerSchema that we already set!
				//use this schema instead and set the correct id
				writerSchema = getSchemaById(orig_id).orElse(writerSchema);
				id = orig_id;
			}
		}
		
		DecoderFactory decoderFactory = new org.apache.avro.io.DecoderFactory();
		// The value is read as Avro's JSON encoding under the writer schema, so union values must
		// carry their type wrapper, as decoding emits them.
		Decoder decoder = decoderFactory.jsonDecoder(writerSchema, value.toString());

		DatumReader<Object> reader = new GenericDatumReader<Object>(writerSchema);
		Object genericRecord = reader.read(null, decoder);

		DatumWriter<Object> datumWriter = new GenericDatumWriter<>(writerSchema);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(MAGIC_BYTE);
		// The frame is magic byte 0, then the id as 4 big-endian bytes: id 7 gives 00 00 00 00 07,
		// followed by the Avro binary body.
		stream.write(ByteBuffer.allocate(idSize).putInt(id).array());
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(stream, null);
		try {
			datumWriter.write(genericRecord, encoder);
			encoder.flush();
			return stream.toByteArray();
		} catch (IOException e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Per instance and never evicted; it holds only schemas that the registry returned
	 * successfully.
	 */
	private final HashMap<Integer, Schema> schemaByIdCache = new HashMap<>();

	private Optional<Schema> getSchemaById(int schemaId) {
		if (schemaByIdCache.containsKey(schemaId)) {
			return Optional.of(schemaByIdCache.get(schemaId));
		}
		// Looks the id up on the registry named by the config of the last prepareDecoding call.
		if (tempCodecConfig == null) {
			// we don't know where to look for this schema
			return Optional.empty();
		}
		String url = createUrl(tempCodecConfig.getProperty("server.schemaregistry.address"));

		HttpGet httpget = new HttpGet(url.concat(String.format("/schemas/ids/%s", schemaId)));
		this.setAuthRequestHeaders(httpget, tempCodecConfig);
		try (CloseableHttpClient httpclient = HttpClients.createDefault();
				CloseableHttpResponse response = httpclient.execute(httpget);) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity = new BufferedHttpEntity(entity);
				JsonObject body = Json.createReader(entity.getContent()).readObject();
				if (body.containsKey("error_code")) {
					return Optional.empty();
				}
				Schema schema = new Schema.Parser().parse(body.getString("schema", null));
				schemaByIdCache.put(schemaId, schema);
				return Optional.of(schema);
			}
		} catch (IOException e) {
			// Connection and parse errors are thrown as DecoderInitialisationException, which is
			// not the IOException that encodeKey and encodeValue catch, so they reach the caller.
			throw new DecoderInitialisationException(
					String.format("Could not initialise %s encoder: Could not connect to Schema Registry.", this.id()),
					e);
		} catch (Exception e) {
			throw new DecoderInitialisationException(String.format("Could not initialise %s encoder.", this.id()), e);
		}
		return Optional.empty();
	}

	@Override
	public byte[] encodeValue(String topic, JsonValue value,Properties config) {
		try {
			// IOExceptions from encode are logged, and null is returned in place of bytes.
			return this.encode(topic, value, false,config);
		} catch (IOException e) {
			log.error(e);
		}
		return null;
	}

	@Override
	public byte[] encodeKey(String topic, JsonValue value,Properties config) {
		try {
			return this.encode(topic, value, true,config);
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

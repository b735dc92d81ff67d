/*
 * Turns raw stream records into readable records by choosing one codec for the key and one for the
 * value. The constructors collect codecs, either from the codec repository for a consumer identity
 * or passed directly. Each codec is prepared for the server and topic, and the list is sorted by
 * descending priority. Without names, deserialise tries codecs in that order, caches the first
 * that decodes and reuses it for later records. With names, it looks decoders up by id and turns
 * decode failures into error text. The cached choices are instance state and persist until
 * clearCache.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.client.StreamData;
import com.melrara.kadeck.codec.DecodedResult;
import com.melrara.kadeck.codec.DecodingException;
import com.melrara.kadeck.codec.RecordCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts a {@link StreamData} to a {@link ReadableConsumerRecord} using the
 * appropriate Decoder and caching it for the next time.
 */
public class StreamDataDeserializer {
	private static final Logger log = LogManager.getLogger(StreamDataDeserializer.class);

	/**
	 * Null until auto-detection or a lookup by name sets it; it is then reused for every following
	 * record.
	 */
	private RecordCodec cachedKeyDecoder;
	private RecordCodec cachedValueDecoder;
	/**
	 * After setup this is ordered highest priority first, which is the order detection tries
	 * codecs in.
	 */
	private List<RecordCodec> availableDecoders;

	private final ServerConfig config;
	private final String topic;

	public StreamDataDeserializer(ServerConfig serverConfig, String topic, String consumerIdentity) {
		// A null map means the repository holds no codecs for this identity yet, so onInit runs
		// and the lookup is repeated.
		Map<String, RecordCodec> recordCodecs = new CodecRepository().getAllByIdentity(consumerIdentity);
		if (recordCodecs == null) {
			new CodecRepository().onInit(serverConfig, consumerIdentity);
			recordCodecs = new CodecRepository().getAllByIdentity(consumerIdentity);
		}

		Collection<RecordCodec> decoders = recordCodecs.values();
		log.info("Setting up ConsumerRecordDeserialiser with {} instances", Arrays.toString(decoders.toArray()));

		this.config = serverConfig;
		this.topic = topic;

		setupRecordDecoders(new ArrayList<>(decoders));
	}

	public StreamDataDeserializer(ServerConfig serverConfig, String topic, RecordCodec... instances) {
		this.config = serverConfig;
		this.topic = topic;
		setupRecordDecoders(Arrays.asList(instances));
	}

	private void setupRecordDecoders(List<RecordCodec> instances) {
		availableDecoders = instances;
		availableDecoders.forEach(recordDecoder -> {
			try {
				// Each codec gets its own Properties built from the server config, plus a
				// "server.meta" map carrying the Avro datatype flag. The flag comes from the
				// AVRO_PRINT_AVRO_JSON setting and defaults to "true".
				Properties config = this.config.toCodecProperties();

				HashMap<String, Object> meta = new HashMap<>();
				meta.put("codec.AvroRecordCodec.IncludeDatatypes",SettingsRepository.getOrDefault("AVRO_PRINT_AVRO_JSON","true").get().getValue());
				config.put("server.meta", meta);

				// A codec whose preparation throws is only logged. It stays in the list and is
				// still tried during detection.
				recordDecoder.prepareDecoding(config, this.topic);
			} catch (Exception e) {
				log.error("Exception during starting {} decoder: {}", recordDecoder.id(), e);
			}
		});
		// Passing o2 first sorts in descending order, so priorities 1, 5, 3 become 5, 3, 1.
		availableDecoders.sort((o1, o2) -> Integer.compare(o2.priority(), o1.priority()));
	}

	/**
	 * Converts the given streamData with auto-detected decoders. If decoding
	 * fails, the cached decoders are cleared and detection is retried.
	 */
	public ReadableConsumerRecord deserialise(StreamData record) throws DecodingException {
		// Detection fills only empty caches; a decoder cached from an earlier record is kept.
		autoDetectDecoder(record);

		try {
			return createDeserialisedConsumerRecord(record);
		} catch (DecodingException ex) {
			clearCache();
			log.error(ex);
		}

		return deserialise(record);
	}

	public ReadableConsumerRecord deserialise(StreamData record, String valueDecoderName, String keyDecoderName)
			throws DecodingException {
		// Detection runs only when no name is given and nothing is cached. It fills both sides,
		// and a given name then overrides the detected choice in findDecoderByName.
		if (valueDecoderName == null && cachedValueDecoder == null) {
			autoDetectDecoder(record);
		}
		if (keyDecoderName == null && cachedKeyDecoder == null) {
			autoDetectDecoder(record);
		}
		findDecoderByName(replaceLegacyNames(valueDecoderName), replaceLegacyNames(keyDecoderName));
		// Enforced decoding turns key or value failures into error strings with an "error" meta
		// entry instead of throwing.
		return createDeserialisedConsumerRecord(record, true);
	}

	private ReadableConsumerRecord createDeserialisedConsumerRecord(StreamData record) throws DecodingException {
		return createDeserialisedConsumerRecord(record, false);
	}

	private ReadableConsumerRecord createDeserialisedConsumerRecord(StreamData record, boolean enforce)
			throws DecodingException {
		JsonValue value = null;
		JsonValue key = null;
		// The same record metadata is handed to both the key and value codec.
		Properties meta = toConsumerRecordMeta(record);

		Map<String, String> keyMeta = null;
		Map<String, String> valueMeta = null;
		if (record.key() != null) {
			keyMeta = new HashMap<>(6);
			try {
				DecodedResult decodedResult = cachedKeyDecoder.decodeKey(record.streamName(), record.key(), meta);
				key = decodedResult.getValue();
				if (decodedResult.getMeta() != null) {
					keyMeta.putAll(decodedResult.getMeta());
				}
			} catch (Exception e) {
				// In enforced mode the key becomes "Error: Cannot decode '<bytes as text>'" and
				// the meta records the exception message, or its toString when the message is
				// null. Otherwise the exception reaches deserialise, which clears the cache and
				// retries.
				if (enforce) {
					log.error("Cannot force decoding key", e);
					// new String(byte[]) decodes the raw bytes with the platform default charset.
					key = Json.createValue(String.format("Error: Cannot decode '%s'", new String(record.key())));
					keyMeta.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
				} else {
					throw e;
				}
			}
		}
		if (record.value() != null) {
			valueMeta = new HashMap<>(6);
			try {
				DecodedResult decodedResult = cachedValueDecoder.decodeValue(record.streamName(), record.value(), meta);
				value = decodedResult.getValue();
				if (decodedResult.getMeta() != null) {
					valueMeta.putAll(decodedResult.getMeta());
				}
			} catch (Exception e) {
				if (enforce) {
					log.error("Cannot force decoding value", e);
					value = Json.createValue(String.format("Error: Cannot decode '%s'", new String(record.value())));
					valueMeta.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
				} else {
					throw e;
				}
			}
		}

		// With a null key, keyMeta stays null and no key decoder id is reported. With a null value
		// too, no value decoder may have been detected yet.
		if (record.key() == null) {
			return new ReadableConsumerRecord(record, value, null,
					cachedValueDecoder != null ? cachedValueDecoder.id() : null, null, valueMeta, keyMeta);
		}

		// When both key and value are present, both decoder ids are reported.
		if (record.key() != null && record.value() != null) {
			return new ReadableConsumerRecord(record, value, key,
					cachedValueDecoder.id(), cachedKeyDecoder.id(), valueMeta, keyMeta);
		}

		// Only reached with a key and a null value.
		return new ReadableConsumerRecord(record, null, key,
				null, cachedKeyDecoder.id(), valueMeta, keyMeta);
	}

	/**
	 * Builds the metadata given to codecs on every decode and detection attempt: topic, partition,
	 * offset, timestamp and its type, headers, and serialized key and value sizes, all under
	 * "kafka." keys.
	 */
	private Properties toConsumerRecordMeta(StreamData record) {
		Properties meta = new Properties();
		meta.put("kafka.topic", record.streamName());
		meta.put("kafka.partition", record.partition());
		meta.put("kafka.offset", record.offset());
		meta.put("kafka.timestamp", record.timestamp());
		meta.put("kafka.timestamptype", record.timestampType());
		meta.put("kafka.headers", record.meta());
		meta.put("kafka.serializedkeysize", record.serializedKeySize());
		meta.put("kafka.serializedvaluesize", record.serializedValueSize());
		return meta;
	}

	/**
	 * @throws DecoderNotAvailableException if name is not found in the list of available
	 *                                      Decoders.
	 */
	private void findDecoderByName(String valueDecoderName, String keyDecoderName) {
		// A non-null name replaces the cached decoder with the first codec whose id matches
		// exactly. An unknown name throws and leaves that cache as it was, and if the value lookup
		// throws, the key lookup never runs. A null name keeps the current cache.
		if (!(valueDecoderName == null)) {
			cachedValueDecoder = availableDecoders.stream()
					.filter(recordDecoder -> recordDecoder.id().equals(valueDecoderName))
					.findFirst()
					.orElseThrow(() -> new DecoderNotAvailableException(
							String.format("Could not find %s in the list of available decoders to use as value decoder.",
									valueDecoderName)));
		}

		if (!(keyDecoderName == null)) {
			cachedKeyDecoder = availableDecoders.stream()
					.filter(recordDecoder -> recordDecoder.id().equals(keyDecoderName))
					.findFirst()
					.orElseThrow(() -> new DecoderNotAvailableException(
							String.format("Could not find %s in the list of available decoders to use as key decoder.",
									keyDecoderName)));
		}
	}

	/**
	 * Switches legacy decoder names to their current names.
	 * <p>
	 * If the provided name is not known, the original name is returned.
	 */
	public String replaceLegacyNames(String name) {
		// Only the exact, case-sensitive "Avro SNS" is mapped; every other name, including null,
		// passes through unchanged.
		if (name != null && name.equals("Avro SNS")) {
			return "Avro (Record Strategy)";
		}
		return name;
	}

	/**
	 * Clears cached definitions of used key and value decoder
	 */
	public void clearCache() {
		cachedKeyDecoder = null;
		cachedValueDecoder = null;
	}

	/**
	 * Autodetects appropriate key or value decoder by iterating over available
	 * decoder options. Caches the result decoder.
	 */
	private void autoDetectDecoder(StreamData record) {
		// The value decoder is detected before the key decoder. Each side is detected only when
		// its cache is empty and its bytes are non-null.
		Properties meta = toConsumerRecordMeta(record);
		if (cachedValueDecoder == null && record.value() != null) {
			cachedValueDecoder = detectSerialisation(record.streamName(), record.value(), true, meta);
			log.debug("Auto-detected decoder for value: \"{}\"", cachedValueDecoder.id());
		}

		if (record.key() != null && cachedKeyDecoder == null) {
			cachedKeyDecoder = detectSerialisation(record.streamName(), record.key(), false, meta);
			log.debug("Auto-detected decoder for key: \"{}\"", cachedKeyDecoder.id());
		}
	}

	/**
	 * Tries all available decoders until one successfully returns or a
	 * {@link DecoderNotAvailableException} is thrown.
	 *
	 * @param isValue determines whether the bytes are decoded as value or as key.
	 * @return The first successful decoder.
	 * @throws DecoderNotAvailableException if no decoder succeeded.
	 */
	private RecordCodec detectSerialisation(String topic, byte[] bytes, boolean isValue, Properties meta) {
		// Each codec gets a trial decode in priority order and the result is discarded; the record
		// is decoded again later with the chosen codec. Only DecodingException moves on to the
		// next codec, and any other exception leaves detection.
		for (RecordCodec decoder : availableDecoders) {
			try {
				if (isValue) {
					decoder.decodeValue(topic, bytes, meta);
				} else {
					decoder.decodeKey(topic, bytes, meta);
				}
				return decoder;
			} catch (DecodingException ex) {
				log.info("Autodetection: Deserialisation of {} with {} failed. Reason: {} Cause: {}",
						topic + (isValue ? "-value" : "-key"),
						decoder.id(),
						ex.getMessage(), ex.getCause());
			}
		}

		log.error("Autodetection: No available decoders found!");
		// This is also reached when no codecs are available at all.
		throw new DecoderNotAvailableException("Autodetection: No available decoders found!");
	}
}

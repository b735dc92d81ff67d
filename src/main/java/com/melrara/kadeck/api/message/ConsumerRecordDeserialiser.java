package com.melrara.kadeck.api.message;

import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.codec.DecodingException;
import com.melrara.kadeck.codec.RecordDecoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.utils.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses the codec decoders to deserialise the raw bytes of a {@link ConsumerRecord} and returns a {@link ReadableConsumerRecord} which can be rendered to a Json response.
 */
public class ConsumerRecordDeserialiser {
    /**
     * Decoders picked for key and value stay cached across records of this topic, so detection
     * runs only while the matching field is empty.
     */
    private static final Logger log = LogManager.getLogger(ConsumerRecordDeserialiser.class);

    private RecordDecoder cachedKeyDecoder;
    private RecordDecoder cachedValueDecoder;
    private List<RecordDecoder> availableDecoders;
    private final ServerConfig config;
    private final String topic;

    //region Constructors
    /**
     * Creates a deserialiser which uses the instances of record codecs it finds by itself. It will use all instances of record decoders found as available decoders.
     * @param serverConfig A config object which holds information about the Kafka server
     * @param topic The name of the topic from which the records come from
     */
    public ConsumerRecordDeserialiser(ServerConfig serverConfig, String topic) {
        log.info("Setting up ConsumerRecordDeserialiser with {} instances", Arrays.toString(new CodecRepository().getAll().values().toArray()));
        this.config = serverConfig;
        this.topic = topic;
        setupRecordDecoders(new ArrayList<>(new CodecRepository().getAll().values()));
    }

    /**
     * Creates a deserialiser which uses the given record decoders only.
     * @param serverConfig A config object which holds information about the Kafka server
     * @param topic The name of the topic from which the records come from
     * @param decoders Record decoders to use for deserialisation
     */
    public ConsumerRecordDeserialiser(ServerConfig serverConfig, String topic, RecordDecoder... decoders) {
        this.config = serverConfig;
        this.topic = topic;
        setupRecordDecoders(Arrays.asList(decoders));
    }
//endregion

    private void setupRecordDecoders(List<RecordDecoder> decoders) {
        // The list is sorted in place by descending priority, so detection tries the highest
        // priority first; priorities 5, 10, 1 are tried as 10, 5, 1. A decoder whose onStart
        // throws is logged but stays in the list.
        availableDecoders = decoders;
        availableDecoders.forEach(recordDecoder -> {
            try {
                recordDecoder.onStart(config, topic);
            } catch (Exception e) {
                log.error("Exception during starting {} decoder: {}", recordDecoder.id(), e);
            }
        });
        availableDecoders.sort((o1, o2) -> Integer.compare(o2.priority(), o1.priority()));
    }

    /**
     * Deserialises the raw bytes of a {@linkplain ConsumerRecord} using the globally determined record decoders as decoder preference.
     * @param record The source from which a {@link ReadableConsumerRecord} will be deserialised from.
     * @return A {@linkplain ReadableConsumerRecord} based on the provided {@linkplain ConsumerRecord}
     * @throws DecodingException Happens when the decoding of the deserialiser findings wasn't successful.
     */
    public ReadableConsumerRecord deserialise(ConsumerRecord<Bytes, Bytes> record) throws DecodingException {
        // Detection only fills empty cache slots; decoders cached from an earlier record are
        // reused unchanged.
        autoDetectDecoder(record);
        try {
            return createDeserialisedConsumerRecord(record);
        } catch (DecodingException ex) {
            // The cached decoders do not fit this record; detect them again and retry
            clearCache();
            log.error(ex);
            // The cache is now empty, so this call runs detection again on this same record before
            // decoding.
            return deserialise(record);
        }
    }

    /**
     * Deserialises the raw bytes of a {@linkplain ConsumerRecord} using a preferred decoder for the value and a preferred decoder for the key field.
     * Ignoring the globally determined record decoders.
     * @param record The source from which a {@link ReadableConsumerRecord} will be deserialised from.
     * @param valueDecoderName Name of a decoder to use for the value
     * @param keyDecoderName Name of a decoder to use for the key
     */
    public ReadableConsumerRecord deserialise(ConsumerRecord<Bytes, Bytes> record, String valueDecoderName, String keyDecoderName) throws DecodingException {
        // Named decoders are set first, so detection afterwards only fills a field whose name was
        // given as null.
        findDecoderByName(valueDecoderName, keyDecoderName);
        autoDetectDecoder(record);
        // With errors suppressed, a field that fails with the chosen decoder comes back as an
        // error string plus a meta entry instead of throwing.
        return createDeserialisedConsumerRecord(record, true);
    }

    private ReadableConsumerRecord createDeserialisedConsumerRecord(ConsumerRecord<Bytes, Bytes> record) {
        return createDeserialisedConsumerRecord(record, false);
    }

    /**
     * A null key or value is not decoded and stays null; meta stays null unless a decode error was
     * suppressed.
     */
    private ReadableConsumerRecord createDeserialisedConsumerRecord(ConsumerRecord<Bytes, Bytes> record, boolean suppressErrors) {
        JsonValue value = null, key = null;
        List<String> meta = null;

        if (record.key() != null) {
            try {
                key = cachedKeyDecoder.decodeKey(record.topic(), record.key().get());
            } catch (DecodingException e) {
                if (suppressErrors) {
                    // The raw bytes are turned into text with the platform default charset just
                    // for the error message.
                    key = Json.createValue(String.format("Error: Cannot decode '%s'", new String(record.key().get())));
                    meta = new ArrayList<>();
                    meta.add("KeyError: " + e.getMessage());
                } else {
                    throw e;
                }
            }
        }
        if (record.value() != null) {
            try {
                value = cachedValueDecoder.decodeValue(record.topic(), record.value().get());
            } catch (DecodingException e) {
                if (suppressErrors) {
                    value = Json.createValue(String.format("Error: Cannot decode '%s'", new String(record.value().get())));
                    // Reuses the list if a KeyError entry was already added above.
                    meta = meta == null ? new ArrayList<>() : meta;
                    meta.add("ValueError: " + e.getMessage());
                } else {
                    throw e;
                }
            }
        }
        // A decoder id is reported only for the fields the record holds; a missing key gives a
        // null key decoder id, and so does a missing value when no value decoder was detected yet.
        if (record.key() == null) {
            return new ReadableConsumerRecord(record, value, null, cachedValueDecoder != null ? cachedValueDecoder.id() : null, null, meta);
        } else {
            if (record.key() != null && record.value() != null) {
                return new ReadableConsumerRecord(record, value, key, cachedValueDecoder.id(), cachedKeyDecoder.id(), meta);
            } else {
                // Key only: value and value decoder id are null.
                return new ReadableConsumerRecord(record, null, key, null, cachedKeyDecoder.id(), meta);
            }
        }
    }

    private void findDecoderByName(String valueDecoderName, String keyDecoderName) {
        if (valueDecoderName != null) {
            // Ids must match exactly; an unknown name throws DecoderNotAvailableException rather
            // than falling back to detection. A null name keeps the cached decoder.
            cachedValueDecoder = availableDecoders.stream().filter(recordDecoder -> recordDecoder.id().equals(valueDecoderName)).findFirst().orElseThrow(() -> new DecoderNotAvailableException(String.format("Could not find %s in the list of available decoders to use as value decoder.", valueDecoderName)));
        }
        if (keyDecoderName != null) {
            cachedKeyDecoder = availableDecoders.stream().filter(recordDecoder -> recordDecoder.id().equals(keyDecoderName)).findFirst().orElseThrow(() -> new DecoderNotAvailableException(String.format("Could not find %s in the list of available decoders to use as key decoder.", keyDecoderName)));
        }
    }

    /**
     * Forces detection to run again for the next record.
     */
    public void clearCache() {
        cachedKeyDecoder = null;
        cachedValueDecoder = null;
    }

    private void autoDetectDecoder(ConsumerRecord<Bytes, Bytes> record) {
        if (cachedValueDecoder == null && record.value() != null) {
            cachedValueDecoder = detectSerialisation(record.topic(), record.value().get(), true);
            log.debug("Auto-detected decoder for value: \"{}\"", cachedValueDecoder.id());
        }
        if (record.key() != null && cachedKeyDecoder == null) {
            cachedKeyDecoder = detectSerialisation(record.topic(), record.key().get(), false);
            log.debug("Auto-detected decoder for key: \"{}\"", cachedKeyDecoder.id());
        }
    }

    /**
     * The first decoder in priority order that decodes without a DecodingException wins; its
     * decoded output is thrown away. Exceptions of other types are not caught and propagate.
     */
    private RecordDecoder detectSerialisation(String topic, byte[] contents, boolean isValue) {
        for (RecordDecoder decoder : availableDecoders) {
            try {
                if (isValue) {
                    decoder.decodeValue(topic, contents);
                } else {
                    decoder.decodeKey(topic, contents);
                }

                return decoder;
            } catch (DecodingException ex) {
                log.info("Autodetection: Deserialisation of {} with {} failed. Reason: {} Cause: {}", topic + (isValue ? "-value" : "-key"), decoder.id(), ex.getMessage(), ex.getCause());
            }
        }

        // Reached when every decoder failed or the list is empty.
        log.error("Autodetection: No available decoders found!");
        throw new DecoderNotAvailableException("Autodetection: No available decoders found!");
    }
}

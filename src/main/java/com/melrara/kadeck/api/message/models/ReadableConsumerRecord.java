/*
 * Wraps one consumed StreamData record together with its already decoded key and value, the
 * decoder names and the key and value meta maps, and renders it as a JSON object for the client.
 * The constructor copies the record's fields and reads the producer id from the producerid header.
 * toJson then writes every field, using JSON null for an absent key, value, meta map or decoder,
 * and lists the raw headers as byte strings.
 */
package com.melrara.kadeck.api.message.models;

import com.melrara.kadeck.client.StreamData;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

public class ReadableConsumerRecord {
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    /**
     * Header names mapped to raw bytes, taken as they are from the StreamData record; the
     * constructor requires this map to be non-null.
     */
    private Map<String, byte[]> meta;
    private long offset;
    private long timestamp;
    private String timestampType;
    private String topic;
    private int partition;

    private JsonValue value;
    private JsonValue key;
    private String valueDecoder;
    private String keyDecoder;
    private Map<String, String> keyMeta;
    private Map<String, String> valueMeta;
    private String producerId;
    private String id;

    public JsonValue value() {
        return value;
    }

    public JsonValue key() {
        return key;
    }

    public String id() {
        return id;
    }

    public Map<String, String> keyMeta() {
        return keyMeta;
    }

    public Map<String, String> valueMeta() {
        return valueMeta;
    }

    public Map<String, byte[]> meta() {
        return meta;
    }

    public long offset() {
        return offset;
    }

    public long timestamp() {
        return timestamp;
    }

    public String timestampType() {
        return timestampType;
    }

    public String topic() {
        return topic;
    }

    public int partition() {
        return partition;
    }

    public String producerId() {
        return producerId;
    }

    /**
     * Key and value can be replaced after construction, and toJson uses whatever was set last.
     */
    public void setValue(JsonValue value) {
        this.value = value;
    }

    public void setKey(JsonValue key) {
        this.key = key;
    }

    /**
     * id, topic and timestampType must be non-null, since the builder's add method rejects null
     * strings.
     */
    public JsonObject toJson() {
        JsonObjectBuilder builder = jsonFactory.createObjectBuilder()
                .add("id", id())
                .add("headers", headersToJson())
                .add("offset", offset())
                .add("timestamp", timestamp())
                .add("timestampType", timestampTypeToJson())
                .add("topic", topic())
                .add("partition", partition())
                .add("value", (value() == null) ? JsonValue.NULL : value())
                .add("key", (key() == null) ? JsonValue.NULL : key());

        if (keyMeta() != null) {
            JsonObjectBuilder keyMeta = jsonFactory.createObjectBuilder();
            keyMeta().forEach(keyMeta::add);
            builder.add("keyMeta", keyMeta);
        } else {
            builder.add("keyMeta", JsonValue.NULL);
        }

        if (valueMeta() != null) {
            JsonObjectBuilder valueMeta = jsonFactory.createObjectBuilder();
            valueMeta().forEach(valueMeta::add);
            builder.add("valueMeta", valueMeta);
        } else {
            builder.add("valueMeta", JsonValue.NULL);
        }

        // Unlike the other optional fields, a missing producer id leaves the key out entirely
        // instead of writing JSON null.
        if (producerId() != null)
            builder.add("producerId", producerId());

        if(valueDecoder == null)
            builder.add("valueDecoder", JsonValue.NULL);
        else builder.add("valueDecoder", valueDecoder);
        if(keyDecoder == null)
            builder.add("keyDecoder", JsonValue.NULL);
        else
            builder.add("keyDecoder", keyDecoder);

        return builder.build();
    }

    public ReadableConsumerRecord(
            StreamData consumerRecord,
            JsonValue deserialisedValue,
            JsonValue deserialisedKey, String valueDecoder, String keyDecoder, Map<String, String> valueMeta, Map<String, String> keyMeta) {
        this.meta = consumerRecord.meta();
        this.offset = consumerRecord.offset();
        this.timestamp = consumerRecord.timestamp();
        this.timestampType = consumerRecord.timestampType();
        this.topic = consumerRecord.streamName();
        this.partition = consumerRecord.partition();
        this.value = deserialisedValue;
        this.key = deserialisedKey;
        this.valueDecoder = valueDecoder;
        this.keyDecoder = keyDecoder;
        this.keyMeta = keyMeta;
        this.valueMeta = valueMeta;
        this.id = consumerRecord.id();


        // The header bytes are decoded as UTF-8, and the producerid header still appears in the
        // headers array as well.
        if (this.meta.containsKey("producerid"))
            this.producerId = new String(this.meta.get("producerid"), StandardCharsets.UTF_8);

    }

    /**
     * The same timestamp type string is used as both id and name.
     */
    private JsonObject timestampTypeToJson() {
        return jsonFactory.createObjectBuilder().add("id", timestampType()).add("name", timestampType()).build();
    }

    private JsonArray headersToJson() {
        JsonArrayBuilder builder = jsonFactory.createArrayBuilder();
        this.meta().forEach((k, v) -> {
            // Bytes are rendered with Arrays.toString rather than decoded, so bytes 104 and 105
            // become the string [104, 105].
            String value = Arrays.toString(v);
            builder.add(jsonFactory.createObjectBuilder().add("key", k).add("value", value));
        });
        return builder.build();

    }


}

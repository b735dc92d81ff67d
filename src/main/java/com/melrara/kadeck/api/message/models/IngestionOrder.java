/*
 * Models a request to write records into one topic partition, parsed from JSON.
 * IngestionRecord.fromJsonList turns an array of objects into records. Each record carries its raw
 * key and value JSON, headers built by RecordHeader.listFromJson, and optional key and value meta
 * maps flattened to strings. IngestionOrder pairs those records with the topic, partition and
 * decoder names, and hasKey and hasValue tell from the decoder names whether a key or a value is
 * to be written. Its equality and hash code cover all five fields.
 */
package com.melrara.kadeck.api.message.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import lombok.Data;

/**
 * Represents an ingestion order: target topic, partition, decoders and the records to write.
 */

public class IngestionOrder {
    /**
     * Lombok generates the constructor from the final fields in declared order, so fromJson must
     * pass key, value, headers, keyMeta and valueMeta in exactly that order.
     */
    @Data
    public static class IngestionRecord {
        public final JsonValue key;
        public final JsonValue value;
        public final List<RecordHeader> headers;
        public final Map<String, String> keyMeta;
        public final Map<String, String> valueMeta;

        /**
         * A missing key or value becomes Java null, missing headers become an empty list, and
         * missing or non-object meta becomes null.
         */
        public static IngestionRecord fromJson(JsonObject jsonObject) {
            return new IngestionRecord(
                    jsonObject.getOrDefault("key", null),
                    jsonObject.getOrDefault("value", null),
                    RecordHeader.listFromJson(jsonObject.getOrDefault("headers", null)),
                    convertToStringMap(jsonObject.get("keyMeta")),
                    convertToStringMap(jsonObject.get("valueMeta"))
            );
        }

        /**
         * Values are stored as their JSON text, so a string keeps its quotes: {"a":"x"} maps a to
         * "x" with the quotes included, while {"n":5} maps n to 5.
         */
        private static Map<String, String> convertToStringMap(JsonValue metaJsonObject) {

            if(metaJsonObject==null)
                return null;
            if (metaJsonObject.getValueType() == JsonValue.ValueType.OBJECT) {
                return metaJsonObject.asJsonObject().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().toString()));
            }
            return null;
        }

        public static List<IngestionRecord> fromJsonList(JsonArray jsonArray) {
            // Every element of the array must be a JSON object, otherwise asJsonObject throws.
            return jsonArray.stream().map(JsonValue::asJsonObject).map(IngestionRecord::fromJson).collect(Collectors.toList());
        }

        /**
         * Null and empty are treated alike here, and the same holds for the two meta checks.
         */
        public boolean hasHeaders(){
            return headers != null && headers.size() > 0;
        }

        public boolean hasKeyMeta(){
            return keyMeta != null && keyMeta.size() > 0;
        }

        public boolean hasValueMeta(){
            return valueMeta != null && valueMeta.size() > 0;
        }
    }

    @Data
    public static class RecordHeader {
        private final String key;
        private final byte[] value;

        /**
         * Expects the header value as an object holding a data array of numbers. Each number is
         * narrowed to a byte, so it wraps: 255 becomes -1 and 200 becomes -56. The round trip
         * through a decimal string and Byte.parseByte leaves that byte unchanged.
         */
        public static RecordHeader fromJson(JsonObject jsonObject) {

            JsonArray jsonBytes = jsonObject.getJsonObject("value").getJsonArray("data");
            List<Byte> byteList = jsonBytes.stream().map(jsonValue -> (((byte) ((JsonNumber) jsonValue).intValue())) + "").map(s -> Byte.parseByte(s, 10)).collect(Collectors.toList());
            byte[] bytes = new byte[byteList.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = byteList.get(i);
            }
            return new RecordHeader(jsonObject.getString("key"), bytes);
        }

        /**
         * A null argument yields an empty list, so records without headers never carry a null
         * header list.
         */
        public static List<RecordHeader> listFromJson(JsonValue jsonValue) {
            if (jsonValue == null)
                return new ArrayList<>();
            return jsonValue.asJsonArray().stream().map(JsonValue::asJsonObject).map(RecordHeader::fromJson).collect(Collectors.toList());
        }
    }

    private final String topic;
    private final int partition;
    private final String keyDecoder;
    private final String valueDecoder;
    public final List<IngestionRecord> records;

    /**
     * Only the decoder name none, in any letter case, means no key; a null decoder counts as
     * having a key, because equalsIgnoreCase(null) is false.
     */
    public boolean hasKey(){
        return !"none".equalsIgnoreCase(keyDecoder);
    }
    public boolean hasValue(){
        return !"none".equalsIgnoreCase(valueDecoder);
    }

    public IngestionOrder(String topic, int partition, String keyDecoder, String valueDecoder, List<IngestionRecord> records) {
        this.topic = topic;
        this.partition = partition;
        this.keyDecoder = keyDecoder;
        this.valueDecoder = valueDecoder;
        this.records = records;
    }

    public String getTopic() {
        return this.topic;
    }

    public int getPartition() {
        return this.partition;
    }

    public String getKeyDecoder() {
        return this.keyDecoder;
    }

    public String getValueDecoder() {
        return this.valueDecoder;
    }

    public List<IngestionRecord> getRecords() {
        return this.records;
    }

    /**
     * Compares field by field, counting two null fields as equal; records compare as lists,
     * element by element.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof IngestionOrder)) return false;
        final IngestionOrder other = (IngestionOrder) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$topic = this.getTopic();
        final Object other$topic = other.getTopic();
        if (this$topic == null ? other$topic != null : !this$topic.equals(other$topic)) return false;
        if (this.getPartition() != other.getPartition()) return false;
        final Object this$keyDecoder = this.getKeyDecoder();
        final Object other$keyDecoder = other.getKeyDecoder();
        if (this$keyDecoder == null ? other$keyDecoder != null : !this$keyDecoder.equals(other$keyDecoder))
            return false;
        final Object this$valueDecoder = this.getValueDecoder();
        final Object other$valueDecoder = other.getValueDecoder();
        if (this$valueDecoder == null ? other$valueDecoder != null : !this$valueDecoder.equals(other$valueDecoder))
            return false;
        final Object this$records = this.getRecords();
        final Object other$records = other.getRecords();
        if (this$records == null ? other$records != null : !this$records.equals(other$records)) return false;
        return true;
    }

    /**
     * Both objects must accept each other through canEqual, which keeps equals symmetric if a
     * subclass overrides it.
     */
    protected boolean canEqual(Object other) {
        return other instanceof IngestionOrder;
    }

    @Override
    public int hashCode() {
        // Folds each field into the hash with multiplier 59, and a null field contributes 43 so
        // that nulls still change the result.
        final int PRIME = 59;
        int result = 1;
        final Object $topic = this.getTopic();
        result = result * PRIME + ($topic == null ? 43 : $topic.hashCode());
        result = result * PRIME + this.getPartition();
        final Object $keyDecoder = this.getKeyDecoder();
        result = result * PRIME + ($keyDecoder == null ? 43 : $keyDecoder.hashCode());
        final Object $valueDecoder = this.getValueDecoder();
        result = result * PRIME + ($valueDecoder == null ? 43 : $valueDecoder.hashCode());
        final Object $records = this.getRecords();
        result = result * PRIME + ($records == null ? 43 : $records.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "IngestionOrder(topic=" + this.getTopic() + ", partition=" + this.getPartition() + ", keyDecoder=" + this.getKeyDecoder() + ", valueDecoder=" + this.getValueDecoder() + ", records=" + this.getRecords() + ")";
    }
}

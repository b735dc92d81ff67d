/*
 * Describes one request to read records: which shards, attribute and expression filters, key and
 * value decoders, record processors, a count limit, a time window, a reference time and whether
 * the read is live. fromJson builds it from a JSON object and leaves every absent or JSON-null
 * field at a sentinel. The three numbers get NO_LIMIT, lists, decoders and the filter get null,
 * and processors get an empty array. The has... methods test these sentinels, so consumers can
 * check before reading a value. setLimit is the only way to change an order after it is built.
 */
package com.melrara.kadeck.client.kinesis;

import com.melrara.kadeck.processor.RecordProcessor;
import com.melrara.kadeck.processor.filter.AttributeFilter;
import com.melrara.kadeck.processor.filter.ExpressionFilter;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumptionOrder {

    private static final Logger log = LogManager.getLogger(ConsumptionOrder.class);

    /**
     * Sentinel shared by limit, limitTimeWindow and referenceTime to mean "not set", so a real
     * value of -1 cannot be expressed.
     */
    public static final long NO_LIMIT = -1;

    private List<PartitionOffset> shards;
    private final List<AttributeFilter> attributeFilters;
    private long limit;
    private final long limitTimeWindow;
    private final long referenceTime;
    private final String valueDecoder;
    private final String keyDecoder;
    private final ExpressionFilter filter;
    private final RecordProcessor[] recordProcessors;
    private final boolean isLive;

    public List<PartitionOffset> shards() {
        return shards;
    }

    public List<AttributeFilter> attributeFilters() {
        return attributeFilters;
    }

    public long limit() {
        return limit;
    }

    public long limitTimeWindow() {
        return limitTimeWindow;
    }

    public long referenceTime() {
        return referenceTime;
    }

    /**
     * Multiplies seconds by 1000, so a window of 30 gives 30000; an unset window yields -1000, so
     * check hasLimitTimeWindow first.
     */
    public long limitTimeWindowInMS() {
        return limitTimeWindow * 1000;
    }

    public String valueDecoder() {
        return valueDecoder;
    }

    public String keyDecoder() {
        return keyDecoder;
    }

    public ExpressionFilter expressionFilter() {
        return filter;
    }

    public RecordProcessor[] recordProcessors() {
        return recordProcessors;
    }

    /**
     * A null list and an empty list both count as having no filters.
     */
    public boolean hasAttributeFilters() {
        return attributeFilters != null && attributeFilters.size() > 0;
    }

    public boolean hasValueDecoder() {
        return valueDecoder() != null;
    }

    public boolean hasKeyDecoder() {
        return keyDecoder() != null;
    }

    public boolean hasFilter() {
        return expressionFilter() != null;
    }

    public boolean hasLimit() {
        return limit() != NO_LIMIT;
    }

    public boolean hasLimitTimeWindow() {
        return limitTimeWindow() != NO_LIMIT;
    }

    public boolean hasReferenceTime() {
        return referenceTime != NO_LIMIT;
    }

    public boolean hasShardInformation() {
        return shards != null && shards.size() > 0;
    }

    public boolean hasRecordProcessors() {
        return recordProcessors != null && recordProcessors.length > 0;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * Each optional key is used only when it is present and not JSON null, so {"limit": null}
     * leaves limit at NO_LIMIT just as an absent key does.
     */
    public static ConsumptionOrder fromJson(JsonObject jsonObject) {
        long limit = NO_LIMIT;
        long limitTimeWindow = NO_LIMIT;
        long referenceTime = NO_LIMIT;

        if (jsonObject.get("limit") != null && !jsonObject.isNull("limit")) {
            JsonNumber jsonLimit = jsonObject.getJsonNumber("limit");

            // longValueExact rejects a value with a fractional part, such as 10.5, with an
            // ArithmeticException instead of truncating it.
            limit = jsonLimit.longValueExact();
        }
        if (jsonObject.get("limitTimeWindow") != null && !jsonObject.isNull("limitTimeWindow")) {
            JsonNumber jsonLimit = jsonObject.getJsonNumber("limitTimeWindow");

            limitTimeWindow = jsonLimit.longValueExact();
        }
        if (jsonObject.get("referenceTime") != null && !jsonObject.isNull("referenceTime")) {
            JsonNumber jsonRefTime = jsonObject.getJsonNumber("referenceTime");

            referenceTime = jsonRefTime.longValueExact();
        }

        JsonArray partitionOffsets = null;
        if (jsonObject.get("PartitionOffset") != null && !jsonObject.isNull("PartitionOffset")) {
            partitionOffsets = jsonObject.getJsonArray("PartitionOffset");
        }
        List<PartitionOffset> pos = null;

        if (partitionOffsets != null) {
            // A fresh PartitionOffset is created for each array element and fills itself from that
            // element's "partition" string.
            pos = partitionOffsets.stream()
                    .map(jsonValue -> new PartitionOffset().fromJson(jsonValue.asJsonObject()))
                    .collect(Collectors.toList());
        }

        JsonArray kvFiltersArray = null;
        if (jsonObject.get("KVFilters") != null && !jsonObject.isNull("KVFilters")) {
            kvFiltersArray = jsonObject.getJsonArray("KVFilters");
        }
        List<AttributeFilter> kvFilters = null;

        if (kvFiltersArray != null) {
            // Each element is cast to an object, so one non-object element fails the whole parse
            // with ClassCastException; each object is passed to the AttributeFilter constructor.
            kvFilters = kvFiltersArray.stream().map(JsonValue::asJsonObject)
                    .map(AttributeFilter::new)
                    .collect(Collectors.toList());
        }

        // Defaults to an empty array, so a missing or null "processors" key never yields null here.
        RecordProcessor[] recordProcessors = new RecordProcessor[]{};
        if (jsonObject.get("processors") != null && !jsonObject.isNull("processors")) {
            recordProcessors = RecordProcessor.fromJson(jsonObject.getJsonArray("processors"));
        }

        // Decoders are null when their keys are absent, and isLive is false when its key is absent
        // and otherwise takes the stored boolean.
        return new ConsumptionOrder(pos, kvFilters, limit, limitTimeWindow, referenceTime,
                jsonObject.getString("ValueDecoder", null),
                jsonObject.getString("KeyDecoder", null),
                jsonObject.get("Filter") != null && !jsonObject.isNull("Filter") ? new ExpressionFilter().fromJson(jsonObject.getJsonObject(
                        "Filter")) : null, recordProcessors,
                jsonObject.containsKey("isLive") && jsonObject.getBoolean("isLive"));
    }

    public boolean isLive() {
        return isLive;
    }

    public ConsumptionOrder(List<PartitionOffset> shards, List<AttributeFilter> attributeFilters,
                            long limit, long limitTimeWindow, long referenceTime, String valueDecoder, String keyDecoder,
                            ExpressionFilter filter, RecordProcessor[] recordProcessors, boolean isLive) {
        this.shards = shards;
        this.attributeFilters = attributeFilters;
        this.limit = limit;
        this.limitTimeWindow = limitTimeWindow;
        this.referenceTime = referenceTime;
        this.valueDecoder = valueDecoder;
        this.keyDecoder = keyDecoder;
        this.filter = filter;
        this.recordProcessors = recordProcessors;
        this.isLive = isLive;
    }

    /**
     * Holds only a shard identifier, under the name partition.
     */
    public static class PartitionOffset {

        private String partition;

        public PartitionOffset(String partition) {
            this.partition = partition;

        }

        public String partition() {
            return partition;
        }

        public PartitionOffset() {
        }

        /**
         * Mutates and returns this instance, so it is meant to be called on a freshly created
         * object, as fromJson above does.
         */
        public PartitionOffset fromJson(JsonObject jsonObject) {
            this.partition = jsonObject.getString("partition");
            return this;
        }
    }
}

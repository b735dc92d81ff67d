/*
 * Holds the parameters of one read request against a stream: optional per-partition start offsets,
 * attribute filters, an expression filter, record processors, key and value decoder names, a
 * record limit, a time window, a reference time and a live flag. fromJson builds an instance from
 * a request object, and any key that is missing or JSON null falls back to a sentinel: NO_LIMIT,
 * null or an empty processor array. Since absent settings are stored as -1 or null, the has*
 * methods tell whether each getter's value is set. After construction only setLimit and
 * addPartitionInformation change state.
 */
package com.melrara.kadeck.client.kafka;

import com.melrara.kadeck.processor.RecordProcessor;
import com.melrara.kadeck.processor.filter.AttributeFilter;
import com.melrara.kadeck.processor.filter.ExpressionFilter;

import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Encapsulates all information which are needed to consume records from a stream.
 *
 */
public class ConsumptionOrder {

    private static final Logger     log                      = LogManager.getLogger(ConsumptionOrder.class);
    /**
     * -1 marks "not set" for limit, limitTimeWindow and referenceTime. A request that sends -1
     * explicitly is therefore treated the same as one that omits the key.
     */
    public static final long        NO_LIMIT                 = -1;
    /**
     * Not final, because addPartitionInformation replaces the list.
     */
    private             List<PartitionOffset> partitionOffset;
    private final       List<AttributeFilter>  attributeFilters;
    /**
     * Not final, because setLimit can change it after parsing.
     */
    private             long        limit;
    private final       long        limitTimeWindow;
    private final       long        referenceTime;
    private final       String      valueDecoder;
    private final       String      keyDecoder;
    private final ExpressionFilter filter;
    private final       RecordProcessor[] recordProcessors;
    private final boolean isLive;

    public List<PartitionOffset> partitionOffsets() {
        return partitionOffset;
    }

    public List<AttributeFilter> attributeFilters() {
        return attributeFilters;
    }

    /**
     * True when at least one partition carries an explicit offset. For example, entries {0, -1}
     * and {1, 123} give true, while a null list or all entries at NO_OFFSET give false.
     */
    public boolean hasSeekPos() {
        if (partitionOffsets() != null) {
            return partitionOffsets().stream().filter(PartitionOffset::hasOffset).collect(Collectors.toList()).size() > 0;
        }
        return false;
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
     * Multiplies by 1000, so 60 becomes 60000. There is no sentinel check, so NO_LIMIT becomes
     * -1000; hasLimitTimeWindow tells whether the result means anything.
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
        return this.valueDecoder() != null;
    }

    public boolean hasKeyDecoder() {
        return this.keyDecoder() != null;
    }

    public boolean hasFilter() {
        return this.expressionFilter() != null;
    }

    public boolean hasLimit() {
        return this.limit() != NO_LIMIT;
    }

    public boolean hasLimitTimeWindow() {
        return this.limitTimeWindow() != NO_LIMIT;
    }

    public boolean hasReferenceTime() {
        return this.referenceTime != NO_LIMIT;
    }

    public boolean hasPartitionInformation() {
        return this.partitionOffset != null && this.partitionOffset.size() > 0;
    }

    public boolean hasRecordProcessors() {
        return this.recordProcessors != null && this.recordProcessors.length > 0;
    }




    /**
     * Creates one entry per topic partition, each at NO_OFFSET, and discards any offsets parsed
     * from JSON. Afterwards hasSeekPos is false, and hasPartitionInformation is true unless the
     * topic has no partitions.
     */
    public void addPartitionInformation(TopicDescription topicDescription) {
        this.partitionOffset = topicDescription.
                partitions().
                stream().
                map(tpi -> new PartitionOffset(tpi.partition())).
                collect(Collectors.toList());
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * {
     *     "PartitionOffset": [{"partition": 0, "offset": 123}],
     *     Filter: FilterExpressionObject
     * }
     *
     * @param jsonObject specification see example
     */
    public static ConsumptionOrder fromJson(JsonObject jsonObject) {
        // All three stay NO_LIMIT unless their key is present and not JSON null.
        long limit = ConsumptionOrder.NO_LIMIT;
        long limitTimeWindow = ConsumptionOrder.NO_LIMIT;
        long referenceTime = ConsumptionOrder.NO_LIMIT;
        // get() != null covers a missing key and isNull covers an explicit null. getJsonNumber
        // throws ClassCastException for a non-number, and longValueExact throws
        // ArithmeticException for fractional or out-of-range values such as 10.5.
        if(jsonObject.get("limit") != null && !jsonObject.isNull("limit")) {
            JsonNumber jsonLimit = jsonObject.getJsonNumber("limit");
            limit = jsonLimit.longValueExact();
        }

        if(jsonObject.get("limitTimeWindow") != null && !jsonObject.isNull("limitTimeWindow")) {
            JsonNumber jsonLimit = jsonObject.getJsonNumber("limitTimeWindow");
            limitTimeWindow = jsonLimit.longValueExact();
        }

        if(jsonObject.get("referenceTime") != null && !jsonObject.isNull("referenceTime")) {
            JsonNumber jsonRefTime = jsonObject.getJsonNumber("referenceTime");
            referenceTime = jsonRefTime.longValueExact();
        }

        JsonArray partitionOffsets = null;
        // The key is matched case-sensitively. A missing key leaves pos null and an empty array
        // gives an empty list; hasPartitionInformation is false in both cases.
        if(jsonObject.get("PartitionOffset") != null && !jsonObject.isNull("PartitionOffset")) {
            partitionOffsets = jsonObject.getJsonArray("PartitionOffset");
        }

        List<PartitionOffset> pos = null;
        if (partitionOffsets != null) {
            // Every element must be a JSON object. A fresh PartitionOffset is filled in by its
            // instance fromJson, which returns itself.
            pos = partitionOffsets.stream().
                map(jsonValue -> new ConsumptionOrder.PartitionOffset().fromJson(jsonValue.asJsonObject())).
                collect(Collectors.toList());
        }

        JsonArray kvFiltersArray = null;
        if(jsonObject.get("KVFilters") != null && !jsonObject.isNull("KVFilters")) {
            kvFiltersArray = jsonObject.getJsonArray("KVFilters");
        }

        List<AttributeFilter> kvFilters = null;
        if (kvFiltersArray != null) {
            // Every element must be an object, and each becomes one AttributeFilter in array
            // order.
            kvFilters = kvFiltersArray.stream().
                map(JsonValue::asJsonObject).
                map(AttributeFilter::new).
                collect(Collectors.toList());
        }

        // Defaults to an empty array, never null, when the key is missing or null; any other
        // value must be an array.
        RecordProcessor[] recordProcessors = new RecordProcessor[0];
        if (jsonObject.get("processors") != null && !jsonObject.isNull("processors")) {
            recordProcessors = RecordProcessor.fromJson(jsonObject.getJsonArray("processors"));
        }

        // Decoder names default to null when their keys are missing. Filter is parsed only when
        // present and not null. isLive is false unless the key exists and holds true, and a
        // non-boolean value there makes getBoolean throw.
        return new ConsumptionOrder(
                pos,
                kvFilters,
                limit,
                limitTimeWindow,
                referenceTime,
                jsonObject.getString("ValueDecoder", null),
                jsonObject.getString("KeyDecoder", null),
                jsonObject.get("Filter") != null && !jsonObject.isNull("Filter") ? new ExpressionFilter().fromJson(jsonObject.getJsonObject("Filter")) : null,
                recordProcessors,
                jsonObject.containsKey("isLive") && jsonObject.getBoolean("isLive")
        );
    }

    public boolean isLive() {
        return isLive;
    }

    public ConsumptionOrder(List<PartitionOffset> partitionOffset,
                            List<AttributeFilter> attributeFilters,
                            long limit,
                            long limitTimeWindow,
                            long referenceTime,
                            String valueDecoder,
                            String keyDecoder,
                            ExpressionFilter filter,
                            RecordProcessor[] recordProcessors,
                            boolean isLive) {
        this.partitionOffset = partitionOffset;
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
     * A partition number paired with an optional start offset, where NO_OFFSET (-1) means no seek
     * position for that partition.
     */
    public static class PartitionOffset {

        public static final long NO_OFFSET    = -1;
        public static final long NO_TIMESTAMP = -1;
        private             int  partition;
        private             long offset       = NO_OFFSET;

        public PartitionOffset(int partition) {
            this.partition = partition;
        }

        /**
         * Leaves partition 0 and offset NO_OFFSET until fromJson fills them in.
         */
        public PartitionOffset() {

        }

        public long offset() {
            return offset;
        }

        public int partition() {
            return partition;
        }

        public boolean hasOffset() {
            return offset != NO_OFFSET;
        }

        /**
         * Parses json in format {partition: 0, offset: 123}
         */
        public ConsumptionOrder.PartitionOffset fromJson(JsonObject jsonObject) {
            // The partition is required: getInt throws NullPointerException when the key is
            // missing and ClassCastException when the value is not a number.
            this.partition = jsonObject.getInt("partition");
            // Resetting here means a reused instance never keeps an earlier offset when the new
            // JSON has none.
            this.offset = NO_OFFSET;
            if(jsonObject.get("offset") != null && !jsonObject.isNull("offset")) {
                JsonNumber jsonOffset = jsonObject.getJsonNumber("offset");
                this.offset = jsonOffset.longValueExact();
            }
            // Returning this lets parsing chain directly after new PartitionOffset().
            return this;
        }
    }
}

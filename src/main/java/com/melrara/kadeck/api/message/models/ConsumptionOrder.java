/*
 * ConsumptionOrder holds a parsed request for reading records: per-partition start offsets, a
 * record limit, a time window, a reference time, decoder names, one key/value Filter and a list of
 * KVFilters that look for "key":value fragments in a record's text. fromJson builds it from a
 * JsonObject, turning absent or null fields into NO_LIMIT or null. addPartitionInformation can
 * later replace the offsets with one empty entry per topic partition, and setLimit can change the
 * limit. Filter is a Predicate that uses asterisk wildcards or "regex:" patterns. KVFilter.filter
 * prunes a record list in place, while filterForHasKeyAndValues returns a looser predicate.
 */
package com.melrara.kadeck.api.message.models;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumptionOrder {
    private static final Logger log = LogManager.getLogger(ConsumptionOrder.class);

    /**
     * Shared -1 sentinel for limit, limitTimeWindow and referenceTime, so a real value of -1
     * cannot be told apart from "not set".
     */
    public static final long NO_LIMIT = -1;

    public List<PartitionOffset> partitionOffsets() {
        return partitionOffset;
    }

    public List<KVFilter> kvFilters() {
        return kvFilters;
    }

    public boolean hasSeekPos() {
        if(partitionOffsets() != null) {
            // True when at least one entry carries an explicit offset; for partitions [0 at offset
            // 5, 1 without one] it is true, and for an empty list it is false.
            return partitionOffsets().stream()
                    .filter(PartitionOffset::hasOffset).collect(Collectors.toList()).size() > 0;            
        } else {
            return false;
        }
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
     * converts SECONDS to MILLISECONDS
     */
    public long limitTimeWindowInMS() {
        // Multiplies the stored seconds by 1000, so 30 gives 30000; an unset window gives -1000,
        // so check hasLimitTimeWindow first.
        return limitTimeWindow * 1000;
    }

    public String valueDecoder() {
        return valueDecoder;
    }

    public String keyDecoder() {
        return keyDecoder;
    }

    public Filter filter() {
        return filter;
    }

    public boolean hasKVFilters() {
        return kvFilters != null && kvFilters.size() > 0;
    }

    public boolean hasValueDecoder() {
        return valueDecoder() != null;
    }

    public boolean hasKeyDecoder() {
        return keyDecoder() != null;
    }

    public boolean hasFilter() {
        return filter() != null;
    }

    public boolean hasLimit() {
        // Any value other than -1 counts, including 0.
        return limit() != NO_LIMIT;
    }

    public boolean hasLimitTimeWindow() {
        return limitTimeWindow() != NO_LIMIT;
    }

    public boolean hasReferenceTime() {
        return referenceTime != ConsumptionOrder.NO_LIMIT;
    }

    public boolean hasPartitionInformation() {
        return partitionOffset != null && partitionOffset.size() > 0;
    }

    /**
     * Replaces the whole list, dropping any offsets parsed from JSON; each new entry has
     * NO_OFFSET, so hasSeekPos then returns false.
     */
    public void addPartitionInformation(TopicDescription topicDescription) {
        partitionOffset = topicDescription.partitions().stream()
                .map(tpi -> new PartitionOffset(tpi.partition())).collect(Collectors.toList());
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    /**
     * Field names are matched exactly: "limit", "limitTimeWindow" and "referenceTime" are lower
     * camel case, while the other keys start with a capital letter. longValueExact throws
     * ArithmeticException for a fractional or out-of-range number.
     */
    public static ConsumptionOrder fromJson(JsonObject jsonObject) {
        long limit = NO_LIMIT;
        long limitTimeWindow = NO_LIMIT;
        long referenceTime = NO_LIMIT;

        // The get check comes first because JsonObject.isNull throws NullPointerException for a
        // name with no mapping.
        if (jsonObject.get("limit") != null && !jsonObject.isNull("limit")) {
            JsonNumber jsonLimit = jsonObject.getJsonNumber("limit");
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
        if (jsonObject.get("PartitionOffset") != null && !jsonObject.isNull("PartitionOffset"))
            partitionOffsets = jsonObject.getJsonArray("PartitionOffset");
        List<PartitionOffset> pos = null;
        // A missing array leaves pos null and an empty array gives an empty list;
        // hasPartitionInformation is false in both cases.
        if (partitionOffsets != null)
            pos = partitionOffsets.stream()
                    .map(jsonValue -> new PartitionOffset().fromJson(jsonValue.asJsonObject()))
                    .collect(Collectors.toList());

        JsonArray kvFiltersArray = null;
        if (jsonObject.get("KVFilters") != null && !jsonObject.isNull("KVFilters"))
            kvFiltersArray = jsonObject.getJsonArray("KVFilters");

        List<KVFilter> kvFilters = null;
        if (kvFiltersArray != null) {
            // Each element must carry every field the KVFilter constructor reads, or the build
            // fails.
            kvFilters = kvFiltersArray.stream()
                    .map(JsonValue::asJsonObject).map(KVFilter::new).collect(Collectors.toList());
        }

        return new ConsumptionOrder(pos,
                kvFilters,
                limit,
                limitTimeWindow,
                referenceTime,
                jsonObject.getString("ValueDecoder", null),
                jsonObject.getString("KeyDecoder", null),
                (jsonObject.get("Filter") != null && !jsonObject.isNull("Filter"))
                        ? new Filter().fromJson(jsonObject.getJsonObject("Filter"))
                        : null);
    }

    /**
     * Helping function for string search with *
     * 
     * @param needle starts/ends/contains? this
     * @param haystack     in that string?
     * @return whether the needle was found in the haystack or not
     */
    private static Boolean asteriskSearch(String needle, String haystack){
        // The length guard keeps a lone "*" out of this branch; it falls through to the next one,
        // where the empty suffix matches any haystack. "*ab*" means contains "ab", "*ab" means
        // ends with it, "ab*" means starts with it, and asterisks in the middle are taken
        // literally.
        if(needle.length() > 1 && needle.startsWith("*") && needle.endsWith("*")){
            return haystack.contains(needle.substring(1,needle.length() - 1));
        }
        if(needle.startsWith("*")){
            return haystack.endsWith(needle.substring(1));
        }
        if(needle.endsWith("*")){
            return haystack.startsWith(needle.substring(0,needle.length() - 1));
        }
        return haystack.equals(needle);
    }
    /**
     * Not final because addPartitionInformation replaces it.
     */
    private List<PartitionOffset> partitionOffset;

    private final List<KVFilter> kvFilters;

    
    /**
     * Not final because setLimit may change it after construction.
     */
    private long limit;

    private final long limitTimeWindow;

    private final long referenceTime;

    private final String valueDecoder;

    private final String keyDecoder;

    private final Filter filter;

    public ConsumptionOrder(List<PartitionOffset> partitionOffset, List<KVFilter> kvFilters, long limit,
                            long limitTimeWindow, long referenceTime, String valueDecoder, String keyDecoder,
                            Filter filter) {
        this.partitionOffset = partitionOffset;
        this.kvFilters = kvFilters;
        this.limit = limit;
        this.limitTimeWindow = limitTimeWindow;
        this.referenceTime = referenceTime;
        this.valueDecoder = valueDecoder;
        this.keyDecoder = keyDecoder;
        this.filter = filter;
    }

    public static class PartitionOffset {
        public static final long NO_OFFSET = -1;
        public static final long NO_TIMESTAMP = -1;

        private int partition;

        private long offset = NO_OFFSET;

        public PartitionOffset(int partition) {
            this.partition = partition;
        }

        public long offset() {
            return offset;
        }

        public int partition() {
            return partition;
        }

        public boolean hasOffset() {
            return offset != ConsumptionOrder.PartitionOffset.NO_OFFSET;
        }

        /**
         * Mutates and returns this, so the call can be chained after the no-arg constructor.
         * getInt throws when "partition" is missing or not a number. The offset is reset first so
         * that a reused instance does not keep an earlier offset.
         */
        public PartitionOffset fromJson(JsonObject jsonObject) {
            this.partition = jsonObject.getInt("partition");

            this.offset = NO_OFFSET;
            if (jsonObject.get("offset") != null && !jsonObject.isNull("offset")) {
                JsonNumber jsonOffset = jsonObject.getJsonNumber("offset");
                this.offset = jsonOffset.longValueExact();
            }
            return this;
        }

        /**
         * Leaves partition at 0 and offset at NO_OFFSET until fromJson fills them in.
         */
        public PartitionOffset() {

        }
    }

    /**
     * The value pattern is checked before the key pattern, and a record passes only if both set
     * patterns match; with neither set, every record passes.
     */
    public static class Filter implements Predicate<ReadableConsumerRecord> {
        private String value;

        private String key;

        public String value() {
            return value;
        }

        public String key() {
            return key;
        }

        public Filter fromJson(JsonObject jsonObject) {
            if (jsonObject == null)
                return null;
            value = jsonObject.getString("value", null);
            key = jsonObject.getString("key", null);
            return this;
        }

        @Override
        public boolean test(ReadableConsumerRecord readableConsumerRecord) {
            if (value == null && key == null) {
                return true;
            }

            Boolean next = false;
            try {
                if (value != null) {
                    // a record without value does not match
                    if (readableConsumerRecord.value() == null) {
                        return false;
                    }
                    String candidate = readableConsumerRecord.value().toString();
                    // The six-character "regex:" prefix is stripped and matches() requires the
                    // whole text to fit, so "regex:a.*" accepts "abc" but "regex:b" rejects it.
                    // The pattern is compiled again on each call.
                    if(!value.startsWith("regex:")){
                        next =  asteriskSearch(value,candidate);
                    }
                    else{
                        next = Pattern.compile(value.substring(6)).matcher(candidate).matches();
                    }
                    if(!next){
                        return false;
                    }
                }
                // Reaching here means any value pattern already matched, so the key result alone
                // decides the outcome.
                if (key != null) {
                    // a record without key does not match
                    if (readableConsumerRecord.key() == null) {
                        return false;
                    }
                    String candidate = readableConsumerRecord.key().toString();
                    if(!key.startsWith("regex:")){
                        next = asteriskSearch(key,candidate);
                    }
                    else{
                        next = Pattern.compile(key.substring(6)).matcher(candidate).matches();
                    }
                }
            } catch (PatternSyntaxException ex) {
                log.warn("Provided expression could not be parsed to regex", ex);
                next = false;
            }
            return next != null ? next : false;
        }
    }

    /**
     * Compares the text form of a record's key or value against a "key":value fragment; the text
     * of the value decides how the comparison is made.
     */
    public static class KVFilter {
        private final String id;
        private final String key;
        private final String value;
        private final String operator;
        private final boolean isKey;

        /**
         * These type codes are per-instance constants that the constructor picks from and test
         * switches on.
         */
        private final int TYPE_UNKNOWN = 0;
        private final int TYPE_STRING_OR_OBJECT = 1;
        private final int TYPE_NUMERIC = 2;
        private final int TYPE_BOOLEAN = 3;
        private final int TYPE_EMPTY = 4;

        private int type = TYPE_UNKNOWN;

        KVFilter(JsonObject jsonObject) {
            id = jsonObject.getString("id");
            key = jsonObject.getString("key");
            value = jsonObject.getString("value");
            operator = jsonObject.getString("operator");
            isKey = jsonObject.getBoolean("isKey");
            // An empty value matches everything. A value wrapped in quotes or braces is compared
            // as literal text, and true or false in any case is a boolean. Anything else is
            // treated as numeric, so unquoted text such as abc is classed as numeric and never
            // passes > or <.
            if (value.isEmpty()) {
                type = TYPE_EMPTY;
            } else if ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("{") && value.endsWith("}"))) {
                type = TYPE_STRING_OR_OBJECT;
            } else if (value.toLowerCase().equals("true") || value.toLowerCase().equals("false")) {
                type = TYPE_BOOLEAN;
            } else {
                type = TYPE_NUMERIC;
            }
        }

        /**
         * Uses the isKey argument, not each filter's own isKey, to pick the key or the value text.
         * Records whose chosen side is null are removed, and a record stays only if all of at most
         * two filters pass. The list is changed through removeIf, so it must be modifiable, and
         * the same list is returned.
         */
        public static List<ReadableConsumerRecord> filter(List<ReadableConsumerRecord> partitionRecords, List<KVFilter> filters, boolean isKey) {
            if (filters == null || filters.size() < 1) {
                return partitionRecords;
            }
            // Filters after the second are ignored; subList is a view, and nothing is removed from
            // the caller's list.
            if (filters.size() > 2)
                filters = filters.subList(0,2);
            // The lambda needs an effectively final variable, and filters may have been reassigned
            // above.
            List<KVFilter> finalFilters = filters;
            partitionRecords.removeIf(readableConsumerRecord -> {
                int satisfiedFilters = 0;
                String candidate;
                if (isKey) {
                    if (readableConsumerRecord.key() == null) {
                        return true;
                    }
                    candidate = readableConsumerRecord.key().toString();
                } else {
                    if (readableConsumerRecord.value() == null) {
                        return true;
                    }
                    candidate = readableConsumerRecord.value().toString();
                }
                for (KVFilter filter : finalFilters) {
                    satisfiedFilters = filter.test(candidate) ? satisfiedFilters + 1 : satisfiedFilters;
                }
                // With two filters of which one passes, 1 != 2, so the record is removed.
                return satisfiedFilters != finalFilters.size();
            });

            return partitionRecords;
        }

        /**
         * Builds the fragment with no space after the colon; for key name and value "bob" in
         * quotes it looks for "name":"bob", so text written as "name": "bob" does not match. XOR
         * with a "!=" operator turns a contains check into a does-not-contain check.
         */
        private boolean test(String candidate) {
            if (this.type == TYPE_EMPTY) {
                return true;
            }
            Boolean inKeyRange;
            switch (this.type) {
                case TYPE_STRING_OR_OBJECT:
                    log.info(String.format("\"%s\":%s", key, value));
                    log.info(candidate);
                    return candidate.contains(String.format("\"%s\":%s", key, value)) ^ operator.equalsIgnoreCase("!=");
                case TYPE_BOOLEAN:
                    // The value is lowercased so that TRUE still finds "flag":true.
                    return candidate.contains(String.format("\"%s\":%s", key, value.toLowerCase())) ^ operator.equalsIgnoreCase("!=");
                case TYPE_NUMERIC:
                    switch (this.operator) {
                        case "=":
                        case "!=":
                            // The number must end after the value, so 4 does not match 42 or 4.5.
                            inKeyRange = Pattern.compile(Pattern.quote(String.format("\"%s\":%s", key, value)) + "(?![0-9.])").matcher(candidate).find() ^ operator.equalsIgnoreCase("!=");
                            break;
                        case ">":
                            inKeyRange = matchNumeric(candidate).stream().anyMatch(s -> {
                                // The match is the quote, key, quote and colon followed by the
                                // number, so key.length() + 3 skips to it. For key age, "age":42
                                // yields "42", and 42 > 30 passes. Long is tried first, then
                                // double for fractions, and any other text never passes.
                                try {
                                    return Long.parseLong(s.substring(key.length() + 3)) > Long.parseLong(value);
                                } catch (NumberFormatException e) {
                                    try {
                                        return Double.parseDouble(s.substring(key.length() + 3)) > Double.parseDouble(value);
                                    } catch (NumberFormatException ex) {
                                        return false;
                                    }
                                }
                            });
                            break;
                        case "<":
                            // Mirrors the ">" branch: for key age and value 50, "age":42 passes
                            // because 42 < 50, and a value such as 4.5 fails Long parsing and is
                            // compared as a double.
                            inKeyRange = matchNumeric(candidate).stream().anyMatch(s -> {
                                try {
                                    return Long.parseLong(s.substring(key.length() + 3)) < Long.parseLong(value);
                                } catch (NumberFormatException e) {
                                    try {
                                        return Double.parseDouble(s.substring(key.length() + 3)) < Double.parseDouble(value);
                                    } catch (NumberFormatException ex) {
                                        return false;
                                    }
                                }
                            });
                            break;
                        // Any other operator falls back to a plain contains check; "!=" is already
                        // handled above, so the XOR never inverts here.
                        default:
                            log.info(String.format("\"%s\":%s", key, value));
                            log.info(candidate);
                            inKeyRange = candidate.contains(String.format("\"%s\":%s", key, value)) ^ operator.equalsIgnoreCase("!=");
                    }
                    return inKeyRange;
            }
            return false;
        }

        private List<String> matchNumeric(String candidate) {
            List<String> allMatches = new ArrayList<String>();
            // the key is matched literally, followed by a colon and the numeric part of the value
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(this.key) + "\":-?[[0-9]*[.][0-9]*]*").matcher(candidate);
            while (matcher.find()) {
                allMatches.add(matcher.group());
            }
            return allMatches;
        }

        /**
         * Uses every filter and its own isKey, unlike filter. A filter counts when the chosen text
         * contains the key name and, only for the "=" operator, also the value text; for example
         * {"age":42} passes key age with = 42. Other operators need only the key name to appear.
         */
        public static Predicate<ReadableConsumerRecord> filterForHasKeyAndValues(List<KVFilter> filters) {
            return readableConsumerRecord -> {
                if (filters == null || filters.size() < 1) {
                    return true;
                }
                int containsAll = 0;
                for (KVFilter filter: filters) {
                    if (filter.isKey) {
                        containsAll = (readableConsumerRecord.key() != null
                                && readableConsumerRecord.key()
                                .toString().contains(filter.key)
                                && (!filter.operator.equals("=") || (readableConsumerRecord.key()
                                .toString().contains(filter.value)))) ? containsAll + 1 : containsAll;
                    } else {
                        containsAll = (readableConsumerRecord.value() != null
                                && readableConsumerRecord.value().toString().contains(filter.key)
                                && (!filter.operator.equals("=") || (readableConsumerRecord.value()
                                .toString().contains(filter.value)))) ? containsAll + 1 : containsAll;
                    }
                }
                return filters.size() == containsAll;
            };
        }

        /**
         * Lets callers split a filter list into key-side and value-side filters, for example with
         * stream().filter or partitioningBy.
         */
        public static Predicate<KVFilter> isKeyPredicate() {
            return kvFilter -> kvFilter.isKey;
        }
    }
}

package com.melrara.kadeck.processor.filter;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter on an attribute of a record's key or value.
 * If parsed by a JsonObject it can be used straight forward
 *
 */
public class AttributeFilter {

    private static final Logger log = LogManager.getLogger(AttributeFilter.class);

    private final String id;
    private final String key;
    private final String value;
    private final String operator;
    private final boolean isKey;
    private final int TYPE_UNKNOWN = 0;
    private final int TYPE_STRING_OR_OBJECT = 1;
    private final int TYPE_NUMERIC = 2;
    private final int TYPE_BOOLEAN = 3;
    private final int TYPE_EMPTY = 4;

    private int type = TYPE_UNKNOWN;

    /**
     * All five fields are required. The value's shape decides the comparison type: "" matches
     * anything, quoted text or {...} is a string/object, true/false in any case is boolean, and
     * anything else, even unquoted text, is numeric.
     */
    public AttributeFilter(JsonObject jsonObject) {
        this.id = jsonObject.getString("id");
        this.key = jsonObject.getString("key");
        this.value = jsonObject.getString("value");
        this.operator = jsonObject.getString("operator");
        this.isKey = jsonObject.getBoolean("isKey");

        if (this.value.isEmpty()) {
            type = TYPE_EMPTY;
        } else if ((this.value.startsWith("\"") && this.value.endsWith("\"")) || (this.value.startsWith("{") && this.value.endsWith("}"))) {
            type = TYPE_STRING_OR_OBJECT;
        } else if (this.value.toLowerCase().equals("true") || this.value.toLowerCase().equals("false")) {
            type = TYPE_BOOLEAN;
        } else {
            type = TYPE_NUMERIC;
        }
    }

    /**
     * Consumes a list and returns a list
     *
     * @param partitionRecords List of the records from a poll
     * @param filters          List of AttributeFilter used to filter for
     * @param isKey            boolean to decide whether the keys or values are evaluated
     * @return A filtered record list, filtered by the AttributeFilters set returned as a list
     */
    public static List<ReadableConsumerRecord> filter(List<ReadableConsumerRecord> partitionRecords, final List<AttributeFilter> filters, final boolean isKey) {
        // Null or empty filters return the list untouched. Otherwise records are removed in place
        // and the same list is returned.
        if (filters == null || filters.size() < 1) {
            return partitionRecords;
        }

        partitionRecords.removeIf(new Predicate<ReadableConsumerRecord>() {
            @Override
            public boolean test(ReadableConsumerRecord readableConsumerRecord) {
                int satisfiedFilters = 0;
                String candidate;
                if (isKey) {
                    // A record whose inspected side is null never survives.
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

                for (AttributeFilter filter : filters) {
                    satisfiedFilters = filter.test(candidate) ? satisfiedFilters + 1 : satisfiedFilters;
                }

                // A record survives only if every filter passes.
                return satisfiedFilters != filters.size();
            }
        });

        return partitionRecords;
    }

    /**
     * Consumes a KafkaRecord and returns a KafkaRecord
     *
     * @param record  the record
     * @param filters list of filters
     * @param isKey   boolean
     * @return A filtered record if it matches the filter or a null reference if no match occurred
     */
    public static ReadableConsumerRecord filter(ReadableConsumerRecord record, final List<AttributeFilter> filters, final boolean isKey) {
        int satisfiedFilters = 0;
        String candidate;
        if (isKey) {
            if (record.key() == null) {
                return null;
            }

            candidate = record.key().toString();
        } else {
            if (record.value() == null) {
                return null;
            }

            candidate = record.value().toString();
        }

        for (AttributeFilter filter : filters) {
            satisfiedFilters = filter.test(candidate) ? satisfiedFilters + 1 : satisfiedFilters;
        }

        // With an empty filter list, 0 == 0 and the record is returned. Callers pass non-null
        // lists.
        return satisfiedFilters != filters.size() ? null : record;
    }

    /**
     * Takes the key or value and evaluates this filter for it
     *
     * @param candidate the value from key or value of a kafka message of type string
     * @return boolean true if the candidate satisfies this filter, else false
     */
    private boolean test(String candidate) {
        // An empty value matches every candidate, whatever the operator.
        if (this.type == TYPE_EMPTY) return true;
        // match full string
        switch (this.type) {
            case TYPE_STRING_OR_OBJECT:
                log.info(String.format("\"%s\":%s", key, value));
                log.info(candidate);
                // Matches the exact text "key":value with no whitespace; for key name and value
                // "bob" in quotes it looks for "name":"bob". XOR inverts the result for "!=", and
                // every other operator acts as equality.
                return candidate.contains(String.format("\"%s\":%s", key, value)) ^ operator.equalsIgnoreCase("!=");
            case TYPE_NUMERIC:
                switch (operator) {
                    case "=":
                    case "!=":
                        // The number must end after the value, so 4 does not match 42 or 4.5.
                        return Pattern.compile(Pattern.quote(String.format("\"%s\":%s", key, value)) + "(?![0-9.])").matcher(candidate).find() ^ operator.equalsIgnoreCase("!=");
                    case ">":
                        // True if any occurrence of the key beats the value.
                        // substring(key.length() + 3) skips the two quotes, the key and one colon,
                        // so "age":42 with key age gives 42.
                        return matchNumeric(candidate).stream().anyMatch(s -> {
                            try {
                                // Parsed as long first, then as double, so 1.5 compares as a
                                // double. An unparsable side counts as no match.
                                return Long.parseLong(s.substring(key.length() + 3)) > Long.parseLong(value);
                            } catch (NumberFormatException e) {
                                // not a long, try double
                                try {
                                    return Double.parseDouble(s.substring(key.length() + 3)) > Double.parseDouble(value);
                                } catch (NumberFormatException ex) {
                                    return false;
                                }
                            }
                        });
                    case "<":
                        return matchNumeric(candidate).stream().anyMatch(s -> {
                            try {
                                return Long.parseLong(s.substring(key.length() + 3)) < Long.parseLong(value);
                            } catch (NumberFormatException e) {
                                // not a long, try double
                                try {
                                    return Double.parseDouble(s.substring(key.length() + 3)) < Double.parseDouble(value);
                                } catch (NumberFormatException ex) {
                                    return false;
                                }
                            }
                        });
                    default:
                        log.info(String.format("\"%s\":%s", key, value));
                        log.info(candidate);
                        // "!=" is handled above, so here the XOR never inverts and unknown
                        // operators compare for equality.
                        return candidate.contains(String.format("\"%s\":%s", key, value)) ^ operator.equalsIgnoreCase("!=");
                }
            case TYPE_BOOLEAN:
                // JSON booleans are lower case, so a filter of True matches true in the text.
                return candidate.contains(String.format("\"%s\":%s", key, value.toLowerCase())) ^ operator.equalsIgnoreCase("!=");
            default:
                return false;
        }
    }

    private List<String> matchNumeric(String candidate) {
        List<String> allMatches = new ArrayList<String>();
        // Collects every quoted key with the colon, an optional minus sign and the run of digits
        // and dots after it. The key is matched as plain text.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":-?[[0-9]*[.][0-9]*]*")
                .matcher(candidate);
        while (m.find()) {
            allMatches.add(m.group());
        }
        return allMatches;
    }

    /**
     * It can be used to bail if the key or value don't match at all.<br>
     * To be more precise, the lambda does generate a predicate that applies the filter set on each record
     * and returns true if the record contains the key (and for "=" the value) of every filter, else false
     *
     * @param filters a list of attributefilters
     * @return a Predicate<KafkaRecord> in form of a lambda expression or a oneliner.
     */
    public static Predicate<ReadableConsumerRecord> filterForHasKeyAndValues(final List<AttributeFilter> filters) {
        // A null or empty list accepts every record. The checks are plain substring tests, so a
        // name like id also counts as present inside userid.
        return readableConsumerRecord -> {
            if (filters == null || filters.size() < 1) {
                return true;
            }

            int containsAll = 0;
            for (AttributeFilter filter : filters) {
                if (filter.isKey) {
                    containsAll = (readableConsumerRecord.key() != null && readableConsumerRecord.key().toString().contains(filter.key) && (!filter.operator.equals("=") || readableConsumerRecord.key().toString().contains(filter.value))) ? containsAll + 1 : containsAll;
                } else {
                    containsAll = (readableConsumerRecord.value() != null && readableConsumerRecord.value().toString().contains(filter.key) && (!filter.operator.equals("=") || readableConsumerRecord.value().toString().contains(filter.value))) ? containsAll + 1 : containsAll;
                }
            }

            return filters.size() == containsAll;
        };
    }

    /**
     * This filter is used to generate a predicate that detects filters that are applied to a key.
     *
     * @return A predicate that can be used for filtering
     */
    public static Predicate<AttributeFilter> isKeyPredicate() {
        return attributeFilter -> attributeFilter.isKey;
    }
}

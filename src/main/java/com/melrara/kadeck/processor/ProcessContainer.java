package com.melrara.kadeck.processor;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.processor.filter.AttributeFilter;
import com.melrara.kadeck.processor.filter.ExpressionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Processing Container that holds configured filters and processors
 * to apply the filters and processing to consumed messages
 * Filters and apply order:
 *  - RecordProcessors are applied first (if present) in the same order as they are supplied.
 *          At each step the result of the previous one is transferred which means they could alter the records as they wish.
 *          The result of the previous step is passed to each RecordProcessor which then can choose to not process the record by returning null.
 *          Basically everytime null is returned by any of the recordProcessors the result of the process function is also null
 *  - Afterwards the ExpressionFilter is applied. If this filter fails the record is discarded
 *  - Finally the AttributeFilters are evaluated, first all of them together, then the key and value attribute filters.
 *          If any of these checks fails the record is discarded
 * */
public class ProcessContainer {

    private List<AttributeFilter> attributeFilters = null;
    private List<AttributeFilter> keyAttributeFilters = null;
    private List<AttributeFilter> valueAttributeFilters = null;
    private ExpressionFilter filter = null;
    private List<RecordProcessor> recordProcessors = null;

    private ProcessContainer() {
    }

	public void init() {
		if (this.recordProcessors == null) {
			return;
		}
		for (RecordProcessor recordProcessor : recordProcessors) {
			recordProcessor.init();
		}
	}

	public void shutdown() {
		if (this.recordProcessors == null) {
			return;
		}
		for (RecordProcessor recordProcessor : recordProcessors) {
			recordProcessor.shutdown();
		}
	}

    /**
     * The result keeps one entry per input record in input order, with null where a record was
     * dropped, so callers must skip nulls rather than expect a shorter list.
     */
    public List<ReadableConsumerRecord> processBatch(List<ReadableConsumerRecord> records) {
        return records.stream().map(this::process).collect(Collectors.toList());
    }

    /**
     * Execute the entire process
     *
     * @param record the KafkaRecord.
     */
    public ReadableConsumerRecord process(ReadableConsumerRecord record) {
        // Record Processors
        if (this.recordProcessors != null) {
            // Processors run in list order and each receives the previous one's output, so
            // reordering the list changes results. A null from any processor drops the record and
            // skips the rest.
            for (RecordProcessor recordProcessor : recordProcessors) {
                record = recordProcessor.execute(record);
                if (record == null) {
                    return null;
                }
            }
        }

        // Also covers a null input record when no processors are configured.
        if (record == null) {
            return null;
        }

        if (this.filter != null && !filter.test(record)) {
            return null;
        }

        // AttributeFilters, both key and values, always bail if nothing matches
        if (this.attributeFilters != null) {
            // Cheap pre-check: every filter's attribute name, and for "=" also its raw value, must
            // appear somewhere in the key or value text. Only records that pass reach the stricter
            // per-filter tests below.
            if (AttributeFilter.filterForHasKeyAndValues(attributeFilters).negate().test(record)) {
                return null;
            }

            // Key filters are only split out when attributeFilters is set, so these checks are
            // nested under that null test. Every key filter must pass.
            if (this.keyAttributeFilters != null && AttributeFilter.filter(record, keyAttributeFilters, true) == null) {
                return null;
            }

            if (this.valueAttributeFilters != null && AttributeFilter.filter(record, valueAttributeFilters, false) == null) {
                return null;
            }
        }

        return record;
    }

    /**
     * Splits the filters by their key/value flag so process() can test each group against the
     * matching side of the record.
     */
    private void setAttributeFilters(List<AttributeFilter> attributeFilters){
        this.attributeFilters = attributeFilters;

        if (attributeFilters != null) {
            keyAttributeFilters = new ArrayList<>();
            valueAttributeFilters = new ArrayList<>();

            attributeFilters.forEach(kvFilter -> {
                if (AttributeFilter.isKeyPredicate().test(kvFilter)) {
                    keyAttributeFilters.add(kvFilter);
                } else {
                    valueAttributeFilters.add(kvFilter);
                }
            });

            // an empty list means there are no filters of that kind
            if (keyAttributeFilters != null && keyAttributeFilters.size() == 0) {
                keyAttributeFilters = null;
            }
            if (valueAttributeFilters != null && valueAttributeFilters.size() == 0) {
                valueAttributeFilters = null;
            }
        }
    }

    public void setFilter(ExpressionFilter filter) {
        this.filter = filter;
    }

    public void setRecordProcessors(List<RecordProcessor> recordProcessors) {
        this.recordProcessors = recordProcessors;
    }

    public static class Builder {
        /**
         * One container is mutated by every with-call, and build() returns that same instance, so
         * calls after build() still change it.
         */
        ProcessContainer processContainer = new ProcessContainer();

        public Builder withExpressionFilter(ExpressionFilter filter) {
            this.processContainer.setFilter(filter);
            return this;
        }

        public Builder withAttributeFilters(List<AttributeFilter> attributeFilters){
            this.processContainer.setAttributeFilters(attributeFilters);
            return this;
        }

        public Builder withRecordProcessors(List<RecordProcessor> processors) {
            this.processContainer.setRecordProcessors(processors);
            return this;
        }

        public Builder withRecordProcessors(RecordProcessor[] processors) {
            // Arrays.asList gives a fixed-size view backed by the array, so later writes to the
            // array show up in the container.
            this.processContainer.setRecordProcessors(Arrays.asList(processors));
            return this;
        }

        public ProcessContainer build() {
            return this.processContainer;
        }
    }

    public static Builder builder() {
        return new ProcessContainer.Builder();
    }
}

/*
 * Defines the lifecycle a record processor follows (init, then execute for each record, then
 * shutdown) and builds processors from a JSON array of descriptors. ProcessContainer calls init
 * and shutdown on each processor and runs execute in list order, stopping as soon as one returns
 * null.
 */
package com.melrara.kadeck.processor;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;

import javax.json.JsonArray;
import javax.json.JsonObject;

public interface RecordProcessor {
    static RecordProcessor[] fromJson(JsonArray jsonValues) {
        if (jsonValues == null || jsonValues.isEmpty()) {
            // Null or empty input gives a zero-length array rather than null, so the builder's
            // array overload receives an empty list.
            return new RecordProcessor[0];
        }

        RecordProcessor[] recordProcessors = new RecordProcessor[jsonValues.size()];

        for (int i = 0; i < jsonValues.size(); i++) {
            JsonObject recordProcessor = jsonValues.getJsonObject(i);

            // These getString and getBoolean calls have no default, so each descriptor must hold
            // all six keys or parsing throws.
            String id = recordProcessor.getString("id");
            String name = recordProcessor.getString("name");
            String description = recordProcessor.getString("description");
            String value = recordProcessor.getString("value");
            String code = recordProcessor.getString("code");
            boolean active = recordProcessor.getBoolean("active");

            // anything other than a missing or "js" type is run as python
            if (recordProcessor.containsKey("type") && !recordProcessor.getString("type").equalsIgnoreCase("js")) {
                recordProcessors[i] = new PyRecordProcessor(id, name, description, value, code, active);
            } else {
                recordProcessors[i] = new JsRecordProcessor(id, name, description, value, code, active);
            }
        }

        return recordProcessors;
    }

    /**
     * Initialize processor
     */
    void init();

    /**
     * Start shutting down the processor
     */
    void shutdown();

    /**
     * Execute the processor
     */
    ReadableConsumerRecord execute(ReadableConsumerRecord value);
}

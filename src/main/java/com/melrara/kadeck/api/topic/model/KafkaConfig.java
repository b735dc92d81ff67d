package com.melrara.kadeck.api.topic.model;

import javax.json.Json;
import javax.json.JsonValue;

import org.apache.kafka.clients.admin.ConfigEntry;

/**
 * Wraps a Kafka admin ConfigEntry; rawEntry returns the same instance it was built with.
 */
public class KafkaConfig {

    private ConfigEntry entry;

    public KafkaConfig(ConfigEntry entry) {
        this.entry = entry;
    }

    public ConfigEntry rawEntry() {
        return entry;
    }

    /**
     * Exposes name, value and the read-only, default and sensitive flags. A missing value, as the
     * broker reports for sensitive entries, is written as JSON null.
     */
    public JsonValue toJson() {
        return Json.createObjectBuilder()
                .add("name", entry.name())
                .add("value", entry.value() != null ? Json.createValue(entry.value()) : JsonValue.NULL)
                .add("readOnly", entry.isReadOnly())
                .add("isDefault", entry.isDefault())
                .add("isSensitive", entry.isSensitive())
                .build();
    }


}

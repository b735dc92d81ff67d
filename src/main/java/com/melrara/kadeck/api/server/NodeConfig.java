/*
 * Turns a Kafka ConfigResource and its Config into JSON. The resource name becomes id, and each
 * config entry becomes one object in the entries array, in the order Config.entries yields them.
 * Each object holds the entry's name, value and its read-only, default and sensitive flags.
 */
package com.melrara.kadeck.api.server;

import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.common.config.ConfigResource;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * A broker's configuration: its id and its entries, each shaped like KafkaConfig.toJson.
 */
public class NodeConfig {

    private final ConfigResource resource;
    private final Config config;

    public NodeConfig(ConfigResource resource, Config config) {
        this.resource = resource;
        this.config = config;
    }

    public JsonObject asJsonObject() {
        JsonArrayBuilder entries = Json.createArrayBuilder();
        config.entries().forEach(entry -> {
            JsonObjectBuilder builder = Json.createObjectBuilder().add("name", entry.name());
            // An entry's value may be null, and JsonObjectBuilder.add would throw on it, so the
            // key is written as JSON null instead.
            if (entry.value() == null) {
                builder.addNull("value");
            } else {
                builder.add("value", entry.value());
            }
            entries.add(builder
                    .add("readOnly", entry.isReadOnly())
                    .add("isDefault", entry.isDefault())
                    .add("isSensitive", entry.isSensitive()));
        });
        return Json.createObjectBuilder()
                .add("id", resource.name())
                .add("entries", entries)
                .build();
    }
}

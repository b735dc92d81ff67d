/*
 * Holds one audit record and renders it as a JSON object with the keys id, title, detail, user and
 * timestamp. Lombok generates the constructor over all fields, the accessors, equals and toString.
 */
package com.melrara.kadeck.api.audit;

import lombok.AllArgsConstructor;
import lombok.Data;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

@AllArgsConstructor
@Data
public class AuditEntry {
    private long id;
    private String title;
    private String detail;
    private String user;
    private long timestamp;

    /**
     * A missing title, detail or user is written as JSON null.
     */
    public JsonObject toJson() {
        JsonObjectBuilder builder = Json.createObjectBuilder().add("id", id);
        addNullable(builder, "title", title);
        addNullable(builder, "detail", detail);
        addNullable(builder, "user", user);
        return builder.add("timestamp", timestamp).build();
    }

    /**
     * JsonObjectBuilder.add throws on a null String, so a null value is written with addNull
     * instead and the key still appears in the output.
     */
    private static void addNullable(JsonObjectBuilder builder, String key, String value) {
        if (value == null) {
            builder.addNull(key);
        } else {
            builder.add(key, value);
        }
    }
}

package com.melrara.kadeck.api.role.model;

import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A right of a role: an action, the resource it applies to ("*", "serverId" or
 * "serverId:topic", with "*" as wildcard) and the effect "Allow" or "Deny".
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Right {

    /** Resource of rights that apply to no server or topic, such as Admin */
    public static final String NO_RESOURCE = "";

    private String action;
    private String resource;
    private String effect;

    /**
     * An allowing right without resource gives its action alone, so it can be checked as a role
     * name (e.g. "Admin", "AuditlogAccess"). Any other right gives "action:resource:effect".
     * @return String form of the right
     */
    public String toRightString() {
        boolean noResource = resource == null || NO_RESOURCE.equals(resource);
        if (noResource && "Allow".equalsIgnoreCase(effect))
            return action;

        return String.format("%s:%s:%s", action, noResource ? NO_RESOURCE : resource, effect);
    }

    /**
     * Adds action, resource and effect to the builder; null values become JSON null.
     * @param builder Builder to fill
     * @return JSON object of the right
     */
    public JsonObject toJson(JsonObjectBuilder builder) {
        addOrNull(builder, "action", action);
        addOrNull(builder, "resource", resource);
        addOrNull(builder, "effect", effect);
        return builder.build();
    }

    private static void addOrNull(JsonObjectBuilder builder, String key, String value) {
        if (value == null)
            builder.addNull(key);
        else
            builder.add(key, value);
    }
}

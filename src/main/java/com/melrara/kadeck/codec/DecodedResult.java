package com.melrara.kadeck.codec;

import java.util.Map;

import javax.json.JsonValue;

/**
 * A decoded key or value with the codec's meta data (may be null).
 */
public class DecodedResult {

    private final JsonValue value;
    private final Map<String, String> meta;

    public DecodedResult(JsonValue value) {
        this(value, null);
    }

    public DecodedResult(JsonValue value, Map<String, String> meta) {
        this.value = value;
        this.meta = meta;
    }

    public JsonValue getValue() {
        return value;
    }

    public Map<String, String> getMeta() {
        return meta;
    }
}

/*
 * Treats keys and values as UTF-8 JSON text whose top level must be an object, both when decoding
 * and when encoding.
 */
package com.melrara.kadeck.codec;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonValue;

public class JsonRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {

        try {
            // readObject accepts only an object at the top level, so an array such as [1,2], a
            // bare string, or malformed text all end in the DecodingException below.
            return Json.createReader(new StringReader(new String(v, StandardCharsets.UTF_8))).readObject();
        } catch (JsonException | IllegalStateException e) {
            // The message is fixed and the original exception is not attached as its cause.
            throw new DecodingException("Error when deserializing byte[] to JSON.");
        }
    }

    @Override
    public int priority() {
        // 10 - 7 = 3.
        return RecordDecoder.DEFAULT_PRIORITY - 7;
    }

    @Override
    public String id() {
        return "Json";
    }

    @Override
    public JsonValue decodeValue(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }

    @Override
    public JsonValue decodeKey(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }

    private byte[] encode(String topic, JsonValue value) {
        // A non-object value throws ClassCastException. Objects are written in their compact
        // toString form as UTF-8 bytes.
        return value.asJsonObject().toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encodeValue(String topic, JsonValue value) {
        return encode(topic,value);
    }

    @Override
    public byte[] encodeKey(String topic, JsonValue value) {
        return encode(topic,value);
    }

    @Override
    public boolean canEncode() {
        return true;
    }
}

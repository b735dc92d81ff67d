/*
 * Converts keys and values between 4-byte big-endian IEEE 754 floats and JSON numbers, widening to
 * double on decode.
 */
package com.melrara.kadeck.codec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class FloatRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {
        // The float is widened to double for the JSON value, so a stored 0.1f comes back as
        // 0.10000000149011612. Fewer than 4 bytes throw BufferUnderflowException.
        return Json.createValue(ByteBuffer.wrap(v).getFloat());
    }

    @Override
    public int priority() {
        return -10;
    }

    @Override
    public String id() {
        return "Float";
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
        // The double goes through BigDecimal.valueOf, which uses its shortest decimal text, so 0.1
        // rounds to the float nearest 0.1. Non-numbers fail with ClassCastException.
        return ByteBuffer.allocate(4)
                .putFloat(BigDecimal.valueOf(((JsonNumber) value).doubleValue()).floatValue())
                .array();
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

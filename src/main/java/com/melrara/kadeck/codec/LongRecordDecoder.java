/*
 * Converts keys and values between 8-byte big-endian longs and JSON numbers.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class LongRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {
        // Reads the first 8 bytes only. Shorter input throws BufferUnderflowException, and extra
        // bytes are ignored.
        return Json.createValue(ByteBuffer.wrap(v).getLong());
    }

    @Override
    public int priority() {
        return -10;
    }

    @Override
    public String id() {
        return "Long";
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
        // longValue drops any fraction, and oversized numbers keep only their low 64 bits. For
        // example, 1 becomes 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8)
                .putLong(((JsonNumber) value).longValue())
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

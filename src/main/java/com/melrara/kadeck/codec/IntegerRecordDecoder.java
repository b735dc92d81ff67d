/*
 * Converts keys and values between 4-byte big-endian ints and JSON numbers.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class IntegerRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {
        // Only the first 4 bytes are read. A shorter array throws BufferUnderflowException instead
        // of DecodingException.
        return Json.createValue(ByteBuffer.wrap(v).getInt());
    }

    @Override
    public int priority() {
        return -10;
    }

    @Override
    public String id() {
        return "Integer";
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
        // intValue drops any fractional part, so 3.7 is written as 3, and 258 becomes 00 00 01 02.
        // Values outside the int range keep only their low 32 bits.
        return ByteBuffer.allocate(4)
                .putInt(((JsonNumber) value).intValue())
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

/*
 * Converts keys and values between 8-byte big-endian IEEE 754 doubles and JSON numbers in both
 * directions.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class DoubleRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {
        // Reads only the first 8 bytes and ignores any extra ones. Fewer than 8 bytes throw
        // BufferUnderflowException, not DecodingException.
        return Json.createValue(ByteBuffer.wrap(v).getDouble());
    }

    @Override
    public int priority() {
        // Shares -10, the lowest priority shown, with the Float, Integer and Long decoders.
        return -10;
    }

    @Override
    public String id() {
        return "Double";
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
        // Non-number JSON values fail the cast with ClassCastException. For example, 1.5 encodes
        // as 3F F8 00 00 00 00 00 00.
        return ByteBuffer.allocate(8)
                .putDouble(((JsonNumber) value).doubleValue())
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

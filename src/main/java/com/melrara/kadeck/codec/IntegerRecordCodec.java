/*
 * Reads and writes a single big-endian 4-byte int, for keys and values alike.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class IntegerRecordCodec implements RecordCodec {


    private JsonValue decode(byte[] bytes) throws DecodingException {
        // Only the first four bytes count, so 00 00 01 00 decodes to 256. Fewer than four bytes
        // throw BufferUnderflowException.
        return Json.createValue(ByteBuffer.wrap(bytes).getInt());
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
    public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
        return new DecodedResult(decode(bytes));
    }

    @Override
    public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
        return new DecodedResult(decode(bytes));
    }

    private byte[] encode(String topic, JsonValue value) {
        // intValue drops any fraction, so 2.7 is written as 2. It can lose magnitude or sign for
        // numbers outside the int range. A value that is not a number fails the cast.
        return ByteBuffer.allocate(4).putInt(((JsonNumber) value).intValue()).array();
    }

    @Override
    public byte[] encodeValue(String topic, JsonValue value, Properties config) {
        return encode(topic, value);
    }

    @Override
    public byte[] encodeKey(String topic, JsonValue value, Properties config) {
        return encode(topic, value);
    }

    @Override
    public boolean canEncode() {
        return true;
    }
}

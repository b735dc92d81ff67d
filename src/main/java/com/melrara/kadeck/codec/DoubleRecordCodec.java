/*
 * Reads and writes a single big-endian 8-byte IEEE double, for keys and values alike.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class DoubleRecordCodec implements RecordCodec {


    private JsonValue decode(byte[] bytes) throws DecodingException {
        // Only the first eight bytes are read, and any extra bytes are ignored. A shorter array
        // makes getDouble throw BufferUnderflowException.
        return Json.createValue(ByteBuffer.wrap(bytes).getDouble());
    }

    @Override
    public int priority() {
        // -10 is lower than the -1 and 2 of the Avro, CSV and embedded codecs.
        return -10;
    }

    @Override
    public String id() {
        return "Double";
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
        // The value must be a JSON number, or the cast throws ClassCastException. For example, 1.5
        // encodes as 3F F8 00 00 00 00 00 00.
        return ByteBuffer.allocate(8).putDouble(((JsonNumber) value).doubleValue()).array();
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

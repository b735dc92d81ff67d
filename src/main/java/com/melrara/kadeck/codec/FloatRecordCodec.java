/*
 * Reads and writes a single big-endian 4-byte IEEE float, for keys and values alike.
 */
package com.melrara.kadeck.codec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class FloatRecordCodec implements RecordCodec {


    private JsonValue decode(byte[] bytes) throws DecodingException {
        // Reads the first four bytes. Json.createValue has no float overload, so the float widens
        // to double and 0.1f shows as 0.10000000149011612.
        return Json.createValue(ByteBuffer.wrap(bytes).getFloat());
    }

    @Override
    public int priority() {
        // -10 is lower than the -1 and 2 of the Avro, CSV and embedded codecs.
        return -10;
    }

    @Override
    public String id() {
        return "Float";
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
        // The double passes through BigDecimal.valueOf, which uses its shortest decimal string,
        // and is then narrowed to the nearest float. A value that is not a number fails the cast.
        return ByteBuffer.allocate(4).putFloat(BigDecimal.valueOf(((JsonNumber) value).doubleValue()).floatValue()).array();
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

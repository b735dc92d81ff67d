/*
 * Decodes keys and values as a big-endian 64-bit integer and encodes JSON numbers back into eight
 * big-endian bytes. Its priority of -10 places it ahead of the string codec's 0.
 */
package com.melrara.kadeck.codec;

import java.nio.ByteBuffer;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonNumber;
import javax.json.JsonValue;

public class LongRecordCodec implements RecordCodec {

	private JsonValue decode(byte[] bytes) throws DecodingException {
		// ByteBuffer reads the first eight bytes big-endian, so 00 00 00 00 00 00 00 01 gives 1.
		// Any extra bytes are ignored, and fewer than eight throw BufferUnderflowException rather
		// than DecodingException.
		return Json.createValue(ByteBuffer.wrap(bytes).getLong());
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
	public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
		return new DecodedResult(decode(bytes));
	}

	@Override
	public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
		return new DecodedResult(decode(bytes));
	}

	private byte[] encode(String topic, JsonValue value) {
		// Any value that is not a JsonNumber fails with ClassCastException, and longValue can lose
		// information for fractional or out-of-range numbers.
		return ByteBuffer.allocate(8).putLong(((JsonNumber) value).longValue()).array();
	}

	@Override
	public byte[] encodeValue(String topic, JsonValue value, Properties config) {
		return encode(topic, value);	}

	@Override
	public byte[] encodeKey(String topic, JsonValue value, Properties config) {
		return encode(topic, value);	}

	@Override
	public boolean canEncode() {
		return true;
	}
}

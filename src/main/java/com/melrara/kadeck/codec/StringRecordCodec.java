/*
 * Fallback codec that decodes bytes as UTF-8 text into a JSON string and encodes JSON values back
 * into plain UTF-8 text. Its priority is SIMPLE_STRING_DECODER_PRIORITY (0).
 */
package com.melrara.kadeck.codec;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Standard codec for a String. this should act as a fall back codec in case none of the other codecs work.
 * 
 */
public class StringRecordCodec implements RecordCodec {


	private JsonValue decode(byte[] bytes) throws DecodingException {
		// UTF-8 decoding with new String replaces malformed sequences instead of throwing, so
		// every byte array yields a string value.
		return Json.createValue(new String(bytes,StandardCharsets.UTF_8));
	}

	@Override
	public int priority() {
		return SIMPLE_STRING_DECODER_PRIORITY;
	}

	@Override
	public String id() {
		return "String";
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
		// Strings are written without quotes. A number is wrapped as a JSON string and then has
		// its quotes removed, so 12.5 becomes 12.5. Booleans become their literal words. Objects,
		// arrays and null become quoted, escaped JSON strings, so {"a":1} becomes "{\"a\":1}".
		if (value.getValueType().equals(JsonValue.ValueType.STRING))
			return ((JsonString) value).getString().getBytes(StandardCharsets.UTF_8);
		else if (value.getValueType().equals(JsonValue.ValueType.NUMBER))
			return Json.createValue(value.toString()).toString().replace("\"","").getBytes(StandardCharsets.UTF_8);
		else if (value.getValueType().equals(JsonValue.ValueType.TRUE))
			return "true".getBytes(StandardCharsets.UTF_8);
		else if (value.getValueType().equals(JsonValue.ValueType.FALSE))
			return "false".getBytes(StandardCharsets.UTF_8);
		else
			return Json.createValue(value.toString()).toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public byte[] encodeValue(String topic, JsonValue value, Properties config) {
		return encode(topic, value);	}

	@Override
	public byte[] encodeKey(String topic, JsonValue value, Properties config) {
		return encode(topic, value);	}

	@Override
	public boolean canEncode() {
		// Encoding accepts every JSON value type.
		return true;
	}
}

/*
 * Decodes record keys and values from UTF-8 bytes into JSON values, and encodes JSON values back
 * as their UTF-8 JSON text. prepareDecoding clears a per-topic flag. decode sets that flag just
 * before each parse attempt, so after the first record on a topic passes the prefix check, later
 * records skip the check and go straight to the parser.
 */
package com.melrara.kadeck.codec;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonValue;

/**
 * Codec for Json.
 */
public class JsonRecordCodec implements RecordCodec {

	/**
	 * Set to true by decode right before a parse attempt and reset only by prepareDecoding; while
	 * it is true, every input is parsed with no prefix check.
	 */
	boolean skipTests = false;
	@Override
	public void prepareDecoding(Properties config, String topic) {
		//init to false on new topic
		skipTests = false;
	}

	private JsonValue decode(byte[] bytes) throws DecodingException {
		try {
			String myString = new String(bytes, StandardCharsets.UTF_8);
			// Text that opens an object, string or array, or that equals a JSON literal ignoring
			// case, is parsed. For example "[0,1]" is parsed here, while "42" falls through to the
			// letter check below.
			if (skipTests
					|| myString.startsWith("{")						//{}
					|| myString.startsWith("\"")						//"string"
					|| myString.startsWith("[")							//[0,1,2]
					|| myString.equalsIgnoreCase("true")	//true
					|| myString.equalsIgnoreCase("false")	//false
					|| myString.equalsIgnoreCase("null")		//null
			) {
				skipTests = true;
				return Json.createReader(new StringReader(myString)).readValue();
			} else if (myString.toLowerCase().chars().filter(ch -> ch>='a' && ch<='z').findFirst().isPresent())
				throw new DecodingException("Error when deserializing byte[] to JSON.");
			else {
				// Only text with no ASCII letter reaches this branch, such as "42" or "-3.5", so
				// it is parsed, typically as a number; "abc" was rejected just above.
				skipTests = true;
				return Json.createReader(new StringReader(myString)).readValue();
			}
		} catch (JsonException | IllegalStateException e) {
			// Both failure types from the reader become a DecodingException with a fixed message,
			// and the cause is not attached.
			throw new DecodingException("Error when deserializing byte[] to JSON.");
		}
	}

	@Override
	public int priority() {
		// Lower numbers are tried first, so 3 runs after the string codec's 0 and before
		// DEFAULT_PRIORITY 10.
		return 3;
	}

	@Override
	public String id() {
		return "Json";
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
		// toString yields JSON text, so a string value keeps its quotes: "a" is written as three
		// bytes.
		return value.toString().getBytes(StandardCharsets.UTF_8);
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

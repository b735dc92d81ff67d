/*
 * Treats record keys and values as UTF-8 text: decoding wraps the bytes in a JSON string, and
 * encoding turns a JSON string back into UTF-8 bytes, with keys and values handled identically.
 */
package com.melrara.kadeck.codec;

import java.nio.charset.StandardCharsets;

import javax.json.Json;
import javax.json.JsonString;
import javax.json.JsonValue;

public class StringRecordDecoder implements RecordDecoder {

  /**
   * Bytes that aren't valid UTF-8 become replacement characters rather than raising an error.
   */
  private JsonValue decode(byte[] data) throws DecodingException {
    return Json.createValue(new String(data, StandardCharsets.UTF_8));
  }

  @Override
  public int priority() {
    return 0;
  }

  @Override
  public String id() {
    return "String";
  }

  @Override
  public JsonValue decodeValue(String topic, byte[] bytes) throws DecodingException {
    return decode(bytes);
  }

  @Override
  public JsonValue decodeKey(String topic, byte[] bytes) throws DecodingException {
    return decode(bytes);
  }

  /**
   * Only JsonString values are accepted; numbers, objects or other JSON types fail the cast with
   * ClassCastException.
   */
  private byte[] encode(String topic, JsonValue value) {
    return ((JsonString) value).getString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public byte[] encodeValue(String topic, JsonValue value) {
    return encode(topic, value);
  }

  @Override
  public byte[] encodeKey(String topic, JsonValue value) {
    return encode(topic, value);
  }

  @Override
  public boolean canEncode() {
    return true;
  }
}

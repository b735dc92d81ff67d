/*
 * Decodes every key and value, whatever its bytes, to one fixed JSON string literal; it cannot
 * encode.
 */
package com.melrara.kadeck.codec;

import javax.json.Json;
import javax.json.JsonValue;

public class AnnikasRecordDecoder implements RecordDecoder {

    private JsonValue decode(byte[] v) throws DecodingException {
        return Json.createValue("Alles Pups");
    }

    @Override
    public int priority() {
        // 0 + 11 = 11, which is higher than the priority of any other decoder here (Avro 1, Avro
        // Embedded 2, Json 3, the numeric ones -10).
        return RecordDecoder.SIMPLE_STRING_DECODER_PRIORITY + 11;
    }

    @Override
    public String id() {
        return AnnikasRecordDecoder.class.getName();
    }

    @Override
    public JsonValue decodeValue(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }

    @Override
    public JsonValue decodeKey(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }
}

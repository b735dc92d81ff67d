/*
 * Decodes values under the topic-record strategy, fetching the schema by the subject named after
 * the topic together with the embedded id. Keys are still looked up by id alone. Client setup,
 * caching and encoding all come from AvroRecordRNCodec.
 */
package com.melrara.kadeck.codec;

public class AvroRecordTRCodec extends AvroRecordRNCodec {


    @Override
    public String id() {
        return "Avro (Topic-Record Strategy)";
    }

    @Override
    public int priority() {
        return -1;
    }

    @Override
    public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
        if (actualClient == null) {
            throw new DecodingException("Cannot decode. Could not find SchemaRegistry client.");
        }
        return decodeAvro(bytes, topic, true);
    }

    @Override
    public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
        if (actualClient == null) {
            throw new DecodingException("Cannot decode. Could not find SchemaRegistry client.");
        }
        return decodeAvro(bytes, topic, false);
    }


}

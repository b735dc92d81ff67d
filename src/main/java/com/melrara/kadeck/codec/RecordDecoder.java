package com.melrara.kadeck.codec;

import com.melrara.kadeck.api.server.ServerConfig;

import javax.json.JsonValue;

public interface RecordDecoder {


    /**
     * Decoders here offset priority from these bases: Avro 1, Json 3, embedded Avro 2, the numeric
     * decoders -10.
     */
    int DEFAULT_PRIORITY = 10;
    /**
     * Zero, used as a base for small offsets.
     */
    int SIMPLE_STRING_DECODER_PRIORITY = 0;


    /**
     * Priority of this decoder.
     * DEFAULT_PRIORITY should be fine for most decoders.
     * Other values allow to change the execution order.
     */
    int priority();


    /**
     * An unique id (e.g. the classname) of this decoder.
     */
    String id();

    /**
     * Returns true if we can encode values and keys
     */
    default boolean canEncode() { return false; }


    /**
     * Called when this decoder is initialised.
     */
    default void onInit(final ServerConfig serverConfig) throws DecoderInitialisationException {}


    /**
     * Called when this decoder is started for a topic.
     */
    default void onStart(ServerConfig serverConfig, String topic) {}

    /**
     * Decode byte[] that represents a Kafka value.
     */
    JsonValue decodeValue(String topic, byte[] byteValue) throws DecodingException;

    /**
     * Decode byte[] that represents a Kafka key.
     */
    JsonValue decodeKey(String topic, byte[] byteValue) throws DecodingException;


    /**
     * Encode given Json Value to byte[] that represents a Kafka value.
     */
    default byte[] encodeValue(String topic, JsonValue value) { return null; }

    /**
     * Encode given Json Value to byte[] that represents a Kafka key.
     */
    default byte[] encodeKey(String topic, JsonValue value) { return null; }

}

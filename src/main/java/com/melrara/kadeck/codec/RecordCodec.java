package com.melrara.kadeck.codec;

import java.util.Properties;

import javax.json.JsonValue;

/**
 * Contract for turning record keys and values into JsonValue and back. Lower priority numbers are
 * tried first.
 */
public interface RecordCodec {
	/**
	 * Interface fields are implicitly public static final, so this is a plain constant shared by
	 * all codecs.
	 */
	long serialVersionUID = -2199896213096792594L;
	int DEFAULT_PRIORITY = 10;
	/**
	 * Used by the String codec. Codecs returning a lower number are tried before it.
	 */
	int SIMPLE_STRING_DECODER_PRIORITY = 0;

	/**
	 * Provide a numeric priority for trying this decoder
	 *
	 * @return the decoder priority, the higher the number the later the decoder gets applied. A lower number means the decoder gets applied first.
	 */
	int priority();

	/**
	 * Identification of the Decoder for the user interface
	 *
	 * @return id of the decoder displayed in the user interface
	 */
	String id();

	/**
	 * Returns false unless overridden. The three-argument encode defaults return null, so a codec
	 * that reports true also overrides those.
	 */
	default boolean canEncode() { return false; }

	default void onInit(final Properties serverConfig) throws DecoderInitialisationException{
		//nothing to do
	}

	/**
	 * Called once before the first decodeValue() or decodeKey() call for a new topic; Can be used to test if this decoder can decode this topic. This is more efficient than
	 * throwing an exception for every record.
	 *
	 * @param topic the new topic to be decoded in future decodeValue/Key() calls.
	 */
	default void prepareDecoding(Properties config, String topic) {
		//nothing to do by default
	}

	/**
	 * Called once before the first encodeValue() or encodeKey() call for a new topic; Can be used resolve metadata;
	 *
	 * @param topic the new topic to be encoded in future encodeValue/Key() calls.
	 */
	default void prepareEncoding(Properties ktConfig, String topic) {
		//nothing to do by default
	}

	/**
	 * @param topic the topic this value was read from
	 * @param value the value to decode.
	 * @return a DecoderResult containing the deserialised value with type. The optional type descriptor is memorized by the user interface allowing a better display.
	 */
	DecodedResult decodeValue(String topic, byte[] value) throws DecodingException;


	/**
	 * This method allows to get more information about the record's value. This would be key-value but also headers etc. The additional information is provided in the properties object.
	 * It is recommended to NOT change the behavior of the decoder according to the additional value information within this method call.
	 * <p>
	 * It is ok for the decoder to store and aggregated this information for later use.
	 * <p>
	 * For convenience and performance designated objects is used rather than a universal map.
	 *
	 * @param topic              the topic this value was read from
	 * @param value              the value to decode.
	 * @param consumerRecordMeta additional information about the ConsumerRecord such as key or headers. See @Link DeserializerHelper.Keys for a full list.
	 * @return a DecoderResult containing the deserialised value with type. The optional type descriptor is memorized by the user interface allowing a better display.
	 */
	default DecodedResult decodeValue(String topic, byte[] value, Properties consumerRecordMeta) throws DecodingException {
		// The metadata is ignored by default, so codecs implementing only the two-argument form
		// behave the same here.
		return decodeValue(topic, value);
	}

	/**
	 * Decodes the result of consumerRecord.key()
	 *
	 * @return a DecoderResult containing the deserialised key with type. The optional type descriptor is memorized by the user interface allowing a better display.
	 */
	DecodedResult decodeKey(String topic, byte[] value) throws DecodingException;

	/**
	 * This method allows to get more information about the record's value. This would be key-value but also headers etc. The additional information is provided in the properties object.
	 * It is recommended to NOT change the behavior of the decoder according to the additional value information within this method call.
	 * <p>
	 * It is ok for the decoder to store and aggregated this information for later use.
	 * <p>
	 * For convenience and performance designated objects is used rather than a universal map.
	 *
	 * @param topic              the topic this value was read from
	 * @param key                the key to decode.
	 * @param consumerRecordMeta additional information about the ConsumerRecord such as key or headers. See @Link DeserializerHelper.Keys for a full list.
	 * @return a DecoderResult containing the deserialised value with type. The optional type descriptor is memorized by the user interface allowing a better display.
	 */
	default DecodedResult decodeKey(String topic, byte[] key, Properties consumerRecordMeta) throws DecodingException {
		// As with values, the metadata is dropped and the two-argument form decides.
		return decodeKey(topic, key);
	}

	/**
	 * The partition is dropped by default. Codecs that need it override this form.
	 */
	default byte[] encodeValue(String topic, int partition, JsonValue value, Properties meta){
		return this.encodeValue(topic, value, meta);
	}
	default byte[] encodeKey(String topic, int partition, JsonValue value, Properties meta) {
		return this.encodeKey(topic, value, meta);
	}

	/**
	 * null means this codec produces no bytes.
	 */
	default byte[] encodeValue(String topic, JsonValue value, Properties meta){
		return null;
	}
	default byte[] encodeKey(String topic, JsonValue value, Properties meta){
		return null;
	}
}

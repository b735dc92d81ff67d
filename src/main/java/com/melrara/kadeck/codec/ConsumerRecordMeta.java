/*
 * Keys under the kafka. prefix that name consumer record metadata, such as kafka.offset or
 * kafka.headers. Each is a public static final constant.
 */
package com.melrara.kadeck.codec;

public interface ConsumerRecordMeta {

    long serialVersionUID = -8586192119294894121L;

    String prefix = "kafka.";

    String TOPIC = prefix + "topic";
    String PARTITION = prefix + "partition";
    String OFFSET = prefix + "offset";
    String HEADERS_MAP = prefix + "headers";
    String TIMESTAMP = prefix + "timestamp";
    String TIMESTAMP_TYPE = prefix + "timestamptype";
    String SERIALIZED_KEY_SIZE = prefix + "serializedkeysize";
    String SERIALIZED_VALUE_SIZE = prefix + "serializedvaluesize";
}

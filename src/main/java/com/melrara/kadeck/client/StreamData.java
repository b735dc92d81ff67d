/*
 * Read-only view of one stream record: its name, raw key and value bytes, a byte-valued metadata
 * map, partition, offset, timestamp, serialized sizes and an id.
 */
package com.melrara.kadeck.client;

import java.util.Map;

public interface StreamData {
    String streamName();

    byte[] value();
    
    byte[] key();

    Map<String, byte[]> meta();

    int partition();
    
    long offset();

    long timestamp();

    String timestampType();

    int serializedKeySize();

    int serializedValueSize();

    String id();
}

/*
 * Adapts a Kinesis record, with its stream name and shard id, to the client's StreamData
 * interface. The partition key serves as the key and the record data as the value. The shard id
 * and sequence number are exposed as UTF-8 metadata.
 */
package com.melrara.kadeck.client.kinesis;

import com.melrara.kadeck.client.StreamData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.services.kinesis.model.Record;

public class KinesisStreamData implements StreamData {

    private final Record record;

    private final String streamName;

    private final String shardId;

    private final HashMap<String, byte[]> meta;

    public KinesisStreamData(Record record, String streamName, String shardId) {
        this.record = record;
        this.streamName = streamName;
        this.shardId = shardId;
        // The map is filled once here, and meta() returns this same instance on every call.
        this.meta = new HashMap<>();
        meta.put("shardId", shardId.getBytes(StandardCharsets.UTF_8));
        meta.put("sequenceNumber", record.sequenceNumber().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String streamName() {
        return streamName;
    }

    @Override
    public byte[] value() {
        return record.data().asByteArray();
    }

    @Override
    public byte[] key() {
        return record.partitionKey().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Map<String, byte[]> meta() {
        return meta;
    }

    @Override
    public int partition() {
        // Strips the "shardId-" prefix and parses the rest, so "shardId-000000000003" gives 3; an
        // id in any other form throws NumberFormatException.
        return Integer.parseInt(shardId.replace("shardId-", ""));
    }

    @Override
    public long offset() {
        // Always -1; the record's position is carried by its sequence number in meta and id
        // instead.
        return -1;
    }

    @Override
    public long timestamp() {
        return record.approximateArrivalTimestamp().toEpochMilli();
    }

    @Override
    public String timestampType() {
        return "ApproximateArrival";
    }

    @Override
    public int serializedKeySize() {
        return 0;
    }

    @Override
    public int serializedValueSize() {
        return 0;
    }

    @Override
    public String id() {
        // Joins the parts without separators, so stream "s", shard "shardId-1" and sequence "42"
        // give "sshardId-142".
        return streamName + shardId + record.sequenceNumber();
    }
}

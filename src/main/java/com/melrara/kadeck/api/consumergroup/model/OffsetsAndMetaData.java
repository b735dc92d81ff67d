/*
 * Extends Kafka's committed offset record with a second number, partitionOffset, which is held
 * apart from the committed offset and stays -1 until set. wrap copies the offset, leader epoch and
 * metadata from an existing record, then attaches the given partition offset, so callers can carry
 * both values in one object.
 */
package com.melrara.kadeck.api.consumergroup.model;

import java.util.Optional;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;

public class OffsetsAndMetaData extends OffsetAndMetadata {
    public long partitionOffset = -1;

    public OffsetsAndMetaData(long offset, Optional<Integer> leaderEpoch, String metadata) {
        super(offset, leaderEpoch, metadata);
    }

    public OffsetsAndMetaData(long offset, String metadata) {
        super(offset, metadata);
    }

    public OffsetsAndMetaData(long offset) {
        super(offset);
    }

    public static OffsetsAndMetaData wrap(OffsetAndMetadata orig, long partitionOffset) {
        OffsetsAndMetaData wrapper = new OffsetsAndMetaData(orig.offset(), orig.leaderEpoch(), orig.metadata());
        wrapper.setPartitionOffset(partitionOffset);
        return wrapper;
    }

    public void setPartitionOffset(long offset) {
        this.partitionOffset = offset;
    }

    public long getPartitionOffset() {
        return this.partitionOffset;
    }
}

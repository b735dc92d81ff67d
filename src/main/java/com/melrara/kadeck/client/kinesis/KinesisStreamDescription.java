/*
 * Wraps the AWS SDK description of a Kinesis stream to satisfy the client's StreamDescription
 * interface. toJson flattens it into one JSON object holding the shard list plus name, ARN,
 * retention, encryption type, status and creation time. partitionIds and shards expose the raw
 * shards.
 */
package com.melrara.kadeck.client.kinesis;

import com.melrara.kadeck.client.StreamDescription;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;

import software.amazon.awssdk.services.kinesis.model.Shard;

public class KinesisStreamDescription implements StreamDescription {
    /**
     * A single factory, built with an empty configuration map, is shared by all instances to
     * create builders.
     */
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    private final software.amazon.awssdk.services.kinesis.model.StreamDescription streamDescription;

    public KinesisStreamDescription(software.amazon.awssdk.services.kinesis.model.StreamDescription streamDescription) {
        this.streamDescription = streamDescription;
    }

    public List<Shard> shards() {
        return streamDescription.shards();
    }

    public software.amazon.awssdk.services.kinesis.model.StreamDescription streamDescription() {
        return streamDescription;
    }

    @Override
    public String name() {
        return streamDescription.streamName();
    }

    @Override
    public JsonObject toJson() {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();

        // Shards are added only when the description reports having them, so the "partitions"
        // array may be empty.
        if (streamDescription.hasShards()) {
            // Each shard id is written under both "shardId" and "partition", so readers of either
            // key get the same id.
            streamDescription.shards().forEach(shard ->
                    jsonArrayBuilder.add(jsonFactory.createObjectBuilder()
                            .add("shardId", shard.shardId())
                            .add("partition", shard.shardId())
                            .build()));
        }

        // Retention is written as a whole number of hours and the creation time as epoch
        // milliseconds.
        return jsonFactory.createObjectBuilder()
                .add("partitions", jsonArrayBuilder.build())
                .add("name", name())
                .add("arn", streamDescription.streamARN())
                .add("retentionPeriod", streamDescription.retentionPeriodHours().intValue())
                .add("encryptionType", streamDescription.encryptionTypeAsString())
                .add("status", streamDescription.streamStatusAsString())
                .add("creationTimestamp", streamDescription.streamCreationTimestamp().toEpochMilli())
                .build();
    }

    @Override
    public List<String> partitionIds() {
        // Returns the shard ids in the order the description lists them, the same ids that toJson
        // puts into "partitions".
        return streamDescription.shards().stream()
                .map(Shard::shardId)
                .collect(Collectors.toList());
    }
}

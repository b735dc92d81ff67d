/*
 * Turns a Kafka admin consumer group description and a map of per-partition offset data into one
 * JSON object. toJson writes the group-level fields and hands the members to membersToJson.
 * membersToJson builds one object per member, each holding an array of its assigned topic
 * partitions, and merges in any offset data it finds for a partition. Each call builds new JSON
 * from the two held inputs, so toJson can be called more than once.
 */
package com.melrara.kadeck.client.kafka;

import com.melrara.kadeck.api.consumergroup.model.OffsetsAndMetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.MemberDescription;

/**
 * Serializes a consumer group description together with its member offsets to JSON.
 */
public class ConsumerGroupData {

    /**
     * One factory, built with an empty configuration map, is shared by all instances; every call
     * still creates its own builders from it.
     */
    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    private final ConsumerGroupDescription description;
    private final Map<String, OffsetsAndMetaData> offsetsAndMeta;

    /**
     * Neither argument is checked here. A null description fails only when toJson dereferences it,
     * and the map is read only for members that have assigned partitions.
     */
    public ConsumerGroupData(ConsumerGroupDescription description, Map<String, OffsetsAndMetaData> offsetsAndMeta) {
        this.offsetsAndMeta = offsetsAndMeta;
        this.description = description;
    }

    public JsonObject toJson() {
        JsonObjectBuilder jsonObjectBuilder = jsonFactory.createObjectBuilder();
        jsonObjectBuilder.add("groupid", description.groupId());
        // The state is written as the enum constant's name rather than an object.
        jsonObjectBuilder.add("state", description.state().name());
        jsonObjectBuilder.add("isSimpleConsumerGroup", description.isSimpleConsumerGroup());
        jsonObjectBuilder.add("partitionAssignor", description.partitionAssignor());
        // Host and port are joined into one string, e.g. host "broker1" and port 9092 give
        // "broker1:9092", while the coordinator id is written as a separate number.
        jsonObjectBuilder.add("coordinatorHost", description.coordinator().host() + ":" + description.coordinator().port());
        jsonObjectBuilder.add("coordinatorId", description.coordinator().id());
        // The array builder itself is passed in, and the object builder builds it when it is
        // added.
        jsonObjectBuilder.add("members", membersToJson(description.members(), offsetsAndMeta));
        return jsonObjectBuilder.build();
    }

    private JsonArrayBuilder membersToJson(Collection<MemberDescription> members, Map<String, OffsetsAndMetaData> offsets) {
        JsonArrayBuilder jsonMembers = jsonFactory.createArrayBuilder();
        members.forEach(desc -> {
            JsonObjectBuilder jsonObjectBuilder = jsonFactory.createObjectBuilder();
            jsonObjectBuilder.add("consumerId", desc.consumerId());
            jsonObjectBuilder.add("clientId", desc.clientId());
            jsonObjectBuilder.add("host", desc.host());
            JsonArrayBuilder assignments = jsonFactory.createArrayBuilder();
            // Each assigned partition becomes one object. A member with no assignment still gets
            // an empty "assignments" array.
            desc.assignment().topicPartitions().
                    forEach(topicPartition -> {
                        JsonObjectBuilder partitionBuilder = jsonFactory.createObjectBuilder();
                        partitionBuilder.add("topic", topicPartition.topic());
                        partitionBuilder.add("partition", topicPartition.partition());
                        // offsets are keyed by topic name, "-" and partition number
                        OffsetsAndMetaData offsetAndMetadata = offsets.get(topicPartition.topic() + "-" + topicPartition.partition());
                        // Offsets are optional per partition: e.g. topic "orders", partition 3
                        // looks up key "orders-3", and with no entry only topic and partition are
                        // written.
                        if (offsetAndMetadata != null) {
                            // "offset" and "lastOffset" come from the same map entry, so they
                            // appear together or not at all.
                            partitionBuilder.add("offset", offsetAndMetadata.offset());
                        }
                        if (offsetAndMetadata != null) {
                            partitionBuilder.add("lastOffset", offsetAndMetadata.getPartitionOffset());

                        }
                        assignments.add(partitionBuilder);
                    });
            jsonObjectBuilder.add("assignments", assignments);
            // Members are written in the order the description's member collection iterates.
            jsonMembers.add(jsonObjectBuilder);
        });
        return jsonMembers;
    }
}

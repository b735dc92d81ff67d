/*
 * Wraps a Kafka admin topic description to expose the topic's name, its partition ids as strings,
 * and a JSON rendering. toJson builds one object per partition with its leader, replicas and
 * in-sync replicas. Each broker node is turned into an id/port/host object by nodeToJson, either
 * directly or through nodesToJson for collections. Both helpers are protected, so a subclass can
 * change how nodes are rendered. The wrapped description is also returned unchanged by
 * topicDescription().
 */
package com.melrara.kadeck.client.kafka;

import com.melrara.kadeck.client.StreamDescription;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.Node;

/**
 * Describes a Kafka Topic and its partitions.
 *
 */
public class KafkaStreamDescription implements StreamDescription {

    private static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());
    private final TopicDescription topicDescription;

    public KafkaStreamDescription(TopicDescription topicDescription) {
        this.topicDescription = topicDescription;
    }

    @Override
    public String name() {
        return topicDescription.name();
    }

    @Override
    public JsonObject toJson() {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        // A partition may have no leader; it is then written as JSON null, so nodeToJson never
        // receives null.
        topicDescription.partitions().
                forEach(p ->
                        jsonArrayBuilder.add(jsonFactory.createObjectBuilder()
                                .add("partition", p.partition())
                                .add("isr", nodesToJson(p.isr()))
                                .add("leader", p.leader() == null ? JsonValue.NULL : nodeToJson(p.leader()))
                                .add("replicas", nodesToJson(p.replicas())
                                )
                                .build()));
        // Output shape:
        // {"partitions":[{"partition":0,"isr":[...],"leader":{...},"replicas":[...]}],"name":"orders"},
        // with partitions in the description's order.
        return jsonFactory.createObjectBuilder()
                .add("partitions", jsonArrayBuilder.build())
                .add("name", topicDescription.name())
                .build();
    }

    @Override
    public List<String> partitionIds() {
        // Partition numbers become strings in the description's order, e.g. partitions 0, 1, 2
        // give ["0","1","2"].
        return topicDescription.
                partitions().
                stream().
                map(topicPartitionInfo -> "" + topicPartitionInfo.partition()).
                collect(Collectors.toList());
    }

    public TopicDescription topicDescription() {
        return this.topicDescription;
    }

    /**
     * Outputs every node as JSON Object with host, id, port properties.
     */
    protected JsonArray nodesToJson(Collection<Node> nodes) {
        JsonArrayBuilder jsonArrayBuilder = jsonFactory.createArrayBuilder();
        // Keeps the collection's iteration order, and an empty collection gives an empty array.
        nodes.stream().map(this::nodeToJson).forEach(jsonArrayBuilder::add);
        return jsonArrayBuilder.build();
    }

    /**
     * Outputs node with values host, port, id drawn from params.
     */
    protected JsonValue nodeToJson(Node node) {
        return jsonFactory.createObjectBuilder().
                add("id", node.id()).
                add("port", node.port()).
                add("host", node.host()).
                build();
    }
}

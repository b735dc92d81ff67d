/*
 * Implements the streaming-client operations against a Kafka cluster, answering most requests
 * through callbacks that get a StatusResponse and, on success, the data. Topic, consumer-group and
 * cluster queries each open a short-lived AdminClient from the current serverConfig and mostly
 * wait on its futures for at most the connection timeout. Topic names and descriptions are served
 * from the per-server cache first, then refreshed while progress flags mark the request as
 * running. Records are read in retrieve, where a fresh consumer seeks each partition from the
 * order's limit, time window or reference time, then streams filtered batches until a limit, the
 * hard limit, repeated empty polls or stop() ends it.
 */
package com.melrara.kadeck.client.kafka;

import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.consumergroup.model.OffsetsAndMetaData;
import com.melrara.kadeck.api.message.StreamDataDeserializer;
import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.api.server.NodeConfig;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.client.PairResultHandler;
import com.melrara.kadeck.client.ResultHandler;
import com.melrara.kadeck.client.ResultProvider;
import com.melrara.kadeck.client.ServerCache;
import com.melrara.kadeck.client.StatusResponse;
import com.melrara.kadeck.client.StreamDescription;
import com.melrara.kadeck.client.StreamingClient;
import com.melrara.kadeck.codec.RecordCodec;
import com.melrara.kadeck.processor.ProcessContainer;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.BytesDeserializer;
import org.apache.kafka.common.serialization.BytesSerializer;
import org.apache.kafka.common.utils.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client to interact with a streaming platform.
 */
public class KafkaStreamingClient implements StreamingClient {
    private static final Logger log = LogManager.getLogger(KafkaStreamingClient.class);

    public static final String DATA_FETCH_HARDLIMIT = "DataFetchHardLimit";
    public static final String MAX_RECORDS_PER_POLL = "DataFetchMaxPoll";
    public static final String DATA_FETCH_POLL_TIMEOUT = "DataFetchPollTimeout";
    // number of empty polls tolerated before a non-live consumption is aborted
    private static final long MAX_RETRIES = 5;

    /**
     * Not final because setConnection swaps it; every admin client, producer and consumer is built
     * from whatever value it holds when that call starts.
     */
    private ServerConfig serverConfig;
    private final String identity;
    /**
     * Read once in the constructor and passed by createConsumer as the records-per-poll cap, so it
     * keeps its first value for the client's lifetime.
     */
    private final int maxPoll;
    /**
     * Looked up once in the constructor by the server id; holds the cached topic names and
     * descriptions together with their update and progress flags.
     */
    private final ServerCache cache;

    private static final Map<String, KafkaConsumer<Bytes, Bytes>> consumerCache = new HashMap<>();
    private static final Object lock = new Object();

    /**
     * identity also builds the producer and consumer client ids and selects the codecs used by
     * publish.
     */
    public KafkaStreamingClient(ServerConfig serverConfig, String identity) {
        this.serverConfig = serverConfig;
        this.identity = identity;
        this.cache = ServerCache.getCache(serverConfig.getId());
        this.maxPoll = maxRecordsPerPoll();
    }

    /**
     * Get details of the connected kafka server.
     *
     * @param responseHandler for the query result.
     */
    @Override
    public void serverDetails(PairResultHandler<StatusResponse, Optional<JsonObject>> responseHandler) {
        // Names the step in progress; every catch block puts it into its message, so a failure
        // while listing groups reports "Could not complete ListConsumerGroups action".
        AtomicReference<String> state = new AtomicReference<>("Init");
        int connectionTimeout = this.connectionTimeout();

        JsonObjectBuilder serverDetails = jsonFactory.createObjectBuilder();
        JsonArrayBuilder clusterNodes = jsonFactory.createArrayBuilder();

        // Each handled path sets it: DONE after all checks, WARN when only the optional checks
        // fail, FATAL when the basic checks fail.
        StatusResponse statusResponse = null;

        log.debug("Creating adminClient with {}", this.serverConfig.toJson(false).build().toString());
        // Outer try: a failure in listing topics, describing one topic or listing groups ends as
        // FATAL and the handler gets no details; the admin client is closed on every exit.
        try (AdminClient adminClient = AdminClient.create(this.serverConfig.toKafkaProperties(new Properties()))) {
            log.debug("Got client.");
            // retrieve EXPECTED topics
            state.set("ListTopics");
            log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
            // listInternal(true) counts internal topics too, and the listing waits at most
            // connectionTimeout ms.
            Collection<TopicListing> topicListings = adminClient.listTopics(
                    new ListTopicsOptions().timeoutMs(connectionTimeout).listInternal(true)).listings()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS);
            int topicCount = topicListings.size();

            // describe first accessible topic to check for possible DESCRIBE ACL restrictions
            state.set("DescribeTopics");
            log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());

            // With no topics nothing can be described, so the describe permission stays untested
            // and the case is only logged.
            if (topicListings.isEmpty()) {
                log.info("Cannot check for DescribeTopics right: no topics available to test.");
            } else {
                TopicListing next = topicListings.iterator().next();
                // Describes just the first listed topic; a denial comes back as an
                // ExecutionException and lands in the outer FATAL catch. This get() takes no
                // timeout argument.
                adminClient.describeTopics(Collections.singleton(
                        next.name()))
                        .all().get();
            }

            // retrieve EXPECTED consumer groups
            state.set("ListConsumerGroups");
            log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
            Collection<ConsumerGroupListing> consumerGroupListings =
                    adminClient.listConsumerGroups().all().get(connectionTimeout, TimeUnit.MILLISECONDS);
            int consumerGroupCount = consumerGroupListings.size();

            // The counts are added before the optional checks, so a WARN result still carries
            // topics and consumers.
            serverDetails
                .add("topics", topicCount)
                .add("consumers", consumerGroupCount);

            // for the rest: log errors but just continue
            try {
                // Inner try: from here on a failure only lowers the result to WARN and the details
                // gathered so far are still returned; configs is added only when every step below
                // succeeds.
                log.debug("{} {}: {}", "Optional data", this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
                // get another consumer group description to check for possible DESCRIBE CONSUMER_GROUP restrictions
                state.set("DescribeConsumerGroups");
                log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
                // Describes one arbitrary group to test the describe right; the empty-string
                // fallback of orElse is not reached because the list was checked as non-empty.
                if (!consumerGroupListings.isEmpty()) {
                    DescribeConsumerGroupsResult describeConsumerGroupsResult =
                            adminClient.describeConsumerGroups(Collections.singleton(
                            consumerGroupListings.stream().map(ConsumerGroupListing::groupId).findAny().orElse("")));
                    describeConsumerGroupsResult.all().get();
                } else {
                    log.info("Cannot check for DescribeConsumerGroup right: no consumer group avaiable to test.");
                }

                // get information about cluster details
                state.set("DescribeCluster");
                log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
                // An empty node list is only logged; the config lookup then runs with an empty
                // resource set.
                Collection<Node> nodes = adminClient.describeCluster().nodes()
                        .get(connectionTimeout, TimeUnit.MILLISECONDS);
                if (nodes.isEmpty()) log.error("No nodes");

                // One BROKER resource per node id, so describeConfigs returns each broker's
                // configuration; the set drops repeated ids.
                Set<ConfigResource> resources = nodes.stream()
                        .map(node -> new ConfigResource(ConfigResource.Type.BROKER, node.idString()))
                        .collect(Collectors.toSet());
                state.set("DescribeConfigs");
                log.debug("{} {}: {}", state.get(), this.serverConfig.getName(),  this.serverConfig.getAddressDescription());
                Map<ConfigResource, Config> configs =
                        adminClient.describeConfigs(resources).all()
                                .get(connectionTimeout, TimeUnit.MILLISECONDS);
                // Each broker configuration becomes a NodeConfig JSON object in clusterNodes, in
                // the map's iteration order.
                configs.entrySet().stream()
                        .map(entry -> new NodeConfig(entry.getKey(), entry.getValue()))
                        .forEach(nodeConfig -> clusterNodes.add(nodeConfig.asJsonObject()));
                serverDetails.add("configs", clusterNodes);

                // Reached only when every optional step finished; this is the single DONE outcome.
                statusResponse = new StatusResponse("Connection established",
                        "All connection checks were successfully completed.", StatusResponse.TYPE.DONE);

            } catch (InterruptedException | RuntimeException | ExecutionException e) {
                // Interruptions, runtime errors and failed futures in the optional part give a
                // WARN that names the failed step and adds the root-cause message.
                log.error("Error, but try to continue", e);

                statusResponse = new StatusResponse("Not all functionality is available",
                        String.format("Could not complete %s action: you can try to continue with limited functionality. \n\n%s",
                                state.get(), ExceptionUtils.getRootCauseMessage(e)),
                        "Make sure that your user has full access rights and verify the connection details.", StatusResponse.TYPE.WARN);
            } catch (TimeoutException e) {
                // Timeouts in the optional part are kept apart so the title names the step, e.g.
                // "Timeout during DescribeCluster action".
                log.error("Error, but try to continue", e);

                statusResponse = new StatusResponse(String.format("Timeout during %s action", state.get()),
                        String.format("Could not complete %s action: you can try to continue. \n\n%s",
                                state.get(),
                                ExceptionUtils.getRootCauseMessage(e)),
                        "Make sure that your user has full access rights and increase the connection timeout. A timeout can also indicate incorrect connection details.", StatusResponse.TYPE.WARN);
            }
        } catch (InterruptedException | RuntimeException | ExecutionException e) {
            // Failures of client creation or of the basic checks are FATAL; the handler then gets
            // no details.
            log.error("Error during connection setup", e);

            statusResponse = new StatusResponse("Error during connection setup",
                    String.format("Could not complete %s action: connection could not be established. \n\n%s", state.get(), ExceptionUtils.getRootCauseMessage(e)),
                    "Make sure that your user has full access rights and verify the connection details.", StatusResponse.TYPE.FATAL);
        } catch (TimeoutException e) {
            // Timeouts in the basic checks are FATAL as well, but the advice points at a longer
            // connection timeout and reachability.
            log.error("Error during connection setup", e);

            statusResponse = new StatusResponse("Timeout during connection setup",
                        String.format("Could not complete %s action: connection could not be established. \n\n%s", state.get(), ExceptionUtils.getRootCauseMessage(e)),
                    "Try increasing the connection timeout and make sure the server is reachable. A timeout can also indicate incorrect connection details.", StatusResponse.TYPE.FATAL);
        }

        // FATAL yields an empty Optional; DONE and WARN both deliver the built details, which lack
        // configs in the WARN case.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            responseHandler.onResult(statusResponse, Optional.empty());
        } else {
            responseHandler.onResult(statusResponse, Optional.of(serverDetails.build()));
        }
    }

    /**
     * Get all topic names.
     *
     * @param resultHandler Gets a list of the topic names.
     */
    @Override
    public void topics(PairResultHandler<StatusResponse, Optional<List<String>>> resultHandler) {
        // try cache first
        Optional<List<String>> cachedTopics = cache.topics();
        // Cached names go out at once; the caller's handler is then swapped for a no-op so it is
        // called only once, and a refresh, if the cache asks for one, only updates the cache.
        if (cachedTopics.isPresent()) {
            resultHandler.onResult(
                    new StatusResponse("All topics retrieved (Cache)", "All topics were successfully retrieved.", StatusResponse.TYPE.DONE),
                    cachedTopics);
            // replace the handler with a no-op after providing the cached data
            resultHandler = (statusResponse, result1) -> {
            };

            // exit if no update is needed
            if (!cache.topicsNeedUpdate())  {
                log.debug("Topics: No cache update needed.");
                return;
            } else log.debug("Topic: Updating cache.");
        }

        // set flag: topic request is in progress and ALL readers should hold on for it
        cache.setTopicProgress(true);
        int connectionTimeout = this.connectionTimeout();
        // Stays empty when the request fails; it reaches the cache only on success.
        List<String> topics = new ArrayList<>();
        StatusResponse statusResponse;
        try (AdminClient adminClient = AdminClient.create((this.serverConfig.toKafkaProperties(new Properties())))) {
            ListTopicsOptions options = new ListTopicsOptions();
            // Internal topics are included, matching the topic count in serverDetails.
            options.listInternal(true);

            log.debug("Retrieving topics from {} ", this.serverConfig.getAddressDescription());

            // Keeps only the names, in the order the listings come back, waiting at most
            // connectionTimeout ms.
            topics = adminClient.listTopics(options)
                    .listings()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS).stream()
                    .map(TopicListing::name)
                    .collect(Collectors.toList());

            statusResponse = new StatusResponse("All topics retrieved", "All topics were successfully retrieved.", StatusResponse.TYPE.DONE);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Only the checked exceptions are caught here; the finally block still clears the
            // progress flag when an unchecked one leaves the method.
            log.error("Error while retrieving topics", e);

            statusResponse = new StatusResponse("Error while retrieving topics",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    StatusResponse.TYPE.FATAL);
        } finally {
            // reset flag: topic request is done
            cache.setTopicProgress(false);
        }

        // A failed refresh leaves the cache as it was; success replaces the cached list first and
        // then notifies the handler, which is the no-op when cached names were already sent.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse, Optional.empty());
        } else {
            cache.setTopics(topics);
            resultHandler.onResult(statusResponse, Optional.of(topics));
        }
    }

    /**
     * Retrieve details about all topics.
     *
     * @param topicsProvider gets all topic names (wrpaped in {@code ResultProvider}).
     * @param resultHandler gets the detailed description of the topics.
     */
    @Override
    public void describeTopics(ResultProvider<PairResultHandler<StatusResponse, Optional<List<String>>>> topicsProvider,
                               PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {

        // The provider hands over topic names through a callback; the details request runs inside
        // it, so it only starts once names arrive.
        topicsProvider.provide((statusResponse, result) -> {
            log.debug(statusResponse.toString());
            // An empty result or a FATAL status is passed on with the provider's own status and no
            // descriptions.
            if (result.isEmpty() || statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                // forward unchanged information
                resultHandler.onResult(statusResponse, Optional.empty());
            } else {
                // invoke method to retrieve topic details with result from topics()
                describeTopics(result.get(), resultHandler);
            }
        });
    }

    /**
     * Get descriptions of all topics.
     *
     * @param resultHandler gets all topic descriptions.
     */
    @Override
    public void describeAllTopics(PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {
        // try cache first
        Optional<List<StreamDescription>> optionalStreamDescriptions = cache.topicDescription();
        // Same pattern as topics(): cached descriptions go out first, the handler becomes a no-op,
        // and the method returns unless the cache asks for an update.
        if (optionalStreamDescriptions.isPresent()) {
            resultHandler.onResult(
                    new StatusResponse("All topics described (Cache)", "All topics were successfully described.", StatusResponse.TYPE.DONE),
                    optionalStreamDescriptions);
            // replace the handler with a no-op after providing the cached data
            resultHandler = (statusResponse, result1) -> {
            };

            // exit if no update is needed
            if (!cache.topicDescriptionsNeedUpdate())  {
                log.debug("TopicDescription: No cache update needed.");
                return;
            } else log.debug("TopicDescription: Updating cache.");
        }

        // set flag: topic description request is in progress and ALL readers should hold on for it
        cache.setTopicDescriptionProgress(true);
        // Effectively final copy so the lambdas below capture the handler that may have been
        // replaced above.
        PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> finalResultHandler = resultHandler;
        // The callback runs once for this request, with either cached or freshly listed names,
        // since topics() swaps its own handler after a cache hit.
        topics((statusResponse, result) -> {
            log.debug(statusResponse.toString());
            // The description-progress flag has to be cleared here, because describeTopics(List,
            // ...), which clears it in its finally block, is not called on this path.
            if (result.isEmpty() || statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                // reset flag: topic descriptions couldn't be retrieved - done
                cache.setTopicDescriptionProgress(false);
                finalResultHandler.onResult(statusResponse, Optional.empty());
            } else {
                // invoke method to retrieve topic details with result from topics(); only this
                // description of all topics fills the cache
                describeTopics(result.get(), (describeStatus, descriptions) -> {
                    // Only successful descriptions are cached; a failed describe leaves the old
                    // cache entry in place.
                    descriptions.ifPresent(cache::setTopicDescription);
                    finalResultHandler.onResult(describeStatus, descriptions);
                });
            }
        });
    }

    /**
     * Return detailed information about the given topics.
     *
     * @param topics the names of the requested topics.
     * @param resultHandler gets detailed information about the topics.
     */
    @Override
    public void describeTopics(List<String> topics, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {
        int connectionTimeout = this.connectionTimeout();
        StatusResponse statusResponse;
        List<StreamDescription> streamDescriptions = new ArrayList<>();
        // All named topics are described in one admin call; if any name fails, the combined future
        // fails and the whole result becomes FATAL.
        try (AdminClient adminClient = AdminClient.create((this.serverConfig.toKafkaProperties(new Properties())))) {
            // Takes the values of the name-to-description map and wraps each as
            // KafkaStreamDescription, so the order follows the map, not the input list.
            streamDescriptions = new ArrayList<>(adminClient
                    .describeTopics(topics)
                    .all()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS)
                    .values())
                    .stream()
                    .map(KafkaStreamDescription::new)
                    .collect(Collectors.toList());
            statusResponse = new StatusResponse("All topics described", "All topics were successfully described.", StatusResponse.TYPE.DONE);
        } catch (ExecutionException | InterruptedException e) {
            log.error("Error while describing topics", e);

            statusResponse = new StatusResponse("Error while describing topics",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    StatusResponse.TYPE.FATAL);
        } catch (TimeoutException e) {
            log.error("Timeout while describing topics", e);

            statusResponse = new StatusResponse("Timeout while describing topics",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    "Try increasing the connection timeout and make sure the server is reachable.",
                    StatusResponse.TYPE.FATAL);
        } finally {
            // reset flag: topic description request is done
            cache.setTopicDescriptionProgress(false);
        }

        // Both failure kinds are FATAL and give no list; the finally block above has already
        // cleared the description-progress flag for every caller, including records() and the
        // provider-based describeTopics.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse, Optional.empty());
        } else {
            resultHandler.onResult(statusResponse, Optional.of(streamDescriptions));
        }
    }

    /**
     * Get the data of a topic.
     *
     * @param jsonRequest configuration for what and how data should be retrieved
     * @param topic the name of the topic
     * @param dataHandler gets the record data of the topic.
     */
    @Override
    public void records(JsonObject jsonRequest, String topic, PairResultHandler<Optional<StatusResponse>,
            Optional<List<JsonObject>>> dataHandler) {

        // Builds the consumption order from the request JSON; the rest of this method only fills
        // in the limit and partition data.
        ConsumptionOrder order = ConsumptionOrder.fromJson(jsonRequest);
        // The limit is clamped to fetchMaxRecords: a request for 5000 with a maximum of 1000
        // becomes 1000, and a request with no limit also gets 1000.
        order.setLimit(order.hasLimit() ? Math.min(order.limit(), this.fetchMaxRecords()) : this.fetchMaxRecords());

        // get details about topic partitions if not already provided
        if (!order.hasPartitionInformation()) {
            // Partitions are found with a one-topic describe, and retrieve then runs inside its
            // callback.
            describeTopics(Collections.singletonList(topic), (status, result) -> {
                // Describe failures reach the data handler as its status, with no records.
                if (result.isEmpty() || status.getType() == StatusResponse.TYPE.FATAL) {
                    dataHandler.onResult(Optional.of(status), Optional.empty());
                } else {
                    List<StreamDescription> streamDescriptions = result.get();
                    // An empty description list is reported as FATAL instead of reading nothing.
                    if (streamDescriptions.size() < 1) {
                        StatusResponse res = new StatusResponse("Error while describing topics",
                                        "The topic description for this topic was empty.",
                                        StatusResponse.TYPE.FATAL);
                        dataHandler.onResult(Optional.of(res), Optional.empty());
                    } else {
                        // The cast holds because the list-based describeTopics maps every
                        // description to KafkaStreamDescription.
                        KafkaStreamDescription streamDescription = (KafkaStreamDescription) streamDescriptions.get(0);
                        // Adds the topic's partitions to the order so retrieve can build one
                        // TopicPartition per partition offset.
                        order.addPartitionInformation(streamDescription.topicDescription());
                        retrieve(order, topic, dataHandler);
                    }
                }
            });
        } else {
            // Partition information already in the request skips the describe round trip.
            retrieve(order, topic, dataHandler);
        }
    }

    /**
     * Get all Consumer on a specific topic.
     *
     * @param topic the topic to describe the consumer of.
     * @param resultHandler the consumer groups and their offsets for a topic.
     */
    @Override
    public void consumers(String topic, PairResultHandler<StatusResponse, Optional<JsonObject>> resultHandler) {
        int connectionTimeout = this.connectionTimeout();
        JsonObjectBuilder response = jsonFactory.createObjectBuilder();
        StatusResponse statusResponse;
        // One admin client serves every step; any throwable, runtime errors included, ends as
        // FATAL with no JSON.
        try (AdminClient adminClient = AdminClient.create((this.serverConfig.toKafkaProperties(new Properties())))) {
            // Every group of the cluster is listed and described; the next statement keeps only
            // groups with a member currently assigned a partition of this topic, so groups without
            // active members are left out even when they hold committed offsets for it.
            Collection<ConsumerGroupListing> cgListing = adminClient.listConsumerGroups().all()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS);
            // This get() takes no timeout argument, unlike the listing above.
            Map<String, ConsumerGroupDescription> cgDescription = adminClient.describeConsumerGroups(
                    cgListing.stream().map(ConsumerGroupListing::groupId).collect(Collectors.toList())).all().get();

            // get consumer groups only for the selected topic
            List<Map.Entry<String, ConsumerGroupDescription>> cgDescriptionForTopic =
                    cgDescription.entrySet().stream()
                            .filter(entry -> entry.getValue().members().stream()
                                    .anyMatch(memberDescription -> memberDescription.assignment().topicPartitions()
                                            .stream().anyMatch(topicPartition -> topicPartition.topic().equals(topic))))
                            .collect(Collectors.toList());

            // retrieve all partitions of the given topic
            List<TopicPartitionInfo> partitions = adminClient
                    .describeTopics(Collections.singleton(topic)).all()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS).get(topic).partitions();
            // Partition number to end offset, or null when the lookup fails; later code treats
            // null as unknown offsets.
            Map<Integer, Long> offsets = getOffsets(topic, partitions);

            // Group id to a map keyed by "topic-partition"; a group whose offset lookup fails gets
            // no entry.
            HashMap<String, Map<String, OffsetsAndMetaData>> offsetsByGroupId = new HashMap<>();

            // get offset for each consumer group
            cgDescriptionForTopic.forEach(entry -> {
                // Each group's lookup is guarded on its own, so one failing group is logged and
                // the others still get their offsets.
                try {
                    Map<String, OffsetsAndMetaData> topicPartitionOffsetAndMetadataMap = new HashMap<>();

                    // Returns the group's committed offsets for every topic it consumes, not only
                    // the requested one.
                    Map<TopicPartition, OffsetAndMetadata> map =
                            adminClient.listConsumerGroupOffsets(entry.getValue().groupId())
                            .partitionsToOffsetAndMetadata().get(connectionTimeout, TimeUnit.MILLISECONDS);

                    map.forEach((topicPartition, offsetAndMetadata) -> {
                        // -1 marks an unknown end offset: the lookup failed, the partition belongs
                        // to another topic, or it is not in offsets.
                        long partitionOffset = -1;
                        if (offsets != null && topicPartition.topic().equals(topic) &&
                                offsets.containsKey(topicPartition.partition())) {
                            partitionOffset = offsets.get(topicPartition.partition());
                        }
                        // The key joins topic name and partition number with "-": topic "orders",
                        // partition 3 gives "orders-3".
                        topicPartitionOffsetAndMetadataMap.put(topicPartition.topic() + "-" + topicPartition.partition(),
                                OffsetsAndMetaData.wrap(offsetAndMetadata, partitionOffset));
                    });
                    offsetsByGroupId.put(entry.getValue().groupId(), topicPartitionOffsetAndMetadataMap);
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    log.error("An error occurred while trying to fetch consumer groups.", e);
                }
            });

            JsonArrayBuilder consumerGroupsJson = jsonFactory.createArrayBuilder();

            // ConsumerGroupData receives null offsets for a group whose lookup failed.
            for (Map.Entry<String, ConsumerGroupDescription> entry : cgDescriptionForTopic) {
                consumerGroupsJson.add(new ConsumerGroupData(
                        entry.getValue(),
                        offsetsByGroupId.get(entry.getValue().groupId())).toJson());
            }
            // Maps each partition number, as a string key such as "0", to its end offset; stays
            // empty when offsets is null.
            JsonObjectBuilder partitionOffsets = jsonFactory.createObjectBuilder();
            if (offsets != null) {
                offsets.entrySet().forEach(entry -> partitionOffsets.add(entry.getKey().toString(), entry.getValue()));
            }
            response.add("consumerGroups", consumerGroupsJson);
            response.add("partitionOffsets", partitionOffsets);

            statusResponse = new StatusResponse("All consumers retrieved", "All consumers were successfully retrieved.", StatusResponse.TYPE.DONE);
        } catch (Throwable e) {
            log.error("Error while retrieving consumers", e);

            statusResponse = new StatusResponse("Error while retrieving consumers",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    StatusResponse.TYPE.FATAL);
        }

        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse, Optional.empty());
        } else {
            resultHandler.onResult(statusResponse, Optional.of(response.build()));
        }
    }

    /**
     * Delete a topic from the cluster.
     *
     * @param name the name of the topic to be deleted.
     * @param resultHandler executed after topic deletion with the result.
     */
    @Override
    public void deleteTopic(String name, ResultHandler<StatusResponse> resultHandler) {
        int connectionTimeout = this.connectionTimeout();
        StatusResponse statusResponse;
        try (AdminClient adminClient = AdminClient.create(this.serverConfig.toKafkaProperties(new Properties()))) {
            adminClient.deleteTopics(Collections.singleton(name)).all()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS);
            statusResponse = new StatusResponse("Topic deleted", "The topic was successfully deleted.", StatusResponse.TYPE.DONE);
        } catch (InterruptedException | ExecutionException e) {
            log.error("Error while deleting topic " + name, e);

            statusResponse = new StatusResponse("Error while deleting topic",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    StatusResponse.TYPE.FATAL);
        } catch (TimeoutException e) {
            log.error("Timeout while deleting topic " + name, e);

            statusResponse = new StatusResponse("Timeout while deleting topic",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    "Try increasing the connection timeout and make sure the server is reachable.",
                    StatusResponse.TYPE.FATAL);
        }

        // A failed delete is reported at once and the cache is kept.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse);
        } else {
            // reset cache
            cache.setTopicDescription(null);
            cache.setTopics(null);

            // Both cache entries were cleared, then describeAllTopics refills them; the caller
            // gets the delete status only after that call returns, and the refresh's own status is
            // dropped.
            StatusResponse finalStatusResponse = statusResponse;
            describeAllTopics((status, result) -> resultHandler.onResult(finalStatusResponse));
        }
    }

    /**
     * Create a new topic on the cluster.
     *
     * @param data the configuration of the new topic.
     * @param resultHandler executed after topic creation with the result.
     */
    @Override
    public void createTopic(JsonObject data, ResultHandler<StatusResponse> resultHandler) {
        int connectionTimeout = this.connectionTimeout();
        // name, partitions and replicas must be present with the right JSON types; the javax.json
        // getters throw otherwise, before any admin call and outside the try, so the handler is
        // not called.
        NewTopic newTopic = new NewTopic(
                data.getString("name"),
                data.getInt("partitions"),
                (Integer.valueOf(data.getInt("replicas")).shortValue())
        );
        // getJsonArray gives null for a missing key, so configs are optional; each entry needs
        // string fields key and value, and a repeated key keeps its last value.
        if(data.getJsonArray("configs") != null) {
            HashMap<String, String> configs = new HashMap<>();
            data.getJsonArray("configs").stream().map(JsonValue::asJsonObject)
                    .forEach(entry -> {
                        configs.put(entry.getString("key"), entry.getString("value"));
                    });
            newTopic.configs(configs);
            // Logs the configs joined as {key=value, key=value}.
            log.debug("Creating topic {} with configs: {}", newTopic.name(), newTopic.configs().keySet().stream()
                    .map(key -> key + "=" + newTopic.configs().get(key))
                    .collect(Collectors.joining(", ", "{", "}")));
        } else {
            log.debug("Creating topic {} with no configs.", newTopic.name());
        }

        StatusResponse statusResponse;
        try (AdminClient adminClient = AdminClient.create(this.serverConfig.toKafkaProperties(new Properties()))) {
            adminClient.createTopics(Collections.singleton(newTopic)).all()
                    .get(connectionTimeout, TimeUnit.MILLISECONDS);
            statusResponse = new StatusResponse("Topic created", "The topic was successfully created.", StatusResponse.TYPE.DONE);
        } catch (InterruptedException | ExecutionException e) {
            log.error("Error while creating topic " + newTopic.name(), e);

            statusResponse = new StatusResponse("Error while creating topic",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    StatusResponse.TYPE.FATAL);
        } catch (TimeoutException e) {
            log.error("Timeout while creating topic " + newTopic.name(), e);

            statusResponse = new StatusResponse("Timeout while creating topic",
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)),
                    "Try increasing the connection timeout and make sure the server is reachable.",
                    StatusResponse.TYPE.FATAL);
        }

        // On success the cache is cleared and refilled through describeAllTopics before the caller
        // hears of it, as in deleteTopic.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse);
        } else {
            cache.setTopicDescription(null);
            cache.setTopics(null);

            StatusResponse finalStatusResponse = statusResponse;
            describeAllTopics((status, result) -> resultHandler.onResult(finalStatusResponse));
        }
    }

    /**
     * Set the configuration for the client to connect to.
     *
     * @param connectionInfo the configuration for accessing the kafka server.
     * @return the client configured for the given kafka server.
     */
    @Override
    public StreamingClient setConnection(ServerConfig connectionInfo) {
        // Only serverConfig changes; identity, maxPoll and the cache chosen in the constructor
        // stay as they were. Returning this allows chaining.
        this.serverConfig = connectionInfo;

        return this;
    }

    /**
     * Puts the given records in the specified topic
     *
     * @param ingestionOrder Order with the records to ingest.
     * @param topic          the topic to publish the records to.
     * @param resultHandler  returns if send successful or why failure happened.
     */
    @Override
    public void publish(IngestionOrder ingestionOrder, String topic, ResultHandler<StatusResponse> resultHandler) {
        // The codecs are those registered for this identity; their ids are matched below without
        // regard to case.
        Collection<RecordCodec> codecs = new CodecRepository().getAllByIdentity(identity).values();

        StatusResponse statusResponse;
        try (KafkaProducer<Bytes, Bytes> kafkaProducer = createProducer()) {
            // First codec whose id equals the order's key decoder name, or null when none matches.
            RecordCodec keyDecoder = codecs.stream()
                    .filter(recordDecoder -> recordDecoder.id().equalsIgnoreCase(ingestionOrder.getKeyDecoder()))
                    .findFirst()
                    .orElse(null);
            RecordCodec valueDecoder = codecs.stream()
                    .filter(recordDecoder -> recordDecoder.id().equalsIgnoreCase(ingestionOrder.getValueDecoder()))
                    .findFirst()
                    .orElse(null);

            log.debug("Sending message with valueDecoder {} and keyDecoder {}", valueDecoder, keyDecoder);

            // prepareEncoding runs with the codec properties and topic before any record is
            // encoded; when key and value name the same codec it runs twice on it.
            if (keyDecoder != null) keyDecoder.prepareEncoding(this.serverConfig.toCodecProperties(), topic);
            if (valueDecoder != null) valueDecoder.prepareEncoding(this.serverConfig.toCodecProperties(), topic);

            // Records are sent one at a time in list order, and each send blocks on get() until
            // the broker acknowledges it.
            ingestionOrder.records.forEach(rec -> {
                // Meta is copied into fresh Properties for each record, so entries of one record
                // never reach the next.
                Properties keyMeta = new Properties();
                if (rec.hasKeyMeta()) keyMeta.putAll(rec.getKeyMeta());
                Properties valueMeta = new Properties();
                if (rec.hasValueMeta()) valueMeta.putAll(rec.getValueMeta());

                // Without a matching codec the encoded key or value is null.
                byte[] key = keyDecoder != null ?
                        keyDecoder.encodeKey(topic, ingestionOrder.getPartition(), rec.getKey(), keyMeta) : null;
                byte[] value = valueDecoder != null ?
                        valueDecoder.encodeValue(topic, ingestionOrder.getPartition(), rec.getValue(), valueMeta) : null;

                log.info("Sending message to topic {}-{}", ingestionOrder.getTopic(), ingestionOrder.getPartition());

                try {
                    // A negative partition means none, leaving the choice to the producer; the
                    // timestamp is the send time, and hasKey and hasValue decide whether key and
                    // value are set at all.
                    kafkaProducer.send(
                        new ProducerRecord<>(
                            topic,
                            ingestionOrder.getPartition() < 0 ? null : ingestionOrder.getPartition(),
                            System.currentTimeMillis(),
                            ingestionOrder.hasKey() ? new Bytes(key) : null,
                            ingestionOrder.hasValue() ? new Bytes(value) : null,
                            rec.hasHeaders() ? headers(rec.getHeaders()) : null
                        )
                    ).get();
                } catch (InterruptedException | ExecutionException e) {
                    log.error("Error while publishing messages to " + topic, e);

                    // Rethrowing stops the forEach at the first failed record; records sent before
                    // it stay published, and the outer catch turns the failure into FATAL.
                    throw new RuntimeException(e.getMessage(), e.getCause());
                }
            });

            // Each send was already awaited; flush runs once more before the try block closes the
            // producer.
            kafkaProducer.flush();

            statusResponse = new StatusResponse("Records published", "All records were successfully published to the topic " + topic, StatusResponse.TYPE.DONE);
        } catch (Exception e) {
            // Any exception, codec errors included, gives FATAL with an empty advice text.
            log.error("Error while publishing messages to " + topic, e);

            statusResponse = new StatusResponse("Error while publishing messages to " + topic,
                    String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)), "",
                    StatusResponse.TYPE.FATAL);
        }

        // Both outcomes hand the status to the handler unchanged.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse);
        } else {
            resultHandler.onResult(statusResponse);
        }
    }

    /**
     * Turns each ingestion header into a Kafka RecordHeader with the same key and value, keeping
     * list order.
     */
    public Iterable<Header> headers(List<IngestionOrder.RecordHeader> recordHeaders) {
        return recordHeaders
                .stream()
                .map(recordHeader -> new RecordHeader(recordHeader.getKey(), recordHeader.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Creates a kafka producer with the current server config.
     *
     * @return a new kafka producer
     */
    private KafkaProducer<Bytes, Bytes> createProducer() {
        // Built fresh for each publish from the current serverConfig.
        Properties properties = this.serverConfig.toKafkaProperties(new Properties());

        // always acknowledge on delivery
        properties.put(ProducerConfig.ACKS_CONFIG, "all");
        // Client id is a fixed prefix plus the identity with hyphens removed; identity "a1-b2"
        // ends in "a1b2".
        properties.put(ProducerConfig.CLIENT_ID_CONFIG, String.format("kadeck-%s", this.identity.replace("-", "")));
        // Keys and values are already encoded by codecs, so the producer passes raw Bytes through.
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, BytesSerializer.class.getName());
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, BytesSerializer.class.getName());

        // A separate Properties used only for the log line; when SASL is configured, its JAAS
        // entry there is replaced by asterisks.
        Properties masked = new Properties(properties);
        if (this.serverConfig.hasSaslConfig())
            masked.put("sasl.jaas.config", "*********");

        log.info("Created producer with settings {}", masked.toString());

        return new KafkaProducer<>(properties);
    }

    @Override
    public void stop() {
        log.debug("Force stop - stopping consumption.");
        // Only sets the flag; the retrieve loop sees it at its next check, ends, and closes the
        // consumer as usual. retrieve clears the flag when it starts, so a stop issued before a
        // read has no effect on it.
        stop.set(true);
    }

    /**
     * Shared by stop() and retrieve(); as an AtomicBoolean, a set from another thread is visible
     * to the polling loop.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * Consumer of the read in progress; retrieve replaces it on each call and closes it in its
     * finally block.
     */
    private KafkaConsumer<Bytes, Bytes> kafkaConsumer;

    private void retrieve(ConsumptionOrder consumptionOrder,
                          String topic,
                          PairResultHandler<Optional<StatusResponse>, Optional<List<JsonObject>>> resultHandler) {
        // Clears any earlier stop request so this read can run.
        stop.set(false);
        StreamDataDeserializer streamDataDeserializer = new StreamDataDeserializer(serverConfig, topic, identity);

        // Filters and processors from the order are applied to each polled batch; init runs before
        // reading and shutdown runs in the finally block.
        var processContainer = ProcessContainer.builder()
                .withAttributeFilters(consumptionOrder.attributeFilters())
                .withExpressionFilter(consumptionOrder.expressionFilter())
                .withRecordProcessors(consumptionOrder.recordProcessors())
                .build();
        processContainer.init();

        // A new consumer for each read, with partitions assigned by hand rather than subscribed,
        // so no group rebalance is involved.
        this.kafkaConsumer = createConsumer();

        StatusResponse statusResponse;
        try {
            // One TopicPartition per partition offset in the order.
            List<TopicPartition> topicPartitions = consumptionOrder.partitionOffsets().stream()
                    .map(partitionOffset -> new TopicPartition(topic, partitionOffset.partition()))
                    .collect(Collectors.toList());

            kafkaConsumer.assign(topicPartitions);
            // Beginning is the first stored offset; ending is the next offset to be written, so
            // the last record sits at ending - 1.
            Map<TopicPartition, Long> beginnings = kafkaConsumer.beginningOffsets(topicPartitions);
            Map<TopicPartition, Long> endings = kafkaConsumer.endOffsets(topicPartitions);

            Map<TopicPartition, Long> maxAvailable = new HashMap<>();
            Map<TopicPartition, Long> currentPosition = new HashMap<>();

            // fetch offsets for time-related calculations
            Map<TopicPartition, OffsetAndTimestamp> offsetForTimes;
            if (consumptionOrder.hasLimitTimeWindow()) {
                // The window ends at the reference time if one is given, else now: with now at
                // 1,000,000 ms and a 60,000 ms window, the lookup time is 940,000.
                long base = consumptionOrder.hasReferenceTime() ? consumptionOrder.referenceTime() : System.currentTimeMillis();
                long timeWindow = consumptionOrder.limitTimeWindowInMS();

                // offsetsForTimes maps each partition to the earliest offset whose timestamp is at
                // or after the lookup time, or to null when there is none.
                offsetForTimes = kafkaConsumer.offsetsForTimes(topicPartitions.stream()
                        .collect(Collectors.toMap(o -> o, o -> base - timeWindow)));
            } else offsetForTimes = null;

            Map<TopicPartition, OffsetAndTimestamp> offsetForReferenceTime;
            if (consumptionOrder.hasReferenceTime()) {
                // fetch offsets for reference time - exact match
                offsetForReferenceTime = kafkaConsumer.offsetsForTimes(topicPartitions.stream()
                        .collect(Collectors.toMap(o -> o, o -> consumptionOrder.referenceTime() - 1)));
                log.debug("[Consumption pre-processing] Retrieved {} offsets for reference time.", offsetForReferenceTime.size());
            } else offsetForReferenceTime = null;

            consumptionOrder.partitionOffsets().forEach(partitionOffset -> {
                TopicPartition topicPartition = new TopicPartition(topic, partitionOffset.partition());
                // Live reads start at the end and wait for new records; -1 marks the partition,
                // and the range check in the loop is skipped for live reads.
                if (consumptionOrder.isLive()) {
                    kafkaConsumer.seekToEnd(Collections.singletonList(topicPartition));
                    maxAvailable.put(topicPartition, -1L);
                } else {
                    // With no limit, window or reference time, the final else reads the whole
                    // partition from its beginning.
                    if (consumptionOrder.hasLimit() || consumptionOrder.hasLimitTimeWindow() || consumptionOrder.hasReferenceTime()) {
                        if (partitionOffset.hasOffset()) {
                            // try to start at the designated offset
                            long offset = Math.min(partitionOffset.offset(), endings.get(topicPartition));
                            // An offset past the end is capped: requested 120 with ending 100,
                            // limit 30 and beginning 0 gives offset 100, a seek to 70 and 31
                            // available, counting 70 through 100.
                            long min = Math.max(offset - consumptionOrder.limit(), beginnings.get(topicPartition));

                            log.debug("[Consumption pre-processing] Seeking partition {} to: {}-limit({}) = {} ",
                                    topicPartition.partition(), offset, consumptionOrder.limit(), min);

                            // use limit as offset in the past
                            kafkaConsumer.seek(topicPartition, min);
                            maxAvailable.put(topicPartition, offset - min + 1);
                        } else if (consumptionOrder.hasLimitTimeWindow()) {
                            // use offset per timestamp
                            if (offsetForTimes != null && offsetForTimes.get(topicPartition) != null) {
                                // Starts at the first offset of the window; the range ends at the
                                // reference time's offset or, without one, at the last record:
                                // offset 40 with ending 100 gives baseLimit 99 and 60 available.
                                long offset = offsetForTimes.get(topicPartition).offset();
                                // use last available offset if no reference time was given
                                long baseLimit = (consumptionOrder.hasReferenceTime() && offsetForReferenceTime != null
                                        && offsetForReferenceTime.get(topicPartition) != null) ?
                                        offsetForReferenceTime.get(topicPartition).offset() :
                                        endings.get(topicPartition) - 1;

                                kafkaConsumer.seek(topicPartition, offset);
                                log.debug("[Consumption pre-processing] Seeking to {} (offset per timestamp)", offset);
                                maxAvailable.put(topicPartition, baseLimit + 1 - offset);
                            } else {
                                // no limit could be applied - seek to end
                                kafkaConsumer.seekToEnd(Collections.singletonList(topicPartition));
                                // A partition skipped here gets no maxAvailable entry, so it adds
                                // nothing to available and its records are never taken in the
                                // loop.
                                log.debug("[Consumption pre-processing] No message equal or greater than provided timeWindow {}s" +
                                                " could be found. Seeking to end (skipping) topic-partition {}-{}.",
                                        consumptionOrder.limitTimeWindow(), topic, partitionOffset.partition());
                            }
                        }  else if (consumptionOrder.hasReferenceTime()) {
                            // use limit as offset in the past counting from the reference time
                            if (offsetForReferenceTime != null && offsetForReferenceTime.get(topicPartition) != null) {
                                // Counts the limit back from the reference offset, not from the
                                // end: reference offset 500, limit 50 and beginning 480 give 450,
                                // raised to 480, so 21 records from 480 through 500.
                                long offset = consumptionOrder.hasLimit() ?
                                        offsetForReferenceTime.get(topicPartition).offset() - consumptionOrder.limit() : beginnings.get(topicPartition);
                                offset = Math.max(offset, beginnings.get(topicPartition));
                                long availableFromReference = 1 + offsetForReferenceTime.get(topicPartition).offset() - offset;

                                kafkaConsumer.seek(topicPartition, offset);
                                log.debug("[Consumption pre-processing] Seeking to {} (offset per reference time)", offset);
                                maxAvailable.put(topicPartition, availableFromReference);
                            } else if (consumptionOrder.hasLimit()) {
                                // use limit as offset in the past
                                long offset = Math.max(endings.get(topicPartition) - consumptionOrder.limit(), beginnings.get(topicPartition));

                                kafkaConsumer.seek(topicPartition, offset);
                                maxAvailable.put(topicPartition, endings.get(topicPartition) - offset);
                            } else {
                                // no limit could be applied - seek to end
                                kafkaConsumer.seekToEnd(Collections.singletonList(topicPartition));
                                // As in the window case, this partition gets no maxAvailable entry
                                // and contributes no records.
                                log.debug("[Consumption pre-processing] No message equal or greater than provided referenceTime {}s" +
                                                " could be found. Seeking to end (skipping) topic-partition {}-{}.",
                                        consumptionOrder.referenceTime(), topic, partitionOffset.partition());
                            }

                        } else {
                            // use limit as offset in the past
                            long offset = endings.get(topicPartition);
                            // Plain limit: the last limit records, bounded by the beginning, so
                            // ending 100, limit 30 and beginning 80 give a seek to 80 and 20
                            // available.
                            long min = Math.max(offset - consumptionOrder.limit(), beginnings.get(topicPartition));

                            kafkaConsumer.seek(topicPartition, min);

                            log.debug("[Consumption pre-processing] Seeking to {} - {}(limit) = {}", offset, consumptionOrder.limit(), min);
                            maxAvailable.put(topicPartition, offset - min);
                        }
                    } else {
                        // beginning if all should be consumed
                        kafkaConsumer.seekToBeginning(Collections.singleton(topicPartition));
                        // Whole partition: ending 100 and beginning 20 give 80 available.
                        maxAvailable.put(topicPartition, endings.get(topicPartition) - beginnings.get(topicPartition));
                    }
                }
            });

            // Total records expected over all partitions; each live partition contributes -1.
            long available = maxAvailable.values().stream().mapToLong(Long::longValue).sum();

            long pollCount = 0;
            long oldRecordSize = 0;

            // A plain limit applies per partition, so limit 30 over 4 partitions allows 120
            // records; with a time window, or with no limit, the expected total is used instead.
            long limit = (consumptionOrder.hasLimit() && !consumptionOrder.hasLimitTimeWindow()) ?
                    consumptionOrder.limit() * topicPartitions.size() : available;

            // store the assigned position of the partition to calculate available messages later on
            maxAvailable.forEach((key, value) -> currentPosition.put(key, kafkaConsumer.position(key)));

            log.info("Consumption {}", consumptionOrder.isLive());

            List<ReadableConsumerRecord> partitionRecords = new ArrayList<>();
            // consumed counts records taken from polls before filtering; retrievedValidRecords
            // counts those left after the process container.
            long retrievedValidRecords = 0, consumed = 0;
            // Non-live reads stop once limit records are consumed; any read stops when stop() is
            // called.
            while ((consumed < limit || consumptionOrder.isLive()) && !stop.get()) {
                List<ReadableConsumerRecord> tempRecords = new ArrayList<>();
                ConsumerRecords<Bytes, Bytes> recs = kafkaConsumer.poll(
                        Duration.of(this.pollTimeout(), ChronoUnit.MILLIS));
                // Add polled records to batch
                // entries have to be verified individually because a partition can not be guaranteed to deliver all
                // available messages
                maxAvailable.forEach((partition, availableRecords) -> recs.records(partition).forEach(consumerRecord -> {
                    // skip records beyond the available range unless consuming live
                    long currPos = currentPosition.get(partition);
                    // Last accepted offset is start + available - 1: start 70 with 31 available
                    // accepts offsets up to 100. Live reads skip this check.
                    if (consumerRecord.offset() > (currPos + availableRecords - 1) && !consumptionOrder.isLive()) {
                        //ignore message since there are no more open slots
                        log.debug("Throw away because of offset rec: {} requested: {}. Available {} ",
                                consumerRecord.offset(), currPos + availableRecords - 1, availableRecords);
                        return;
                    } else if (consumptionOrder.hasReferenceTime() &&
                            consumerRecord.timestamp() > consumptionOrder.referenceTime()) {
                        // Records stamped after the reference time are dropped, live or not.
                        return;
                    }

                    // Without decoders in the order, the deserializer is called without them;
                    // otherwise the order's value and key decoders are passed.
                    if (!consumptionOrder.hasValueDecoder() && !consumptionOrder.hasKeyDecoder()) {
                        tempRecords.add(streamDataDeserializer.deserialise(new KafkaStreamData(consumerRecord)));
                    } else {
                        tempRecords.add(streamDataDeserializer.deserialise(new KafkaStreamData(consumerRecord),
                                consumptionOrder.valueDecoder(), consumptionOrder.keyDecoder()));
                    }
                }));
                log.debug("[Consumption] Retrieved {} records. Proceeding with {} of {} available and {} requested records for topic {}", recs.count(), tempRecords.size(), available, limit, topic);
                // A poll with nothing usable counts as a retry; the count is never reset, so five
                // such polls anywhere in the read end a non-live read.
                if (recs.count() == 0 || tempRecords.size() == 0) {
                    // finish early if max retries are reached only when not on live consuming
                    pollCount++;
                    if (pollCount >= MAX_RETRIES && !consumptionOrder.isLive()) {
                        log.debug("[Aborting consumption] MAX RETRIES reached.");
                        break;
                    }
                }

                oldRecordSize = partitionRecords.size();
                consumed += tempRecords.size();

                // The process container can return nulls for dropped records; they are removed
                // before counting and sending.
                List<ReadableConsumerRecord> filteredTempRecords = processContainer.processBatch(tempRecords)
                        .stream().filter(Objects::nonNull).collect(Collectors.toList());
                retrievedValidRecords += filteredTempRecords.size();

                // Every poll, even an empty one, sends an INFO status with the running consumed
                // count together with the batch as JSON.
                StatusResponse scannedInfo = new StatusResponse("Scanned records", consumed+"", null, topic, StatusResponse.TYPE.INFO);
                resultHandler.onResult(Optional.of(scannedInfo), Optional.of(filteredTempRecords
                        .stream().map(ReadableConsumerRecord::toJson).collect(Collectors.toList())));
                filteredTempRecords.clear();
                tempRecords.clear();

                // Ends once valid records reach the smaller of available and fetchHardLimit: with
                // 120 available and a hard limit of 100, 100 valid records are enough.
                if (retrievedValidRecords >= Math.min(available, this.fetchHardLimit()) &&
                        !consumptionOrder.isLive()) {
                    log.debug("[Finishing consumption] Retrieved {}/{} records for topic {}.", retrievedValidRecords,
                            available, topic);
                    break;
                }
            }

            // finished
            statusResponse = new StatusResponse("Finished consumption",
                    String.format("Completed with %s records of %s requested.", retrievedValidRecords, consumptionOrder.limit()),
                    null, topic, StatusResponse.TYPE.DONE);

            log.debug("[Consumption] Completed with {} records of {} requested - applying limiter.", retrievedValidRecords, consumptionOrder.limit());

        } catch (Throwable e) {
            // An exception caused by InterruptedException, as Kafka's InterruptException carries
            // after a thread interrupt, counts as an aborted read and ends as DONE; any other
            // throwable is FATAL.
            if (e.getCause() instanceof InterruptedException) {
                log.debug("Consuming topic was interrupted.");
                statusResponse = new StatusResponse("Finished consumption",
                        "Consumption was aborted.", null, topic,
                        StatusResponse.TYPE.DONE);
            } else {
                log.error("Error while consuming topic", e);
                statusResponse = new StatusResponse("Error while retrieving records",
                        String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)), null, topic,
                        StatusResponse.TYPE.FATAL);
            }
        } finally {
            // Runs on every exit from the try, so the container is shut down and the consumer
            // closed after errors too.
            processContainer.shutdown();
            kafkaConsumer.close();
        }

        // Records were already sent batch by batch, so the final call carries only the status.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(Optional.of(statusResponse), Optional.empty());
        } else {
            // set null as we have already streamed all records
            resultHandler.onResult(Optional.of(statusResponse), Optional.empty());
        }
    }

    /**
     * Create a Kafka Consumer to read data from the server.
     *
     * @return the created KafkaConsumer.
     */
    private KafkaConsumer<Bytes, Bytes> createConsumer() {
        Properties properties = serverConfig.toKafkaProperties(new Properties());
        // Group id and client id both use the fixed prefix plus the identity without hyphens, the
        // same form as the producer's client id.
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, String.format("kadeck-%s", this.identity.replace("-", "")));
        properties.put(ConsumerConfig.CLIENT_ID_CONFIG, String.format("kadeck-%s", this.identity.replace("-", "")));
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, BytesDeserializer.class.getName());
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, BytesDeserializer.class.getName());
        // latest applies only where no position is set; retrieve seeks every assigned partition
        // itself.
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        // No automatic commit, and this class makes no commit, so reading never moves the stored
        // offsets of this group.
        properties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // Caps the records per poll at maxPoll, read once in the constructor.
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxPoll);

        return new KafkaConsumer<>(properties);
    }

    /**
     * Get the latest offset for all partitions of the topic.
     *
     * @param paramTopic the topic to check.
     * @param partitions the partitions to get the offsets of.
     * @return the offset of the top message in the partition.
     */
    public Map<Integer, Long> getOffsets(String paramTopic, List<TopicPartitionInfo> partitions) {
        // One TopicPartition per described partition of paramTopic.
        List<TopicPartition> topicPartitionList = partitions.stream().map(topicPartitionInfo ->
                new TopicPartition(paramTopic, topicPartitionInfo.partition())).collect(Collectors.toList());
        // A separate short-lived consumer, closed by the try block.
        try (KafkaConsumer kafkaConsumer = createConsumer()) {
            kafkaConsumer.subscribe(Collections.singleton(paramTopic));

            // endOffsets gives the next offset to be written per partition, e.g. 120 when the last
            // record is 119.
            Map<TopicPartition, Long> list = kafkaConsumer.endOffsets(topicPartitionList);
            Map<Integer, Long> offsets = new HashMap<>();
            // Keyed by partition number only, since every entry belongs to paramTopic.
            list.entrySet().forEach(entry -> offsets.put(entry.getKey().partition(), entry.getValue()));
            return offsets;
        } catch (Exception e) {
            // Failures return null; consumers() then sets each group's partition end offsets to -1
            // and leaves partitionOffsets empty.
            log.error("Could not retrieve offsets", e);
            return null;
        }
    }
}

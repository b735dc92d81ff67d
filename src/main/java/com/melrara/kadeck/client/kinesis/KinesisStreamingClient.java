/*
 * Connects the application's generic streaming-client contract to Amazon Kinesis data streams. It
 * covers a connection check, listing and describing streams through a per-server cache, reading
 * records from a stream's shards, creating and deleting streams, and publishing records. Most
 * operations build their own asynchronous Kinesis client from the current AwsServerConfig and
 * close it afterwards. Results go back through handler callbacks as a StatusResponse plus an
 * Optional payload, and on FATAL the payload is empty. The instance shares two pieces of state
 * across calls: the ServerCache, which topics and describeTopics fill and which createTopic and
 * deleteTopic clear, and the stop flag, which stop() sets and the records loop polls.
 * describeAllTopics chains topics and then describeTopics, and records also calls describeTopics
 * to learn a stream's shards.
 */
package com.melrara.kadeck.client.kinesis;

import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.message.StreamDataDeserializer;
import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonString;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.amazon.awssdk.awscore.AwsRequestOverrideConfiguration;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClient;
import software.amazon.awssdk.services.kinesis.KinesisAsyncClientBuilder;
import software.amazon.awssdk.services.kinesis.model.CreateStreamRequest;
import software.amazon.awssdk.services.kinesis.model.DeleteStreamRequest;
import software.amazon.awssdk.services.kinesis.model.DescribeLimitsRequest;
import software.amazon.awssdk.services.kinesis.model.DescribeLimitsResponse;
import software.amazon.awssdk.services.kinesis.model.DescribeStreamRequest;
import software.amazon.awssdk.services.kinesis.model.DescribeStreamResponse;
import software.amazon.awssdk.services.kinesis.model.GetRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.GetRecordsResponse;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorRequest;
import software.amazon.awssdk.services.kinesis.model.GetShardIteratorResponse;
import software.amazon.awssdk.services.kinesis.model.ListStreamConsumersRequest;
import software.amazon.awssdk.services.kinesis.model.ListStreamConsumersResponse;
import software.amazon.awssdk.services.kinesis.model.ListStreamsResponse;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequest;
import software.amazon.awssdk.services.kinesis.model.PutRecordsRequestEntry;
import software.amazon.awssdk.services.kinesis.model.Record;
import software.amazon.awssdk.services.kinesis.model.ResourceNotFoundException;
import software.amazon.awssdk.services.kinesis.model.Shard;
import software.amazon.awssdk.services.kinesis.model.ShardIteratorType;
import software.amazon.awssdk.services.kinesis.model.StreamStatus;
import software.amazon.kinesis.common.KinesisClientUtil;

/**
 * One instance serves one server entry, and its cache is shared with every other holder of
 * ServerCache.getCache for the same server id.
 */
public class KinesisStreamingClient implements StreamingClient {
    private final static Logger log = LogManager.getLogger(KinesisStreamingClient.class);
    /**
     * Not final because setConnection swaps it. Each client builder reads whichever config is
     * current when it is built.
     */
    private AwsServerConfig serverConfig;
    /**
     * Passed to StreamDataDeserializer when reading and to CodecRepository when publishing, so
     * that both pick the codecs registered under this identity.
     */
    private final String identity;
    /**
     * Taken once by server id in the constructor. setConnection replaces the config but keeps this
     * cache.
     */
    private final ServerCache cache;
    /**
     * Evaluated once at construction and used as the record limit of every GetRecords call in
     * records.
     */
    private final int maxPoll;
    /**
     * Set by stop() and checked before each GetRecords call in records. records resets it to false
     * when it starts and again in its finally block, so a stop ends only the consumption that is
     * running.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);

    public KinesisStreamingClient(ServerConfig serverConfig, String identity) {
        this.serverConfig = new AwsServerConfig(serverConfig);
        this.identity = identity;
        this.cache = ServerCache.getCache(serverConfig.getId());
        // Read once here, so the per-poll limit stays fixed for the life of this instance.
        this.maxPoll = maxRecordsPerPoll();
    }

    /**
     * Runs the connection checks in a fixed order: ListStreams, then DescribeStream per stream,
     * ListStreamConsumers per stream ARN, and DescribeLimits. Each request blocks for at most
     * connectionTimeout milliseconds. The first failure aborts the remaining steps and is reported
     * as FATAL, naming the step that was running. On success the JSON holds the stream count, the
     * summed consumer count, three stream arrays and the account's open shard count and shard
     * limit.
     */
    @Override
    public void serverDetails(PairResultHandler<StatusResponse, Optional<JsonObject>> responseHandler) {
        // Holds the name of the step in progress so the catch block can say which action failed.
        // For example, a timeout while listing consumers yields "Could not complete ListConsumers
        // action."
        final var state = new AtomicReference<>("Init");
        final int connectionTimeout = connectionTimeout();
        // Filled only when every step succeeds. The handler receives it only when the status is
        // not FATAL.
        final var serverDetails = jsonFactory.createObjectBuilder();
        StatusResponse statusResponse;

        // try-with-resources closes the client once all steps finish or the first one throws.
        try (final var kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout))) {
            // Applies the same per-attempt timeout at request level as the client-level override
            // set in kinesisAsyncClientBuilder.
            final var awsRequestOverrideConfiguration = awsRequestOverrideConfiguration(connectionTimeout);

            state.set("ListStreams");
            log.debug("{}, {}, {}", state.get(), this.serverConfig.getRegion(), this.serverConfig.getName());
            int streamCount = 0;
            List<String> streamNames = new ArrayList<>();
            boolean tryAgain = true;

            // The loop ends when a page reports no more streams. An account with no streams costs
            // one request and leaves the list empty. The first request passes a null start name,
            // so it starts from the beginning.
            while (tryAgain) {
                // Continue after the last stream of the previous page
                final String lastStreamName = streamNames.isEmpty() ? null : streamNames.get(streamNames.size() - 1);
                ListStreamsResponse listStreamsResponse
                        = kinesisClient.listStreams(
                                builder -> builder.overrideConfiguration(awsRequestOverrideConfiguration)
                                                  .exclusiveStartStreamName(lastStreamName)
                ).get(connectionTimeout, TimeUnit.MILLISECONDS);
                streamNames.addAll(listStreamsResponse.streamNames());
                tryAgain = listStreamsResponse.hasMoreStreams();
            }
            // Counts names across all pages; this is the value reported under "topics".
            streamCount = streamNames.size();

            state.set("DescribeStream");
            // Both maps are keyed by stream ARN. Because the later loop iterates a HashMap, the
            // JSON arrays do not keep the listing order.
            Map<String,String> streamArns = new HashMap<>();
            Map<String,String> streamStatus = new HashMap<>();

            // Streams are described one after another, so the check's duration grows with the
            // number of streams. One failed describe aborts the whole check.
            for (int i = 0; i < streamNames.size(); i++) {

                final DescribeStreamResponse streamResponse =
                        kinesisClient.describeStream(
                                     DescribeStreamRequest.builder()
                                                          .streamName(streamNames.get(i))
                                                          .overrideConfiguration(awsRequestOverrideConfiguration)
                                                          .build()
                        ).get(connectionTimeout, TimeUnit.MILLISECONDS);
                String arn = streamResponse.streamDescription()
                                           .streamARN();
                // Stores the enum constant's name (for example ACTIVE), which the "active" test
                // below compares case-insensitively.
                streamStatus.put(arn, streamResponse.streamDescription().streamStatus().name());
                streamArns.put(arn, streamNames.get(i));
            }

            JsonArrayBuilder streamsWithoutConsumer = jsonFactory.createArrayBuilder();
            JsonArrayBuilder streams = jsonFactory.createArrayBuilder();
            JsonArrayBuilder noActiveStreams = jsonFactory.createArrayBuilder();
            // A plain counter summed over all streams' consumer lists.
            AtomicInteger consumerCount = new AtomicInteger();

            state.set("ListConsumers");
            log.debug("{}, {}, {}", state.get(), this.serverConfig.getRegion(), this.serverConfig.getName());
            // Runs one ListStreamConsumers request per ARN, sequentially.
            for (Iterator<Map.Entry<String, String>> iterator = streamArns.entrySet()
                                                                          .iterator(); iterator.hasNext(); ) {
                Map.Entry<String, String> next = iterator.next();
                final var arn = next.getKey();
                final var name = next.getValue();
                final ListStreamConsumersResponse listStreamConsumersResponse =
                        kinesisClient.listStreamConsumers(
                                ListStreamConsumersRequest.builder()
                                                          .overrideConfiguration(awsRequestOverrideConfiguration)
                                                          .streamARN(arn)
                                                          .build()
                        ).get(connectionTimeout, TimeUnit.MILLISECONDS);

                // A stream with no consumer list, or an empty one, goes into "noconsumer";
                // otherwise its consumers add to the count. A stream in CREATING state with no
                // consumers ends up in all three arrays.
                if (!listStreamConsumersResponse.hasConsumers() ||
                        listStreamConsumersResponse.consumers()
                                                   .size() <= 0) {
                    streamsWithoutConsumer.add(jsonFactory.createObjectBuilder()
                                                          .add("stream", name)
                                                          .add("arn", arn)
                                                          .add("status", streamStatus.get(arn)));
                } else {
                    consumerCount.addAndGet(listStreamConsumersResponse.consumers()
                                                                       .size());
                }
                // Every stream is listed here, whatever its consumers or status.
                streams.add(jsonFactory.createObjectBuilder()
                                       .add("stream", name)
                                       .add("arn", arn)
                                       .add("status", streamStatus.get(arn)));

                // Any status other than ACTIVE, such as CREATING, DELETING or UPDATING, puts the
                // stream in "noneActiveStreams".
                if (!streamStatus.get(arn)
                                 .equalsIgnoreCase("active")) {
                    noActiveStreams.add(jsonFactory.createObjectBuilder()
                                                   .add("stream", name)
                                                   .add("arn", arn)
                                                   .add("status", streamStatus.get(arn)));
                }
            }

            state.set("DescribeLimits");
            log.debug("{}, {}, {}", state.get(), this.serverConfig.getRegion(), this.serverConfig.getName());
            // An account-wide call, so the two shard figures cover all streams in the region, not
            // only those listed above.
            final DescribeLimitsResponse limitsResponse
                     = kinesisClient.describeLimits(
                    DescribeLimitsRequest.builder()
                                         .overrideConfiguration(awsRequestOverrideConfiguration)
                                         .build()
            ).get(connectionTimeout, TimeUnit.MILLISECONDS);
            // The boxed values are unboxed with intValue when written to the JSON.
            Integer openShardCount = limitsResponse.openShardCount();
            Integer shardLimit = limitsResponse.shardLimit();

            serverDetails.add("topics", streamCount)
                         .add("consumers", consumerCount.get())
                         .add(
                             "configs",
                             jsonFactory.createObjectBuilder()
                                        .add("noconsumer", streamsWithoutConsumer)
                                        .add("streams", streams)
                                        .add("noneActiveStreams", noActiveStreams)
                                        .add("openShardCount", openShardCount.intValue())
                                        .add("shardLimit", shardLimit.intValue())
                         );
            statusResponse = new StatusResponse("Connection established", "All connection checks were successfully completed.", StatusResponse.TYPE.DONE);
        } catch (Throwable e) {
            log.error("Error during connection setup", e);
            statusResponse = new StatusResponse("Error during connection setup", String.format("Could not complete %s action. \n\n%s", state.get(), ExceptionUtils.getRootCauseMessage(e)), "Make sure that your user has full access rights and verify the connection details.", StatusResponse.TYPE.FATAL);
        }

        // On FATAL the partly filled builder is discarded and the handler gets an empty Optional.
        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            responseHandler.onResult(statusResponse, Optional.empty());
            return;
        }

        responseHandler.onResult(statusResponse, Optional.of(serverDetails.build()));
    }

    /**
     * Builds a client with a per-attempt timeout, the configured region and credentials. Callers
     * pass the builder to KinesisClientUtil.createKinesisAsyncClient. The credentials method
     * reference is bound to the config object that is current when the builder is made, so a later
     * setConnection does not affect a client that already exists.
     */
    private KinesisAsyncClientBuilder kinesisAsyncClientBuilder(int connectionTimeout) {

        final var configuration = ClientOverrideConfiguration.builder()
                                                             .apiCallAttemptTimeout(Duration.ofMillis(connectionTimeout))
                                                             .build();
        KinesisAsyncClientBuilder kinesisAsyncClientBuilder =
                KinesisAsyncClient.builder()
                                  .credentialsProvider(this.serverConfig::getCredentials)
                                  .region(this.serverConfig.getRegion())
                                  .overrideConfiguration(configuration);
        return kinesisAsyncClientBuilder;
    }

    /**
     * Answers from the cache first when it can. A cached list is reported at once, and the listing
     * is fetched again only if the cache says it needs an update. On success the new list replaces
     * the cache. On failure the old cached list stays, and the handler gets FATAL only if nothing
     * was reported from the cache.
     */
    @Override
    public void topics(PairResultHandler<StatusResponse, Optional<List<String>>> resultHandler) {

        Optional<List<String>> cachedTopics = cache.topics();

        if (cachedTopics.isPresent()) {
            resultHandler.onResult(new StatusResponse("All topics retrieved (Cache)", "All topics were successfully retrieved.", StatusResponse.TYPE.DONE), cachedTopics);
            // Replaces the handler with a no-op so that a background refresh after a cache hit
            // does not report to the caller a second time.
            resultHandler = (rh, r) -> {
            };

            if (!cache.topicsNeedUpdate()) {
                log.debug("Topics: No cache update needed.");
                return;
            } else {
                log.debug("Topic: Updating cache.");
            }
        }

        // Marks a topic fetch as running. The finally block clears it whether the fetch succeeds
        // or fails.
        cache.setTopicProgress(true);

        final int connectionTimeout = connectionTimeout();
        List<String> streamNames = new ArrayList<>();
        StatusResponse statusResponse;

        // Pages through ListStreams the same way as serverDetails, collecting every name before
        // reporting.
        try (final var kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout))) {
            final AwsRequestOverrideConfiguration awsRequestOverrideConfiguration = awsRequestOverrideConfiguration(connectionTimeout);
            boolean tryAgain = true;

            while (tryAgain) {
                // Continue after the last stream of the previous page
                final String lastStreamName = streamNames.isEmpty() ? null : streamNames.get(streamNames.size() - 1);
                ListStreamsResponse listStreamsResponse
                        = kinesisClient.listStreams(
                                builder -> builder.overrideConfiguration(awsRequestOverrideConfiguration)
                                                  .exclusiveStartStreamName(lastStreamName)
                ).get(connectionTimeout, TimeUnit.MILLISECONDS);
                streamNames.addAll(listStreamsResponse.streamNames());
                tryAgain = listStreamsResponse.hasMoreStreams();
            }

            statusResponse = new StatusResponse("All streams retrieved", "All streams were successfully retrieved.", StatusResponse.TYPE.DONE);
        } catch (Throwable e) {
            log.error("Error while retrieving streams", e);
            statusResponse = new StatusResponse("Error while retrieving streams", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)), StatusResponse.TYPE.FATAL);
        } finally {
            cache.setTopicProgress(false);
        }

        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse, Optional.empty());
            return;
        }
        // Only a successful full listing reaches the cache.
        cache.setTopics(streamNames);
        resultHandler.onResult(statusResponse, Optional.of(streamNames));
    }

    /**
     * Uses the same cache-first pattern as topics, then gets the stream names through topics and
     * describes them all with allStreams set, which lets a clean result be cached. The names may
     * themselves come from the topic cache.
     */
    @Override
    public void describeAllTopics(PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {

        Optional<List<StreamDescription>> optionalStreamDescriptions = cache.topicDescription();

        if (optionalStreamDescriptions.isPresent()) {
            resultHandler.onResult(new StatusResponse("All topics described (Cache)", "All topics were successfully described.", StatusResponse.TYPE.DONE), optionalStreamDescriptions);
            resultHandler = (statusResponse, result) -> {
            };

            if (cache.topicDescriptionsNeedUpdate()) {
                log.debug("TopicDescription: Updating cache.");
            } else {
                log.debug("TopicDescription: No cache update needed.");
                return;
            }
        }

        // Marks a description fetch as running. The private describeTopics clears the flag, and so
        // does the failure branch below, because that branch never reaches describeTopics.
        cache.setTopicDescriptionProgress(true);
        // An effectively final copy is needed for the lambda, since resultHandler may have been
        // reassigned to the no-op above.
        PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> finalResultHandler = resultHandler;
        this.topics((statusResponse, result) -> {
            log.debug("Retrieved topics response '{}'", statusResponse.toString());

            // An empty topic result or a FATAL status is passed through with an empty Optional,
            // and no descriptions are attempted.
            if (result.isEmpty() || statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                cache.setTopicDescriptionProgress(false);
                finalResultHandler.onResult(statusResponse, Optional.empty());
                return;
            }

            describeTopics(result.get(), finalResultHandler, true);
        });
    }

    /**
     * The provider is handed a callback that receives the stream names. When they arrive without
     * error they are described without touching the description cache.
     */
    @Override
    public void describeTopics(ResultProvider<PairResultHandler<StatusResponse, Optional<List<String>>>> streamsProvider, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {
        streamsProvider.provide((statusResponse, result) -> {
            if (result.isEmpty() || statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                resultHandler.onResult(statusResponse, Optional.empty());
                return;
            }
            describeTopics(result.get(), resultHandler);
        });
    }

    /**
     * Describes the given streams. Through allStreams=false the result never fills the description
     * cache, though in-flight streams still clear it.
     */
    @Override
    public void describeTopics(List<String> streams, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler) {
        describeTopics(streams, resultHandler, false);
    }

    /**
     * Only the description of all streams (allStreams) fills the cache.
     */
    private void describeTopics(List<String> streams, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> resultHandler, boolean allStreams) {
        // Describes each stream in turn with a blocking, timed DescribeStream call. A stream that
        // is not ACTIVE is still returned but marked as in flight. A stream that is not found is
        // left out and also marked as in flight. Any other failure, including a timeout, aborts
        // the call as FATAL. The handler is called synchronously before this method returns.
        final int connectionTimeout = connectionTimeout();
        List<StreamDescription> streamDescriptions = new ArrayList<>();
        // Set when the stream set looks as if it is changing; it decides whether the caches are
        // cleared instead of filled.
        boolean inFlightStreams = false;
        StatusResponse statusResponse;

        try (final var kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout))) {
            final var awsRequestOverrideConfiguration = awsRequestOverrideConfiguration(connectionTimeout);

            for (String stream : streams) {
                try {
                    final DescribeStreamResponse streamResponse =
                            kinesisClient.describeStream(
                                    DescribeStreamRequest.builder()
                                                         .streamName(stream)
                                                         .overrideConfiguration(awsRequestOverrideConfiguration)
                                                         .build()
                            ).get(connectionTimeout, TimeUnit.MILLISECONDS);

                    // Streams in CREATING, UPDATING or DELETING state are included in the result
                    // but keep it out of the cache.
                    if (streamResponse.streamDescription().streamStatus() != StreamStatus.ACTIVE) {
                        inFlightStreams = true;
                    }
                    streamDescriptions.add(new KinesisStreamDescription(streamResponse.streamDescription()));

                } catch (ExecutionException executionException) {
                    log.info("Exception: {} - Msg:{}",
                                executionException.getCause().getClass().toString(),
                                executionException.getMessage());
                    // A stream listed earlier but gone by now, for example one deleted in between,
                    // is skipped rather than failing the whole description.
                    if (executionException.getCause() instanceof ResourceNotFoundException) {
                        inFlightStreams = true;
                    } else {
                        // Rethrown with the same cause, so the outer catch reports the SDK
                        // failure's root cause message.
                        throw new ExecutionException(executionException.getMessage(), executionException.getCause());
                    }
                }
            }
            statusResponse = new StatusResponse("All streams described", "All streams were successfully described.", StatusResponse.TYPE.DONE);
        } catch (Throwable e) {
            log.error("Error while describing streams", e);
            statusResponse = new StatusResponse("Error while describing streams", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)), "Try increasing the connection timeout, verify user rights and make sure the server is reachable.", StatusResponse.TYPE.FATAL);
        } finally {
            // Cleared even for single-stream calls, which never set the flag.
            cache.setTopicDescriptionProgress(false);
        }

        if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
            resultHandler.onResult(statusResponse, Optional.empty());
            return;
        }
        log.debug(statusResponse.toString());

        // If anything was in flight, both caches are emptied so the next call fetches fresh data.
        // For example, describing three streams with one in CREATING returns all three
        // descriptions but leaves both caches empty.
        if (inFlightStreams) {
            cache.setTopicDescription(null);
            cache.setTopics(null);
        }
        else if (allStreams) {
            cache.setTopicDescription(streamDescriptions);
        }

        resultHandler.onResult(statusResponse, Optional.of(streamDescriptions));
    }

    /**
     * Reads records from one stream. It resets the stop flag, parses the order and describes the
     * stream to learn its shards. It then opens an AT_TIMESTAMP iterator per shard and polls the
     * shards in rotation until each one is dropped. Each batch is filtered and sent to the handler
     * as an INFO status with its records. The run ends with DONE and an empty list, FATAL on
     * error, or DONE "aborted" when stop() was called. The describe callback runs synchronously,
     * so all of this happens before records returns.
     */
    @Override
    public void records(JsonObject jsonRequest, String stream, PairResultHandler<Optional<StatusResponse>, Optional<List<JsonObject>>> resultHandler) {
        // Clears a stop left from an earlier request so that it cannot abort this one.
        stop.set(false);

        log.info("Received consumption request {}", jsonRequest.toString());

        final ConsumptionOrder order = ConsumptionOrder.fromJson(jsonRequest);

        // The description supplies the shard list when the order names no shards. Describing a
        // single stream never fills the description cache.
        describeTopics(Collections.singletonList(stream), (status, describeResult) -> {
            final var processContainer = ProcessContainer.builder()
                                                         .withRecordProcessors(order.recordProcessors())
                                                         .withExpressionFilter(order.expressionFilter())
                                                         .withAttributeFilters(order.attributeFilters())
                                                         .build();
            // Must be initialised before processBatch is called. The finally block shuts it down
            // on every path.
            processContainer.init();

            StreamDataDeserializer streamDataDeserializer = new StreamDataDeserializer(serverConfig.getOriginalServerConfig(), stream, identity);
            // Not in try-with-resources because its lifetime spans the whole polling loop. It is
            // closed in the finally block.
            final var kinesisClient = createKinesisClient();

            StatusResponse statusResponse;

            try {
                // scanned counts every record received, including skipped ones. total counts only
                // records that survive filtering.
                long scanned = 0;
                long limit = order.limit();
                long total = 0;
                HashMap<String, String> shardsAndIterator = new HashMap<>();
                HashMap<String, Integer> shardsAndCount = new HashMap<>();
                boolean behindTimeWindow = false;
                // The start time defaults to two hours ago. The checks below override it in order,
                // and the last matching one wins: live means now, a time window means now minus
                // the window, and a reference time means exactly that time. For example, a
                // reference time R with a window also set starts at R.
                long current = Instant.now().minus(Duration.ofHours(2)).toEpochMilli();
                List<String> shardIds;

                if (order.isLive()) {
                    current = Instant.now().toEpochMilli();
                }
                if (order.hasLimitTimeWindow()) {
                    current = System.currentTimeMillis() - order.limitTimeWindowInMS();
                }
                if (order.hasReferenceTime()) {
                    current = order.referenceTime();
                }

                // Uses the shards named in the order when present. Otherwise it takes every shard
                // from the description of this single stream.
                if (order.hasShardInformation()) {
                    shardIds = order.shards().stream()
                            .map(ConsumptionOrder.PartitionOffset::partition)
                            .collect(Collectors.toList());
                } else {
                    final KinesisStreamDescription streamDescription = (KinesisStreamDescription) describeResult.get().get(0);
                    shardIds = streamDescription.shards().stream().map(Shard::shardId).collect(Collectors.toList());
                }

                // Initialize shard iterators for targeted shards
                for (String shard : shardIds) {

                    // Unlike the describe calls, this get() has no timeout and blocks until the
                    // service answers.
                    final GetShardIteratorResponse iteratorResponse =
                            kinesisClient.getShardIterator(
                                    GetShardIteratorRequest.builder()
                                                           .streamName(stream)
                                                           .shardId(shard)
                                                           .timestamp(Instant.ofEpochMilli(current))
                                                           .shardIteratorType(ShardIteratorType.AT_TIMESTAMP)
                                                           .build()
                            ).get();

                    shardsAndIterator.put(shard, iteratorResponse.shardIterator());
                    shardsAndCount.put(shard, 0);
                }

                // Run over the shards until you are done or reached your limits
                for (int i = 0; i < shardIds.size(); i++) {
                    String currentShardId = shardIds.get(i);

                    // Shards whose iterator was removed are already finished
                    if (shardsAndIterator.containsKey(currentShardId)) {
                        String shardIterator = shardsAndIterator.get(currentShardId);

                        // Checked once per shard poll, so a stop takes effect before the next
                        // GetRecords call, and a poll already in progress completes first.
                        if (stop.get()) {
                            throw new InterruptedException("Stopped");
                        }

                        final GetRecordsResponse recordsResponse =
                                kinesisClient.getRecords(
                                             GetRecordsRequest.builder()
                                                              .shardIterator(shardIterator)
                                                              .limit(maxPoll)
                                                              .build()
                                ).get();

                        List<ReadableConsumerRecord> retrievedRecords = new ArrayList<>(recordsResponse.records().size());

                        for (Record record : recordsResponse.records()) {
                            scanned += 1;
                            // The test is done per record against start plus window. With a window
                            // but no reference time, start plus window is roughly the moment
                            // consumption began. With a reference time R, records arriving after R
                            // plus the window are skipped but still counted as scanned. Without a
                            // reference time they are still delivered. The flag is shared by all
                            // shards and never reset, so once it is set every shard that is not
                            // live stops after its current batch.
                            if (order.hasLimitTimeWindow()) {
                                if (record.approximateArrivalTimestamp()
                                          .toEpochMilli() > current + order.limitTimeWindowInMS()) {
                                    behindTimeWindow = true;

                                    if (order.hasReferenceTime()) {
                                        continue;
                                    }
                                }
                            }
                            // Each record is wrapped with its stream and shard id and decoded with
                            // the order's value decoder.
                            retrievedRecords.add(streamDataDeserializer.deserialise(new KinesisStreamData(record, stream, currentShardId), order.valueDecoder(), "String"));
                        }

                        // Null entries from processBatch are dropped before counting, so only
                        // delivered records count toward a shard's limit.
                        final var filteredRecords = processContainer.processBatch(retrievedRecords);
                        final var filteredTempRecords = filteredRecords.stream()
                                                                       .filter(Objects::nonNull)
                                                                       .collect(Collectors.toList());

                        log.debug("Limit is {}. Got {}. Adding {}", limit, shardsAndCount.get(currentShardId), filteredTempRecords.size());
                        // The per-shard count drives the limit check, while total feeds the final
                        // summary.
                        shardsAndCount.put(currentShardId, shardsAndCount.get(currentShardId) + filteredTempRecords.size());
                        total += filteredTempRecords.size();

                        // Sent after every poll, even an empty one. The detail text is the running
                        // scanned count, so the caller can show progress.
                        resultHandler.onResult(Optional.of(new StatusResponse("Scanned records", "" + scanned, null, stream, StatusResponse.TYPE.INFO)),
                                Optional.of(filteredTempRecords.stream()
                                                               .map(ReadableConsumerRecord::toJson)
                                                               .collect(Collectors.toList())));

                        // A shard stays in rotation only while it has a next iterator, has not
                        // been read up to its latest record (an empty batch 0 ms behind latest),
                        // its own filtered count is under the limit (-1 means no limit) and no
                        // record has gone past the time window. The limit is checked per shard
                        // after a whole batch is counted. With limit 100, a count of 90 and a batch
                        // of 50, the shard ends at 140, and three shards can deliver 300 or more.
                        boolean notFinished =
                                recordsResponse.nextShardIterator() != null && ((limit == ConsumptionOrder.NO_LIMIT || shardsAndCount.get(currentShardId) < limit) && !behindTimeWindow)
                                && !(recordsResponse.records().isEmpty() && Long.valueOf(0).equals(recordsResponse.millisBehindLatest()));

                        // Live consumption keeps every shard that has a next iterator in rotation
                        // whatever the limit or time window, so only stop() ends it; a closed
                        // shard (no next iterator) is read to its end and then dropped.
                        if (notFinished || (order.isLive() && recordsResponse.nextShardIterator() != null)) {
                            // Each poll consumes its iterator, so the next round must use the one
                            // this response returned.
                            shardsAndIterator.put(currentShardId, recordsResponse.nextShardIterator());
                        } else {
                            // A shard removed from the map is skipped in later rounds, and the
                            // loop ends once the map is empty.
                            shardsAndIterator.remove(currentShardId);
                        }
                    }

                    // Setting i to -1 means the loop increment resumes at shard 0. For example,
                    // with three shards and one still open after index 2, the next poll is index 0
                    // again and finished shards are passed over.
                    if (i + 1 >= shardIds.size() && shardsAndIterator.size() > 0) {
                        // Start over again until all iterators are exhausted.
                        i = -1;
                    } else {
                        log.debug("[Finishing consumption] Successfully consumed records from all shards, {} scanned, {} filtered, {} ordered.", scanned, total, order.limit());
                    }
                }

                // Reports delivered records against the requested limit, which shows as -1 when
                // there is no limit.
                statusResponse = new StatusResponse("All stream datasets retrieved", String.format("Completed with %s records of %s requested.", total, order.limit()), null, stream, StatusResponse.TYPE.DONE);
                log.debug("[Consumption] Completed with {} scanned records and {} filtered of {} requested - applying limiter.", scanned, total, order.limit());
            } catch (Exception e) {
                // A stop arrives as a direct InterruptedException, and an interrupted future may
                // carry one as its cause. Both are reported as a normal DONE rather than FATAL.
                if ((e.getCause() instanceof InterruptedException) || (e instanceof InterruptedException)) {
                    log.debug("Consuming stream was interrupted.");
                    statusResponse = new StatusResponse("Finished consumption", "Consumption was aborted.", null, stream, StatusResponse.TYPE.DONE);
                } else {
                    log.error("Error while consuming stream", e);
                    statusResponse = new StatusResponse("Error while consuming streams", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(e)), "Try increasing the connection timeout, verify user rights and make sure the server is reachable.", StatusResponse.TYPE.FATAL);
                }
            } finally {
                // Runs on every path, so the processors, the client and the stop flag never
                // outlive this run.
                processContainer.shutdown();
                kinesisClient.close();
                stop.set(false);
            }

            if (statusResponse.getType() == StatusResponse.TYPE.FATAL) {
                resultHandler.onResult(Optional.of(statusResponse), Optional.empty());
                return;
            }
            // The final call carries an empty list, because the records were already delivered by
            // the INFO calls above.
            resultHandler.onResult(Optional.of(statusResponse), Optional.of(new ArrayList<>()));
        });
    }

    /**
     * Used by records, where the client must stay open across many polls instead of one try block.
     */
    private KinesisAsyncClient createKinesisClient() {
        return KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout()));
    }

    /**
     * Makes no service call. It always reports DONE with an empty consumerGroups array and an
     * empty partitionOffsets object.
     */
    @Override
    public void consumers(String topic, PairResultHandler<StatusResponse, Optional<JsonObject>> resultHandler) {
        StatusResponse statusResponse = new StatusResponse("All stream consumers retrieved", "All stream consumers were successfully retrieved.", StatusResponse.TYPE.DONE);
        resultHandler.onResult(statusResponse, Optional.of(jsonFactory.createObjectBuilder().add("consumerGroups", jsonFactory.createArrayBuilder())
                                                                      .add("partitionOffsets", jsonFactory.createObjectBuilder())
                                                                      .build()));
    }

    /**
     * Starts the deletion and reports asynchronously on a pool thread after this method returns.
     * On success it empties both caches and closes the client. It then re-describes all streams
     * and reports "Stream deleted" once that finishes, whatever the description's own status.
     * Failures in the future become FATAL in the callback, and synchronous failures, such as
     * client creation, become FATAL in the catch.
     */
    @Override
    public void deleteTopic(String name, ResultHandler<StatusResponse> resultHandler) {

        final int connectionTimeout = connectionTimeout();

        final DeleteStreamRequest deleteStreamRequest = DeleteStreamRequest.builder()
                                                                           .streamName(name)
                                                                           .overrideConfiguration(awsRequestOverrideConfiguration(connectionTimeout))
                                                                           .build();
        try {
            KinesisAsyncClient kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout));
            kinesisClient.deleteStream(deleteStreamRequest)
                         .whenCompleteAsync((deleteStreamResponse, failure) -> {
                             if (failure != null) {
                                 log.error("Error while deleting stream " + name, failure);
                                 kinesisClient.close();
                                 resultHandler.onResult(new StatusResponse("Could not delete stream", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(failure)), StatusResponse.TYPE.FATAL));
                             } else {
                                 log.debug("Deleted stream " + name + " with " + deleteStreamResponse.toString());
                                 // The caches are cleared so that describeAllTopics fetches fresh
                                 // data. A stream still shown as DELETING marks the result as in
                                 // flight, which leaves the caches empty again.
                                 cache.setTopicDescription(null);
                                 cache.setTopics(null);
                                 kinesisClient.close();
                                 describeAllTopics((describeTopicsStatus, topics) -> resultHandler.onResult(
                                         new StatusResponse("Stream deleted", "The stream was successfully deleted.", StatusResponse.TYPE.DONE)));
                             }
                         });
        } catch (Throwable throwable) {
            resultHandler.onResult(new StatusResponse("Could not delete stream", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(throwable)), StatusResponse.TYPE.FATAL));
        }
    }

    /**
     * Creates a stream named by "name" with "partitions" shards and reports asynchronously like
     * deleteTopic. The request is built before the try block, so a missing or mistyped field
     * throws from the JsonObject to the caller and never reaches the handler.
     */
    @Override
    public void createTopic(JsonObject data, ResultHandler<StatusResponse> resultHandler) {
        final int connectionTimeout = connectionTimeout();

        final var createStreamRequest =
                CreateStreamRequest.builder()
                                     .streamName(data.getString("name"))
                                     .shardCount(data.getInt("partitions"))
                                     .overrideConfiguration(awsRequestOverrideConfiguration(connectionTimeout))
                                     .build();
        try {
            KinesisAsyncClient kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout));
            kinesisClient.createStream(createStreamRequest)
                         .whenCompleteAsync((createStreamResponse, failure) -> {
                             if (failure != null) {
                                 log.error("Error while creating stream " + createStreamRequest.streamName(), failure);
                                 resultHandler.onResult(new StatusResponse("Could not create stream", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(failure)), StatusResponse.TYPE.FATAL));
                             } else {
                                 // Cleared before re-describing, so the new stream is picked up on
                                 // the next listing. A stream still in CREATING keeps the caches
                                 // empty through the in-flight rule.
                                 cache.setTopicDescription(null);
                                 cache.setTopics(null);
                                 describeAllTopics((describeTopicsStatus, topics) -> resultHandler.onResult(
                                         new StatusResponse("Stream created", "The stream was successfully created.", StatusResponse.TYPE.DONE)));
                             }
                             // Closed after either branch. describeAllTopics runs synchronously
                             // above and builds its own clients.
                             kinesisClient.close();
                         });
        } catch (Throwable throwable) {
            log.error("Error while creating stream " + createStreamRequest.streamName(), throwable);
            resultHandler.onResult(new StatusResponse("Could not create stream", String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(throwable)), StatusResponse.TYPE.FATAL));
        }
    }

    /**
     * Only sets the flag. The records loop acts on it before its next poll, and later records
     * calls reset it.
     */
    @Override
    public void stop() {
        log.debug("Stop command called - stopping consumption");
        stop.set(true);
    }

    /**
     * Replaces only the config. The cache, identity and per-poll limit chosen at construction stay
     * as they were. Returns this so calls can be chained.
     */
    @Override
    public StreamingClient setConnection(ServerConfig serverConfig) {
        this.serverConfig = new AwsServerConfig(serverConfig);
        return this;
    }

    /**
     * Picks the first codec registered for this identity whose id matches the order's value
     * decoder, ignoring case. It encodes every record, then sends them all in one PutRecords call.
     * Reporting is asynchronous on success or service failure and synchronous when no codec
     * matches or encoding fails.
     */
    @Override
    public void publish(IngestionOrder ingestionOrder, String topic, ResultHandler<StatusResponse> resultHandler) {
        final int connectionTimeout = connectionTimeout();
        final Collection<RecordCodec> codecs = new CodecRepository().getAllByIdentity(identity).values();

        final RecordCodec valueDecoder =
                codecs.stream()
                      .filter(recordDecoder -> recordDecoder.id().equalsIgnoreCase(ingestionOrder.getValueDecoder()))
                      .findFirst()
                      .orElse(null);

        log.debug("Sending message with valueDecoder {} to {}",
                valueDecoder, topic);
        try {
            // Thrown inside the try so that a missing codec is reported as FATAL through the
            // handler.
            if (valueDecoder == null) {
                throw new IllegalStateException("No value codec selected for publishing data to " + topic);
            }

            // Must run before encodeValue is called, giving the codec this server's properties and
            // the target stream.
            valueDecoder.prepareEncoding(this.serverConfig.getOriginalServerConfig().toCodecProperties(), topic);

            Collection<PutRecordsRequestEntry> collection = ingestionOrder.records.stream().map(rec -> {

                // A fresh Properties per record, so one record's metadata never leaks into the
                // next.
                Properties valueMeta = new Properties();
                if (rec.hasValueMeta()) {
                    valueMeta.putAll(rec.getValueMeta());
                }

                // The record key must be a JSON string, since it is cast to JsonString. Any other
                // key type throws, and the whole publish is reported as FATAL before anything is
                // sent.
                return PutRecordsRequestEntry.builder()
                                             .data(SdkBytes.fromByteArray(valueDecoder.encodeValue(topic, ingestionOrder.getPartition(), rec.getValue(), valueMeta)))
                                             .partitionKey(((JsonString) rec.getKey()).getString())
                                             .build();
            }).collect(Collectors.toList());
            // Created once every record is encoded, so a record that fails to encode leaves no
            // client open.
            KinesisAsyncClient kinesisClient = KinesisClientUtil.createKinesisAsyncClient(kinesisAsyncClientBuilder(connectionTimeout));

            // One batch request for all records. The service can accept some entries and refuse
            // others, and the response reports this through failedRecordCount rather than as an
            // error.
            kinesisClient.putRecords(
                    PutRecordsRequest.builder()
                                     .records(collection)
                                     .streamName(topic)
                                     .build()
            ).whenCompleteAsync((putRecordsResponse, throwable) -> {
                if (throwable != null) {
                    log.error("Error while publishing records to stream " + topic, throwable);
                    resultHandler.onResult(new StatusResponse("Error while publishing records to " + topic, String.format("Could not complete action:\n\n%s", ExceptionUtils.getRootCauseMessage(throwable)), "", StatusResponse.TYPE.FATAL));
                } else if (putRecordsResponse.failedRecordCount() != null && putRecordsResponse.failedRecordCount() > 0) {
                    resultHandler.onResult(new StatusResponse("Error while publishing records to " + topic, String.format("%s of %s records were refused by stream %s.", putRecordsResponse.failedRecordCount(), collection.size(), topic), "", StatusResponse.TYPE.FATAL));
                } else {
                    resultHandler.onResult(new StatusResponse("Records published", "All records were successfully published to stream " + topic, StatusResponse.TYPE.DONE));
                }
                // Closed after the handler is called, whichever branch ran.
                kinesisClient.close();
            });
        } catch (Throwable e) {
            log.error("Error while publishing messages to " + topic, e);
            StatusResponse statusResponse = new StatusResponse("Error while publishing messages to " + topic,
                    String.format("Could not complete action:\n\n%s",
                            ExceptionUtils.getRootCauseMessage(e)),
                    "",
                    StatusResponse.TYPE.FATAL);
            resultHandler.onResult(statusResponse);
        }
    }

    /**
     * Builds the request-level override carrying the same per-attempt timeout as the client-level
     * configuration.
     */
    private AwsRequestOverrideConfiguration awsRequestOverrideConfiguration(int connectionTimeout) {
        return AwsRequestOverrideConfiguration.builder()
                                              .apiCallAttemptTimeout(Duration.ofMillis(connectionTimeout))
                                              .build();
    }
}

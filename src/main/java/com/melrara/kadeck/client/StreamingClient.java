package com.melrara.kadeck.client;

import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.client.kafka.KafkaStreamingClient;
import com.melrara.kadeck.client.kinesis.KinesisStreamingClient;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;

/**
 * Common client for the supported streaming backends. Results are delivered through callbacks, not
 * return values.
 */
public interface StreamingClient {
    /**
     * Setting keys read by the default methods below.
     */
    String CONNECTION_TIMEOUT = "ConnectionTimeout";

    String DATA_FETCH_TIMEOUT = "DataFetchTimeout";
    String DATA_FETCH_MAXRECORDS = "DataFetchMaxRecords";
    String DATA_FETCH_HARDLIMIT = "DataFetchHardLimit";
    String MAX_RECORDS_PER_POLL = "DataFetchMaxPoll";
    String DATA_FETCH_POLL_TIMEOUT = "DataFetchPollTimeout";

    /**
     * Shared JSON builder factory
     */
    JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    void serverDetails(PairResultHandler<StatusResponse, Optional<JsonObject>> fp);

    void topics(PairResultHandler<StatusResponse, Optional<List<String>>> fp);

    /**
     * Describes a list of topics on the cluster
     *
     * @param topicNames Provider that delivers the topic names to describe
     * @param fp PromiseProvider (Callback), providing a lambda that executes when the action is complete
     */
    void describeTopics(ResultProvider<PairResultHandler<StatusResponse, Optional<List<String>>>> topicNames, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> fp);

    /**
     * Describes a list of topics on the cluster
     *
     * @param topicNames List of topic names that should be described
     * @param fp PromiseProvider (Callback), providing a lambda that executes when the action is complete
     */
    void describeTopics(List<String> topicNames, PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> fp);

    /**
     * Describes all topics available in the cluster
     *
     * @param fp PromiseProvider (Callback), providing a lambda that executes when the action is complete
     */
    void describeAllTopics(PairResultHandler<StatusResponse, Optional<List<StreamDescription>>> fp);

    /**
     * Unlike the other calls, the status is optional here and may be empty alongside the records.
     */
    void records(JsonObject order, String consumerGroup, PairResultHandler<Optional<StatusResponse>, Optional<List<JsonObject>>> fp);

    /**
     * get information about a specific consumer
     */
    void consumers(String consumerId, PairResultHandler<StatusResponse, Optional<JsonObject>> fp);

    /**
     * delete streams
     *
     * @param fp what to do when finished
     */
    void deleteTopic(String topicName, ResultHandler<StatusResponse> fp);

    /**
     * create a new streams
     *
     * @param topic details of the new streams
     * @param fp what to do when finished
     */
    void createTopic(JsonObject topic, ResultHandler<StatusResponse> fp);

    /**
     * publish a message to the streams
     *
     * @param order ingestion order (containing the stream name)
     * @param payload payload to be published
     */
    void publish(IngestionOrder order, String payload, ResultHandler<StatusResponse> fp);

    /**
     * Returns a StreamingClient, so calls can be chained.
     */
    StreamingClient setConnection(ServerConfig server);

    /**
     * Each default below reads its setting on every call and falls back to the given value when
     * the setting is missing.
     */
    default int connectionTimeout() {
        return SettingsRepository.get(CONNECTION_TIMEOUT).orElse(new SettingsEntry("", "14000")).asInt();
    }

    default int fetchTimeout() {
        return SettingsRepository.get(DATA_FETCH_TIMEOUT).orElse(new SettingsEntry(null, "120000")).asInt();
    }

    default int fetchMaxRecords() {
        // Defaults to 100000 records, while the hard limit below defaults to 10000.
        return SettingsRepository.get(DATA_FETCH_MAXRECORDS).orElse(new SettingsEntry(null, "100000")).asInt();
    }

    default int fetchHardLimit() {
        return SettingsRepository.get(DATA_FETCH_HARDLIMIT).orElse(new SettingsEntry(null, "10000")).asInt();
    }

    default int maxRecordsPerPoll() {
        return SettingsRepository.get(MAX_RECORDS_PER_POLL).orElse(new SettingsEntry(null, "500")).asInt();
    }

    default int pollTimeout() {
        return SettingsRepository.get(DATA_FETCH_POLL_TIMEOUT).orElse(new SettingsEntry(null, "2000")).asInt();
    }


    void stop();

    class Builder {

        /**
         * The type must match "KAFKA" or "KINESIS" ignoring case. A null type makes the
         * String switch throw NullPointerException.
         */
        public static StreamingClient create(ServerConfig serverConfig, String consumerName) {
            switch(serverConfig.getType().toUpperCase(Locale.ROOT)) {
                case "KAFKA":
                    return new KafkaStreamingClient(serverConfig, consumerName);
                case "KINESIS":
                    return new KinesisStreamingClient(serverConfig, consumerName);
            }

            // Reached for any other type string.
            throw new IllegalArgumentException("Unknown server type in server configuration.");
        }
    }
}

package com.melrara.kadeck.api.view;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Represents a view for a topic.
 */

public class TopicView {
    /**
     * One shared builder factory with default settings serves every toJson call.
     */
    public static final JsonBuilderFactory jsonFactory = Json.createBuilderFactory(Collections.emptyMap());

    private final int id;
    private final String topic;
    private final String name;
    private final String description;
    private final String author;
    private final String lastUser;
    private final long createdAt;
    private final long updatedAt;
    private final JsonValue configuration;
    private final boolean isDefault;
    private final int serverConfigId;

    /**
     * Creates a new view object
     *
     * @param id Autoincremented IDs
     * @param topic name of the topic
     * @param name name of the view
     * @param configuration configuration to save in the view
     * @param isDefault mark it as default for the topic
     * @param serverConfigId id of the server configuration
     * @param description description for the view
     * @param author author of the view
     * @param lastUser last user updated the view
     * @param createdAt timestamp when the view was created
     * @param updatedAt timestamp when the view was updated
     */
    public TopicView(int id, String topic, String name, JsonValue configuration, boolean isDefault, int serverConfigId,
            String description, String author, String lastUser, long createdAt, long updatedAt) {
        this.id = id;
        this.topic = topic;
        this.name = name;
        this.configuration = configuration;
        this.isDefault = isDefault;
        this.serverConfigId = serverConfigId;
        this.description = description;
        this.author = author;
        this.lastUser = lastUser;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * @return the ID of the view
     */
    public int getId() {
        return id;
    }

    /**
     * @return the topic associated to the view
     */
    public String getTopic() {
        return topic;
    }

    /**
     * @return the name of the view
     */
    public String getName() {
        return name;
    }

    /**
     * @return the configuration of the view
     */
    public JsonValue getConfiguration() {
        return configuration;
    }

    /**
     * @return if the view is the default one of the topic
     */
    public boolean isDefault() {
        return isDefault;
    }

    /**
     * @return the id of the configuration, the topic is reachable
     */
    public int getServerConfigId() {
        return serverConfigId;
    }

    /**
     * Searches the default view in a whole list of views
     *
     * @param topic       Topic to search
     * @param serverId    Id of the server
     * @param haystack    All available topic views
     * @return A topic view if found
     */
    public static Optional<TopicView> findTopicDefault(String topic, int serverId, List<TopicView> haystack) {
        // An empty list returns empty straight away, which gives the same result the stream would.
        if (haystack.size() == 0) {
            return Optional.empty();
        }

        // If several views are flagged default for the same topic and server, the first one in
        // list order wins. A null topic on any view in the list would throw here.
        return haystack.stream()
                .filter(topicView -> topicView.getTopic().equals(topic)
                        && topicView.isDefault() && topicView.getServerConfigId() == serverId)
                .findFirst();
    }

    /**
     * Converts a view object to a Json object
     *
     * @return the view as JSON
     */
    public JsonValue toJson() {
        // id, name, topic and configuration are always written. JsonObjectBuilder.add rejects null
        // values, so these fields must be non-null here.
        JsonObjectBuilder builder = jsonFactory.createObjectBuilder()
                .add("id", getId())
                .add("name", getName())
                .add("isDefault", isDefault())
                .add("topic", getTopic())
                .add("serverConfigId", getServerConfigId())
                .add("configuration", configuration);
        if (getDescription() != null) {
            builder.add("description", getDescription());
        }
        if (getAuthor() != null) {
            builder.add("author", getAuthor());
        }
        if (getLastUser() != null) {
            builder.add("lastUser", getLastUser());
        }
        // A timestamp of 0 counts as unset and is left out of the JSON.
        if (getCreatedAt() != 0) {
            builder.add("createdAt", getCreatedAt());
        }
        if (getUpdatedAt() != 0) {
            builder.add("updatedAt", getUpdatedAt());
        }
        return builder.build();
    }

    /**
     * @return the updated at timestamp
     */
    public long getUpdatedAt() {
        return updatedAt;
    }

    /**
     * @return the description of the view
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the original author of the view
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @return the last user updating the view
     */
    public String getLastUser() {
        return lastUser;
    }

    /**
     * @return the created at timestamp
     */
    public long getCreatedAt() {
        return createdAt;
    }
}

/*
 * Caches, per server id, a list of stream names and a list of stream descriptions. Each list has
 * its own lock, in-progress flag and last-update timestamp. Callers ask whether a refresh is due,
 * mark work in progress, store the new list and clear the flag. Readers get a cached list only
 * while it is less than a day old. The refresh interval comes from the CacheStreams setting and is
 * read once per instance.
 */
package com.melrara.kadeck.client;

import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ServerCache {
    public static final String SETTING_CACHE_STREAMS = "CacheStreams";
    private static ConcurrentHashMap<Integer, ServerCache> instances = new ConcurrentHashMap<>();

    /**
     * Refresh interval in milliseconds; the setting is in seconds, so the default "30" gives
     * 30000.
     */
    private final long CACHE_STREAMS;

    private ServerCache() {
        CACHE_STREAMS = Duration.ofSeconds(SettingsRepository.getOrDefault(SETTING_CACHE_STREAMS, "30").get().asLong()).toMillis();
    }

    /**
     * Creates one instance per id lazily; the second containsKey check inside the class lock stops
     * two threads that both missed from each creating an instance.
     */
    public static ServerCache getCache(int id) {
        if (!instances.containsKey(id)) {
            synchronized (ServerCache.class) {
                if (!instances.containsKey(id)) {
                    instances.put(id,  new ServerCache());
                    return instances.get(id);
                }
            }
        }

        return instances.get(id);
    }

    /**
     * Stream Names
     */

    private final Object topicsLock = new Object();
    private List<String> topics = null;
    private boolean topicInProgress = false;
    private long topicLastUpdate = 0;

    public Optional<List<String>> topics() {
        synchronized (topicsLock) {
            // A list last stamped more than one day (86400000 ms) ago is treated as absent.
            if (topics == null || topicLastUpdate < System.currentTimeMillis() - Duration.ofDays(1).toMillis()) {
                return Optional.empty();
            }

            return Optional.of(topics);
        }
    }

    public void setTopics(List<String> topics) {
        synchronized (topicsLock) {
            // Leaves topicLastUpdate unchanged; for stream names the timestamp is set by
            // setTopicProgress.
            this.topics = topics;
        }
    }

    public boolean isTopicInProgress() {
        synchronized (topicsLock) {
            return topicInProgress;
        }
    }

    public boolean topicsNeedUpdate() {
        // topicLastUpdate starts at 0, so the first call returns true; with a 30000 ms interval, a
        // stamp at 100000 gives false at 125000 and true at 130000.
        return !isTopicInProgress() && topicLastUpdate <= System.currentTimeMillis() - CACHE_STREAMS;
    }

    public void setTopicProgress(boolean topicInProgress) {
        synchronized (topicsLock) {
            this.topicInProgress = topicInProgress;
            // Stamped both when work starts and when it finishes, so the interval counts from the
            // most recent flag change.
            this.topicLastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Stream Descriptions
     */

    private final Object topicDescriptionsLock = new Object();
    private List<StreamDescription> topicDescriptions = null;
    private boolean topicDescriptionInProgress = false;
    private long topicDescriptionLastUpdate = 0;

    public Optional<List<StreamDescription>> topicDescription() {
        synchronized (topicDescriptionsLock) {
            if (topicDescriptions == null || topicDescriptionLastUpdate < System.currentTimeMillis() - Duration.ofDays(1).toMillis()) {
                return Optional.empty();
            }

            return Optional.of(topicDescriptions);
        }
    }

    public boolean isTopicDescriptionInProgress() {
        synchronized (topicDescriptionsLock) {
            return topicDescriptionInProgress;
        }
    }

    public boolean topicDescriptionsNeedUpdate() {
        return !isTopicDescriptionInProgress() && topicDescriptionLastUpdate <= System.currentTimeMillis() - CACHE_STREAMS;
    }

    public void setTopicDescriptionProgress(boolean topicDescriptionInProgress) {
        synchronized (topicDescriptionsLock) {
            // Unlike setTopicProgress, this leaves the timestamp alone; setTopicDescription stamps
            // it when the list is stored.
            this.topicDescriptionInProgress = topicDescriptionInProgress;
        }
    }

    public void setTopicDescription(List<StreamDescription> topicDescriptions) {
        synchronized (topicDescriptionsLock) {
            this.topicDescriptions = topicDescriptions;
            this.topicDescriptionLastUpdate = System.currentTimeMillis();
        }
    }
}

package com.melrara.kadeck.client.kafka;

import com.melrara.kadeck.client.StreamData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.utils.Bytes;

/**
 * Implements StreamData for the Kafka Platform.
 *
 */
public class KafkaStreamData implements StreamData {

    private final ConsumerRecord<Bytes, Bytes> record;

    public KafkaStreamData(ConsumerRecord<Bytes, Bytes> record) {
        this.record = record;
    }

    /**
     * Returns name of Stream data comes from.
     * KafkaPlatform: ConsumerRecord.topic
     */
    @Override
    public String streamName() {
        return record.topic();
    }

    @Override
    public byte[] value() {
        // Key and value may be null in Kafka, e.g. a tombstone has a null value; null is passed
        // through instead of dereferenced.
        if (record.value() == null) {
            return null;
        }
        return record.value().get();
    }

    @Override
    public byte[] key() {
        if (record.key() == null) {
            return null;
        }
        return record.key().get();
    }

    @Override
    public Map<String, byte[]> meta() {
        if (record.headers() != null) {
            // A header key may occur more than once and a header value may be null; the last
            // header of a key wins, as in Headers.lastHeader.
            return Arrays.stream(record.headers().toArray())
                    .collect(HashMap::new, (meta, header) -> meta.put(header.key(), header.value()), HashMap::putAll);
        }
        // Records without headers yield an empty, modifiable map rather than null.
        return new HashMap<>();
    }

    @Override
    public int partition() {
        return record.partition();
    }

    @Override
    public long offset() {
        return record.offset();
    }

    @Override
    public long timestamp() {
        return record.timestamp();
    }

    @Override
    public String timestampType() {
        return record.timestampType().name;
    }

    @Override
    public int serializedKeySize() {
        return record.serializedKeySize();
    }

    @Override
    public int serializedValueSize() {
        return record.serializedValueSize();
    }

    @Override
    public String id() {
        // Joined with "-", e.g. topic "t", partition 1, offset 23 gives "t-1-23".
        return record.topic() + "-" + record.partition() + "-" + record.offset();
    }
}

/*
 * Encodes and publishes the records of an ingestion order to a Kafka topic. Key and value codecs
 * are picked from the identity's codecs by their id. publish prepares the chosen codecs for the
 * topic and encodes each record's key and value with its own metadata. It then sends the records
 * one at a time with acks=all and closes the producer afterwards. createKafkaProducer builds the
 * producer from the server's Kafka properties and logs a copy whose SASL JAAS setting is masked.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.api.codec.CodecRepository;
import com.melrara.kadeck.api.message.models.IngestionOrder;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.codec.RecordCodec;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.BytesSerializer;
import org.apache.kafka.common.utils.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdhocProducer
{
  private static final Logger log = LogManager.getLogger(AdhocProducer.class);
  
  private final String bootstrap;
  private final ServerConfig config;
  private final String identity;
  /**
   * Loaded once per instance, so codecs added to the repository later are not seen by this
   * producer.
   */
  private final Collection<RecordCodec> codecs;
  
  public AdhocProducer(ServerConfig serverConfig, String identity)
  {
    this.bootstrap = serverConfig.getAddress();
    this.config = serverConfig;
    this.identity = identity;
    this.codecs = new CodecRepository().getAllByIdentity(identity).values();
  }
  
  /**
   * Creates a new producer for each call; codec lookup and preparation happen before the first
   * record is encoded.
   */
  public void publish(IngestionOrder ingestionOrder, String topic)
  {
    KafkaProducer<Bytes, Bytes> kafkaProducer = createKafkaProducer();
    try
    {
    
    // Takes the first codec whose id equals the order's key decoder, ignoring case; with no match
    // the key bytes stay null.
    RecordCodec keyDecoder = codecs
                                 .stream()
                                 .filter(recordDecoder -> recordDecoder
                                                              .id()
                                                              .equalsIgnoreCase(ingestionOrder
                                                                                    .getKeyDecoder()))
                                 .findFirst()
                                 .orElse(null);
    
    RecordCodec valueDecoder = codecs
                                   .stream()
                                   .filter(recordDecoder -> recordDecoder
                                                                .id()
                                                                .equalsIgnoreCase(ingestionOrder
                                                                                      .getValueDecoder()))
                                   .findFirst()
                                   .orElse(null);
    
    log.info("Sending message with valueDecoder {} and keyDecoder {}", valueDecoder, keyDecoder);
    
    // Preparation for this topic comes before any encodeKey or encodeValue call on the codec.
    if (keyDecoder != null)
      keyDecoder.prepareEncoding(config.toCodecProperties(), topic);
    
    if (valueDecoder != null)
      valueDecoder.prepareEncoding(config.toCodecProperties(), topic);
    
    
    ingestionOrder.records.forEach(rec ->
    {
      // A fresh Properties for each record, so one record's metadata never carries over into the
      // next.
      Properties keyMeta = new Properties();
      
      if (rec.hasKeyMeta())
        keyMeta.putAll(rec.getKeyMeta());
      
      Properties valueMeta = new Properties();
      
      if (rec.hasValueMeta())
        valueMeta.putAll(rec.getValueMeta());
      
      byte[] key = (keyDecoder != null) ?
                   keyDecoder.encodeKey(topic, ingestionOrder.getPartition(), rec.getKey(), keyMeta) :
                   null;
      byte[] value = valueDecoder != null ?
                     valueDecoder.encodeValue(
                         topic,
                         ingestionOrder.getPartition(),
                         rec.getValue(), valueMeta
                     ) :
                     null;
      
      log.info(
          "Sending message to topic {}-{}",
          ingestionOrder.getTopic(),
          ingestionOrder.getPartition()
      );
      
      try
      {
        // A partition below 0 is passed as null, which leaves the choice of partition to the
        // producer. The timestamp is the send time. get() blocks, so records go out one at a time
        // and in order. A failed send ends the publish with an exception for the caller.
        kafkaProducer
            .send(
                new ProducerRecord(
                    topic,
                    (ingestionOrder.getPartition() < 0) ? null : ingestionOrder.getPartition(),
                    System.currentTimeMillis(),
                    ingestionOrder.hasKey() ? new Bytes(key) : null,
                    ingestionOrder.hasValue() ? new Bytes(value) : null,
                    rec.hasHeaders() ? headers(rec.getHeaders()) : null
                )
            )
            .get();
      }
      catch (InterruptedException | ExecutionException e)
      {
        log.error(e);
        // Restores the interrupt flag, which the interrupted get() cleared, before the failure is
        // rethrown.
        if (e instanceof InterruptedException)
          Thread.currentThread().interrupt();
        throw new RuntimeException(e);
      }
    });
    // Flushing happens once, after every record has been sent.
    kafkaProducer.flush();
    }
    finally
    {
      // Closing happens on every path, also when encoding or sending a record fails.
      kafkaProducer.close();
    }
  }
  
  /**
   * Converts the order's headers into Kafka RecordHeaders with the same keys and values, keeping
   * their order.
   */
  public Iterable<Header> headers(List<IngestionOrder.RecordHeader> recordHeaders)
  {
    return recordHeaders
               .stream()
               .map(recordHeader -> new RecordHeader(recordHeader.getKey(),
                                                     recordHeader.getValue()))
               .collect(Collectors.toList());
  }
  
  private KafkaProducer<Bytes, Bytes> createKafkaProducer()
  {
    Properties properties = config.toKafkaProperties(new Properties());
    // The broker acknowledges a send only after all in-sync replicas hold the record, so get() in
    // publish waits for that.
    properties.put(
        "acks",
        "all"
    );
    properties.put(
        "client.id",
        String.format("kadeck-%s", identity.replace("-", ""))
    );
    properties.put(
        "value.serializer",
        BytesSerializer.class.getName()
    );
    properties.put(
        "key.serializer",
        BytesSerializer.class.getName()
    );
    
    // The copy takes properties as its defaults, so the mask written into it leaves the map given
    // to the producer unchanged.
    Properties masked = new Properties(properties);
    if (config.hasSaslConfig())
      masked.put("sasl.jaas.config", "*********");
    
    log.info(
        "Created producer with settings {}",
        masked.toString()
    );
    return new KafkaProducer<>(properties);
  }
}

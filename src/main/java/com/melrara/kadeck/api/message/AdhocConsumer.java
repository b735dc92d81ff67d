/*
 * Reads a bounded, filtered batch of records from chosen partitions of one Kafka topic on a
 * background thread and hands them back as JSON through a CompletableFuture. It also looks up the
 * end offset of each partition of a topic. retrieve builds one consumer and assigns it the
 * partitions. For each partition it then derives a start offset and a count of acceptable records
 * from the order's offset, limit, time window and reference time. It polls until enough records
 * are read, polls keep yielding nothing, or the future is finished elsewhere. Each poll's records
 * are range-checked, deserialised, run through processors and filters, and collected; the result
 * is sorted newest first and cut to the limit.
 */
package com.melrara.kadeck.api.message;

import com.melrara.kadeck.api.message.models.ReadableConsumerRecord;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.settings.SettingsEntry;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.client.kafka.ConsumptionOrder;
import com.melrara.kadeck.client.kafka.KafkaStreamData;
import com.melrara.kadeck.processor.RecordProcessor;
import com.melrara.kadeck.processor.filter.AttributeFilter;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.serialization.BytesDeserializer;
import org.apache.kafka.common.utils.Bytes;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The record caps, the poll timeout and the batch size are read from the settings store once, in
 * the constructor, so a changed setting affects only instances created afterwards.
 */
public class AdhocConsumer
{
  private static final Logger log = LogManager.getLogger(AdhocConsumer.class);
  
  private final String bootstrap;
  /**
   * Supplies the Kafka client properties for every consumer created here, and is passed to the
   * deserializer.
   */
  private final ServerConfig config;
  /**
   * Used twice: with its dashes stripped it forms the consumer's group and client ids, and it is
   * handed to the deserializer.
   */
  private final String identity;
  /**
   * Milliseconds that a single poll may wait for data before returning with whatever it has,
   * possibly nothing.
   */
  private final long pollTimeout;
  
  /**
   * Number of fruitless polls tolerated over a whole retrieval; the counter is never reset, so the
   * five need not come in a row.
   */
  private static final long MAX_RETRIES = 5;
  
  /**
   * Caps the collected records after processing and filtering; the poll loop stops once this many
   * are held, even if more are available.
   */
  private final int hardLimit;
  /**
   * Passed to the consumer as max.poll.records, bounding how many records a single poll returns.
   */
  private final int maxPoll;
  
  /**
   * Keys looked up in SettingsRepository; when a key is absent the constructor falls back to 10000
   * records for the hard limit, 500 records per poll and 2000 ms poll timeout.
   */
  public static final String DATA_FETCH_HARDLIMIT = "DataFetchHardLimit";
  public static final String MAX_RECORDS_PER_POLL = "DataFetchMaxPoll";
  public static final String DATA_FETCH_POLL_TIMEOUT = "DataFetchPollTimeout";
  
  public AdhocConsumer(ServerConfig serverConfig, String identity)
  {
    this.bootstrap = serverConfig.getAddress();
    this.config = serverConfig;
    this.identity = identity;
    this.hardLimit = SettingsRepository.get(DATA_FETCH_HARDLIMIT).orElse(new SettingsEntry(null, "10000")).asInt();
    this.pollTimeout = SettingsRepository.get(DATA_FETCH_POLL_TIMEOUT).orElse(new SettingsEntry(null, "2000")).asInt();
    this.maxPoll = SettingsRepository.get(MAX_RECORDS_PER_POLL).orElse(new SettingsEntry(null, "500")).asInt();
  }
  
  /**
   * Returns at once with an unfinished future; the work runs on a thread of a newly created cached
   * pool, and the future is completed there with JSON records ordered by newest timestamp first,
   * or completed exceptionally. Finishing the future from outside, for example by cancelling it,
   * is noticed after each partition's seek and before each poll and stops the fetch.
   */
  public CompletableFuture<List<JsonObject>> retrieve(ConsumptionOrder consumptionOrder, String topic)
  {
    CompletableFuture<List<JsonObject>> completableFuture = new CompletableFuture<>();
    
    Executors.newCachedThreadPool().submit(() ->
                                           {
                                             // One deserializer serves every record of this
                                             // retrieval and is bound to this topic and identity.
                                             StreamDataDeserializer streamDataDeserializer = new StreamDataDeserializer(config,
                                                                                                                        topic,
                                                                                                                        identity);
                                             // Created before the try so that the catch block
                                             // below can close it.
                                             KafkaConsumer<Bytes, Bytes> kafkaConsumer = createKafkaConsumer();
                                             // Any exception in here ends in completeExceptionally
                                             // below, and the consumer is closed. This includes an
                                             // offset lookup that times out and the abort thrown
                                             // inside the per-partition loop.
                                             try
                                             {
                                             // Accumulates, across all polls, the records that
                                             // passed processors and filters; it is sorted and cut
                                             // to the limit only after the loop.
                                             List<ReadableConsumerRecord> partitionRecords = new ArrayList<>();
                                             // One TopicPartition per partition offset in the
                                             // order, in the order's sequence; these are the only
                                             // partitions read.
                                             List<TopicPartition> topicPartitions = consumptionOrder.partitionOffsets()
                                                                                                    .stream()
                                                                                                    .map((partitionOffset -> new TopicPartition(
                                                                                                        topic,
                                                                                                        partitionOffset.partition())))
                                                                                                    .collect(Collectors
                                                                                                               .toList());
                                             
                                             // Manual assignment means no group rebalancing takes
                                             // partitions away, and the seeks made below apply
                                             // directly to these partitions.
                                             kafkaConsumer.assign(topicPartitions);
                                             
                                             // First existing offset and next-to-write offset per
                                             // partition, used by every branch below to clamp
                                             // seeks; a partition holding offsets 20 to 119 gives
                                             // beginning 20 and ending 120.
                                             Map<TopicPartition, Long> beginnings = kafkaConsumer
                                                                                      .beginningOffsets(topicPartitions,
                                                                                                        Duration.ofSeconds(
                                                                                                            5));
                                             Map<TopicPartition, Long> endings = kafkaConsumer
                                                                                   .endOffsets(topicPartitions,
                                                                                               Duration.ofSeconds(5));
                                             // Per partition, how many records from its start
                                             // position may be accepted; a partition without an
                                             // entry is never read from, even if it was assigned.
                                             Map<TopicPartition, Long> maxAvailable = new HashMap<>();
                                             // Start offset of each partition after seeking;
                                             // together with maxAvailable it fixes the last
                                             // acceptable offset of the partition.
                                             Map<TopicPartition, Long> currentPosition = new HashMap<>();
                                             // Null when the order has no time window; otherwise
                                             // the first offset inside the window per partition.
                                             Map<TopicPartition, OffsetAndTimestamp> offsetForTimes;
                                             // Null when the order has no reference time;
                                             // otherwise the anchor offset per partition.
                                             Map<TopicPartition, OffsetAndTimestamp> offsetForReferenceTime;
                                             
                                             if (consumptionOrder.hasLimitTimeWindow())
                                             {
                                               // The window is measured back from the reference
                                               // time when one is given, otherwise from the current
                                               // clock.
                                               long base = consumptionOrder.hasReferenceTime() ?
                                                           consumptionOrder.referenceTime() :
                                                           System.currentTimeMillis();
                                               long timeWindow = consumptionOrder.limitTimeWindowInMS();
                                               
                                               // offsetsForTimes maps each partition to the
                                               // earliest offset whose timestamp is at or after the
                                               // target, or to null when no record is that recent;
                                               // with base 600000 and a window of 60000 ms the
                                               // target is 540000.
                                               offsetForTimes = kafkaConsumer.offsetsForTimes(topicPartitions
                                                                                                .stream()
                                                                                                .collect(Collectors
                                                                                                           .toMap(
                                                                                                               o -> o,
                                                                                                               o -> base -
                                                                                                                    timeWindow)));
                                             }
                                             else
                                               offsetForTimes = null;
                                             if (consumptionOrder.hasReferenceTime())
                                             {
                                               // Looks up the earliest offset stamped at or after
                                               // referenceTime minus 1 ms; this anchor then serves
                                               // as the end of a time window or as the point a
                                               // limit counts back from.
                                               offsetForReferenceTime = kafkaConsumer.offsetsForTimes(topicPartitions
                                                                                                        .stream()
                                                                                                        .collect(Collectors
                                                                                                                   .toMap(
                                                                                                                       o -> o,
                                                                                                                       o -> consumptionOrder
                                                                                                                                .referenceTime() -
                                                                                                                            1)));
                                               log.debug(
                                                   "[Consumption pre-processing] Retrieved {} offsets for reference time.",
                                                   offsetForReferenceTime
                                                       .size()
                                               );
                                               
                                             }
                                             else
                                               offsetForReferenceTime = null;
                                               // Positions each partition; the branches are tried
                                               // in order and the first that matches wins: no
                                               // bounds at all, explicit offset, time window,
                                               // reference time, and finally the latest limit
                                               // records. Each branch seeks, and all except the
                                               // seek-to-end cases record a count in maxAvailable.
                                               consumptionOrder
                                                   .partitionOffsets()
                                                   .forEach((partitionOffset) ->
                                                            {
                                                              TopicPartition topicPartition = new TopicPartition(
                                                                  topic,
                                                                  partitionOffset.partition()
                                                              );
                                                              
                                                              // Taken only when no limit, window or reference time
                                                              // is set; an explicit partition offset is then
                                                              // ignored and the whole partition is read.
                                                              if (!consumptionOrder.hasLimit() &&
                                                                  !consumptionOrder.hasLimitTimeWindow() &&
                                                                  !consumptionOrder.hasReferenceTime())
                                                              { // no limit has been set --> take everything that is there
                                                                // seekToBeginning is resolved lazily; the concrete
                                                                // offset appears when position() is called after
                                                                // this loop.
                                                                kafkaConsumer.seekToBeginning(Collections
                                                                                                  .singleton(topicPartition));
                                                                
                                                                // Everything from beginning to end: beginning 20 and
                                                                // ending 120 allow 100 records.
                                                                maxAvailable.put(topicPartition, endings.get(topicPartition) -
                                                                                                  beginnings.get(
                                                                                                      topicPartition));
                                                              }
                                                              else if (partitionOffset.hasOffset())
                                                              { // check per offset
                                                                // Caps the requested offset at the partition's
                                                                // ending and then steps back limit records, never
                                                                // before beginning: requested 500, ending 300, limit
                                                                // 50 and beginning 0 give offset 300 and start 250.
                                                                long offset = Math
                                                                                  .min(
                                                                                      partitionOffset.offset(),
                                                                                      endings.get(topicPartition));
                                                                long min = Math
                                                                               .max(
                                                                                   offset -
                                                                                   consumptionOrder.limit(),
                                                                                   beginnings.get(
                                                                                       topicPartition));
                                                                log.debug(
                                                                    "[Consumption pre-processing] Seeking partition {} to: {}-limit({}) = {} ",
                                                                    topicPartition.partition(),
                                                                    offset,
                                                                    consumptionOrder.limit(),
                                                                    min
                                                                );
                                                                
                                                                kafkaConsumer.seek(topicPartition,
                                                                                   min);
                                                                // The count includes both ends of the range, so
                                                                // start 250 and offset 300 allow 51 records, offsets
                                                                // 250 to 300.
                                                                maxAvailable.put(topicPartition, offset -
                                                                                                  min + 1);
                                                              }
                                                              else if (consumptionOrder.hasLimitTimeWindow())
                                                              { // starting by timestamp
                                                                
                                                                // Without a record at or after the window's start
                                                                // the partition is moved to its end and given no
                                                                // maxAvailable entry, so nothing from it is taken.
                                                                if (offsetForTimes == null ||
                                                                    offsetForTimes.get(topicPartition) == null)
                                                                { // no message found > last one
                                                                  kafkaConsumer.seekToEnd(Collections
                                                                                              .singletonList(
                                                                                                  topicPartition));
                                                                  
                                                                  log.debug(
                                                                      "[Consumption pre-processing] No message equal or greater than provided timeWindow {}s could be found. Seeking to end (skipping) topic-partition {}-{}.",
                                                                      consumptionOrder
                                                                          .limitTimeWindow(),
                                                                      topic,
                                                                      partitionOffset.partition()
                                                                  );
                                                                }
                                                                else
                                                                {
                                                                  // First offset whose timestamp lies inside the
                                                                  // window.
                                                                  long offset = offsetForTimes
                                                                                    .get(topicPartition)
                                                                                    .offset();
                                                                  // Last acceptable offset: the reference anchor when
                                                                  // one was found for this partition, otherwise the
                                                                  // last existing offset, ending minus 1.
                                                                  long current = consumptionOrder
                                                                                     .hasReferenceTime() &&
                                                                                 offsetForReferenceTime !=
                                                                                 null &&
                                                                                 offsetForReferenceTime
                                                                                     .get(topicPartition) !=
                                                                                 null ?
                                                                                 offsetForReferenceTime
                                                                                     .get(topicPartition)
                                                                                     .offset() :
                                                                                 endings
                                                                                     .get(topicPartition) -
                                                                                 1;
                                                                  
                                                                  kafkaConsumer.seek(topicPartition,
                                                                                     offset);
                                                                  
                                                                  log.debug(
                                                                      "[Consumption pre-processing] Seeking to {} (offset per timestamp)",
                                                                      offset
                                                                  );
                                                                  
                                                                  // Inclusive count: window offset 40 and ending 100
                                                                  // with no anchor give current 99 and 60 records,
                                                                  // offsets 40 to 99.
                                                                  maxAvailable.put(topicPartition,
                                                                                   1 + current -
                                                                                   offset);
                                                                }
                                                              }
                                                              else if (consumptionOrder.hasReferenceTime())
                                                              { // starting by reference timestamp
                                                                
                                                                // No record at or after the reference time exists in
                                                                // this partition.
                                                                if (offsetForReferenceTime == null ||
                                                                    offsetForReferenceTime.get(topicPartition) ==
                                                                    null)
                                                                {
                                                                  if (consumptionOrder.hasLimit())
                                                                  {
                                                                    // Falls back to the latest limit records: ending
                                                                    // 100, limit 30 and beginning 0 give a seek to 70
                                                                    // and 30 records, offsets 70 to 99.
                                                                    long offset = Math
                                                                                      .max(
                                                                                          (endings
                                                                                               .get(topicPartition) -
                                                                                           consumptionOrder
                                                                                               .limit()),
                                                                                          beginnings
                                                                                              .get(
                                                                                                  topicPartition)
                                                                                      );
                                                                    kafkaConsumer
                                                                        .seek(topicPartition,
                                                                              offset);
                                                                    
                                                                    maxAvailable.put(topicPartition, endings
                                                                                                       .get(topicPartition) -
                                                                                                     offset);
                                                                  }
                                                                  else
                                                                  {
                                                                    // Without a limit there is nothing to count back
                                                                    // from, so the partition is skipped and gets no
                                                                    // maxAvailable entry.
                                                                    kafkaConsumer
                                                                        .seekToEnd(Collections
                                                                                       .singletonList(
                                                                                           topicPartition));
                                                                    
                                                                    log.debug(
                                                                        "[Consumption pre-processing] No message equal or greater than provided referenceTime {}s could be found. Seeking to end (skipping) topic-partition {}-{}.",
                                                                        consumptionOrder
                                                                            .referenceTime(),
                                                                        topic,
                                                                        partitionOffset.partition()
                                                                    );
                                                                  }
                                                                }
                                                                else
                                                                {
                                                                  // Counts limit records back from the anchor, or
                                                                  // starts at the beginning when there is no limit:
                                                                  // anchor 500, limit 100 and beginning 0 give start
                                                                  // 400.
                                                                  long offset = consumptionOrder.hasLimit() ?
                                                                                offsetForReferenceTime
                                                                                    .get(topicPartition)
                                                                                    .offset() -
                                                                                consumptionOrder.limit() :
                                                                                beginnings.get(topicPartition);
                                                                  
                                                                  // Keeps the start from falling before the first
                                                                  // existing offset, for example when the anchor is
                                                                  // nearer the beginning than limit records.
                                                                  offset = Math.max(offset,
                                                                                    beginnings
                                                                                        .get(topicPartition));
                                                                  
                                                                  // Inclusive of the anchor, so start 400 and anchor
                                                                  // 500 allow 101 records; the timestamp check in the
                                                                  // poll loop later drops any of them stamped after
                                                                  // the reference time.
                                                                  long availableFromReference = 1 +
                                                                                                offsetForReferenceTime
                                                                                                    .get(topicPartition)
                                                                                                    .offset() -
                                                                                                offset;
                                                                  
                                                                  kafkaConsumer.seek(topicPartition,
                                                                                     offset);
                                                                  
                                                                  log.debug(
                                                                      "[Consumption pre-processing] Seeking to {} (offset per reference time)",
                                                                      offset
                                                                  );
                                                                  
                                                                  maxAvailable.put(topicPartition,
                                                                                   availableFromReference);
                                                                }
                                                              }
                                                              else
                                                              { // latest x
                                                                // Latest limit records, counted back from the
                                                                // next-to-write offset: ending 1000, limit 200 and
                                                                // beginning 0 give a seek to 800.
                                                                long offset = endings
                                                                                  .get(topicPartition);
                                                                long min = Math
                                                                               .max(
                                                                                   offset -
                                                                                   consumptionOrder.limit(),
                                                                                   beginnings.get(
                                                                                       topicPartition));
                                                                kafkaConsumer.seek(topicPartition,
                                                                                   min);
                                                                
                                                                log.debug(
                                                                    "[Consumption pre-processing] Seeking to {} - {}(limit) = {}",
                                                                    offset,
                                                                    consumptionOrder.limit(),
                                                                    min
                                                                );
                                                                // Exclusive of ending, since no record exists at
                                                                // that offset yet: 1000 minus 800 allows 200
                                                                // records, offsets 800 to 999.
                                                                maxAvailable.put(topicPartition, offset -
                                                                                                  min);
                                                              }
                                                              // Stops the setup as soon as the future has been
                                                              // finished by someone else, for example cancelled by
                                                              // the caller, before any further partitions are
                                                              // sought.
                                                              if (completableFuture.isCancelled() ||
                                                                  completableFuture.isDone() ||
                                                                  completableFuture
                                                                      .isCompletedExceptionally())
                                                              {
                                                                log.debug(
                                                                    "[Aborting consumption] Canceling background message fetch process.");
                                                                kafkaConsumer.close();
                                                                throw new RuntimeException(
                                                                    "Fetching messages was intercepted.");
                                                              }
                                                            });
                                               
                                               // Total acceptable records over all positioned
                                               // partitions; skipped partitions add nothing, so
                                               // counts of 100 and 51 give 151.
                                               long available = maxAvailable
                                                                    .values()
                                                                    .stream()
                                                                    .mapToLong(Long::longValue)
                                                                    .sum();
                                               // Counts polls that delivered nothing usable; it is
                                               // compared against MAX_RETRIES and never reset.
                                               long pollCount = 0;
                                               long oldRecordSize = 0;
                                               
                                               // Attribute filters are split once into key-side and
                                               // value-side lists so that every poll reuses the
                                               // same two lists.
                                               List<AttributeFilter> cacheKeyKVFilter = new ArrayList<>();
                                               List<AttributeFilter> cacheValueKVFilter = new ArrayList<>();
                                               
                                               if (consumptionOrder.hasAttributeFilters())
                                               {
                                                 consumptionOrder.attributeFilters().forEach(kvFilter ->
                                                                                             {
                                                                                               // A filter that the key predicate accepts goes to
                                                                                               // the key list; every other filter goes to the value
                                                                                               // list.
                                                                                               if (AttributeFilter
                                                                                                       .isKeyPredicate()
                                                                                                       .test(
                                                                                                           kvFilter))
                                                                                                 cacheKeyKVFilter
                                                                                                     .add(kvFilter);
                                                                                               else
                                                                                                 cacheValueKVFilter
                                                                                                     .add(kvFilter);
                                                                                             });
                                               }
    
                                               // Number of records to read: with a limit and no
                                               // time window it is the limit per partition, so
                                               // limit 100 over 3 partitions reads up to 300;
                                               // otherwise it is the total available.
                                               long limit = consumptionOrder.hasLimit() && !consumptionOrder.hasLimitTimeWindow()?
                                                            consumptionOrder.limit() * topicPartitions.size() :
                                                            available;
                                               
                                               // Records the start position of every partition that
                                               // has a count; position() turns the lazy
                                               // seekToBeginning into a concrete offset and may
                                               // block while it does so.
                                               maxAvailable.forEach((key, value) -> currentPosition.put(key, kafkaConsumer
                                                                                                                 .position(
                                                                                                                     key)));
    
                                               // Counts records read and deserialised, before
                                               // processors and filters run.
                                               long consumed = 0;
                                               
                                               // The loop also ends after MAX_RETRIES fruitless
                                               // polls, once enough records are collected, or when
                                               // the future is finished from outside.
                                               while (consumed < limit)
                                               {
                                                 // Holds only this poll's in-range records; it is
                                                 // cleared at the end of each pass.
                                                 List<ReadableConsumerRecord> tempRecords = new ArrayList<>();
                                                 
                                                 // Checked before every poll; returning here leaves
                                                 // the future as the other party finished it and only
                                                 // closes the consumer.
                                                 if (completableFuture.isCancelled() ||
                                                     completableFuture.isDone() ||
                                                     completableFuture.isCompletedExceptionally())
                                                 {
                                                   log.debug(
                                                       "[Aborting consumption] Canceling background message fetch process.");
                                                   kafkaConsumer.close();
                                                   return;
                                                 }
                                                 
                                                 // Waits up to pollTimeout ms and returns at most
                                                 // maxPoll records, possibly none.
                                                 ConsumerRecords<Bytes, Bytes> recs = kafkaConsumer.poll(Duration
                                                                                                           .of(pollTimeout,
                                                                                                               ChronoUnit.MILLIS));
                                                 
                                                 // Only partitions with a count are scanned, so
                                                 // records the poll returns for any other partition
                                                 // are ignored.
                                                 maxAvailable.forEach((partition, availableRecords) -> recs
                                                                                                         .records(
                                                                                                             partition)
                                                                                                         .forEach((consumerRecord) ->
                                                                                                                  {
                                                                                                                    
                                                                                                                    // Start offset of this partition, fixed before the
                                                                                                                    // loop.
                                                                                                                    long currPos = currentPosition
                                                                                                                        .get(
                                                                                                                            partition);
                                                                                                                    
                                                                                                                    // Drops records past the partition's range: start 90
                                                                                                                    // with 10 available accepts offsets 90 to 99 and
                                                                                                                    // drops 100. The consumer keeps fetching past the
                                                                                                                    // range, so later polls can bring only dropped
                                                                                                                    // records, and such polls count toward MAX_RETRIES.
                                                                                                                    if (consumerRecord
                                                                                                                            .offset() >
                                                                                                                        currPos +
                                                                                                                        availableRecords -
                                                                                                                        1)
                                                                                                                    {
                                                                                                                      log.debug(
                                                                                                                          "Throw away because of offset rec: {} requested: {}. Available {} ",
                                                                                                                          consumerRecord
                                                                                                                              .offset(),
                                                                                                                          (currPos + availableRecords -
                                                                                                                           1),
                                                                                                                          availableRecords
                                                                                                                      );
                                                                                                                      return;
                                                                                                                    }
                                                                                                                    else if (consumptionOrder
                                                                                                                                 .hasReferenceTime() &&
                                                                                                                             consumerRecord
                                                                                                                                 .timestamp() >
                                                                                                                             consumptionOrder
                                                                                                                                 .referenceTime())
                                                                                                                      return;
                                                                                                                    
                                                                                                                    // When the order names a key or value decoder, both
                                                                                                                    // names are handed to the deserializer; otherwise
                                                                                                                    // the single-argument overload handles the record.
                                                                                                                    if (consumptionOrder
                                                                                                                            .hasValueDecoder() ||
                                                                                                                        consumptionOrder
                                                                                                                            .hasKeyDecoder())
                                                                                                                      tempRecords
                                                                                                                          .add(
                                                                                                                              streamDataDeserializer
                                                                                                                                  .deserialise(
                                                                                                                                      new KafkaStreamData(
                                                                                                                                          consumerRecord),
                                                                                                                                      consumptionOrder
                                                                                                                                          .valueDecoder(),
                                                                                                                                      consumptionOrder
                                                                                                                                          .keyDecoder()
                                                                                                                                  ));
                                                                                                                    else
                                                                                                                      tempRecords
                                                                                                                          .add(streamDataDeserializer
                                                                                                                                   .deserialise(
                                                                                                                                       new KafkaStreamData(
                                                                                                                                           consumerRecord)));
                                                                                                                  }));
                                                 
                                                 
                                                 log.debug(
                                                     "[Consumption] Retrieved {} records. Proceeding with {} of {} available and {} requested records for topic {}",
                                                     recs.count(),
                                                     tempRecords.size(),
                                                     available,
                                                     limit,
                                                    topic
                                                 );
                                                 
                                                 // A poll that returns nothing, or whose records were
                                                 // all out of range, counts as fruitless; after the
                                                 // fifth such poll the loop ends with whatever has
                                                 // been collected.
                                                 if (recs.count() == 0 ||
                                                     tempRecords.size() == 0)
                                                 {
                                                   pollCount++;
                                                   
                                                   if (pollCount >= MAX_RETRIES)
                                                   {
                                                     log.debug(
                                                         "[Aborting consumption] MAX RETRIES reached.");
                                                     break;
                                                   }
                                                 }
                                                 
                                                 oldRecordSize = partitionRecords.size();
                                                 
                                                 // Counted before processors and filters run, so a
                                                 // selective filter does not make the loop read more
                                                 // than limit records; fewer matches simply mean a
                                                 // shorter result.
                                                 consumed += tempRecords.size();
                                                 
                                                 List<ReadableConsumerRecord> filteredTempRecords;
                                                 
                                                 if (consumptionOrder.hasRecordProcessors())
                                                 {
                                                   // Each record passes through the processors in
                                                   // order, and a null result from any processor drops
                                                   // it. The stream is parallel, so processors may be
                                                   // called concurrently; collecting to a list keeps
                                                   // the poll order.
                                                   filteredTempRecords = tempRecords.parallelStream()
                                                                                    .map(rec ->
                                                                                         {
                                                                                           ReadableConsumerRecord temp = rec;
                                                                                           
                                                                                           for (RecordProcessor
                                                                                                    processor : consumptionOrder
                                                                                               .recordProcessors())
                                                                                           {
                                                                                             temp = processor
                                                                                                        .execute(
                                                                                                            temp);
                                                                                             if (temp ==
                                                                                                 null)
                                                                                               return null;
                                                                                           }
                                                                                           
                                                                                           return temp;
                                                                                         })
                                                                                    .filter(o -> o != null)
                                                                                    .collect(Collectors
                                                                                                 .toList());
                                                 }
                                                 else
                                                   filteredTempRecords = tempRecords;
                                                 
                                                 if (consumptionOrder.hasFilter())
                                                 {
                                                   log.debug(
                                                       "[Consumption Postprocessing] Applying filter on {} records",
                                                       filteredTempRecords.size()
                                                   );
                                                   // Keeps only records the expression filter accepts.
                                                   filteredTempRecords.removeIf(
                                                       consumptionOrder.expressionFilter().negate());
                                                   log.debug(
                                                       "[Consumption Postprocessing] {} records after filter.",
                                                       filteredTempRecords.size()
                                                   );
                                                 }
                                                 
                                                 if (consumptionOrder.hasAttributeFilters())
                                                 {
                                                   log.debug(
                                                       "[Consumption Postprocessing] Applying KV filter on {} records",
                                                       filteredTempRecords.size()
                                                   );
                                                   
                                                   // First keeps only records that satisfy the
                                                   // predicate built from all attribute filters. Then
                                                   // it runs the key-side filters with true and the
                                                   // value-side filters with false, using the lists
                                                   // split before the loop.
                                                   filteredTempRecords.removeIf(AttributeFilter
                                                                                    .filterForHasKeyAndValues(
                                                                                        consumptionOrder
                                                                                            .attributeFilters())
                                                                                    .negate());
                                                   
                                                   AttributeFilter.filter(
                                                       filteredTempRecords,
                                                       cacheKeyKVFilter,
                                                       true
                                                   );
                                                   AttributeFilter.filter(
                                                       filteredTempRecords,
                                                       cacheValueKVFilter,
                                                       false
                                                   );
                                                   
                                                   log.debug(
                                                       "[Consumption Postprocessing] {} records after KV filter.",
                                                       filteredTempRecords.size()
                                                   );
                                                 }
                                                 
                                                 // addAll copies the references, so clearing the
                                                 // temporary lists next does not touch the collected
                                                 // records.
                                                 partitionRecords.addAll(filteredTempRecords);
                                                 
                                                 filteredTempRecords.clear();
                                                 tempRecords.clear();
                                                 
                                                 // Stops once the collected records reach the
                                                 // available total or hardLimit, whichever is
                                                 // smaller: 50000 available with hardLimit 10000
                                                 // stops after at least 10000 records.
                                                 if (partitionRecords.size() >= Math.min(available,
                                                                                                                      hardLimit))
                                                 {
                                                   log.debug(
                                                       "[Finishing consumption] Retrieved {}/{} records for topic {}.",
                                                       partitionRecords.size(),
                                                       available,
                                                       topic
                                                   );
                                                   
                                                   break;
                                                 }
                                               }
                                               
                                               // sort records from each partition in reverse, so that highest offset items are on top
                                               partitionRecords.sort((o1, o2) ->
                                                                     {
                                                                       // This partition-then-offset order survives only as
                                                                       // a tiebreak: List.sort is stable, so the timestamp
                                                                       // sort that follows keeps it for records with equal
                                                                       // timestamps.
                                                                       if (o1.partition() == o2.partition())
                                                                         return Long
                                                                                    .compare(o2.offset(),
                                                                                             o1.offset());
                                                                       else
                                                                         return Integer
                                                                                    .compare(o2.partition(),
                                                                                             o1.partition());
                                                                     });
                                               // sort all partition records by timestamp
                                               partitionRecords.sort(
                                                   Comparator.comparingLong(ReadableConsumerRecord::timestamp)
                                                             .reversed());
                                               
                                               // apply the limit and return json
                                               
                                               completableFuture.complete(partitionRecords
                                                                              .stream()
                                                                              .limit(consumptionOrder
                                                                                         .hasLimit() ?
                                                                                     consumptionOrder
                                                                                         .limit() :
                                                                                     available)
                                                                              .map(
                                                                                  ReadableConsumerRecord::toJson)
                                                                              .collect(Collectors
                                                                                           .toList()));
                                               
                                               // The future was completed just above with at most
                                               // limit records, or with the available total when
                                               // there is no limit, taken newest first across all
                                               // partitions; 3 partitions with limit 100 may read
                                               // 300 records but return only the newest 100.
                                               log.debug(
                                                   "[Consumption] Completed with {} records of {} requested - applying limiter.",
                                                   partitionRecords.size(),
                                                   consumptionOrder.limit()
                                               );
                                               
                                               // Closed after the result is handed over, so the
                                               // caller may already be working with the records.
                                               kafkaConsumer.close();
                                               
                                             }
                                             catch (Exception e)
                                             {
                                               log.error("Exception:", e);
                                               kafkaConsumer.close();
                                               // Has no effect if the future was already completed
                                               // or cancelled, for example after the abort thrown
                                               // during setup.
                                               completableFuture.completeExceptionally(e);
                                             }
                                             
                                             return;
                                           });
    
    // Returned before any Kafka call has run; all results arrive through this future.
    return completableFuture;
  }
  
  /**
   * Builds a consumer from the server's Kafka properties plus fixed overrides; the retrieve and
   * getOffsets calls each build their own consumer and close it when done.
   */
  private KafkaConsumer<Bytes, Bytes> createKafkaConsumer()
  {
    Properties properties = config.toKafkaProperties(new Properties());
    // Group and client ids share one scheme: an identity of ab-cd becomes kadeck-abcd.
    properties.put(
        "group.id",
        String.format("kadeck-%s", identity.replace("-", ""))
    );
    properties.put(
        "client.id",
        String.format("kadeck-%s", identity.replace("-", ""))
    );
    properties.put(
        "value.deserializer",
        BytesDeserializer.class.getName()
    );
    properties.put(
        "key.deserializer",
        BytesDeserializer.class.getName()
    );
    properties.put(
        "auto.offset.reset",
        "latest"
    ); // when a new consumer group is created, should it grab from oldest available or latest message
    // Offsets are never committed, so reading here does not move this group's stored positions.
    properties.put("enable.auto.commit", false);
    properties.put("max.poll.records", maxPoll);
    
    return new KafkaConsumer<>(properties);
  }
  
  /**
   * Maps each partition number to its end offset, the offset the next record will receive;
   * partitions 0 and 1 ending at 120 and 45 give {0=120, 1=45}. Any exception is logged, and the
   * method then returns null instead of throwing.
   */
  public Map<Integer, Long> getOffsets(String paramTopic, List<TopicPartitionInfo> partitions)
  {
    List<TopicPartition> topicPartitionList = partitions.stream()
                                                        .map(topicPartitionInfo -> new TopicPartition(
                                                            paramTopic,
                                                            topicPartitionInfo
                                                                .partition()))
                                                        .collect(Collectors.toList());
    // The consumer is closed on both the success and the failure path.
    try (
        KafkaConsumer kafkaConsumer = createKafkaConsumer()
    )
    {
      kafkaConsumer.subscribe(Collections.singleton(paramTopic));
      // Called without a timeout argument, so the consumer's default API timeout bounds the
      // lookup.
      Map<TopicPartition, Long> endOffsets = kafkaConsumer.endOffsets(topicPartitionList);
      Map<Integer, Long> offsets = new HashMap<>();
      endOffsets.entrySet().forEach(entry -> offsets.put(entry.getKey().partition(), entry.getValue()));
      return offsets;
    }
    catch (Exception e)
    {
      log.error("Could not retrieve offsets", e);
    }
    // Reached only after an exception has been logged.
    return null;
  }
}

/*
 * Stand-in for the schema registry client library, which no package registry reachable here
 * serves: only what the project's Avro codecs call.
 */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.IOException;

public interface SchemaRegistryClient {

    AvroSchema getSchemaById(int id) throws IOException;

    AvroSchema getSchemaBySubjectAndId(String subject, int id) throws IOException;
}

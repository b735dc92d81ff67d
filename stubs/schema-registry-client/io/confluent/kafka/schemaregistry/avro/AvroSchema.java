/*
 * Stand-in for the schema registry client library, which no package registry reachable here
 * serves: only what the project's Avro codecs call.
 */
package io.confluent.kafka.schemaregistry.avro;

import org.apache.avro.Schema;

/**
 * An Avro schema fetched from the schema registry.
 */
public class AvroSchema {

    private final Schema schema;
    private final Integer version;

    public AvroSchema(Schema schema, Integer version) {
        this.schema = schema;
        this.version = version;
    }

    public Schema rawSchema() {
        return schema;
    }

    /**
     * Null for schemas looked up by id.
     */
    public Integer version() {
        return version;
    }
}

/*
 * Decodes keys and values that are complete Avro object container files, using the writer schema
 * embedded in each payload, so no registry or onStart is needed. Every record is rendered as JSON.
 * A single record is returned as is, several become a JSON array, and none gives JSON null.
 */
package com.melrara.kadeck.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonValue;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

public class EmbeddedAvroRecordDecoder implements RecordDecoder {

    @Override
    public int priority() {
        // 0 + 2 = 2.
        return RecordDecoder.SIMPLE_STRING_DECODER_PRIORITY + 2;
    }

    @Override
    public String id() {
        return "Avro Embedded";
    }

    /**
     * A static factory with no configuration is shared by all instances to build the array
     * results.
     */
    private static JsonBuilderFactory jsonBuilderFactory = Json.createBuilderFactory(Collections.emptyMap());

    @Override
    public JsonValue decodeValue(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }

    @Override
    public JsonValue decodeKey(String topic, byte[] v) throws DecodingException {
        return decode(v);
    }

    private JsonValue decode(byte[] v) {
        InputStream input = new ByteArrayInputStream(v);

        JsonValue result;

        // The GenericDatumReader is created without a schema, so DataFileStream supplies the
        // schema read from the stream's header.
        try (final DataFileStream<GenericRecord> reader = new DataFileStream<>(input, new GenericDatumReader<>())) {
            List<JsonValue> objects = new ArrayList<>();
            // Each record's toString output is parsed back into a JsonValue in stream order; a
            // parse failure is not caught here and propagates.
            reader.forEach(genericRecord -> objects.add(Json.createReader(new StringReader(genericRecord.toString())).read()));
            // A single record is not wrapped, so a caller cannot tell a one-record file from a
            // record that is itself a JSON value.
            if (objects.size() == 1) {
                result = objects.get(0);
            } else if (objects.size() > 1) {
                JsonArrayBuilder jsonArrayBuilder = jsonBuilderFactory.createArrayBuilder();
                objects.forEach(jsonArrayBuilder::add);
                result = jsonArrayBuilder.build();
            } else {
                result = JsonValue.NULL;
            }
        } catch (final AvroRuntimeException e) {
            // A corrupt or truncated stream fails like an unreadable header below.
            throw new DecodingException("Cannot decode.", e);
        } catch (final IOException e) {
            // An IOException, such as input without a valid container header, is raised without
            // its cause attached.
            throw new DecodingException("Cannot decode.");
        }

        return result;
    }
}

/*
 * Decodes a message body that holds a complete Avro object container file, whose header carries
 * the writer schema, so no registry is needed. Each record in the file is rendered through its
 * toString and parsed back as JSON. One record is returned as that value, several as a JSON array,
 * and none as JSON null. Keys and values are handled the same way.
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

/**
 * Decodes Avro data files that carry their schema embedded in the record.
 */
public class EmbeddedAvroRecordCodec implements RecordCodec {

    @Override
    public int priority() {
        // 2 is higher than the -1 and -10 of the other codecs here.
        return 2;
    }

    @Override
    public String id() {
        return "Avro Embedded";
    }

    private static JsonBuilderFactory jsonBuilderFactory = Json.createBuilderFactory(Collections.emptyMap());

    @Override
    public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
        return new DecodedResult(decode(bytes));
    }

    @Override
    public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
        return new DecodedResult(decode(bytes));
    }

    /**
     * DataFileStream reads and checks the container header when it is constructed. Bytes that are
     * not a container file therefore fail there with an IOException, which is reported as Cannot
     * decode without its cause.
     */
    private JsonValue decode(byte[] bytes) {
        final InputStream in = new ByteArrayInputStream(bytes);
        try {
            try (
                    DataFileStream<GenericRecord> reader = new DataFileStream<>(in, new GenericDatumReader<GenericRecord>())
            ) {
                List<JsonValue> objects = new ArrayList<>();
                // The GenericDatumReader has no schema of its own; the stream supplies the file's
                // schema.
                reader.forEach(genericRecord -> {
                    objects.add(Json.createReader(new StringReader(genericRecord.toString())).read());
                });
                if (objects.size() == 1) {
                    return objects.get(0);
                } else if (objects.size() > 1){
                    JsonArrayBuilder jsonArrayBuilder = jsonBuilderFactory.createArrayBuilder();
                    objects.forEach(jsonArrayBuilder::add);
                    return jsonArrayBuilder.build();
                } else {
                    return JsonValue.NULL;
                }
            }
        } catch (AvroRuntimeException e) {
            throw new DecodingException("Cannot decode.", e);
        } catch (IOException e) {
            throw new DecodingException("Cannot decode.");
        }

    }
}

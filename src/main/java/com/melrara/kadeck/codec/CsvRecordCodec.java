/*
 * Decodes a message body as UTF-8 CSV text using the Apache Commons CSV default comma format, and
 * shows it as JSON. One row becomes an object of Col_ fields. Several rows become an object of
 * Row_ entries, with a Rows count in the metadata. No rows yield an empty JSON string. Keys and
 * values decode the same way and need no preparation.
 */
package com.melrara.kadeck.codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CsvRecordCodec implements RecordCodec {

    private static final Logger log = LogManager.getLogger(CsvRecordCodec.class);

    public static final JsonBuilderFactory FACTORY = Json.createBuilderFactory(Collections.emptyMap());

    @Override
    public int priority() {
        return -1;
    }

    @Override
    public String id() {
        return "CSV";
    }

    @Override
    public void prepareDecoding(Properties config, String topic) {

    }

    @Override
    public DecodedResult decodeValue(String topic, byte[] bytes) throws DecodingException {
        try {
            return decode(bytes);
        } catch (IOException e) {
            log.error(e);
            throw new DecodingException(e);
        }
    }

    @Override
    public DecodedResult decodeKey(String topic, byte[] bytes) throws DecodingException {
        try {
            return decode(bytes);
        } catch (IOException e) {
            log.error(e);
            throw new DecodingException(e);
        }
    }

    /**
     * For the text a,b followed by c,d on a second line, the result is
     * {Row_0:{Col_0:a,Col_1:b},Row_1:{Col_0:c,Col_1:d}} with metadata Rows=2. A lone a,b gives
     * just {Col_0:a,Col_1:b}.
     */
    public DecodedResult decode(byte[] bytes) throws IOException {
        try (CSVParser parser = CSVParser.parse(new String(bytes, StandardCharsets.UTF_8), CSVFormat.DEFAULT)) {
            List<CSVRecord> records = parser.getRecords();
            if (records.size() > 1) {
                JsonObjectBuilder objectBuilder = FACTORY.createObjectBuilder();
                for (int i = 0; i < records.size(); i++) {
                    objectBuilder.add("Row_" + i, oneRecord(records.get(i)));
                }
                Map<String, String> meta = new HashMap<>();
                meta.put("Rows", "" + records.size());
                return new DecodedResult(objectBuilder.build(), meta);
            } else if (records.size() == 1) {
                return new DecodedResult(oneRecord(records.get(0)));
            }
        }
        // Reached only when the parser finds no records, for example with an empty body.
        return new DecodedResult(Json.createValue(""));
    }

    private JsonValue oneRecord(CSVRecord record) {
        JsonObjectBuilder objectBuilder = FACTORY.createObjectBuilder();
        for (int i = 0; i < record.size(); i++) {
            objectBuilder.add("Col_" + i, record.get(i));
        }
        return objectBuilder.build();
    }


}

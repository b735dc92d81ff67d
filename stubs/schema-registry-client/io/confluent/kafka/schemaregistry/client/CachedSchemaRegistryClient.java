/*
 * Stand-in for the schema registry client library, which no package registry reachable here
 * serves: only what the project's Avro codecs call.
 */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.apache.avro.Schema;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Looks schemas up by id over the registry's REST API and keeps up to "capacity" of them.
 * Headers named "request.header.X" are sent as header X, any others as they are named.
 */
public class CachedSchemaRegistryClient implements SchemaRegistryClient {

    private static final String HEADER_PREFIX = "request.header.";

    private final String url;
    private final int capacity;
    private final Map<String, String> headers;
    private final Map<String, AvroSchema> cache = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * The config map is ignored here, whereas the library's client reads settings from it, such as
     * SSL and basic authentication for the registry connection.
     */
    public CachedSchemaRegistryClient(String url, int capacity, Map<String, ?> config, Map<String, String> headers) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.capacity = capacity;
        this.headers = headers == null ? Collections.emptyMap() : headers;
    }

    @Override
    public AvroSchema getSchemaById(int id) throws IOException {
        return lookup(String.format("%s/schemas/ids/%d", url, id));
    }

    @Override
    public AvroSchema getSchemaBySubjectAndId(String subject, int id) throws IOException {
        return lookup(String.format("%s/schemas/ids/%d?subject=%s", url, id,
                URLEncoder.encode(subject, StandardCharsets.UTF_8)));
    }

    private AvroSchema lookup(String location) throws IOException {
        AvroSchema cached = cache.get(location);
        if (cached != null) {
            return cached;
        }
        HttpGet get = new HttpGet(location);
        headers.forEach((name, value) ->
                get.addHeader(name.startsWith(HEADER_PREFIX) ? name.substring(HEADER_PREFIX.length()) : name, value));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get);
             InputStream content = response.getEntity().getContent();
             JsonReader reader = Json.createReader(content)) {
            JsonObject answer = reader.readObject();
            if (response.getStatusLine().getStatusCode() != 200 || !answer.containsKey("schema")) {
                throw new IOException(String.format("Schema registry answered %d for %s: %s",
                        response.getStatusLine().getStatusCode(), location, answer));
            }
            AvroSchema schema = new AvroSchema(new Schema.Parser().parse(answer.getString("schema")), null);
            if (cache.size() < capacity) {
                cache.put(location, schema);
            }
            return schema;
        }
    }
}

/*
 * Wraps a generic server configuration of type KINESIS and turns its address field, which holds a
 * JSON object, into AWS basic credentials and a region. Parsing happens once, at construction, and
 * the original configuration is kept so callers can still read its name and other settings.
 */
package com.melrara.kadeck.client.kinesis;

import com.melrara.kadeck.api.server.ServerConfig;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.regions.Region;

public class AwsServerConfig {

    private final AwsBasicCredentials credentials;
    private final Region region;

    private final ServerConfig serverConfig;

    /**
     * Rejects any configuration whose type is not KINESIS, ignoring case, before the address is
     * parsed.
     */
    public AwsServerConfig(ServerConfig serverConfig) {
        if (!serverConfig.getType().equalsIgnoreCase("KINESIS")) {
            throw new IllegalArgumentException("Server configuration is not suitable for Amazon Kinesis.");
        }

        final JsonReader reader = Json.createReader(new StringReader(serverConfig.getAddress()));
        final JsonObject awsAddressWrapper = reader.readObject();

        // The two credential parts are read from the keys "ak" and "aks", and the region from "r".
        credentials = AwsBasicCredentials.create(awsAddressWrapper.getString("ak"), awsAddressWrapper.getString("aks"));
        region = Region.of(awsAddressWrapper.getString("r"));
        this.serverConfig = serverConfig;
    }

    public AwsBasicCredentials getCredentials() {
        return credentials;
    }

    public Region getRegion() {
        return region;
    }

    public String getName() {
        return serverConfig.getName();
    }

    public ServerConfig getOriginalServerConfig() {
        return serverConfig;
    }
}

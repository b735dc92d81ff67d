/*
 * Adds an Authorization header to a schema registry GET request based on server config. With
 * protocol "BASIC", the configured user info is sent Base64-encoded. With "BEARER", it is sent
 * unchanged as a token. If there is no protocol key, or it holds any other value, the request is
 * left untouched.
 */
package com.melrara.kadeck.codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import org.apache.http.client.methods.HttpGet;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecureSchemaRegistryConnection {
    private static final Logger log = LogManager.getLogger(SecureSchemaRegistryConnection.class);

    private static final String AUTHORIZATION_HEADER = "Authorization";

    public void setAuthRequestHeaders(HttpGet request, Properties serverConfig) {

        if(!serverConfig.containsKey("server.schemaregistry.protocol")){
            return;
        }

        if("BASIC".equalsIgnoreCase(serverConfig.getProperty("server.schemaregistry.protocol"))) {
            log.info("SchemaRegistry - Connecting using Basic Auth");
            String userInfo = serverConfig.getProperty("server.schemaregistry.userinfo");
            // If the userinfo property is missing, getBytes throws NullPointerException. User info
            // "a:b" is encoded as "YTpi".
            String authHeader =  Base64.getEncoder().encodeToString( userInfo.getBytes(StandardCharsets.UTF_8));
            request.setHeader(AUTHORIZATION_HEADER, "Basic " + authHeader);
        }

        if("BEARER".equalsIgnoreCase(serverConfig.getProperty("server.schemaregistry.protocol"))){
            log.info("SchemaRegistry - Connecting using Bearer Auth");
            String bearerToken = serverConfig.getProperty("server.schemaregistry.userinfo");
            // If the userinfo property is missing, the header becomes "Bearer null".
            request.setHeader(AUTHORIZATION_HEADER, "Bearer " + bearerToken);
        }
    }
}

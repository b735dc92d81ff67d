/*
 * Builds a consumer identity by Base64-encoding the username's UTF-8 bytes, so "bob" becomes
 * "Ym9i"; a null username throws NullPointerException.
 */
package com.melrara.kadeck;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumerIdentityProvider {

    private static final Logger log = LogManager.getLogger(ConsumerIdentityProvider.class);

    public static String getConsumerIdentity(String username) {
        return new String(Base64.getEncoder().encode(username.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

}

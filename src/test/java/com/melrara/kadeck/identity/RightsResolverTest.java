/*
 * Unit tests of RightsResolver with no server: rights are resolved, then asked about topics on a
 * Kafka server config whose id 7 is matched by resources such as "7:orders", or asked about the
 * server itself. They fix the ranking between rights the examples below trace.
 */
package com.melrara.kadeck.identity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.rights.RightsResolver;

import java.util.List;

import org.junit.jupiter.api.Test;

class RightsResolverTest {

    /**
     * The 7 is the id matched by resources of the form "7:topic"; resources starting "8:" name
     * another server.
     */
    private static final ServerConfig SERVER = new ServerConfig("127.0.0.1:9092", "s", "", ServerConfig.TYPE_KAFKA, 7, null, null, null);

    private static Right allow(String action, String resource) {
        return new Right(action, resource, "Allow");
    }

    private static Right deny(String action, String resource) {
        return new Right(action, resource, "Deny");
    }

    /**
     * Resolves the given rights and returns only the topic view.
     */
    private static RightsResolver.TopicRightsResolver topics(Right... rights) {
        return RightsResolver.resolve(List.of(rights)).topics();
    }

    @Test
    void topicRightsFollowPrecedenceLengthAndEffect() {
        // no rights, no matching right, another server or another action: refused
        assertFalse(topics().canRead("orders", SERVER));
        assertFalse(topics(allow("TopicAccessRead", "*:payments")).canRead("orders", SERVER));
        assertFalse(topics(allow("TopicAccessRead", "8:*")).canRead("orders", SERVER));
        assertFalse(topics(allow("TopicAccessWrite", "*:*")).canRead("orders", SERVER));
        // TopicAccessAll covers writing as well as reading.
        assertTrue(topics(allow("TopicAccessAll", "*:*")).canWrite("orders", SERVER));

        // the exact action beats TopicAccessAll, an exact resource beats any pattern
        assertFalse(topics(allow("TopicAccessAll", "*:*"), deny("TopicAccessRead", "*:orders")).canRead("orders", SERVER));
        // Tracing: "7:*" and "7:orders" both match, and the exact topic outranks the pattern, so
        // Allow wins over Deny.
        assertTrue(topics(deny("TopicAccessRead", "7:*"), allow("TopicAccessRead", "7:orders")).canRead("orders", SERVER));
        // a pattern naming the server beats one for any server
        assertFalse(topics(allow("TopicAccessRead", "*:orders"), deny("TopicAccessRead", "7:ord*")).canRead("orders", SERVER));
        // within a tier the longer pattern wins, at equal length Allow wins
        assertFalse(topics(allow("TopicAccessRead", "7:*"), deny("TopicAccessRead", "7:ord*")).canRead("orders", SERVER));
        // "ord*" does not match "payments", so only the Allow on "7:*" applies.
        assertTrue(topics(allow("TopicAccessRead", "7:*"), deny("TopicAccessRead", "7:ord*")).canRead("payments", SERVER));
        // "o*" and "*s" both match "orders" and have two characters each; at equal length Allow
        // beats Deny.
        assertTrue(topics(deny("TopicAccessRead", "7:o*"), allow("TopicAccessRead", "7:*s")).canRead("orders", SERVER));
    }

    @Test
    void serverRightsPreferTheServerIdOverTheWildcard() {
        assertFalse(RightsResolver.resolve(List.of()).server().canDo(SERVER, "ServerAccess"));
        assertTrue(RightsResolver.resolve(List.of(allow("ServerAccess", "*"))).server().canDo(SERVER, "ServerAccess"));
        // A Deny naming id 7 beats an Allow on "*".
        assertFalse(RightsResolver.resolve(List.of(allow("ServerAccess", "*"), deny("ServerAccess", "7"))).server().canDo(SERVER, "ServerAccess"));
        assertFalse(RightsResolver.resolve(List.of(allow("ServerAccess", "8"))).server().canDo(SERVER, "ServerAccess"));
    }
}

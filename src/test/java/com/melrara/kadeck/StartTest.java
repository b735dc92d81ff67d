/*
 * Exercises the started program's login and public endpoints. It logs in with the first-start
 * admin credentials, checks that the session endpoint reports that user, checks that a wrong
 * password yields no cookie, and checks that the health and metrics endpoints answer without a
 * session.
 */
package com.melrara.kadeck;

import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void firstStartCreatesAdminAndServesHealth() throws Exception {
        String cookie = login("admin", "admin");
        assertNotNull(cookie);
        // The session cookie comes back as name=value with this name.
        assertTrue(cookie.startsWith("x-session-id-http="));

        HttpResponse<String> session = call("GET", "/api/auth", null, cookie);
        assertEquals(200, session.statusCode());
        assertEquals("admin", TestServer.object(session).getJsonObject("subject").getString("userid"));

        // login returns null for any non-200 answer.
        assertNull(login("admin", "wrong"));

        // A null cookie means these endpoints must answer without a login.
        assertEquals(200, call("GET", "/health/ready", null, null).statusCode());
        assertTrue(call("GET", "/health/ready", null, null).body().contains("database"));
        assertEquals(200, call("GET", "/metrics", null, null).statusCode());
    }
}

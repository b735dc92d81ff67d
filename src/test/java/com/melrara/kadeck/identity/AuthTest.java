/*
 * Walks one admin session through its life over HTTP: a failed login, a real login, the session
 * check, logout, and a second login. A wrong password answers 401 and clears the cookie. The
 * session carries the subject and team, and both it and its lease end at logout.
 */
package com.melrara.kadeck.identity;

import static com.melrara.kadeck.TestServer.ADMIN;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.login;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.http.HttpResponse;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class AuthTest {

    @Test
    void logInCheckSessionAndLogOutEndsSessionAndLease() throws Exception {
        HttpResponse<String> wrong = call("POST", "/api/auth", "{\"username\":\"admin\",\"password\":\"wrong\"}", null);
        assertEquals(401, wrong.statusCode());
        // the cookie is cleared, not set
        String cleared = wrong.headers().firstValue("Set-Cookie").orElseThrow();
        // The value between the first '=' and the first ';' must be empty, so a header such as
        // "name=; Path=/" passes and any real token fails.
        assertEquals("", cleared.substring(cleared.indexOf('=') + 1, cleared.indexOf(';')));

        String cookie = login(ADMIN, ADMIN);
        JsonObject session = object(call("GET", "/api/auth", null, cookie));
        assertEquals("SUCCESS", session.getString("type"));
        assertEquals(ADMIN, session.getJsonObject("subject").getString("userid"));
        assertEquals("desktop", session.getString("teamid"));
        String lease = object(call("GET", "/api/lease", null, cookie)).getString("lease");

        assertEquals(200, call("DELETE", "/api/auth", null, cookie).statusCode());
        assertEquals(401, call("GET", "/api/auth", null, cookie).statusCode());
        // The check at /api/users shows the ended session is refused across routes, not just at
        // the auth route.
        assertEquals(401, call("GET", "/api/users", null, cookie).statusCode());

        // The lease ended with the session: the next session gets a new one.
        String again = login(ADMIN, ADMIN);
        assertNotEquals(lease, object(call("GET", "/api/lease", null, again)).getString("lease"));
    }
}

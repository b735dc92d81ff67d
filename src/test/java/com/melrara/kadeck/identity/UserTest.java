/*
 * Covers users through the REST API: the create, read, update and delete cycle with its error
 * codes, a store failure that must leave nothing half saved, and a password change seen at the
 * next login. The first user is treated specially: it is reported as firstuserid and cannot be
 * deleted. Where the first user is changed, its groups are saved first and put back in a finally
 * block.
 */
package com.melrara.kadeck.identity;

import static com.melrara.kadeck.TestServer.ADMIN;
import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.login;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.api.user.CredentialRepository;

import java.net.http.HttpResponse;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

class UserTest {

    @Test
    void adminCreatesListsUpdatesAndDeletesUsers() throws Exception {
        String id = "user" + System.nanoTime();
        String user = Json.createObjectBuilder().add("userid", id).add("username", "Jo").add("email", "jo@example.org")
                .add("password", "secret1").build().toString();
        HttpResponse<String> created = call("POST", "/api/users", user);
        assertEquals(200, created.statusCode());
        assertEquals(id, object(created).getString("userid"));
        // The created user is echoed without its password.
        assertFalse(object(created).containsKey("password"));

        // The same userid again answers 409, and a body without a password answers 400.
        assertEquals(409, call("POST", "/api/users", user).statusCode());
        assertEquals(400, call("POST", "/api/users", "{\"userid\":\"" + id + "x\",\"username\":\"No\"}").statusCode());
        assertEquals(404, call("GET", "/api/users/" + id + "x", null).statusCode());

        JsonObject all = object(call("GET", "/api/users", null));
        // The user list reports the first user's id alongside the users.
        assertEquals(ADMIN, all.getString("firstuserid"));
        assertTrue(all.getJsonArray("users").stream().anyMatch(u -> u.asJsonObject().getString("userid").equals(id)));
        assertEquals("jo@example.org", object(call("GET", "/api/users/" + id, null)).getString("email"));

        String update = Json.createObjectBuilder().add("userid", id).add("username", "Jo").add("email", "new@example.org")
                .build().toString();
        assertEquals(200, call("PUT", "/api/users", update).statusCode());
        assertEquals("new@example.org", object(call("GET", "/api/users/" + id, null)).getString("email"));

        assertEquals(200, call("DELETE", "/api/users/" + id, null).statusCode());
        assertEquals(404, call("GET", "/api/users/" + id, null).statusCode());
        // The first user cannot be deleted: 403, and it is still readable afterwards.
        assertEquals(403, call("DELETE", "/api/users/" + ADMIN, null).statusCode());
        assertEquals(200, call("GET", "/api/users/" + ADMIN, null).statusCode());
    }

    @Test
    void userThatCannotBeStoredAnswers500AndKeepsCredentialAuditAndRoles() throws Exception {
        // The store keeps 60 characters of the company.
        String company = "Department of Transport and Infrastructure, Northern Region Office";
        String id = "user" + System.nanoTime();
        String user = Json.createObjectBuilder().add("userid", id).add("username", "Jo").add("password", "secret1")
                .add("company", company).build().toString();
        // The over-long company makes the store fail, so the create answers 500.
        assertEquals(500, call("POST", "/api/users", user).statusCode());
        // Nothing is left behind: no user, no stored credential, and the newest audit entry does
        // not name the id.
        assertEquals(404, call("GET", "/api/users/" + id, null).statusCode());
        assertNull(new CredentialRepository().get(id));
        assertFalse(array(call("POST", "/api/audit", "{\"limit\":1}")).getJsonObject(0).getString("detail").contains(id));

        // Any existing role will do; the first one listed is taken.
        int role = array(call("GET", "/api/roles", null)).getJsonObject(0).getInt("id");
        JsonObject withRole = Json.createObjectBuilder().add("userid", id).add("username", "Jo").add("password", "secret1")
                .add("roles", Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", role))).build();
        assertEquals(200, call("POST", "/api/users", withRole.toString()).statusCode());
        // The update carries the over-long company and fails, so the user keeps the role from its
        // creation.
        assertEquals(500, call("PUT", "/api/users", Json.createObjectBuilder(withRole).add("company", company).build().toString()).statusCode());
        JsonObject stored = object(call("GET", "/api/users", null)).getJsonArray("users").getValuesAs(JsonObject.class).stream()
                .filter(u -> u.getString("userid").equals(id)).findFirst().orElseThrow();
        assertEquals(role, stored.getJsonArray("roles").getJsonObject(0).getInt("id"));
        call("DELETE", "/api/users/" + id, null);
    }

    @Test
    void passwordChangeTakesEffectAtNextLogin() throws Exception {
        JsonArray groups = object(call("GET", "/api/users/" + ADMIN, null)).getJsonArray("groups");
        try {
            // The update carries the saved groups so that membership is kept while the password
            // changes.
            assertEquals(200, call("PUT", "/api/users", admin(groups, "changed")).statusCode());
            // login returns null on failure, so the old password is refused and the new one
            // accepted.
            assertNull(login(ADMIN, ADMIN));
            assertNotNull(login(ADMIN, "changed"));
        } finally {
            // Restores the original password even if an assertion fails.
            call("PUT", "/api/users", admin(groups, ADMIN));
        }
        assertNull(login(ADMIN, "changed"));
        assertNotNull(login(ADMIN, ADMIN));
    }

    /**
     * A PUT body for the first user with its password and groups.
     */
    private static String admin(JsonArray groups, String password) {
        return Json.createObjectBuilder().add("userid", ADMIN).add("username", "Administrator").add("password", password)
                .add("groups", groups).build().toString();
    }
}

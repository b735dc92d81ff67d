/*
 * Covers roles and groups through the REST API: creating, listing, reading, updating and deleting
 * each, then how rights reach a session. The helpers build JSON bodies, and role posts one role
 * with a single right and returns the id the server assigns. The last test changes the first
 * user's roles and groups, logs in to read the normalized rights from the session, and restores
 * the saved groups in a finally block. Names carry a System.nanoTime suffix so repeated runs do
 * not collide on names left behind.
 */
package com.melrara.kadeck.identity;

import static com.melrara.kadeck.TestServer.ADMIN;
import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.login;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.junit.jupiter.api.Test;

class GroupRoleTest {

    @Test
    void adminCreatesListsUpdatesAndDeletesRoles() throws Exception {
        int id = role("role" + System.nanoTime(), "TopicAccessRead", "*:*", "Allow");
        // The new role is found in the list by its assigned id, not by name.
        assertTrue(array(call("GET", "/api/roles", null)).stream().anyMatch(r -> r.asJsonObject().getInt("id") == id));
        JsonObject role = object(call("GET", "/api/roles/" + id, null));
        assertEquals("TopicAccessRead", role.getJsonArray("rights").getJsonObject(0).getString("action"));

        String update = Json.createObjectBuilder().add("id", id).add("name", "renamed").add("rights", JsonValue.EMPTY_JSON_ARRAY)
                .build().toString();
        JsonObject updated = object(call("PUT", "/api/roles", update));
        assertEquals("renamed", updated.getString("name"));
        // A PUT keeps the creation time: createdAt read before the update must equal the one
        // returned after it.
        assertEquals(role.getJsonNumber("createdAt"), updated.getJsonNumber("createdAt"));
        // Sending an empty rights array replaces the stored rights rather than merging with them,
        // so the reread role has zero rights.
        assertEquals(0, object(call("GET", "/api/roles/" + id, null)).getJsonArray("rights").size());

        assertEquals(200, call("DELETE", "/api/roles/" + id, null).statusCode());
        assertEquals(404, call("GET", "/api/roles/" + id, null).statusCode());
        // A second delete of the same id answers 404, not 200.
        assertEquals(404, call("DELETE", "/api/roles/" + id, null).statusCode());
    }

    @Test
    void adminCreatesListsUpdatesAndDeletesGroupsWithRolesAndUsers() throws Exception {
        int roleId = role("role" + System.nanoTime(), "TopicAccessRead", "*:*", "Allow");
        String userId = "member" + System.nanoTime();
        assertEquals(200, call("POST", "/api/users", Json.createObjectBuilder().add("userid", userId).add("username", "Member")
                .add("password", "pw").build().toString()).statusCode());

        String group = Json.createObjectBuilder().add("name", "group" + System.nanoTime()).add("description", "d")
                .add("roles", Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", roleId)))
                .add("users", Json.createArrayBuilder().add(Json.createObjectBuilder().add("userid", userId))).build().toString();
        HttpResponse<String> created = call("POST", "/api/groups", group);
        assertEquals(200, created.statusCode());
        // The group's id is assigned by the server; every later read and the cleanup go by it.
        int id = object(created).getInt("id");

        // The group list is searched by id; the first match must hold the one user and one role
        // that were sent.
        JsonObject listed = array(call("GET", "/api/groups", null)).stream().map(JsonValue::asJsonObject)
                .filter(g -> g.getInt("id") == id).findFirst().orElseThrow();
        assertEquals(userId, listed.getJsonArray("users").getJsonObject(0).getString("userid"));
        assertEquals(roleId, listed.getJsonArray("roles").getJsonObject(0).getInt("id"));
        JsonObject got = object(call("GET", "/api/groups/" + id, null));
        assertEquals(userId, got.getJsonArray("users").getJsonObject(0).getString("userid"));
        assertEquals(roleId, got.getJsonArray("roles").getJsonObject(0).getInt("id"));
        // Membership is visible from the user's side too: the user's first group is this group.
        assertEquals(id, object(call("GET", "/api/users/" + userId, null)).getJsonArray("groups").getJsonObject(0).getInt("id"));

        String update = Json.createObjectBuilder().add("id", id).add("name", "renamed").add("roles", JsonValue.EMPTY_JSON_ARRAY)
                .add("users", Json.createArrayBuilder().add(Json.createObjectBuilder().add("userid", userId))).build().toString();
        assertEquals(200, call("PUT", "/api/groups", update).statusCode());
        got = object(call("GET", "/api/groups/" + id, null));
        assertEquals("renamed", got.getString("name"));
        // The update sent an empty roles array and the same single user, so roles drop to zero and
        // users stay at one.
        assertEquals(0, got.getJsonArray("roles").size());
        assertEquals(1, got.getJsonArray("users").size());

        assertEquals(200, call("DELETE", "/api/groups/" + id, null).statusCode());
        assertEquals(404, call("GET", "/api/groups/" + id, null).statusCode());
        // Deleting the group also removes it from the member's group list.
        assertEquals(0, object(call("GET", "/api/users/" + userId, null)).getJsonArray("groups").size());
        // Cleanup calls whose status is not asserted.
        call("DELETE", "/api/users/" + userId, null);
        call("DELETE", "/api/roles/" + roleId, null);
    }

    /**
     * Only the first user can log in without a licence, so the first user's roles and groups are
     * changed for this test and put back afterwards.
     */
    @Test
    void rightsComeFromTheUsersRolesAndTheirGroupsRoles() throws Exception {
        int direct = role("direct" + System.nanoTime(), "TopicAccessRead", "*:a*", "Allow");
        int viaGroup = role("viagroup" + System.nanoTime(), "TopicAccessWrite", "*:b*", "Deny");
        int group = object(call("POST", "/api/groups", Json.createObjectBuilder().add("name", "g" + System.nanoTime())
                .add("roles", Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", viaGroup))).build().toString()))
                .getInt("id");
        // The first user's current groups are saved so the finally block can put them back.
        JsonArray groups = object(call("GET", "/api/users/" + ADMIN, null)).getJsonArray("groups");
        // Takes the id of the first listed server for the topic-message route below.
        int server = array(call("GET", "/api/servers", null)).getJsonObject(0).getInt("id");
        try {
            // Gives the first user one direct role and one group whose role is the other, so the
            // session must merge both sources.
            call("PUT", "/api/users", admin(ids(direct), ids(group)));
            String cookie = login(ADMIN, ADMIN);
            // Each normalized right reads action:resource:effect, and comparing as sets ignores
            // order. Here "*:a*" with Allow comes from the direct role and "*:b*" with Deny comes
            // through the group.
            assertEquals(Set.of("TopicAccessRead:*:a*:Allow", "TopicAccessWrite:*:b*:Deny"), rights(cookie));
            // The first user keeps ADMIN, but routes that need another right refuse without it.
            assertEquals(403, call("POST", "/api/audit", "{\"limit\":1}", cookie).statusCode());
            assertEquals(200, call("GET", "/api/users", null, cookie).statusCode());

            // With no roles and no groups the next login carries an empty rights set.
            call("PUT", "/api/users", admin(JsonValue.EMPTY_JSON_ARRAY, JsonValue.EMPTY_JSON_ARRAY));
            cookie = login(ADMIN, ADMIN);
            assertEquals(Set.of(), rights(cookie));
            // Reading messages needs a topic right, so with none the first user is refused with
            // 403.
            assertEquals(403, call("GET", "/api/servers/" + server + "/topics/t/messages?limit=1", null, cookie).statusCode());
        } finally {
            // Restores the saved groups but leaves roles empty.
            call("PUT", "/api/users", admin(JsonValue.EMPTY_JSON_ARRAY, groups));
            // A new login after the restore, since the rights are read into a session at login;
            // the audit call below then expects 200 again.
            login(ADMIN, ADMIN);
        }
        assertEquals(200, call("POST", "/api/audit", "{\"limit\":1}").statusCode());
        call("DELETE", "/api/groups/" + group, null);
        call("DELETE", "/api/roles/" + direct, null);
        call("DELETE", "/api/roles/" + viaGroup, null);
    }

    /**
     * Reads subject.normalizedRights from the session behind the cookie and collects the strings
     * into a set.
     */
    private static Set<String> rights(String cookie) throws Exception {
        return object(call("GET", "/api/auth", null, cookie)).getJsonObject("subject").getJsonArray("normalizedRights")
                .getValuesAs(JsonString.class).stream().map(JsonString::getString).collect(Collectors.toSet());
    }

    /**
     * A one-element array holding an object with just an id, as the role and group references in a
     * user body are shaped.
     */
    private static JsonArray ids(int id) {
        return Json.createArrayBuilder().add(Json.createObjectBuilder().add("id", id)).build();
    }

    /**
     * The body leaves out a password, and the logins after it still use the unchanged one.
     */
    private static String admin(JsonArray roles, JsonArray groups) {
        return Json.createObjectBuilder().add("userid", ADMIN).add("username", "Administrator").add("roles", roles)
                .add("groups", groups).build().toString();
    }

    /**
     * The id of -1 goes in the body, and the id returned is the one the server assigns.
     */
    private static int role(String name, String action, String resource, String effect) throws Exception {
        String role = Json.createObjectBuilder().add("id", -1).add("name", name).add("rights", Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("action", action).add("resource", resource).add("effect", effect)))
                .build().toString();
        HttpResponse<String> created = call("POST", "/api/roles", role);
        assertEquals(200, created.statusCode());
        return object(created).getInt("id");
    }
}

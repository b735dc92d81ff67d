/*
 * Checks the program's general endpoints through the running test server: health and metrics, the
 * web app and error codes, settings with their audit entries, audit paging and filters, server
 * entries with masking for a viewer session, and saved views. Requests go through TestServer.call,
 * and answers are read as JSON with object and array. Names carry System.nanoTime() so tests
 * sharing one database do not collide. A viewer session is put straight into SessionStore and sent
 * as a cookie to see what a non-admin user gets, and one test counts database sessions through
 * DatabaseController directly.
 */
package com.melrara.kadeck.platform;

import static com.melrara.kadeck.TestServer.array;
import static com.melrara.kadeck.TestServer.call;
import static com.melrara.kadeck.TestServer.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.TestServer;
import com.melrara.kadeck.auth.SessionStore;
import com.melrara.kadeck.database.DatabaseController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

/**
 * Health, web app, errors, settings, audit, servers and views through the running program.
 */
class PlatformTest {

    /**
     * Template with two %s slots: the server name and an optional trailing JSON fragment. For
     * example, ",\"id\":5" turns a create into an update. The security, sasl and schemasecurity
     * parts give the masking test values to hide.
     */
    private static final String SECURED_SERVER = "{\"name\":\"%s\",\"address\":\"127.0.0.1:9093\",\"schemaregistry\":\"http://127.0.0.1:8081\","
            + "\"security\":{\"protocol\":\"SASL_SSL\",\"ts_loc\":\"/tmp/ts.p12\",\"ts_pass\":\"tspass\",\"ks_loc\":\"/tmp/ks.p12\",\"ks_pass\":\"kspass\",\"ks_ppass\":\"keypass\"},"
            + "\"sasl\":{\"config\":\"org.apache.kafka.common.security.plain.PlainLoginModule required username=\\\"u\\\" password=\\\"p\\\";\",\"mechanism\":\"PLAIN\"},"
            + "\"schemasecurity\":{\"protocol\":\"BASIC\",\"userinfo\":\"reg:secret\"}%s}";

    @Test
    void healthWebAppAndErrors() throws Exception {
        assertTrue(call("GET", "/health", null, null).body().contains("\"database\""));
        assertEquals("UP", object(call("GET", "/health/live", null, null)).getString("status"));
        HttpResponse<String> ready = call("GET", "/health/ready", null, null);
        assertEquals(200, ready.statusCode());
        assertTrue(ready.body().contains("\"database\""));
        // The metrics body must contain the base_ prefix.
        assertTrue(call("GET", "/metrics", null, null).body().contains("base_"));

        HttpResponse<String> welcome = call("GET", "/", null, null);
        assertEquals(200, welcome.statusCode());
        assertTrue(welcome.body().contains("<html>"));
        // An unknown API path answers 404, while an unknown path outside the API answers 301.
        assertEquals(404, call("GET", "/api/nothing-here", null).statusCode());
        assertEquals(301, call("GET", "/nothing-here", null, null).statusCode());

        // The static content raises 412 for an If-Match that does not fit; it must not turn into 304.
        HttpResponse<String> precondition = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.start() + "/"))
                .header("If-Match", "\"other\"").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(412, precondition.statusCode());
    }

    @Test
    void readinessProbesLeaveNoOpenDatabaseSessions() throws Exception {
        TestServer.start();
        long before = sessions();
        for (int i = 0; i < 5; i++) {
            // Sets CHECK_LAST_SUCCESS to 0 before each of the 5 probes. The database session count
            // must be the same before and after.
            DatabaseController.CHECK_LAST_SUCCESS.set(0);
            assertEquals(200, call("GET", "/health/ready", null, null).statusCode());
        }
        assertEquals(before, sessions());
    }

    private static long sessions() throws Exception {
        try (Connection connection = DatabaseController.getDataSource().getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void settingsChangeIsStoredAndAudited() throws Exception {
        String id = "PlatformTest" + System.nanoTime();
        // The second entry, with id "ignored" and value true, must not appear in the audit detail
        // checked below.
        HttpResponse<String> posted = call("POST", "/api/settings", "[{\"id\":\"" + id + "\",\"value\":42},{\"id\":\"ignored\",\"value\":true}]");
        assertEquals(200, posted.statusCode());
        JsonObject stored = array(call("GET", "/api/settings", null)).getValuesAs(JsonObject.class).stream()
                .filter(o -> o.getString("id").equals(id)).findFirst().orElseThrow();
        // The number 42 is read back as the string "42".
        assertEquals("42", stored.getString("value"));

        // limit 1 returns only the newest entry, which is this change.
        JsonObject audit = array(call("POST", "/api/audit", "{\"limit\":1}")).getJsonObject(0);
        assertEquals("Updated Settings", audit.getString("title"));
        assertTrue(audit.getString("detail").contains(id + " = 42"));
        assertFalse(audit.getString("detail").contains("ignored"));
        assertEquals("admin", audit.getString("user"));

        // A value longer than the store keeps answers 500 and is not audited.
        String path = "/opt/codecs/" + "lib/".repeat(130);
        assertEquals(500, call("POST", "/api/settings", "[{\"id\":\"" + id + "\",\"value\":\"" + path + "\"}]").statusCode());
        // The newest audit entry still equals the earlier one, so the failed save added none.
        assertEquals(audit, array(call("POST", "/api/audit", "{\"limit\":1}")).getJsonObject(0));
    }

    @Test
    void auditPagesNewestFirstByTimestampLimitAndUser() throws Exception {
        call("POST", "/api/settings", "[{\"id\":\"PlatformAudit\",\"value\":\"1\"}]");
        // The 5 ms pause is meant to give the two updates different timestamps.
        Thread.sleep(5);
        call("POST", "/api/settings", "[{\"id\":\"PlatformAudit\",\"value\":\"2\"}]");
        List<JsonObject> all = audit("{}");
        List<Long> stamps = stamps(all);
        assertTrue(all.size() > 3);
        // Newest first means the list equals itself sorted in descending order.
        assertEquals(stamps.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()), stamps);

        assertEquals(stamps.subList(0, 2), stamps(audit("{\"limit\":2}")));

        long newest = stamps.get(0);
        // timestamp works as an exclusive upper bound: only entries strictly older than the newest
        // come back.
        assertEquals(stamps.stream().filter(t -> t < newest).collect(Collectors.toList()), stamps(audit("{\"timestamp\":" + newest + "}")));

        List<JsonObject> system = audit("{\"user\":\"system\"}");
        assertFalse(system.isEmpty());
        // The user filter returns exactly as many entries as the full list holds for system.
        assertEquals(all.stream().filter(e -> e.getString("user").equals("system")).count(), system.size());
        assertTrue(system.stream().allMatch(e -> e.getString("user").equals("system")));

        // Filters combine. This asks for the single newest admin entry older than the newest entry
        // overall.
        List<JsonObject> adminOlder = audit("{\"user\":\"admin\",\"limit\":1,\"timestamp\":" + newest + "}");
        assertEquals("admin", adminOlder.get(0).getString("user"));
        assertEquals(stamps(all.stream().filter(e -> e.getString("user").equals("admin") && e.getJsonNumber("timestamp").longValue() < newest)
                .limit(1).collect(Collectors.toList())), stamps(adminOlder));
    }

    private static List<JsonObject> audit(String query) throws Exception {
        return array(call("POST", "/api/audit", query)).getValuesAs(JsonObject.class);
    }

    private static List<Long> stamps(List<JsonObject> entries) {
        return entries.stream().map(e -> e.getJsonNumber("timestamp").longValue()).collect(Collectors.toList());
    }

    @Test
    void serversCreateReadUpdateListDelete() throws Exception {
        String name = "secured-" + System.nanoTime();
        HttpResponse<String> created = call("POST", "/api/servers", String.format(SECURED_SERVER, name, ""));
        assertEquals(200, created.statusCode());
        int id = object(created).getInt("id");
        // 999999 is the server id the view tests use, so a newly stored id must differ from it.
        assertTrue(id > 0 && id != 999999, "stored id expected, got " + id);
        assertTrue(TestServer.array(call("POST", "/api/audit", "{\"limit\":1}")).getJsonObject(0).getString("title")
                .equals("Server configuration " + name + " (" + id + ") created"));

        JsonObject read = object(call("GET", "/api/servers/" + id, null));
        assertEquals("SASL_SSL", read.getJsonObject("security").getString("protocol"));
        assertEquals("kspass", read.getJsonObject("security").getString("ks_pass"));
        assertTrue(read.getJsonObject("sasl").getString("config").contains("PlainLoginModule"));
        assertEquals("reg:secret", read.getJsonObject("schemasecurity").getString("userinfo"));

        String viewer = "PlatformViewer" + System.nanoTime();
        // Registers a session under a unique id, which is then sent as the value of the
        // x-session-id-http cookie.
        SessionStore.createSession(viewer, new SessionStore.Principal("viewer", "Viewer", List.of(), List.of()));
        JsonObject masked = object(call("GET", "/api/servers/" + id, null, "x-session-id-http=" + viewer));
        // For this session, file locations and the SASL config read as *******, while passwords
        // and userinfo read as empty. The delete is refused with 403.
        assertEquals("*******", masked.getJsonObject("security").getString("ts_loc"));
        assertEquals("", masked.getJsonObject("security").getString("ks_pass"));
        assertEquals("*******", masked.getJsonObject("sasl").getString("config"));
        assertEquals("", masked.getJsonObject("schemasecurity").getString("userinfo"));
        assertEquals(403, call("DELETE", "/api/servers/" + id, null, "x-session-id-http=" + viewer).statusCode());

        // The same template with the id appended updates the entry and keeps its id.
        HttpResponse<String> updated = call("POST", "/api/servers", String.format(SECURED_SERVER, name + "-renamed", ",\"id\":" + id));
        assertEquals(id, object(updated).getInt("id"));
        JsonObject listed = array(call("GET", "/api/servers", null)).getValuesAs(JsonObject.class).stream()
                .filter(o -> o.getInt("id") == id).findFirst().orElseThrow();
        assertEquals(name + "-renamed", listed.getString("name"));

        call("POST", "/api/servers/" + id + "/views", "{\"topic\":\"t\",\"name\":\"v\",\"isDefault\":false,\"configuration\":{}}");
        assertEquals(1, array(call("GET", "/api/servers/" + id + "/views", null)).size());
        // Deleting the server also removes its views: the entry then answers 404 and its view list
        // is empty.
        assertEquals(200, call("DELETE", "/api/servers/" + id, null).statusCode());
        assertEquals(404, call("GET", "/api/servers/" + id, null).statusCode());
        assertEquals(0, array(call("GET", "/api/servers/" + id + "/views", null)).size());
    }

    @Test
    void serverWithSaslConfigButNoMechanismIsShownAndChecked() throws Exception {
        // No mechanism is given, and the created entry shows it as JSON null.
        HttpResponse<String> created = call("POST", "/api/servers", "{\"name\":\"sasl-" + System.nanoTime() + "\",\"address\":\"127.0.0.1:9092\","
                + "\"schemaregistry\":\"\",\"security\":{\"protocol\":\"SASL_PLAINTEXT\"},"
                + "\"sasl\":{\"config\":\"org.apache.kafka.common.security.plain.PlainLoginModule required;\"}}");
        assertEquals(200, created.statusCode(), created.body());
        int id = object(created).getInt("id");
        assertTrue(object(created).getJsonObject("sasl").isNull("mechanism"));
        // The client's default mechanism applies, so its own complaint is reported.
        String message = object(call("GET", "/api/servers/" + id + "/details", null)).getJsonObject("status").getString("message");
        // The details message is checked only for not reporting a NullPointerException.
        assertFalse(message.contains("NullPointerException"), message);
        assertEquals(200, call("DELETE", "/api/servers/" + id, null).statusCode());
    }

    @Test
    void viewsKeepTheirOwnIdsAndUnknownIdsAreNotFound() throws Exception {
        // Views are stored under server id 999999, and no server with that id is created here.
        String views = "/api/servers/999999/views";
        // %d fills configuration.n, and %s takes an optional id fragment.
        String view = "{\"topic\":\"same-" + System.nanoTime() + "\",\"name\":\"same\",\"isDefault\":false,\"configuration\":{\"n\":%d}%s}";
        JsonObject first = object(call("POST", views, String.format(view, 1, "")));
        JsonObject second = object(call("POST", views, String.format(view, 2, "")));
        // Two views with the same topic and name get different ids.
        assertTrue(second.getInt("id") != first.getInt("id"), second.toString());
        assertEquals(2, second.getJsonObject("configuration").getInt("n"));
        // A POST carrying an id that does not exist answers 404 rather than creating a view.
        assertEquals(404, call("POST", views, String.format(view, 3, ",\"id\":" + Integer.MAX_VALUE)).statusCode());
        assertEquals(404, call("GET", views + "/" + Integer.MAX_VALUE, null).statusCode());
    }

    @Test
    void secondDefaultViewDemotesTheFirstAndKeepsItsFields() throws Exception {
        String views = "/api/servers/999999/views";
        String topic = "orders-" + System.nanoTime();
        // %1$s reuses the name and %2$d reuses the timestamp for updatedAt. For example, "first"
        // and 1000 give description "first text" with both times 1000.
        String view = "{\"topic\":\"" + topic + "\",\"name\":\"%s\",\"isDefault\":true,\"configuration\":{\"filter\":null},"
                + "\"description\":\"%1$s text\",\"author\":\"%1$s author\",\"lastUser\":\"%1$s user\",\"createdAt\":%d,\"updatedAt\":%2$d}";
        JsonObject first = object(call("POST", views, String.format(view, "first", 1000L)));
        JsonObject second = object(call("POST", views, String.format(view, "second", 2000L)));
        assertTrue(second.getBoolean("isDefault"));

        List<JsonObject> listed = array(call("GET", views, null)).getValuesAs(JsonObject.class).stream()
                .filter(v -> v.getString("topic").equals(topic)).collect(Collectors.toList());
        assertEquals(2, listed.size());
        // After the second default is saved, the topic has exactly one default view.
        assertEquals(1, listed.stream().filter(v -> v.getBoolean("isDefault")).count());
        JsonObject demoted = object(call("GET", views + "/" + first.getInt("id"), null));
        assertFalse(demoted.getBoolean("isDefault"));
        assertEquals("first text", demoted.getString("description"));
        assertEquals("first author", demoted.getString("author"));
        assertEquals("first user", demoted.getString("lastUser"));
        assertEquals(1000L, demoted.getJsonNumber("createdAt").longValue());
        assertEquals(1000L, demoted.getJsonNumber("updatedAt").longValue());

        // Deleting the first view leaves only the second for the topic.
        assertEquals(200, call("DELETE", views + "/" + first.getInt("id"), null).statusCode());
        List<JsonObject> left = array(call("GET", views, null)).getValuesAs(JsonObject.class).stream()
                .filter(v -> v.getString("topic").equals(topic)).collect(Collectors.toList());
        assertEquals(1, left.size());
        assertEquals(second.getInt("id"), left.get(0).getInt("id"));
    }
}

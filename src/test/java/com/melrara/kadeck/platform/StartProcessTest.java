/*
 * Starts the application in separate JVMs, using the test's own JDK and classpath, with user.home
 * pointed at a fresh directory for each run and settings passed as -D properties or environment
 * variables. It then drives each process over HTTP or HTTPS. Every test follows the same order:
 * launch, poll the merged log file until the start line appears, log in as admin to get a session
 * cookie, then call the API with that cookie. Launched processes are collected in a static list,
 * and after all tests they are stopped along with any PostgreSQL cluster the tests started
 * themselves.
 */
package com.melrara.kadeck.platform;

import static com.melrara.kadeck.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.Application;
import com.melrara.kadeck.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program in processes of its own (Application keeps one configuration and one
 * DataSource per JVM): on PostgreSQL, and with HTTPS.
 */
class StartProcessTest {

    /**
     * Each launched process is recorded here so stopAll can end it even when a test fails before
     * its own stop call.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * Set only when postgres() starts a cluster through the script; it stays null when
     * KADECK_TEST_PG_URL names an outside server, so that server is never stopped.
     */
    private static String clusterDir;

    @AfterAll
    static void stopAll() throws Exception {
        for (Process process : processes) {
            stop(process);
        }
        // The processes are stopped in the loop above first, so the cluster goes down only after
        // the programs using it have ended.
        if (clusterDir != null) {
            new ProcessBuilder("bash", "stubs/postgresql/cluster.sh", "stop", clusterDir).inheritIO().start().waitFor();
        }
    }

    @Test
    void startsOnPostgresqlCreatesTheSchemaAndAdminAndKeepsDataOverRestart() throws Exception {
        // Holds the maintenance URL, user and password, in that order.
        String[] pg = postgres();
        // The millisecond suffix gives each run its own database. The name goes into the SQL
        // unquoted, so it must stay letters, digits and underscores.
        String database = "kadeck_" + System.currentTimeMillis();
        try (Connection connection = DriverManager.getConnection(pg[0], pg[1], pg[2])) {
            connection.createStatement().execute("CREATE DATABASE " + database);
        }
        String url = pg[0].substring(0, pg[0].lastIndexOf('/') + 1) + database;
        String[] settings = {AppConfiguration.KEY_DB_URL + "=" + url, AppConfiguration.KEY_DB_USERNAME + "=" + pg[1],
                AppConfiguration.KEY_DB_PASSWORD + "=" + pg[2]};
        File home = home("pg");
        HttpClient client = HttpClient.newHttpClient();

        int port = TestServer.freePort();
        // Against an empty database, the first start is expected to log that it creates the admin
        // user. awaitLog returns the whole log text up to the start line.
        Process first = launch(home, "first", port, Map.of(), settings);
        assertTrue(awaitLog(first, home, "first", "Server started at: http://localhost:" + port).contains("Creating admin user"));
        String base = "http://localhost:" + port;
        String cookie = login(client, base, "admin");
        assertEquals(200, send(client, "POST", base + "/api/settings", "[{\"id\":\"PgKept\",\"value\":\"yes\"}]", cookie).statusCode());
        // The first process ends before the second starts, so the second sees only what the first
        // left in the database.
        stop(first);

        port = TestServer.freePort();
        Process second = launch(home, "second", port, Map.of(), settings);
        // No admin creation on the second start shows that the schema and the admin user survived
        // the restart.
        assertFalse(awaitLog(second, home, "second", "Server started at: http://localhost:" + port).contains("Creating admin user"));
        base = "http://localhost:" + port;
        cookie = login(client, base, "admin");
        assertTrue(send(client, "GET", base + "/api/settings", null, cookie).body().contains("{\"id\":\"PgKept\",\"value\":\"yes\"}"));
        // Sent without a cookie; the body is expected to name the database check.
        HttpResponse<String> ready = send(client, "GET", base + "/health/ready", null, null);
        assertEquals(200, ready.statusCode());
        assertTrue(ready.body().contains("\"database\""));

        // Reading the row straight from PostgreSQL shows the setting was stored there and not in
        // some other store.
        try (Connection connection = DriverManager.getConnection(url, pg[1], pg[2]);
             ResultSet rs = connection.createStatement().executeQuery("SELECT VALUE FROM SETTINGS WHERE ID = 'PgKept'")) {
            assertTrue(rs.next());
            assertEquals("yes", rs.getString(1));
        }
        // No local database file may appear under the test's user.home when a database URL is
        // configured.
        assertFalse(new File(home, ".kadeck/kadeck.mv.db").exists());
    }

    @Test
    void startsWithHttpsFromEnvironmentAndStopsTheEmbeddedClusterBeforeAnyStart() throws Exception {
        File home = home("https");
        File keystore = new File(home, "keystore.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "kadeck", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());

        int port = TestServer.freePort();
        Process process = launch(home, "https", port,
                Map.of("MELRARA_KADECK_KEYSTORE_PATH", keystore.getPath(), "MELRARA_KADECK_KEYSTORE_PASS", "changeit",
                        "MELRARA_KADECK_KEYSTORE_ALIAS", "kadeck", "MELRARA_KADECK_INIT_WITH_PASSWORD", "first-secret"));
        // The initial admin password comes from the environment and must not appear in the log.
        assertFalse(awaitLog(process, home, "https", "Secured server started at: https://localhost:" + port).contains("first-secret"));

        // The generated keystore also serves as the trust store, so the client accepts the
        // self-signed certificate.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
        String base = "https://localhost:" + port;
        assertEquals(200, send(client, "GET", base + "/health", null, null).statusCode());
        String cookie = login(client, base, "first-secret");

        // An installation whose stop scripts leave a mark; nothing was started in this process.
        File kafka = new File(home, "kafka");
        new File(kafka, "config").mkdirs();
        new File(kafka, "bin").mkdirs();
        for (String script : new String[]{"kafka-server-stop.sh", "zookeeper-server-stop.sh"}) {
            Path path = kafka.toPath().resolve("bin/" + script);
            // Each script touches a marker one level above bin; for example,
            // kafka/bin/kafka-server-stop.sh creates kafka/kafka-server-stop.sh.ran.
            Files.writeString(path, "#!/bin/sh\ntouch \"$(dirname \"$0\")/../" + script + ".ran\"\n");
            path.toFile().setExecutable(true);
        }
        String rootPath = Json.createObjectBuilder().add("rootPath", kafka.getAbsolutePath()).build().toString();
        assertEquals(200, send(client, "POST", base + "/api/embedded", rootPath, cookie).statusCode());
        // Stopping is expected to run both stop scripts and report successCode 6, even though
        // nothing was started.
        HttpResponse<String> stopped = send(client, "DELETE", base + "/api/embedded", null, cookie);
        assertEquals(200, stopped.statusCode());
        assertTrue(stopped.body().contains("\"successCode\":6"), stopped.body());
        assertTrue(new File(kafka, "kafka-server-stop.sh.ran").exists());
        assertTrue(new File(kafka, "zookeeper-server-stop.sh.ran").exists());
    }

    /**
     * The maintenance database URL, user and password: from KADECK_TEST_PG_URL (and _USER,
     * _PASSWORD), else a cluster started here with stubs/postgresql/cluster.sh.
     */
    private static String[] postgres() throws Exception {
        String url = System.getenv("KADECK_TEST_PG_URL");
        if (url == null) {
            // Only stdout is read; stderr goes to the test output so script errors stay visible.
            Process start = new ProcessBuilder("bash", "stubs/postgresql/cluster.sh", "start").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // The script prints "clusterDir url" on one line. Its output is read fully before
            // waitFor, so a full pipe cannot block the script.
            String[] out = new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split(" ");
            assertEquals(0, start.waitFor(), "PostgreSQL (Debian package postgresql) could not be started");
            clusterDir = out[0];
            url = out[1];
        }
        return new String[]{url, System.getenv().getOrDefault("KADECK_TEST_PG_USER", "kadeck"),
                System.getenv().getOrDefault("KADECK_TEST_PG_PASSWORD", "kadeck")};
    }

    private static File home(String name) {
        // An absolute path keeps -Duser.home correct whatever working directory the child process
        // uses.
        File home = new File("target/test-home/" + name + "-" + System.currentTimeMillis()).getAbsoluteFile();
        home.mkdirs();
        return home;
    }

    private static Process launch(File home, String name, int port, Map<String, String> env, String... settings) throws Exception {
        // Uses the same JDK and classpath as the test JVM. Redirecting user.home keeps files the
        // program writes under the home directory inside the test directory.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-D" + AppConfiguration.KEY_PORT + "=" + port));
        for (String setting : settings) {
            command.add("-D" + setting);
        }
        command.add(Application.class.getName());
        // stdout and stderr are merged into <name>.log, the file that awaitLog polls.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, name + ".log"));
        // These variables are added on top of the inherited environment.
        builder.environment().putAll(env);
        Process process = builder.start();
        processes.add(process);
        return process;
    }

    private static String awaitLog(Process process, File home, String name, String line) throws Exception {
        Path log = new File(home, name + ".log").toPath();
        // Polls every 300 ms for up to 90 seconds. It fails at once if the process exits first.
        // The final fail call stands in the return position, which its generic return type allows.
        long end = System.currentTimeMillis() + Duration.ofSeconds(90).toMillis();
        while (System.currentTimeMillis() < end) {
            String text = Files.exists(log) ? Files.readString(log) : "";
            if (text.contains(line)) {
                return text;
            }
            if (!process.isAlive()) {
                fail("Program ended before \"" + line + "\":\n" + text);
            }
            Thread.sleep(300);
        }
        return fail("No \"" + line + "\" in " + log);
    }

    private static void stop(Process process) throws Exception {
        // Asks for a normal shutdown first and waits 20 seconds, then kills the process if it is
        // still running.
        process.destroy();
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }

    private static String login(HttpClient client, String base, String password) throws Exception {
        HttpResponse<String> response = send(client, "POST", base + "/api/auth",
                Json.createObjectBuilder().add("username", "admin").add("password", password).build().toString(), null);
        assertEquals(200, response.statusCode(), response.body());
        String setCookie = response.headers().firstValue("Set-Cookie").orElseThrow();
        // Keeps only the name=value part of the first Set-Cookie header; for example, "SID=abc;
        // Path=/" becomes "SID=abc", which send passes back as the cookie.
        return setCookie.substring(0, setCookie.indexOf(';'));
    }

}

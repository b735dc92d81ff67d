/*
 * Starts the program in this JVM and drives its HTTP API the way a client would. start redirects
 * user.home to a fresh folder, picks a free port and runs Application.main once; every call goes
 * through start, so the first call of any test starts the program. kafka copies the broker stub
 * and asks the program's embedded-cluster API to run it. The admin session cookie is cached and
 * replaced by each admin login. The state lives in static fields shared by all tests, with start,
 * kafka and admin synchronized.
 */
package com.melrara.kadeck;

import com.melrara.kadeck.api.embedded.ExternalCluster;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonStructure;

/**
 * Starts the real program once per test JVM (Application.main) with its H2 store under target/,
 * and calls its HTTP API as a client would.
 */
public final class TestServer {

    /**
     * Used as both the username and the password.
     */
    public static final String ADMIN = "admin";
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Stays null until Application.main has returned, so a failed start is tried again on the next
     * call.
     */
    private static String baseUrl;
    private static String adminCookie;
    /**
     * Stays null when a broker already answered, so every later kafka() call checks port 9092
     * again.
     */
    private static String kafkaRoot;

    private TestServer() {
    }

    /**
     * Starts the program on a free port (once) and returns its base URL.
     */
    public static synchronized String start() throws Exception {
        if (baseUrl == null) {
            // The timestamped folder gives each run its own home, so the program's files land
            // under target/.
            File home = new File("target/test-home/" + System.currentTimeMillis());
            home.mkdirs();
            System.setProperty("user.home", home.getAbsolutePath());
            // The port is chosen before main runs, so the property is already set when the program
            // reads it.
            int port = freePort();
            System.setProperty(AppConfiguration.KEY_PORT, String.valueOf(port));
            // The licence server is asked on this machine only (stubs/licence-server, started by the tests that need it).
            System.setProperty(AppConfiguration.KEY_UPLINK_URL, "http://127.0.0.1:" + freePort() + "/graphql");
            Application.main(new String[0]);
            baseUrl = "http://localhost:" + port;
        }
        return baseUrl;
    }

    /**
     * Starts the broker of a copy of stubs/kafka through the embedded cluster job (once), unless
     * a broker already answers on 127.0.0.1:9092. Returns the root path of the copy, or null.
     * The embedded cluster job stops the copy's broker when the test JVM ends.
     */
    public static synchronized String kafka() throws Exception {
        if (kafkaRoot == null && !brokerAnswers()) {
            File root = new File("target/kafka-" + System.currentTimeMillis()).getAbsoluteFile();
            // Maven fills the stub's libs only when the folder is missing; a nonzero exit aborts.
            if (!new File("stubs/kafka/libs").isDirectory()
                    && new ProcessBuilder("mvn", "-q", "-B", "-f", "stubs/kafka/pom.xml", "package").inheritIO().start().waitFor() != 0) {
                throw new IllegalStateException("Could not fill stubs/kafka/libs");
            }
            // The broker runs from this copy under target/, not from stubs/kafka itself.
            copy(new File("stubs/kafka").toPath(), root.toPath());
            // The root path must be posted before the start command, which uses it.
            call("POST", "/api/embedded", Json.createObjectBuilder().add("rootPath", root.getPath()).build().toString());
            HttpResponse<String> started = call("POST", "/api/embedded", "{\"command\":\"start\"}");
            // A 200 answer is not enough: port 9092 must accept connections within 60 seconds.
            if (started.statusCode() != 200 || !brokerAnswersWithin(Duration.ofSeconds(60))) {
                throw new IllegalStateException("Broker did not start: " + started.body());
            }
            kafkaRoot = root.getPath();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ExternalCluster.stopCluster(root.getPath())));
        }
        return kafkaRoot;
    }

    private static boolean brokerAnswersWithin(Duration duration) throws InterruptedException {
        // Polls every 500 ms until the deadline; each connect attempt can also take up to 500 ms.
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            if (brokerAnswers()) {
                return true;
            }
            Thread.sleep(500);
        }
        return false;
    }

    private static boolean brokerAnswers() {
        try (Socket socket = new Socket()) {
            // Any IOException, including the 500 ms timeout, counts as no broker.
            socket.connect(new InetSocketAddress("127.0.0.1", 9092), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so target folders exist before
            // files are copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            // Port 0 lets the system choose; the socket is closed again before the number is
            // returned.
            return socket.getLocalPort();
        }
    }

    /**
     * Logs in and returns the session cookie ("name=value"), or null when the login fails.
     */
    public static String login(String username, String password) throws Exception {
        HttpResponse<String> response = call("POST", "/api/auth",
                Json.createObjectBuilder().add("username", username).add("password", password).build().toString(), null);
        // For example, a wrong password answers with a non-200 status and gives null.
        if (response.statusCode() != 200) {
            return null;
        }
        // A 200 answer without Set-Cookie throws NoSuchElementException.
        String setCookie = response.headers().firstValue("Set-Cookie").orElseThrow();
        // Keeps the text before the first ';', e.g. "x-session-id-http=abc; Path=/" becomes
        // "x-session-id-http=abc"; a header with no ';' would throw.
        String cookie = setCookie.substring(0, setCookie.indexOf(';'));
        // A new login ends the user's earlier session, so admin() must use the newest one.
        if (ADMIN.equals(username)) {
            adminCookie = cookie;
        }
        return cookie;
    }

    public static synchronized String admin() throws Exception {
        if (adminCookie == null) {
            start();
            // If this login fails, adminCookie stays null and the next call tries again.
            adminCookie = login(ADMIN, ADMIN);
        }
        return adminCookie;
    }

    public static HttpResponse<String> call(String method, String path, String body, String cookie) throws Exception {
        // start returns the cached URL after the first call, so this only starts the program once.
        return send(client, method, start() + path, body, cookie);
    }

    public static HttpResponse<String> send(HttpClient client, String method, String url, String body, String cookie) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            builder.header("Content-Type", "application/json");
        }
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Calls as admin.
     */
    public static HttpResponse<String> call(String method, String path, String body) throws Exception {
        // admin() may log in, which replaces any earlier admin session.
        return call(method, path, body, admin());
    }

    public static JsonStructure json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).read();
    }

    public static JsonObject object(HttpResponse<String> response) {
        // Throws ClassCastException when the body is a JSON array.
        return (JsonObject) json(response);
    }

    public static JsonArray array(HttpResponse<String> response) {
        return (JsonArray) json(response);
    }
}

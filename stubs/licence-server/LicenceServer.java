/*
 * Stand-in for the licence server that LinkCommander.retrieveLicences asks for this instance's
 * licences (a POST of {"teamId","secret","instanceId"} with an x-api-key header to the URL of the
 * setting melrara_kadeck_uplink_url). It reads and checks each request and always refuses it: it
 * never grants a licence and holds no key to sign one.
 *
 * Run: java stubs/licence-server/LicenceServer.java [port]   (default 8210, loopback only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenceServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8210;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LicenceServer::refuse);
        server.start();
        System.out.println("Licence server stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String teamId = field(body, "teamId");
        String instanceId = field(body, "instanceId");
        int status;
        String reason;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reason = "Only POST is served.";
        } else if (exchange.getRequestHeaders().getFirst("x-api-key") == null) {
            status = 401;
            reason = "Missing API key.";
        } else if (teamId == null || instanceId == null) {
            status = 400;
            reason = "The request names no teamId or no instanceId.";
        } else {
            status = 403;
            reason = "No licence for team " + teamId + " and instance " + instanceId + ".";
        }
        System.out.printf("refused %s %s: %d %s%n", exchange.getRequestMethod(), exchange.getRequestURI(), status, reason);
        byte[] answer = ("{\"errors\":[{\"message\":\"" + reason.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * The string value of a top-level key of the JSON body, or null.
     */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }
}

/*
 * Handles login, session check and logout under /auth by delegating to AuthProvider and managing
 * the session cookie. POST checks the JSON username and password, sets an httpOnly cookie with the
 * new token on success and audits the login. GET answers with the session's JSON when the cookie's
 * token maps to a live session, else 401. DELETE ends any session named by the cookie and clears
 * it. The cookie name depends on whether SSL is enabled, so HTTP and HTTPS use different cookies.
 */
package com.melrara.kadeck.auth;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.api.GeneralService;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.link.LinkCommander;

import io.helidon.common.http.Http;
import io.helidon.common.http.SetCookie;
import io.helidon.webserver.Handler;
import io.helidon.webserver.Routing;
import io.helidon.webserver.ServerRequest;
import io.helidon.webserver.ServerResponse;
import io.helidon.webserver.Service;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"PublicMethodWithoutLogging"})
public class LoginService extends GeneralService implements Service {

    private static final Logger log = LogManager.getLogger(LoginService.class);
    public static final String API_ENDPOINT = "/auth";
    private static final String COOKIE = "Cookie";
    public static final String AUDIT_TITLE_LOGIN = "Login";
    public static final String AUDIT_TITLE_LOGOUT = "Logout";

    public static String TOKEN_HEADER() {
        // Read from a fresh AppConfiguration on each call, so every use follows the current SSL
        // setting.
        return new AppConfiguration().sslEnabled() ? "x-session-id-https" : "x-session-id-http";
    }

    private final AuthProvider authProvider;

    public LoginService() {
        // getAuthProvider is protected, so a subclass can supply another provider; it runs from
        // this constructor, before any subclass fields are set.
        authProvider = getAuthProvider();
    }

    @Override
    public void update(Routing.Rules rules) {
        // No WebSecurity step is registered here; isAuthenticated checks the cookie itself.
        rules.post(Handler.create(JsonObject.class, (req, res, jsonObject) -> authenticate(req, res, jsonObject)))
                .get(this::isAuthenticated).delete(this::unauthenticate).options(this::optionsOk);
    }

    private void isAuthenticated(ServerRequest req, ServerResponse resp) {
        // Despite the name TOKEN_HEADER, the token is read from a cookie.
        Optional<String> cookie = req.headers().cookies().first(TOKEN_HEADER());
        if (cookie.isPresent()) {
            String accessToken = cookie.get();
            AuthProvider.AuthResponse authentication = authProvider.getAuthentication(accessToken);
            if (authentication.getType().equals(AuthProvider.AuthResponseType.SUCCESS)) {
                // Success bodies get teamid and instance added to the AuthResponse JSON.
                resp.send(addTeamAndInstance(authentication.toJson()));
                return;
            }
        }
        finishWith401Unauthorized(resp);
    }

    private JsonObject addTeamAndInstance(JsonObject authObject) {
        return Json.createObjectBuilder(authObject)
                .add("teamid", new AppConfiguration().getTeamId())
                .add("instance", LinkCommander.getInstanceId())
                .build();
    }

    protected void authenticate(ServerRequest req, ServerResponse resp, JsonObject jsonObject) {
        // javax.json isNull throws if the key is absent, so absence is checked first. getString
        // below throws if the value is not a string.
        if (!jsonObject.containsKey("username") || jsonObject.isNull("username")
                || !jsonObject.containsKey("password") || jsonObject.isNull("password")) {
            finishWith400BadReq(resp);
            return;
        }

        String username = jsonObject.getString("username");
        String password = jsonObject.getString("password");

        // Result mapping: SUCCESS gives 200 with the cookie, WRONG_CREDENTIALS 401, NOT_FOUND 404,
        // and anything else (TIMEOUT, FAIL) 500 with the response JSON.
        AuthProvider.AuthResponse authResponse = authProvider.authenticate(username, password);

        if (authResponse.getType().equals(AuthProvider.AuthResponseType.SUCCESS)) {
            // The cookie is added before send so it goes out with this response.
            setCookie(resp, authResponse.getAccessToken());
            // Auditing: login
            AuditService.audit(AUDIT_TITLE_LOGIN, "", username);

            resp.status(Http.Status.OK_200).send(addTeamAndInstance(authResponse.toJson()));
        } else if (authResponse.getType().equals(AuthProvider.AuthResponseType.WRONG_CREDENTIALS)) {
            // Every failure clears any old session cookie on the client.
            removeCookie(resp);
            finishWith401Unauthorized(resp);
        } else if (authResponse.getType().equals(AuthProvider.AuthResponseType.NOT_FOUND)) {
            removeCookie(resp);
            resp.status(Http.Status.NOT_FOUND_404).send();
        } else {
            removeCookie(resp);
            resp.status(Http.Status.INTERNAL_SERVER_ERROR_500).send(authResponse.toJson());
        }
    }

    private void unauthenticate(ServerRequest req, ServerResponse resp) {
        // The session is ended only when the cookie exists, but the cookie is cleared and 200
        // returned either way.
        req.headers().cookies().first(TOKEN_HEADER()).ifPresent(authProvider::unauthenticate);
        removeCookie(resp);
        finishWith200OK(resp);
    }

    private void setCookie(ServerResponse response, String token) {
        // httpOnly with one day of life, matching AuthProvider's expiry; Secure is added only when
        // SSL is enabled.
        SetCookie.Builder cookieBuilder = SetCookie.builder(TOKEN_HEADER(), token).httpOnly(true).expires(Instant.now().plusMillis(Duration.ofDays(1).toMillis()));
        if (new AppConfiguration().sslEnabled()) {
            cookieBuilder.secure(true);
        }
        response.headers().addCookie(cookieBuilder.build());
    }

    private void removeCookie(ServerResponse response) {
        // An empty value with an expiry at the epoch makes the browser discard the cookie; the
        // attributes match setCookie so the same cookie is replaced.
        SetCookie.Builder cookieBuilder = SetCookie.builder(TOKEN_HEADER(), "").httpOnly(true).expires(Instant.EPOCH);
        if (new AppConfiguration().sslEnabled()) {
            cookieBuilder.secure(true);
        }
        response.headers().addCookie(cookieBuilder.build());
    }

    protected AuthProvider getAuthProvider() {
        return new AuthProvider(new AppConfiguration());
    }

}

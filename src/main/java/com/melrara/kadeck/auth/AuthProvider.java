/*
 * Checks login credentials against stored users and keeps logged-in users in SessionStore, keyed
 * by a random access token. authenticate first resolves the user: the configured first user is
 * read directly, while every other user is accepted only within the licence count, oldest accounts
 * first. It then checks the password; on success it loads the user's roles into a Principal and
 * creates the session. getAuthentication looks a token up again, and unauthenticate drops the
 * session and the user's lease. Results are AuthResponse subclasses carrying a type, an optional
 * token and an expiry, rendered to JSON.
 */
package com.melrara.kadeck.auth;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.api.message.LeaseRepository;
import com.melrara.kadeck.api.role.RoleRepository;
import com.melrara.kadeck.api.user.CredentialRepository;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.auth.model.UserCredential;
import com.melrara.kadeck.link.LicenceStore;
import com.melrara.kadeck.security.RandomString;

import java.io.IOException;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthProvider {
    private static final Logger log = LogManager.getLogger(AuthProvider.class);

    /**
     * One day in milliseconds (86,400,000), returned as expires on a successful login.
     */
    private static final long EXPIRATION = Duration.ofDays(1).toMillis();
    /**
     * Static, so it is set by the first constructed instance; later instances keep that value
     * whatever their configuration says.
     */
    private static String FIRST_USER_ID;
    private final AppConfiguration appConfiguration;
    private final int TIMEOUT = 120000;
    private final String QUERY = "query Auth($username:String!, $password:String!){ authenticate(username:$username, password:$password){Session AccessToken RefreshToken ExpiresIn ChallengeName IdToken } }";
    private final UserRepository userRepository = new UserRepository();
    private final CredentialRepository credentialRepository = new CredentialRepository();

    public AuthResponse getAuthentication(String accessToken) {
        // FAIL is the default; a known token gives SUCCESS with expires 0.
        AuthResponse authResponse = new FailedAuthResponse();
        // Finds out if this session is already in the session store
        Optional<SessionStore.Principal> subject = SessionStore.getSubject(accessToken);
        if (subject.isPresent()) {
            authResponse = new SuccessAuthResponse(accessToken);
            ((SuccessAuthResponse) authResponse).setSubject(subject.get());
        }

        return authResponse;
    }

    /**
     * Optional.of throws on a null token. A session, and the user's websocket lease with it, is
     * invalidated only if the token maps to one.
     */
    public void unauthenticate(String token) {
        Optional.of(token).ifPresent(session -> SessionStore.getSubject(session)
                .ifPresent(subject -> {
                    SessionStore.invalidateSession(session, subject);
                    new LeaseRepository().invalidateLease(subject.userid);
                }));
    }

    public enum AuthResponseType {
        FAIL, SUCCESS, NOT_FOUND, WRONG_CREDENTIALS, TIMEOUT
    }

    /**
     * The response types are inner classes, so each instance needs an enclosing AuthProvider.
     */
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    @Getter
    public class AuthResponse {
        private final AuthResponseType type;
        private final String accessToken;
        private final long expires;

        public JsonObject toJson() {
            JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();
            jsonObjectBuilder.add("type", type.toString());
            // Every failure type has a null token, so their JSON carries only type and expires.
            if (accessToken != null) jsonObjectBuilder.add("accessToken", accessToken);
            jsonObjectBuilder.add("expires", expires);
            return jsonObjectBuilder.build();
        }
    }

    public class SuccessAuthResponse extends AuthResponse {
        public SuccessAuthResponse(String accessToken, long expires) {
            super(AuthResponseType.SUCCESS, accessToken, expires);
        }

        public SuccessAuthResponse(String accessToken) {
            super(AuthResponseType.SUCCESS, accessToken, 0L);
        }

        @Override
        public JsonObject toJson() {
            // Calls toJson on the subject, so the subject must be set first; both places in this
            // class that return a SuccessAuthResponse set it.
            return Json.createObjectBuilder(super.toJson()).add("subject", getSubject().toJson()).build();
        }

        @Getter
        @Setter
        private SessionStore.Principal subject;


    }

    public class FailedAuthResponse extends AuthResponse {
        public FailedAuthResponse() {
            super(AuthResponseType.FAIL, null, 0);
        }
    }

    public class TimeoutAuthResponse extends AuthResponse {
        public TimeoutAuthResponse() {
            super(AuthResponseType.TIMEOUT, null, 0);
        }
    }

    public class CredentialsAuthResponse extends AuthResponse {
        public CredentialsAuthResponse() {
            super(AuthResponseType.WRONG_CREDENTIALS, null, 0);
        }
    }

    public class NotFoundAuthResponse extends AuthResponse {
        public NotFoundAuthResponse() {
            super(AuthResponseType.NOT_FOUND, null, 0);
        }
    }

    public AuthProvider(AppConfiguration appConfiguration) {
        this.appConfiguration = appConfiguration;

        // Falls back to "admin" when the config key has no value.
        if(FIRST_USER_ID==null)
            FIRST_USER_ID = (String) appConfiguration.getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin");
    }

    public AuthResponse authenticate(String username, String password) {
        User user;
        // Matched case-insensitively and fetched by name, bypassing the licence cap below.
        if(FIRST_USER_ID.equalsIgnoreCase(username))
            user = userRepository.get(username);
        else {
            try {
                // Others: drop the first user, sort by creation time ascending, keep as many as
                // there are valid licences, then match the name. With 3 licences and users created
                // t1<t2<t3<t4, the t4 user is not found. No match throws from orElseThrow and,
                // like any other exception, yields NOT_FOUND.
                user = userRepository.getAll().stream()
                        .filter(candidate -> !((String) new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin")).equalsIgnoreCase(candidate.getUserid()))// filter out the first user
                        .sorted(Comparator.comparingLong(User::getCreated))
                        .limit(LicenceStore.getValidUserLicences().size())
                        .filter(candidate -> candidate.getUserid().equalsIgnoreCase(username))
                        .findFirst().orElseThrow();

            } catch (Exception ignore) {
                return new NotFoundAuthResponse();
            }
        }

        log.info("Login request of {}",username);

        if (user == null)
            return new NotFoundAuthResponse();

        try {
            // Only a successful check gets a principal and a session; the other response types are
            // returned as they are.
            AuthResponse authResponse = sendAuthRequest(username, password);

            if (authResponse instanceof SuccessAuthResponse) {
                SessionStore.Principal principal = toPrincipal(user);
                ((SuccessAuthResponse) authResponse).setSubject(principal);
                // The session key is the same token later sent to the client, which
                // getAuthentication looks up.
                SessionStore.createSession(authResponse.getAccessToken(), principal);
            }
            return authResponse;
        } catch (IOException e) {
            log.error(e);
            return new TimeoutAuthResponse();
        }
    }

    private SessionStore.Principal toPrincipal(User subject) {
        // Role ids are resolved to roles and stored on the user before it becomes a principal.
        List<Integer> roles = userRepository.getAllRoles(subject.getUserid());
        log.debug(roles);
        subject.setRoles(new RoleRepository().getAll(roles));
        return SessionStore.Principal.fromUser(subject);
    }

    private AuthResponse sendAuthRequest(final String username, final String password) throws IOException {
        UserCredential userCredential = credentialRepository.get(username);
        // A user with no credential row is NOT_FOUND, not WRONG_CREDENTIALS.
        if (userCredential == null)
            return new NotFoundAuthResponse();
        // The stored value comes first and the supplied password second.
        boolean passwordsMatch = UserCredential.checkPassword(userCredential.getPassword(), password);

        // A mismatch yields WRONG_CREDENTIALS.
        return passwordsMatch ? new SuccessAuthResponse(createAccessToken(), EXPIRATION) : new CredentialsAuthResponse();
    }

    private String createAccessToken() {
        // A fresh token is made for each successful login.
        return new RandomString(256).nextString();
    }
}

/*
 * Keeps an in-memory registry of logged-in principals, keyed both by session token and by user id,
 * with at most one token per user. The two static maps mirror each other. Every public method
 * guards them with one shared lock, so the private helpers depend on being called from inside that
 * synchronized block. Principal and NormalizedRight hold a user's identity and rights and render
 * them as JSON.
 */
package com.melrara.kadeck.auth;

import com.melrara.kadeck.api.role.model.Right;
import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.auth.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionStore {

    private static final Logger log = LogManager.getLogger(SessionStore.class);

    private static final Object lock = new Object();
    /**
     * Maps token to principal; every create and invalidate path updates it together with the
     * reverse map below.
     */
    private static Map<String, Principal> activeUsersByTokens = new HashMap<>();
    private static Map<String, String> activeTokensByUsers = new HashMap<>();

    public static void createSession(String token, Principal subject) {
            synchronized (lock) {
            // The old token is removed from the token map first, and the put below then overwrites
            // the user's entry, so a second login with token B retires token A.
            getActiveSessionFor(subject).ifPresent(SessionStore::destroySession);

            activeTokensByUsers.put(subject.userid, token);
            activeUsersByTokens.put(token, subject);
        }
    }

    public static Optional<Principal> getSubject(String token) {
        synchronized (lock) {
            return Optional.ofNullable(activeUsersByTokens.get(token));
        }
    }

    /**
     * Removes the session only when the given token equals the user's current one, so a token from
     * an earlier login does not end a newer session.
     */
    public static void invalidateSession(String token, Principal subject) {
        synchronized (lock) {
            validateAndDestroySession(token, subject);
        }
    }

    /**
     * Ends the user's session whatever its token; a user id without a session changes nothing.
     */
    public static void invalidateSessionForUser(String userid) {
        synchronized (lock) {
            final String activeSession = activeTokensByUsers.get(userid);
            if (activeSession != null) {
                activeUsersByTokens.remove(activeSession);
                activeTokensByUsers.remove(userid);
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while sessions change.
     */
    public static Map<String, Principal> getActiveSessions() {
        synchronized (lock) {
            return new HashMap<>(activeUsersByTokens);
        }
    }

    /**
     * Returns null, not an empty Optional, when the user has no session.
     */
    public static Principal getPrincipalByUserid(String userid) {
        synchronized(lock) {
            final String token = activeTokensByUsers.get(userid);
            if (token != null) {
                return activeUsersByTokens.get(token);
            }

            return null;
        }
    }

    /**
     * Reads the map without synchronizing; callers must already hold lock.
     */
    private static Optional<String> getActiveSessionFor(Principal subject) {
        return Optional.ofNullable(activeTokensByUsers.get(subject.userid));
    }

    private static void validateAndDestroySession(String token, Principal subject) {
        final String activeSession = activeTokensByUsers.get(subject.userid);
        if (activeSession != null && activeSession.equals(token)) {
            activeUsersByTokens.remove(activeSession);
            activeTokensByUsers.remove(subject.userid);
        }
    }

    /**
     * Clears only the token side; createSession overwrites the user-id side right after.
     */
    private static void destroySession(String token) {
        activeUsersByTokens.remove(token);
    }

    public static class Principal {
        public final String userid;
        public final String username;
        public final List<NormalizedRight> rights;
        public final List<Right> origRights;

        /**
         * Builds both right lists from the same roles: normalized strings and the original Right
         * objects.
         */
        public static Principal fromUser(User subject) {
            return new Principal(subject.getUserid(), subject.getUsername(), NormalizedRight.fromRoles(subject.getRoles()), Role.rightsFromRoles(subject.getRoles()));
        }

        /**
         * Writes normalizedRights as an array of plain strings and rights as an array of each
         * Right's own JSON object.
         */
        public JsonObject toJson() {
            List<String> rights = this.rights.stream().map(right -> right.right).collect(Collectors.toList());
            JsonArrayBuilder jsonRightsArray = Json.createArrayBuilder();
            origRights.stream().map(right -> right.toJson(Json.createObjectBuilder())).forEach(jsonRightsArray::add);

            return Json.createObjectBuilder()
                    .add("userid", userid)
                    .add("username", username)
                    .add("normalizedRights", Json.createArrayBuilder(rights))
                    .add("rights", jsonRightsArray)
                    .build();
        }

        public Principal(String userid, String username, List<NormalizedRight> rights, List<Right> origRights) {
            this.userid = userid;
            this.username = username;
            this.rights = rights;
            this.origRights = origRights;
        }

        public String getUserid() {
            return userid;
        }

        public String getUsername() {
            return username;
        }

        public List<NormalizedRight> getRights() {
            return rights;
        }

        public List<Right> getOrigRights() {
            return origRights;
        }
    }

    public static class NormalizedRight {
        public final String right;

        /**
         * Flattens each role's rights in order into string form; a right granted by two roles
         * appears twice, and an empty role list gives an empty list.
         */
        public static List<NormalizedRight> fromRoles(List<Role> roles) {
            return roles.stream()
                    .flatMap(role -> role.getRights().stream())
                    .map(Right::toRightString)
                    .map(NormalizedRight::new)
                    .collect(Collectors.toList());
        }

        public NormalizedRight(String right) {
            this.right = right;
        }
    }
}

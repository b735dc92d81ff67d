/*
 * Builds the licence status payload: it counts valid user licences, gives each user a licence
 * label, and bundles the licences, instance and team ids and a fresh challenge from LinkCommander.
 * User labels depend on creation order, so the oldest users are covered first.
 */
package com.melrara.kadeck.api.licence.model;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.auth.model.User;
import com.melrara.kadeck.link.Licence;
import com.melrara.kadeck.link.LinkCommander;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Data
public class LicenceResponse {
    private static final Logger log = LogManager.getLogger(LicenceResponse.class);

    private String instanceid;
    private String challengeResponse;
    private String teamid;

    private List<Licence> validLicences;
    private List<Licence> allLicences;

    private Map<String, String> userLicenceMap;
    /**
     * Number of users, other than the initial user, left over once the valid user licences are
     * used up.
     */
    private long notCovered;

    public static LicenceResponse create(List<Licence> allLicences, List<User> users, String instanceid, AppConfiguration configuration) {
        // Only licences passing isValidUserLicence cover users; this count N decides how many
        // users get "USER".
        final long validUserLicences = allLicences.stream()
                .filter(Licence::isValidUserLicence)
                .count();

        final HashMap<String, String> userLicenceMap = new HashMap<>();

        // The initial user needs no licence; the rest are sorted oldest first
        final List<User> allUsersSorted = users.stream()
                .filter(u -> {
                    // The configured initial user id, or "admin" if unset, is matched
                    // case-insensitively, marked "FREE" and left out of the count.
                    if (!new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin").equalsIgnoreCase(u.getUserid()))
                        return true;
                    userLicenceMap.put(u.getUserid(), "FREE");
                    return false;
                })
                .sorted(Comparator.comparingLong(User::getCreated))
                .collect(Collectors.toList());

        // Example: with N = 2 and users admin, a (created 5), b (3), c (9), b and a become "USER",
        // c becomes "NONE", and notCovered is 1.
        allUsersSorted.stream()
                .limit(validUserLicences)
                .forEach(u -> userLicenceMap.put(u.getUserid(), "USER"));

        final List<User> notCoveredUsers = allUsersSorted.stream()
                .skip(validUserLicences)
                .collect(Collectors.toList());
        notCoveredUsers.forEach(u -> userLicenceMap.put(u.getUserid(), "NONE"));
        final long notCovered = notCoveredUsers.size();

        LicenceResponse licenceResponse = new LicenceResponse();
        licenceResponse.setTeamid(configuration.getTeamId());
        licenceResponse.setAllLicences(allLicences);
        licenceResponse.setInstanceid(instanceid);
        licenceResponse.setUserLicenceMap(userLicenceMap);
        licenceResponse.setChallengeResponse(LinkCommander.createChallenge(configuration));
        // validLicences uses isValid, which is a separate check from the user-licence count above.
        licenceResponse.setValidLicences(allLicences.stream().filter(Licence::isValid).collect(Collectors.toList()));
        licenceResponse.setNotCovered(notCovered);

        return licenceResponse;
    }

}

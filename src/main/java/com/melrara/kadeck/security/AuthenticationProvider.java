/*
 * Authenticates a request by its session cookie: it reads the first Cookie header, decodes it,
 * finds the cookie named by LoginService.TOKEN_HEADER() ignoring case and looks its token up in
 * SessionStore. A found session becomes a Principal whose name and id are both the user id,
 * carrying one attribute per right plus ADMIN for the configured first user. A missing header,
 * cookie or session is logged and answered with FAILURE_FINISH and a Set-Cookie that clears the
 * token cookie.
 */
package com.melrara.kadeck.security;

import com.melrara.kadeck.AppConfiguration;
import com.melrara.kadeck.auth.LoginService;
import com.melrara.kadeck.auth.SessionStore;

import io.helidon.common.http.SetCookie;
import io.helidon.security.AuthenticationResponse;
import io.helidon.security.Principal;
import io.helidon.security.ProviderRequest;
import io.helidon.security.SecurityResponse;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AuthenticationProvider implements io.helidon.security.spi.AuthenticationProvider
{
    private final static Logger log = LogManager.getLogger(AuthenticationProvider.class);
    private static final String COOKIE = "Cookie";
    /**
     * Static and filled by the first constructor call from KEY_INITWITHUSERID, defaulting to
     * admin; later instances reuse the value read then.
     */
    private static String FIRST_USER_ID;

    public AuthenticationProvider()
    {
        if (FIRST_USER_ID == null)
            FIRST_USER_ID = new AppConfiguration().getConfig(AppConfiguration.KEY_INITWITHUSERID).asString().orElse("admin");
    }

    @Override
    public CompletionStage<AuthenticationResponse> authenticate(ProviderRequest providerRequest) {
        if( providerRequest.env().headers().containsKey(COOKIE)) {
            // Only the first Cookie header value is decoded, using Netty's lenient LAX decoder.
            String cookieValue = providerRequest.env().headers().get(COOKIE).get(0);
            List<Cookie> cookies = parseCookies(cookieValue);
            Cookie sessionCookie = cookies.stream()
                    .filter( cookie -> LoginService.TOKEN_HEADER().equalsIgnoreCase(cookie.name()))
                    .findFirst()
                    .orElse(null);
            if( sessionCookie!=null ) {
                String token = sessionCookie.value();
                Optional<SessionStore.Principal> user = SessionStore.getSubject(token);
                if( user.isPresent() ) {
                    String username = user.get().userid;

                    Principal.Builder principalBuilder = Principal.builder();

                    //rights
                    user.get().rights.forEach(right->{
                        // Rights become attribute names with empty values;
                        // AuthorisationProvider.isUserInRole matches roles against these names
                        // ignoring case.
                        principalBuilder.addAttribute(right.right, "");
                    });
                    // The user whose id equals FIRST_USER_ID, ignoring case, also gets ADMIN
                    // whatever rights the session holds.
                    if(username.equalsIgnoreCase(FIRST_USER_ID))
                        principalBuilder.addAttribute("ADMIN", "");
                    principalBuilder.name(username);
                    principalBuilder.id(username);
                    return CompletableFuture.completedFuture(
                            AuthenticationResponse.success(principalBuilder.build()));
                } else {
                    log.warn("Authentication failed; {}", "Could not find user.");
                }
            } else {
                log.warn("Authentication failed; {}", "No session cookie.");
            }
        } else {
            log.warn("Authentication failed; {}", "Missing header.");
        }

        // An empty value with an expiry at the epoch makes the browser drop the token cookie; it
        // is marked secure only when SSL is enabled.
        SetCookie.Builder cookieBuilder = SetCookie.builder(LoginService.TOKEN_HEADER(), "")
            .httpOnly(true)
            .expires(Instant.EPOCH);
        if(new AppConfiguration().sslEnabled())
            cookieBuilder.secure(true);
        return CompletableFuture.completedFuture(
                 AuthenticationResponse
                        .builder()
                        .responseHeaders(Collections.emptyMap())
                        .responseHeader("Set-Cookie", cookieBuilder.build().toString())
                        .description("Session invalid - please login again.")
                         .responseHeader("login", "revalidate")
                        .status(SecurityResponse.SecurityStatus.FAILURE_FINISH)
                        .build());
    }

    List<Cookie> parseCookies(String cookieHeader) {
        return ServerCookieDecoder.LAX.decodeAll(cookieHeader);
    }
}

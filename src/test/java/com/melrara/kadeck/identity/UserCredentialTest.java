/*
 * Checks UserCredential hashing: output fits 1024 characters, is salted, and accepts only its own
 * password.
 */
package com.melrara.kadeck.identity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrara.kadeck.auth.model.UserCredential;

import org.junit.jupiter.api.Test;

class UserCredentialTest {

    @Test
    void saltedHashMatchesOnlyItsPassword() {
        String hash = UserCredential.createHash("secret");
        assertTrue(hash.length() <= 1024);
        // Hashing the same password twice gives different text, which shows a salt.
        assertNotEquals(hash, UserCredential.createHash("secret"));
        assertTrue(UserCredential.checkPassword(hash, "secret"));
        assertFalse(UserCredential.checkPassword(hash, "Secret"));
        // A plain password passed as the hash, or a null hash, gives false rather than a match.
        assertFalse(UserCredential.checkPassword("secret", "secret"));
        assertFalse(UserCredential.checkPassword(null, "secret"));
    }
}

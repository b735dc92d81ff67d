package com.melrara.kadeck.auth.model;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A stored credential of a user. The password is never kept in plain text: it holds the string
 * made by createHash, "algorithm:iterations:salt:hash" with salt and hash in Base64.
 */
@Getter
@AllArgsConstructor
public class UserCredential {

    /** Password checked against the stored hash */
    public static final String MODE_BASIC = "BASIC";

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 210000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;

    private static final SecureRandom random = new SecureRandom();

    private String userid;
    private String password;
    private String mode;

    /**
     * Hashes a plain password with a new random salt.
     * @param plain Plain password
     * @return Stored form, about 100 characters
     */
    public static String createHash(String plain) {
        byte[] salt = new byte[SALT_BYTES];
        random.nextBytes(salt);
        byte[] hash = pbkdf2(plain, salt, ITERATIONS);
        Base64.Encoder encoder = Base64.getEncoder();
        return String.format("%s:%d:%s:%s", ALGORITHM, ITERATIONS, encoder.encodeToString(salt), encoder.encodeToString(hash));
    }

    /**
     * Hashes the plain password with the salt and iterations of the stored hash and compares both
     * in constant time. A null or malformed stored hash never matches.
     * @param storedHash Result of createHash
     * @param plain Plain password to check
     * @return true if the password matches
     */
    public static boolean checkPassword(String storedHash, String plain) {
        if (storedHash == null || plain == null)
            return false;

        String[] parts = storedHash.split(":");
        if (parts.length != 4 || !ALGORITHM.equals(parts[0]))
            return false;

        try {
            int iterations = Integer.parseInt(parts[1]);
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] salt = decoder.decode(parts[2]);
            byte[] expected = decoder.decode(parts[3]);
            if (iterations < 1 || salt.length == 0 || expected.length == 0)
                return false;
            return MessageDigest.isEqual(expected, pbkdf2(plain, salt, iterations));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] pbkdf2(String plain, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, HASH_BITS);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot hash password", e);
        } finally {
            spec.clearPassword();
        }
    }
}

package com.melrara.kadeck.security;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings from a SecureRandom, used for session tokens and leases.
 */
public class RandomString {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    private final int length;

    public RandomString(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length must be at least 1");
        this.length = length;
    }

    /**
     * Each call gives a new string of the configured length.
     */
    public String nextString() {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = ALPHABET.charAt(random.nextInt(ALPHABET.length()));
        }
        return new String(chars);
    }
}

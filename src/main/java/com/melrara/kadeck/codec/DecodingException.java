/*
 * Unchecked exception built from a message, a cause, or both, so throwing code need not declare
 * it.
 */
package com.melrara.kadeck.codec;

public class DecodingException extends RuntimeException {

    public DecodingException(String message) {
        super(message);
    }

    public DecodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public DecodingException(Throwable cause) {
        super(cause);
    }
}

/*
 * Unchecked exception that pairs a message with the cause it wraps.
 */
package com.melrara.kadeck.codec;

public class DecoderInitialisationException extends RuntimeException {

    public DecoderInitialisationException(String message, Throwable cause) {
        super(message, cause);
    }
}

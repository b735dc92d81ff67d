/*
 * Single-argument callback invoked with one result, such as a StatusResponse.
 */
package com.melrara.kadeck.client;

@FunctionalInterface
public interface ResultHandler<T> {
    void onResult(T result);
}

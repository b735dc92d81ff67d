/*
 * Callback receiving two results together, such as a status and an optional payload.
 */
package com.melrara.kadeck.client;

@FunctionalInterface
public interface PairResultHandler<T, V> {
    void onResult(T first, V second);
}

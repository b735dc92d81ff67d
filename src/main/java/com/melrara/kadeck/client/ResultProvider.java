/*
 * Accepts a handler of type T, for example a PairResultHandler that it feeds with results.
 */
package com.melrara.kadeck.client;

@FunctionalInterface
public interface ResultProvider<T> {
    void provide(T handler);
}

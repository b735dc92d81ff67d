/*
 * Declares an empty API class with no fields or methods.
 */
package com.melrara.kadeck.api;

public class ConsumerEndpoint {
}

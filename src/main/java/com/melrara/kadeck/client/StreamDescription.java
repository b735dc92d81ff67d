/*
 * Describes one stream by name and partition ids, and gives a JSON form.
 */
package com.melrara.kadeck.client;

import java.util.List;

import javax.json.JsonObject;

public interface StreamDescription {
    String name();

    JsonObject toJson();

    List<String> partitionIds();
}

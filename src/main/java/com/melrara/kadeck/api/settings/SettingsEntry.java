package com.melrara.kadeck.api.settings;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One row of the SETTINGS table; values are stored as text and parsed on demand.
 */
@AllArgsConstructor
@Data
public class SettingsEntry {
    private String id;
    private String value;

    public int asInt() {
        return Integer.parseInt(value.trim());
    }

    public long asLong() {
        return Long.parseLong(value.trim());
    }
}

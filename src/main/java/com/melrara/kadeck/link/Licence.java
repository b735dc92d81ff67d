package com.melrara.kadeck.link;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import javax.json.bind.annotation.JsonbTransient;

/**
 * A licence as granted by the licence server: its type ("USER" is a user seat) and the end of its
 * validity in epoch milliseconds.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class Licence {
    public static final String TYPE_USER = "USER";

    private String id;
    private String type;
    private long validUntil;

    @JsonbTransient
    public boolean isValid() {
        return validUntil > System.currentTimeMillis();
    }

    @JsonbTransient
    public boolean isValidUserLicence() {
        return isValid() && TYPE_USER.equalsIgnoreCase(type);
    }
}

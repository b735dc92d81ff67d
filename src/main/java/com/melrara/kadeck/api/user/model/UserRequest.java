package com.melrara.kadeck.api.user.model;

import com.melrara.kadeck.auth.model.User;

import javax.json.bind.annotation.JsonbProperty;
import javax.json.bind.annotation.JsonbTransient;

import lombok.NoArgsConstructor;

/**
 * A user as sent by the client, with an optional plain password. The password is read from
 * request bodies but never written back, and toString is the one of User, so it stays out of logs
 * and audit entries.
 */
@NoArgsConstructor
public class UserRequest extends User {

    private String password;

    @JsonbTransient
    public String getPassword() {
        return password;
    }

    @JsonbProperty("password")
    public void setPassword(String password) {
        this.password = password;
    }
}

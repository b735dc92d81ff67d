package com.melrara.kadeck.auth.model;

import com.melrara.kadeck.api.group.model.Group;
import com.melrara.kadeck.api.role.model.Role;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user as stored in the user table. Roles and groups are filled by the callers, the repository
 * leaves them null.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class User {
    private String userid;
    private String username;
    private String email;
    private long created;
    private String firstname;
    private String lastname;
    private String company;
    private String department;
    private String position;
    private String phone;
    private String mobile;
    private List<Role> roles;
    private List<Group> groups;
}

package com.melrara.kadeck.api.group.model;

import com.melrara.kadeck.api.role.model.Role;
import com.melrara.kadeck.auth.model.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of users sharing roles. An id of -1 marks a group that is not stored yet.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Group {
    private int id = -1;
    private String name;
    private String description;
    private long createdAt;
    private List<Role> roles;
    private List<User> users;
}

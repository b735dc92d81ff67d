package com.melrara.kadeck.api.role.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named set of rights. An id of -1 marks a role that is not stored yet.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class Role {
    private int id = -1;
    private String name;
    private String description;
    private List<Right> rights;
    private long createdAt;

    /**
     * Collects the rights of all roles in order. Null roles and null right lists are skipped.
     * @param roles Roles, may be null
     * @return List of rights, never null
     */
    public static List<Right> rightsFromRoles(List<Role> roles) {
        if (roles == null)
            return new ArrayList<>();

        return roles.stream()
                .filter(Objects::nonNull)
                .map(Role::getRights)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toList());
    }
}

/*
 * Holds a partition number and an offset; Lombok generates accessors, equality and both
 * constructors.
 */
package com.melrara.kadeck.api.topic.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WipeRequest {

    private int partition, offset;

}

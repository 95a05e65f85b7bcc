/*
 * Equality and hashing use only the id; toString leaves out assignments.
 */
package com.calritra.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Stand-in for the outside library com.calritra.commons (API DTOs): an avatar. */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
@JsonTypeName("avatar")
public class Avatar implements ElideEntity {
  @EqualsAndHashCode.Include
  @ToString.Include
  private String id;
  @ToString.Include
  private String tooltip;
  @ToString.Include
  private String url;
  /** Relationship (to-many). */
  private List<AvatarAssignment> assignments;
}

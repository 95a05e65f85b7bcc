/*
 * Equality uses only the id; toString shows id and login.
 */
package com.calritra.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Stand-in for the outside library com.calritra.commons (API DTOs): a player. */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
@JsonTypeName("player")
public class Player implements ElideEntity {
  @EqualsAndHashCode.Include
  @ToString.Include
  private String id;
  @ToString.Include
  private String login;
}

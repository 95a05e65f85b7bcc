package com.calritra.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.time.OffsetDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/** Stand-in for the outside library com.calritra.commons (API DTOs): an avatar given to a player. */
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(onlyExplicitlyIncluded = true)
@JsonTypeName("avatarAssignment")
public class AvatarAssignment implements ElideEntity {
  @EqualsAndHashCode.Include
  @ToString.Include
  private String id;
  @ToString.Include
  private Boolean selected;
  @ToString.Include
  private OffsetDateTime expiresAt;
  private OffsetDateTime createTime;
  private OffsetDateTime updateTime;
  /** Relationship (to-one). */
  private Avatar avatar;
  /** Relationship (to-one). */
  private Player player;
}

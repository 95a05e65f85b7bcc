package com.calritra.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Stand-in for the outside library com.calritra.commons (API DTOs): a name a player used before. */
@Getter
@Setter
@NoArgsConstructor
@JsonTypeName("nameRecord")
public class NameRecord implements ElideEntity {
  private String id;
  private String name;
  private OffsetDateTime changeTime;
  /** Relationship (to-one). */
  private Player player;
}

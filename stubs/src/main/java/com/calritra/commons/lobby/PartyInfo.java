package com.calritra.commons.lobby;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a party, its owner and members;
 * no {@code partyId} for a player alone.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartyInfo {
  private String partyId;
  private int owner;
  private List<PartyMember> members = List.of();

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class PartyMember {
    private int playerId;
    private String login;
  }
}

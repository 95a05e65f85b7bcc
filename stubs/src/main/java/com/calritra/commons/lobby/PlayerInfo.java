package com.calritra.commons.lobby;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: players that came online
 * ({@code online} true) or went offline.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PlayerInfo {
  private List<Player> players = List.of();

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Player {
    private int id;
    private String login;
    private String clan;
    private boolean online;
  }
}

package com.calritra.commons.lobby;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: players that came online
 * ({@code online} true) or went offline, with their ratings by leaderboard.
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
    private Map<String, LeaderboardRating> ratings = Map.of();
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class LeaderboardRating {
    private double mean;
    private double deviation;
  }
}

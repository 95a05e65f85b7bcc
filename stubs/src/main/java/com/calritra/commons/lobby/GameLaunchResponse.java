package com.calritra.commons.lobby;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the server tells the client to start
 * the game.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GameLaunchResponse {
  private int uid;
  private String gameType;
  private String mod;
  private String mapName;
  private Integer color;
  private Integer team;
  private Integer faction;
  private List<String> args = List.of();
  private Map<String, String> gameOptions;
}

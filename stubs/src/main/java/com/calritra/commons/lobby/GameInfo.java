package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a game or lobby that the server
 * announces.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GameInfo {
  private Integer uid;
  private String title;
  private String host;
  private String mapName;
  private GameStatus state;
  private int numPlayers;
  private int maxPlayers;
}

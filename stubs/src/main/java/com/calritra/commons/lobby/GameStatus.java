package com.calritra.commons.lobby;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a game's state.
 */
public enum GameStatus {
  OPEN, PLAYING, CLOSED
}

package com.calritra.client.player;

/**
 * How the logged-in player relates to another player.
 */
public enum SocialStatus {
  SELF, FRIEND, FOE, OTHER
}

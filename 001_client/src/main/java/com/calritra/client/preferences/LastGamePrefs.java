package com.calritra.client.preferences;

import lombok.Data;

/**
 * The choices of the last client lobby, applied on the next join.
 */
@Data
public class LastGamePrefs {
  private Integer lastClientLobbyColor;
  private Integer lastClientLobbyFaction;
  private Integer clientLobbyCpu;
}

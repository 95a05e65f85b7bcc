package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a chat line in a client lobby.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientLobbyChat {
  private int lobbyId;
  private String sender;
  private String text;
}

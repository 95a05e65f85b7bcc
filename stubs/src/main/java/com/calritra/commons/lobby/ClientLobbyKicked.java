package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the client was removed from a client
 * lobby, with its reason.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientLobbyKicked {
  private int lobbyId;
  private String reason;
  private String banReason;
}

package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a client lobby's game did not start.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientLobbyStartFailed {
  private int lobbyId;
}

package com.calritra.client.lobby.client;

import lombok.Getter;
import lombok.Setter;

import org.springframework.stereotype.Component;

/**
 * Whether the user is in a client lobby, and whether the offer to return to a pending game awaits
 * their decision.
 */
@Component
public class PendingGameReturnState {

  @Getter
  @Setter
  private volatile boolean clientLobbyActive;
  @Getter
  private volatile boolean decisionRequired;

  public void requireDecision() {
    decisionRequired = true;
  }

  public void resolveDecision() {
    decisionRequired = false;
  }
}

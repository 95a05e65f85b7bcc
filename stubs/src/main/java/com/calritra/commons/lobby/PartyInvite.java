package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: another player invites the client to
 * a party.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartyInvite {
  private int senderId;
  private String sender;
}

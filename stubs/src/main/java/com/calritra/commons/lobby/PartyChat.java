package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a chat line in a party.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PartyChat {
  private String partyId;
  private int senderId;
  private String sender;
  private String text;
}

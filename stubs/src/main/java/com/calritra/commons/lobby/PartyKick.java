package com.calritra.commons.lobby;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the client was kicked from its
 * party.
 */
@Data
@NoArgsConstructor
public class PartyKick {
}

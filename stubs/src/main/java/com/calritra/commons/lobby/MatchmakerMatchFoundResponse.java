package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the matchmaker found a match.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MatchmakerMatchFoundResponse {
  private String queueName;
}

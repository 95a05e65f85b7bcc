package com.calritra.commons.lobby;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a found match was cancelled.
 */
@Data
@NoArgsConstructor
public class MatchmakerMatchCancelledResponse {
}

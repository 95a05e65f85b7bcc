package com.calritra.client.lobby.client.event;

/**
 * Offers to return to the autohost game that ended early, until the offer expires.
 */
public record ShowPendingGameReturnEvent(int gameId, long expiresAtEpochMillis) {
}

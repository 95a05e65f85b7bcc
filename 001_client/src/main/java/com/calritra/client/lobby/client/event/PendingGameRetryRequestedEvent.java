package com.calritra.client.lobby.client.event;

/**
 * The server was asked for the pending game's launch again.
 */
public record PendingGameRetryRequestedEvent() {
}

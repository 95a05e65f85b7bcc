package com.calritra.client.lobby.client.event;

/**
 * The user chose to return to the pending game.
 */
public record RetryPendingGameEvent() {
}

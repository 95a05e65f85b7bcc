package com.calritra.client.lobby.client.event;

/**
 * The user declined to return to the pending game.
 */
public record DeclinePendingGameEvent() {
}

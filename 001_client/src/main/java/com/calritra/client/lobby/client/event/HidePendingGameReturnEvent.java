package com.calritra.client.lobby.client.event;

/**
 * Hides the offer to return to a pending game.
 */
public record HidePendingGameReturnEvent() {
}

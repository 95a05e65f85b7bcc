package com.calritra.client.main.event;

/**
 * Asks for the replay of a game to be shown.
 */
public record ShowReplayEvent(int gameId) {
}

package com.calritra.client.lobby.client.event;

/**
 * Asks the main window to close the client lobby view.
 */
public record CloseClientLobbyEvent() {
}

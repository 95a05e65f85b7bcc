package com.calritra.client.lobby.client.event;

/**
 * Asks the main window to show the client lobby view.
 */
public record OpenClientLobbyEvent() {
}

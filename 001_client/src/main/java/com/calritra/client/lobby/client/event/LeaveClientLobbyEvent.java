package com.calritra.client.lobby.client.event;

/**
 * The user leaves the client lobby.
 */
public record LeaveClientLobbyEvent() {
}

package com.calritra.client.net;

/**
 * The state of the connection to the lobby server; CONNECTED once logged in.
 */
public enum ConnectionState {
  DISCONNECTED, CONNECTING, CONNECTED
}

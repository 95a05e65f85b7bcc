package com.calritra.stubs.server;

import com.calritra.commons.lobby.LobbyProtocol;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Part of the server stand-in: one connected client, and the player it logged in as.
 */
public class Session {

  final Socket socket;
  private final Writer writer;
  private volatile int playerId;
  private volatile String login;

  Session(Socket socket) throws IOException {
    this.socket = socket;
    writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
  }

  public int getPlayerId() {
    return playerId;
  }

  public String getLogin() {
    return login;
  }

  void logIn(int playerId, String login) {
    this.playerId = playerId;
    this.login = login;
  }

  String name() {
    return login != null ? login : "client " + socket.getPort();
  }

  /**
   * Sends a message object, or a map holding its {@code command}.
   */
  public void send(Object message) {
    sendLine(LobbyProtocol.encode(message));
  }

  public synchronized void sendLine(String line) {
    try {
      writer.write(line + "\n");
      writer.flush();
    } catch (IOException e) {
      close();
    }
  }

  void close() {
    try {
      socket.close();
    } catch (IOException ignored) {
      // Already closed.
    }
  }
}

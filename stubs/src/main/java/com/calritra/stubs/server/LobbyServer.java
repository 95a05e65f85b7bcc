package com.calritra.stubs.server;

import com.calritra.commons.lobby.LobbyProtocol;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Part of the server stand-in: the lobby server's TCP port. Each line a client sends is printed and
 * handed to the rule registered for its {@code command}.
 */
public class LobbyServer implements Closeable {

  public interface CommandHandler {
    void handle(Session session, JsonNode message) throws IOException;
  }

  private final ServerSocket serverSocket;
  private final List<Session> sessions = new CopyOnWriteArrayList<>();
  private final Map<String, List<CommandHandler>> handlers = new ConcurrentHashMap<>();
  private final List<Consumer<Session>> disconnectListeners = new CopyOnWriteArrayList<>();

  public LobbyServer(int port) throws IOException {
    serverSocket = new ServerSocket();
    // A restarted stand-in takes its port back at once, so clients can reconnect.
    serverSocket.setReuseAddress(true);
    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
  }

  /**
   * Adds a rule for the command; the rules of one command run in the order they were added.
   */
  public void on(String command, CommandHandler handler) {
    handlers.computeIfAbsent(command, ignored -> new CopyOnWriteArrayList<>()).add(handler);
  }

  public void onDisconnect(Consumer<Session> listener) {
    disconnectListeners.add(listener);
  }

  void start() {
    Thread acceptor = new Thread(() -> {
      while (!serverSocket.isClosed()) {
        try {
          Session session = new Session(serverSocket.accept());
          sessions.add(session);
          Thread reader = new Thread(() -> read(session), "stand-in-client");
          reader.setDaemon(true);
          reader.start();
        } catch (IOException closed) {
          return;
        }
      }
    }, "stand-in-lobby");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void read(Session session) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(session.socket.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        System.out.println("[lobby] " + session.name() + ": " + line);
        try {
          JsonNode message = LobbyProtocol.MAPPER.readTree(line);
          List<CommandHandler> rules = handlers.get(message.path("command").asText());
          if (rules == null) {
            System.out.println("[lobby] no rule for " + message.path("command").asText());
          } else {
            for (CommandHandler handler : rules) {
              handler.handle(session, message);
            }
          }
        } catch (IOException | RuntimeException e) {
          System.out.println("[lobby] could not handle the line: " + e);
        }
      }
    } catch (IOException ignored) {
      // The client went away.
    } finally {
      sessions.remove(session);
      session.close();
      System.out.println("[lobby] " + session.name() + " disconnected");
      disconnectListeners.forEach(listener -> listener.accept(session));
    }
  }

  public List<Session> sessions() {
    return sessions.stream().filter(session -> session.getPlayerId() != 0).toList();
  }

  public Optional<Session> sessionOf(int playerId) {
    return sessions().stream().filter(session -> session.getPlayerId() == playerId).findFirst();
  }

  /**
   * Sends a message to the player when he is connected.
   */
  public void send(int playerId, Object message) {
    sessionOf(playerId).ifPresent(session -> session.send(message));
  }

  /**
   * Sends the line to every connected client; returns how many got it.
   */
  public int broadcast(String line) {
    sessions.forEach(session -> session.sendLine(line));
    return sessions.size();
  }

  public int port() {
    return serverSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
    sessions.forEach(Session::close);
  }
}

/*
 * Keeps one socket to the lobby server at a time: connectAndLogIn opens it on a pool thread, a
 * daemon reader thread decodes each line and hands it to the listeners registered for its class,
 * and the command methods write JSON lines through the shared writer. A login future,
 * pendingLogin, ties the steps together: a welcome completes it, an error notice fails it, and its
 * outcome decides whether a lost connection is retried. Socket, writer, login and pendingLogin are
 * swapped under this object's lock. The connection state is set on the FX thread, so its listeners
 * run there.
 */
package com.calritra.client.remote;

import com.calritra.client.config.ClientProperties;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.net.ConnectionState;
import com.calritra.commons.lobby.LobbyProtocol;
import com.calritra.commons.lobby.Notice;
import com.calritra.commons.lobby.Welcome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * The connection to the lobby server: one JSON message per line. Each decoded message goes to the
 * listeners of its class, on the connection's reader thread. A connection that is lost without a
 * logout is opened again and logged in with the same name.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FafServerAccessor implements DisposableBean {

  /**
   * Wait before each automatic reconnect, also between failed reconnect attempts.
   */
  private static final long RECONNECT_DELAY_MILLIS = 2000;

  private final ClientProperties clientProperties;

  private final ReadOnlyObjectWrapper<ConnectionState> connectionState =
      new ReadOnlyObjectWrapper<>(ConnectionState.DISCONNECTED);
  /**
   * Keyed by the exact message class; a listener for a supertype gets nothing, since lookup uses
   * getClass().
   */
  private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
  private volatile Socket socket;
  private volatile Writer writer;
  private volatile String login;
  /**
   * Identity of the current attempt: connect and onLine compare against it, so an attempt replaced
   * by a newer one or cleared by disconnect drops its own result.
   */
  private volatile CompletableFuture<Welcome> pendingLogin;

  @SuppressWarnings("unchecked")
  public <T> void addEventListener(Class<T> type, Consumer<T> listener) {
    // The list is copy-on-write, so listeners can be added while the reader thread walks it.
    listeners.computeIfAbsent(type, ignored -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
  }

  public ReadOnlyObjectProperty<ConnectionState> connectionStateProperty() {
    return connectionState.getReadOnlyProperty();
  }

  public ConnectionState getConnectionState() {
    return connectionState.get();
  }

  /**
   * Connects and logs in; fails when the server can't be reached or refuses the login.
   */
  public synchronized CompletableFuture<Welcome> connectAndLogIn(String login) {
    // Closing first drops any earlier connection; its reader then ends, and connectionLost ignores
    // it because it is no longer the current socket.
    closeSocket();
    this.login = login;
    CompletableFuture<Welcome> welcome = new CompletableFuture<>();
    pendingLogin = welcome;
    setConnectionState(ConnectionState.CONNECTING);
    // Runs on the common pool, so the caller's thread never waits for the connect timeout.
    CompletableFuture.runAsync(() -> connect(welcome, login));
    return welcome;
  }

  private void connect(CompletableFuture<Welcome> welcome, String login) {
    try {
      Socket newSocket = new Socket();
      newSocket.connect(new InetSocketAddress(clientProperties.getServer().getHost(),
          clientProperties.getServer().getPort()), 5000);
      // If connectAndLogIn or disconnect ran during the connect, pendingLogin no longer is this
      // attempt's future, and the new socket is closed unused.
      synchronized (this) {
        if (pendingLogin != welcome) {
          newSocket.close();
          return;
        }
        socket = newSocket;
        writer = new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8);
      }
      Thread reader = new Thread(() -> read(newSocket), "lobby-server-reader");
      reader.setDaemon(true);
      reader.start();
      // Goes through the writer set just above; the welcome or error notice comes back on the
      // reader thread.
      send(Map.of("command", "login", "login", login));
    } catch (IOException e) {
      log.info("Could not connect to the lobby server: {}", e.getMessage());
      // With a null source the current socket is cleared and no reconnect is planned, because this
      // attempt's future is not done yet.
      connectionLost(null);
      welcome.completeExceptionally(e);
    }
  }

  private void read(Socket source) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(source.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        onLine(line);
      }
    } catch (IOException e) {
      log.debug("Lobby server connection ended", e);
    }
    // Reached both when the server closes the stream (readLine gives null) and when reading fails,
    // as after closeSocket.
    connectionLost(source);
  }

  void onLine(String line) {
    try {
      Object message = LobbyProtocol.decode(line).orElse(null);
      if (message == null) {
        log.debug("Skipping unknown message: {}", line);
        return;
      }
      // An error notice fails only a login still pending; after a welcome, error notices go to
      // their listeners like any other message.
      CompletableFuture<Welcome> refused = pendingLogin;
      if (message instanceof Notice notice && "error".equals(notice.getStyle()) && refused != null && !refused.isDone()) {
        refused.completeExceptionally(new LoginFailedException(notice.getText()));
        disconnect();
        return;
      }
      listeners.getOrDefault(message.getClass(), List.of()).forEach(listener -> {
        try {
          listener.accept(message);
        } catch (RuntimeException e) {
          log.warn("Listener failed on {}", message, e);
        }
      });
      // The login completes after the welcome's listeners ran, so the player is known by then, and
      // CONNECTED follows the login, so its listeners find the session.
      CompletableFuture<Welcome> login = pendingLogin;
      if (message instanceof Welcome welcome && login != null) {
        login.complete(welcome);
        setConnectionState(ConnectionState.CONNECTED);
      }
    } catch (IOException e) {
      // A decode failure skips only this line; the connection keeps reading.
      log.warn("Skipping malformed message: {}", line);
    }
  }

  private synchronized void connectionLost(Socket source) {
    // The end of a socket already replaced, or closed by disconnect, which sets socket to null,
    // changes nothing.
    if (source != null && source != socket) {
      return;
    }
    closeSocket();
    setConnectionState(ConnectionState.DISCONNECTED);
    String lastLogin = login;
    CompletableFuture<Welcome> lastAttempt = pendingLogin;
    // Only a connection that was logged in comes back by itself; a logout clears the login.
    if (lastLogin != null && lastAttempt != null && lastAttempt.isDone() && !lastAttempt.isCompletedExceptionally()) {
      // Runs on a delayed executor, so this lock is released before reconnect takes it.
      CompletableFuture.delayedExecutor(RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS).execute(() -> reconnect(lastLogin));
    }
  }

  private synchronized void reconnect(String lastLogin) {
    // Stops when the login was changed or cleared (equals on null is false), or when a socket
    // exists and the state is not DISCONNECTED.
    if (!lastLogin.equals(login) || connectionState.get() != ConnectionState.DISCONNECTED && socket != null) {
      return;
    }
    log.info("Reconnecting to the lobby server as {}", lastLogin);
    CompletableFuture<Welcome> welcome = new CompletableFuture<>();
    pendingLogin = welcome;
    setConnectionState(ConnectionState.CONNECTING);
    // For a refused login, disconnect has cleared login, so the retry scheduled here stops at the
    // check above.
    welcome.exceptionally(error -> {
      // A failed attempt has no welcome, so retry here while the login stands.
      CompletableFuture.delayedExecutor(RECONNECT_DELAY_MILLIS, TimeUnit.MILLISECONDS).execute(() -> reconnect(lastLogin));
      return null;
    });
    CompletableFuture.runAsync(() -> connect(welcome, lastLogin));
  }

  /**
   * Closes the connection for good: no reconnect follows.
   */
  public synchronized void disconnect() {
    // Cleared before the socket closes, so neither the reader's connectionLost nor a pending
    // reconnect brings the connection back.
    login = null;
    pendingLogin = null;
    closeSocket();
    setConnectionState(ConnectionState.DISCONNECTED);
  }

  private void closeSocket() {
    Socket current = socket;
    socket = null;
    writer = null;
    if (current != null) {
      try {
        current.close();
      } catch (IOException ignored) {
        // Already closed.
      }
    }
  }

  private void setConnectionState(ConnectionState state) {
    JavaFxUtil.runLater(() -> connectionState.set(state));
  }

  private void send(Map<String, Object> message) {
    // Read once into a local, because closeSocket may null the field meanwhile; messages sent
    // while not connected are dropped, not queued.
    Writer out = writer;
    if (out == null) {
      log.warn("Not connected, dropping {}", message.get("command"));
      return;
    }
    try {
      // Locking on the writer keeps lines sent from different threads from interleaving.
      synchronized (out) {
        out.write(LobbyProtocol.encode(message) + "\n");
        out.flush();
      }
    } catch (IOException e) {
      log.warn("Could not send {}", message.get("command"), e);
    }
  }

  private void send(String command, Object... keysAndValues) {
    Map<String, Object> message = arguments(keysAndValues);
    message.put("command", command);
    send(message);
  }

  /** A message's arguments, given as key, value, key, value, … */
  public static Map<String, Object> arguments(Object... keysAndValues) {
    // A HashMap, so send can add "command"; a repeated key keeps its last value, and an odd count
    // of arguments throws ArrayIndexOutOfBoundsException.
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return arguments;
  }

  public void sendPartyChat(String partyId, String text) {
    send("party_chat", "party_id", partyId, "text", text);
  }

  public void createClientLobby() {
    send("create_client_lobby");
  }

  public void joinClientLobby(int lobbyId) {
    send("join_client_lobby", "lobby_id", lobbyId);
  }

  public void leaveClientLobby() {
    send("leave_client_lobby");
  }

  public void setClientLobbyOption(String key, Object value) {
    send("set_client_lobby_option", "key", key, "value", value);
  }

  public void sendClientLobbyChat(String text) {
    send("client_lobby_chat", "text", text);
  }

  public void kickClientLobby(int targetId) {
    send("client_lobby_kick", "target_id", targetId);
  }

  public void banClientLobby(int targetId, String reason) {
    send("client_lobby_ban", "target_id", targetId, "reason", reason);
  }

  public void unbanClientLobby(int targetId) {
    send("client_lobby_unban", "target_id", targetId);
  }

  public void moveClientLobby(int targetId, int team) {
    send("client_lobby_move", "target_id", targetId, "team", team);
  }

  public void startClientLobby() {
    send("client_lobby_start");
  }

  public void retryClientLobbyGame(int gameId) {
    send("retry_client_lobby_game", "game_id", gameId);
  }

  public void inviteToParty(int recipientId) {
    send("invite_to_party", "recipient_id", recipientId);
  }

  public void acceptPartyInvite(int senderId) {
    send("accept_party_invite", "sender_id", senderId);
  }

  public void kickPlayerFromParty(int kickedPlayerId) {
    send("kick_player_from_party", "kicked_player_id", kickedPlayerId);
  }

  public void leaveParty() {
    send("leave_party");
  }

  /**
   * Joins ({@code state} "start") or leaves ("stop") a matchmaker queue.
   */
  public void gameMatchmaking(String queueName, String state) {
    send("game_matchmaking", "queue_name", queueName, "state", state);
  }

  @Override
  public void destroy() {
    disconnect();
  }

  /**
   * The server refused the login.
   */
  public static class LoginFailedException extends IOException {
    /**
     * Carries the text of the server's error notice.
     */
    public LoginFailedException(String message) {
      super(message);
    }
  }
}

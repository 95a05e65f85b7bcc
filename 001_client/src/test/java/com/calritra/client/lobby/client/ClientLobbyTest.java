package com.calritra.client.lobby.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.calritra.client.Main;
import com.calritra.client.audio.AudioClipPlayer;
import com.calritra.client.game.GameService;
import com.calritra.client.i18n.I18n;
import com.calritra.client.lobby.client.LobbyState.LocalRole;
import com.calritra.client.lobby.client.event.DeclinePendingGameEvent;
import com.calritra.client.lobby.client.event.HidePendingGameReturnEvent;
import com.calritra.client.lobby.client.event.LeaveClientLobbyEvent;
import com.calritra.client.lobby.client.event.RetryPendingGameEvent;
import com.calritra.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.player.PlayerService;
import com.calritra.client.preferences.LastGamePrefs;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.UserService;
import com.calritra.commons.lobby.ClientLobbyChat;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.LobbyProtocol;
import com.calritra.stubs.server.ServerStandIn;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

@SpringBootTest(classes = Main.class)
class ClientLobbyTest {

  static Path profile;
  static ServerStandIn server;
  static int port;

  @Autowired UserService userService;
  @Autowired FafServerAccessor fafServerAccessor;
  @Autowired ClientLobbyConnector connector;
  @Autowired PlayerService playerService;
  @Autowired PreferencesService preferencesService;
  @Autowired NotificationService notificationService;
  @Autowired PendingGameReturnState pendingGameReturnState;
  @Autowired EventBus eventBus;
  @Autowired I18n i18n;
  @MockitoBean AudioClipPlayer audioClipPlayer;
  @MockitoSpyBean GameService gameService;

  final List<Object> events = new CopyOnWriteArrayList<>();
  final List<Socket> peers = new CopyOnWriteArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    profile = Files.createTempDirectory("lobby-test");
    System.setProperty("faf.preferencesDir", profile.toString());
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    server = standIn(0);
    port = server.lobby().port();
  }

  @AfterAll
  static void stop() throws IOException {
    server.close();
    System.clearProperty("faf.preferencesDir");
  }

  static ServerStandIn standIn(int port) throws Exception {
    ObjectNode data = (ObjectNode) LobbyProtocol.MAPPER.readTree(Path.of("../stubs/server-data.json").toFile());
    ((ObjectNode) data.get("clientLobbies")).put("connectTimeoutSeconds", 12).put("voteKickSeconds", 2);
    // A closed port is free again once the old stand-in's accepting thread has left.
    for (int attempt = 0; ; attempt++) {
      try {
        return new ServerStandIn(data, port, 0);
      } catch (BindException stillInUse) {
        if (attempt == 50) {
          throw stillInUse;
        }
        Thread.sleep(100);
      }
    }
  }

  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> port);
  }

  @BeforeEach
  void logIn() throws Exception {
    server.close();
    server = standIn(port);
    preferencesService.getPreferences().getForgedAlliance()
        .setExecutable(Path.of("../stubs/game/game.sh").toAbsolutePath());
    eventBus.register(this);
    userService.logIn("alice").get(10, TimeUnit.SECONDS);
  }

  @AfterEach
  void logOut() throws Exception {
    eventBus.unregister(this);
    fx(() -> eventBus.post(new LeaveClientLobbyEvent()));
    userService.logOut();
    for (Socket peer : peers) {
      peer.close();
    }
  }

  @Subscribe
  public void record(Object event) {
    events.add(event);
  }

  /** Another player: logs in and sends the commands. */
  Writer peer(String login, List<String> heard, String... commands) throws IOException {
    Socket socket = new Socket("127.0.0.1", port);
    peers.add(socket);
    Thread reader = new Thread(() -> {
      try {
        new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).lines()
            .forEach(heard::add);
      } catch (IOException | RuntimeException closed) {
        // The test ended.
      }
    });
    reader.setDaemon(true);
    reader.start();
    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    send(out, c("login", "login", login));
    send(out, commands);
    return out;
  }

  static void send(Writer out, String... commands) throws IOException {
    for (String command : commands) {
      out.write(command + "\n");
    }
    out.flush();
  }

  static String c(String command, Object... keysAndValues) {
    Map<String, Object> message = new HashMap<>(Map.of("command", command));
    for (int i = 0; i < keysAndValues.length; i += 2) {
      message.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return LobbyProtocol.encode(message);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(50);
    }
  }

  static void fx(Runnable action) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    Platform.runLater(() -> {
      action.run();
      done.complete(null);
    });
    done.get(10, TimeUnit.SECONDS);
  }

  void join(int lobbyId) throws Exception {
    fx(() -> connector.joinAutohost(lobbyId, null));
  }

  int slots() {
    return state().getSlots().size();
  }

  boolean posted(Class<?> type) {
    return events.stream().anyMatch(type::isInstance);
  }

  static List<String> lines() {
    return new CopyOnWriteArrayList<>();
  }

  LobbyState state() {
    return connector.getState();
  }

  LobbySlot self() {
    return state().findSlotByOwner(1);
  }

  boolean notified(String key, String text) {
    return notificationService.getNotifications().stream()
        .anyMatch(n -> n.title().equals(i18n.get(key)) && n.text().contains(text));
  }

  static boolean heard(List<String> lines, String... texts) {
    return lines.stream().anyMatch(line -> List.of(texts).stream().allMatch(line::contains));
  }

  boolean listed(int lobbyId) {
    return gameService.getGames().stream().anyMatch(game -> game.getUid() == lobbyId);
  }

  @Test
  void createAndJoinFromTheListSeeSlotsAndChatPingAndDropMutedOrFoeLines() throws Exception {
    fx(() -> connector.getService().createLobby());
    await(() -> state().getLocalRole() == LocalRole.HOST && self() != null);
    await(() -> listed(101));
    join(101);
    List<String> bobHeard = lines();
    List<String> malloryHeard = lines();
    Writer bob = peer("Bob", bobHeard, c("join_client_lobby", "lobby_id", 101));
    Writer mallory = peer("Mallory", malloryHeard, c("join_client_lobby", "lobby_id", 101));
    await(() -> slots() == 3 && connector.getUiLobbyId() == 101);

    send(mallory, c("client_lobby_chat", "text", "boo"));
    await(() -> heard(malloryHeard, "boo"));
    send(bob, c("client_lobby_chat", "text", "hi"), c("client_lobby_chat", "text", "!ping"));
    await(() -> state().getChatMessages().size() == 2);
    assertTrue(state().getChatMessages().stream().allMatch(line -> line.sender().equals("Bob")));
    verify(audioClipPlayer, timeout(5000)).playSound(any());

    playerService.muteLocally("Bob");
    await(() -> state().getChatMessages().isEmpty());
  }

  @Test
  void choicesComeBackAreKeptAndAppliedOnTheNextJoin() throws Exception {
    LastGamePrefs prefs = preferencesService.getPreferences().getLastGame();
    prefs.setClientLobbyCpu(4);
    join(101);
    await(() -> self() != null);
    fx(() -> {
      connector.getService().setColor(5);
      connector.getService().setFaction(2);
    });
    await(() -> self().getColor() == 5 && self().getFaction() == 2 && Integer.valueOf(4).equals(self().getCpu()));
    assertEquals(5, prefs.getLastClientLobbyColor());
    assertEquals(2, prefs.getLastClientLobbyFaction());

    fx(() -> eventBus.post(new LeaveClientLobbyEvent()));
    peer("Bob", lines(), c("join_client_lobby", "lobby_id", 101));
    join(101);
    await(() -> slots() == 2 && self() != null
        && self().getColor() == 5 && self().getFaction() == 2 && Integer.valueOf(4).equals(self().getCpu()));
  }

  @Test
  void choicesAreAppliedAndKeptInTheFirstLobbyAfterALaunchedGame() throws Exception {
    LastGamePrefs prefs = preferencesService.getPreferences().getLastGame();
    prefs.setLastClientLobbyColor(5);
    prefs.setLastClientLobbyFaction(2);
    prefs.setClientLobbyCpu(4);
    Writer bob = peer("Bob", lines(), c("create_client_lobby"));
    await(() -> listed(1000));
    join(1000);
    await(() -> slots() == 2 && self() != null && self().getColor() == 5);
    send(bob, c("client_lobby_start"));
    verify(gameService, timeout(5000)).startGameFromClientLobby(argThat(launch -> launch.getUid() == 1000), any(), eq(0L));
    await(() -> self() == null);

    fx(() -> connector.getService().createLobby());
    await(() -> self() != null
        && self().getColor() == 5 && self().getFaction() == 2 && Integer.valueOf(4).equals(self().getCpu()));
    fx(() -> connector.getService().setColor(6));
    await(() -> prefs.getLastClientLobbyColor() == 6);
  }

  @Test
  void voteKickShowsAndClearsAndEachRemovalAndTheJoinTimeoutNotify() throws Exception {
    List<String> bobHeard = lines();
    Writer bob = peer("Bob", bobHeard, c("join_client_lobby", "lobby_id", 101));
    join(101);
    await(() -> slots() == 2);
    send(bob, c("client_lobby_kick", "target_id", 1));
    await(() -> state().voteKickProperty().get() != null);
    LobbyState.VoteKick vote = state().voteKickProperty().get();
    assertEquals(List.of(1, "Alice", "Bob", 1, 2, true),
        List.of(vote.targetId(), vote.targetLogin(), vote.initiatorLogin(), vote.yesCount(), vote.required(),
            vote.votedIds().contains(2) && vote.deadlineNanos() > System.nanoTime()));
    await(() -> state().voteKickProperty().get() == null);

    Writer carol = peer("Carol", lines(), c("create_client_lobby"));
    await(() -> listed(1000));
    join(1000);
    await(() -> slots() == 2);
    send(carol, c("client_lobby_kick", "target_id", 1));
    await(() -> notified("lobby.notification.removed.title", "kicked"));
    join(1000);
    await(() -> slots() == 2);
    send(carol, c("client_lobby_ban", "target_id", 1, "reason", "spam"));
    await(() -> notified("lobby.notification.banned.title", "spam"));
    send(bob, c("create_client_lobby"));
    await(() -> listed(1001));
    join(1001);
    await(() -> slots() == 2);
    send(bob, c("leave_client_lobby"));
    await(() -> notified("lobby.notification.disabled.title", ""));

    send(bob, c("join_client_lobby", "lobby_id", 102));
    peer("Mallory", lines(), c("join_client_lobby", "lobby_id", 102));
    await(() -> heard(bobHeard, "\"id\":102", "Mallory"));
    join(102);
    await(() -> notified("lobby.notification.full.title", ""));
    join(999);
    await(() -> notified("lobby.notification.joinTimeout.title", ""));
  }

  @Test
  void regularStartLaunchesAndAnAutohostGameThatEndsOffersReturnThenDecline() throws Exception {
    List<String> bobHeard = lines();
    Writer bob = peer("Bob", bobHeard, c("create_client_lobby"));
    await(() -> listed(1000));
    join(1000);
    await(() -> slots() == 2);
    send(bob, c("client_lobby_start"));
    verify(gameService, timeout(5000)).startGameFromClientLobby(argThat(launch -> launch.getUid() == 1000), any(), eq(0L));

    send(bob, c("join_client_lobby", "lobby_id", 101));
    await(() -> heard(bobHeard, "\"id\":101"));
    join(101);
    await(() -> slots() == 2);
    fx(() -> connector.getService().start());
    await(() -> posted(ShowPendingGameReturnEvent.class));
    fx(() -> eventBus.post(new RetryPendingGameEvent()));
    verify(gameService, timeout(5000)).startGameFromClientLobby(argThat(launch -> launch.getUid() == 1001), any(),
        anyLong(), eq(true));
    events.clear();
    await(() -> posted(ShowPendingGameReturnEvent.class));
    fx(() -> eventBus.post(new DeclinePendingGameEvent()));
    await(() -> heard(bobHeard, "declined_spot\\\":2"));
  }

  @Test
  void controlLinesAreParsedLaunchesForNoOrAnotherLobbyIgnoredAndTheRetryWindowExpires() throws Exception {
    server.lobby().broadcast(launch(7001, Map.of("GAFAutolobbyConnectTimeout", "4")));
    join(101);
    await(() -> self() != null);
    server.lobby().broadcast(launch(7002, Map.of()));
    verify(gameService, after(500).never())
        .startGameFromClientLobby(argThat(launch -> launch.getUid() < 7003), any(), anyLong(), anyBoolean());

    server.lobby().broadcast(launch(7003, Map.of("GAFAutolobbyConnectTimeout", "5")));
    await(() -> posted(ShowPendingGameReturnEvent.class));
    events.clear();
    await(() -> posted(HidePendingGameReturnEvent.class)
        && !pendingGameReturnState.isDecisionRequired());

    join(101);
    await(() -> self() != null);
    server.lobby().broadcast(launch(7004, Map.of("GAFAutolobbyConnectTimeout", "30")));
    await(() -> pendingGameReturnState.isDecisionRequired());
    server.lobby().broadcast(LobbyProtocol.encode(
        new ClientLobbyChat(101, "\u0000autohost", "{\"game_id\":7004,\"declined_spot\":2}")));
    Path marker = profile.resolve("autolobby/7004-declined-state.lua");
    await(() -> Files.exists(marker) && !pendingGameReturnState.isDecisionRequired());
    assertEquals("declinedSpot = 2", Files.readString(marker));
  }

  static String launch(int uid, Map<String, String> options) {
    return LobbyProtocol.encode(new GameLaunchResponse(uid, "custom", "faf", "canis_river", 2, 1, 1, List.of(), options));
  }

  @Test
  void lostConnectionRejoinsTheLobbyAfterTheReconnect() throws Exception {
    join(101);
    await(() -> self() != null);
    server.close();
    await(() -> fafServerAccessor.getConnectionState() != ConnectionState.CONNECTED);
    server = standIn(port);
    peer("Bob", lines(), c("join_client_lobby", "lobby_id", 101));
    await(() -> slots() == 2);
  }
}

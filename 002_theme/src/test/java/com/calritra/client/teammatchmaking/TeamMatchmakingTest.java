/*
 * Runs the whole client against a local server and exercises parties, party chat, queues and
 * matchmaker messages. Bob is played by Peer, a raw socket that writes and reads one JSON lobby
 * message per line, while Alice uses the client's services and views. fx runs work on the JavaFX
 * thread and waits up to 10 s for it, and run does the same for a Runnable. await polls on the
 * calling thread, so its conditions read service state directly. aliceWithBob builds the
 * two-member party that most tests start from, and each test ends with a logout.
 */
package com.calritra.client.teammatchmaking;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritra.client.Main;
import com.calritra.client.chat.ChatMessage;
import com.calritra.client.chat.MatchmakingChatController;
import com.calritra.client.i18n.I18n;
import com.calritra.client.main.MainEtherealController;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.player.PlayerService;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.theme.UiService;
import com.calritra.client.user.UserService;
import com.calritra.commons.lobby.LobbyProtocol;
import com.calritra.commons.lobby.PartyChat;
import com.calritra.commons.lobby.PartyInfo;
import com.calritra.stubs.server.ServerStandIn;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The context is shared by all tests in the class, so state such as preferences carries over from
 * test to test.
 */
@SpringBootTest(classes = Main.class)
class TeamMatchmakingTest {

  static ServerStandIn server;

  @Autowired UserService userService;
  @Autowired PlayerService playerService;
  @Autowired PreferencesService preferencesService;
  @Autowired TeamMatchmakingService service;
  @Autowired PartyChatService partyChat;
  @Autowired NotificationService notifications;
  @Autowired UiService uiService;
  @Autowired I18n i18n;

  @BeforeAll
  static void start(@TempDir Path preferences) throws Exception {
    // Points the faf.preferencesDir system property at a JUnit temporary directory for this class.
    // restoreTheProfile clears it once all tests are done.
    System.setProperty("faf.preferencesDir", preferences.toString());
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    // Started after the property is set. The ports are published through serverAddress.
    server = ServerStandIn.start(Path.of("../stubs/server-data.json"), 0, 0);
  }

  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> server.lobby().port());
    registry.add("faf-client.api.base-url", () -> "http://127.0.0.1:" + server.api().port());
  }

  @AfterEach
  void logOut() {
    userService.logOut();
  }

  @AfterAll
  static void restoreTheProfile() {
    System.clearProperty("faf.preferencesDir");
  }

  /**
   * Unlike fx, the condition runs on the test thread. It gets 50 ms pauses for up to about 10 s,
   * and it is tested once more after the deadline before failing.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(50);
    }
  }

  /**
   * An exception or failed assertion in the action comes back wrapped in an ExecutionException.
   * The 10 s limit also covers time spent waiting in the JavaFX queue.
   */
  static <T> T fx(Callable<T> action) throws Exception {
    CompletableFuture<T> result = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        result.complete(action.call());
      } catch (Throwable e) {
        result.completeExceptionally(e);
      }
    });
    return result.get(10, TimeUnit.SECONDS);
  }

  /**
   * Executors.callable turns the Runnable into a Callable that returns null, so assertions inside
   * it fail the test through fx.
   */
  static void run(Runnable action) throws Exception {
    fx(Executors.callable(action));
  }

  /** Alice logs in through the client and invites Bob, a {@link Peer}, who accepts. */
  Peer aliceWithBob() throws Exception {
    // The invite by name needs the client to know Bob, which happens only after Peer has logged
    // in.
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    Peer bob = new Peer();
    await(() -> playerService.getPlayerByNameIfKnown("Bob").isPresent());
    assertTrue(service.invitePlayer("Bob"));
    // Skips any other lobby messages until the invitation reaches Bob.
    bob.next("party_invite");
    // 1 is Alice's player id, the sender of the invitation.
    bob.send("accept_party_invite", "sender_id", 1);
    // A non-null party id shows that the client has taken the accepted party into its party chat.
    await(() -> partyChat.partyIdProperty().get() != null);
    return bob;
  }

  /**
   * An owner has the invite button enabled and the leave button disabled. A non-owner has the
   * reverse, so owner=false expects invite disabled and leave enabled.
   */
  void assertPartyView(PartyController view, int members, boolean owner) throws Exception {
    run(() -> {
      assertEquals(members, view.partyMemberPane.getChildren().size());
      assertEquals(owner, !view.invitePlayerButton.isDisabled());
      assertEquals(owner, view.leavePartyButton.isDisabled());
    });
  }

  @Test
  void invitesKicksAndLeavesShowInThePartyViewWithOwnerDependentButtons() throws Exception {
    try (Peer bob = aliceWithBob()) {
      // The view is loaded once and kept. Every later assertPartyView checks that it follows the
      // party changes.
      PartyController view = fx(() -> uiService.loadFxml("theme/play/teammatchmaking/matchmaking_party.fxml"));
      assertPartyView(view, 2, true);
      bob.send("leave_party");
      await(() -> service.getParty().getMembers().size() == 1);

      bob.send("invite_to_party", "recipient_id", 1);
      // The invitation from Bob is the first notification with actions. Its first action is run
      // next on the JavaFX thread.
      await(() -> notifications.getNotifications().stream().anyMatch(n -> !n.actions().isEmpty()));
      run(() -> notifications.getNotifications().get(0).actions().get(0).onAction().run());
      // String.valueOf turns a null owner into "null", so the check waits rather than throwing.
      await(() -> "Bob".equals(String.valueOf(service.getParty().getOwner())));
      assertPartyView(view, 2, false);

      bob.send("kick_player_from_party", "kicked_player_id", 1);
      // The kick notification must be at index 0 of the notification list. After the kick, Alice
      // is the owner of a party with one member.
      String kicked = i18n.get("teammatchmaking.kicked");
      await(() -> notifications.getNotifications().get(0).text().equals(kicked));
      await(() -> "Alice".equals(String.valueOf(service.getParty().getOwner())));
      assertPartyView(view, 1, true);
      userService.logOut();
      // A logout clears the owner and closes every chat tab in the view. The try block then closes
      // Bob's socket.
      await(() -> service.getParty().getOwner() == null);
      assertTrue(fx(() -> view.chatTabPane.getTabs().isEmpty()));
    }
  }

  @Test
  void partyChatReachesTheMembersDropsMutedSendersAndRefusesLongLinesUntilLogout() throws Exception {
    try (Peer bob = aliceWithBob()) {
      String partyId = partyChat.partyIdProperty().get();
      MatchmakingChatController chat = fx(() -> uiService.loadFxml("theme/play/teammatchmaking/matchmaking_chat.fxml"));
      run(() -> {
        // Alice's line must reach Bob as a party_chat message with the same text.
        chat.setChannel("#Alice'sParty");
        chat.messageTextField.setText("hello");
        chat.onSendMessage();
      });
      assertEquals("hello", bob.next("party_chat").path("text").asText());
      // After this, Bob's line "muted" must not be listed. Alice's next line must still come
      // through.
      playerService.muteLocally("Bob");
      bob.send("party_chat", "party_id", partyId, "text", "muted");
      // Bob hears his line after the server sent it to Alice, so her next line comes after it.
      bob.next("party_chat");
      run(() -> {
        chat.messageTextField.setText("heard");
        chat.onSendMessage();
      });
      await(() -> partyChat.getMessages().size() == 2);
      // Clears the mute before the assertions, so the shared preferences lose it even if a check
      // below fails.
      preferencesService.getPreferences().getChat().getLocalMuteList().clear();
      assertEquals(List.of("hello", "heard"), partyChat.getMessages().stream().map(ChatMessage::getText).toList());
      // One row is expected in the view for each listed message, two in all.
      assertEquals(2, (int) fx(() -> chat.messagesContainer.getChildren().size()));

      run(() -> {
        // 501 characters must be refused with the tooLong error. The check runs in the same JavaFX
        // task, so the label must already be set when onSendMessage returns.
        chat.messageTextField.setText("x".repeat(501));
        chat.onSendMessage();
        assertEquals(i18n.get("teammatchmaking.chat.tooLong"), chat.chatErrorLabel.getText());
      });
      userService.logOut();
      // The logout must drop the chat history and the party id.
      await(() -> partyChat.getMessages().isEmpty() && partyChat.partyIdProperty().get() == null);
    }
  }

  @Test
  void queuesAreJoinedAndLeftAndMatchmakerMessagesNotifyOrStartTheGame() throws Exception {
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    // Two queues are expected once the login has loaded them.
    await(() -> service.getQueues().size() == 2);
    TeamMatchmakingController view = fx(() -> uiService.loadFxml("theme/play/team_matchmaking.fxml"));
    service.joinQueue("tmm2v2");
    await(() -> service.getSearchingQueues().contains("tmm2v2"));
    // The second row of queueListPane is taken as the tmm2v2 row. The text check confirms its
    // second child is the leave button before it is fired.
    Button leave = fx(() -> (Button) ((HBox) view.queueListPane.getChildren().get(1)).getChildren().get(1));
    assertEquals(i18n.get("teammatchmaking.queue.leave"), leave.getText());
    run(leave::fire);
    await(() -> service.getSearchingQueues().isEmpty());

    // The server broadcasts these raw lobby lines to its connections, as if the matchmaker had
    // sent them.
    server.lobby().broadcast("{\"command\":\"match_found\",\"queue_name\":\"tmm2v2\"}");
    server.lobby().broadcast("{\"command\":\"match_cancelled\"}");
    server.lobby().broadcast("{\"command\":\"game_launch\",\"uid\":5,\"game_type\":\"matchmaker\"}");
    // Each expected text is awaited in turn. Each search scans the whole notification list, so the
    // order in which the notifications arrive does not matter.
    for (String text : List.of(i18n.get("teammatchmaking.matchFound.text", "tmm2v2"),
        i18n.get("teammatchmaking.matchCancelled.text"), i18n.get("game.launch.executableNotSet"))) {
      await(() -> notifications.getNotifications().stream().anyMatch(n -> n.text().equals(text)));
    }
  }

  @Test
  void aPartyLineAfterTheLastQueueIsLeftIsLaidOutInTheOpenChatTab() throws Exception {
    try (Peer bob = aliceWithBob()) {
      // The main view is shown in a real Stage, so its nodes go through layout.
      Stage stage = fx(() -> {
        MainEtherealController main = uiService.loadFxml("theme/main_ethereal.fxml");
        Stage window = new Stage();
        window.setScene(uiService.createScene(main.getRoot()));
        window.show();
        main.onPlay(null);
        return window;
      });
      // The queue is joined and left before the chat line arrives, as the test name sets out.
      service.joinQueue("tmm2v2");
      await(() -> service.getSearchingQueues().contains("tmm2v2"));
      service.leaveQueue("tmm2v2");
      await(() -> service.getSearchingQueues().isEmpty());
      bob.send("party_chat", "party_id", partyChat.partyIdProperty().get(), "text", "after");
      await(() -> partyChat.getMessages().size() == 1);
      // The first node in #messagesContainer is the line "after".
      Node line = fx(() -> ((VBox) stage.getScene().lookup("#messagesContainer")).getChildren().get(0));
      // Layout happens later on the JavaFX thread, so a size of zero means the line was never laid
      // out.
      await(() -> line.getLayoutBounds().getWidth() > 0 && line.getLayoutBounds().getHeight() > 0);
    }
  }

  @Test
  void partyChatAdoptsValidPartiesWithThePlayerKeepsTheirHistoryAndTheLast200Lines() throws Exception {
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    // This id is 32 lowercase hex characters. The same id in upper case, on the first onInfo
    // below, is not adopted.
    String id = "0123456789abcdef0123456789abcdef";
    List<PartyInfo.PartyMember> both = List.of(new PartyInfo.PartyMember(1, "Alice"), new PartyInfo.PartyMember(2, "Bob"));
    run(() -> {
      partyChat.onInfo(new PartyInfo(id.toUpperCase(), 1, both));
      assertNull(partyChat.partyIdProperty().get());
      // A party with owner 2 and only Bob as member is not adopted either.
      partyChat.onInfo(new PartyInfo(id, 2, both.subList(1, 2)));
      assertNull(partyChat.partyIdProperty().get());
      partyChat.onInfo(new PartyInfo(id, 1, both));
      for (int i = 0; i <= 200; i++) {
        partyChat.onMessage(new PartyChat(id, 2, "Bob", "line " + i));
      }
      // Carol is not in the party, so her line is not added and the count stays 200.
      partyChat.onMessage(new PartyChat(id, 3, "Carol", "not a member"));
      assertEquals(200, partyChat.getMessages().size());
      assertEquals("line 1", partyChat.getMessages().get(0).getText());
      // New info for the same id keeps the history, even with fewer members.
      partyChat.onInfo(new PartyInfo(id, 1, both.subList(0, 1)));
      assertEquals(200, partyChat.getMessages().size());
      // Replacing '0' by 'f' gives another valid id. Switching to that party empties the history.
      partyChat.onInfo(new PartyInfo(id.replace('0', 'f'), 1, both));
      assertTrue(partyChat.getMessages().isEmpty());
    });
  }

  /** A second player that speaks the lobby protocol directly. */
  final class Peer implements AutoCloseable {
    /**
     * The connection is opened during field initialisation, before the constructor body runs, so
     * in and send are usable there.
     */
    final Socket socket = new Socket("127.0.0.1", server.lobby().port());
    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));

    Peer() throws IOException {
      // With a 10 s read timeout, next() throws instead of hanging when an expected message never
      // comes.
      socket.setSoTimeout(10_000);
      // Bob logs in as soon as he is created, before aliceWithBob looks him up.
      send("login", "login", "Bob");
    }

    /**
     * Arguments come in key-value pairs, so send("invite_to_party", "recipient_id", 1) gives
     * {"command":"invite_to_party","recipient_id":1}. The map is copied into a HashMap because
     * Map.of cannot be changed.
     */
    void send(String command, Object... keysAndValues) throws IOException {
      Map<String, Object> message = new HashMap<>(Map.of("command", command));
      for (int i = 0; i < keysAndValues.length; i += 2) {
        message.put((String) keysAndValues[i], keysAndValues[i + 1]);
      }
      // Each message is one encoded line ended by a newline.
      socket.getOutputStream().write((LobbyProtocol.encode(message) + "\n").getBytes(UTF_8));
    }

    /**
     * Reads line by line and throws away every message of another command, so a skipped message
     * cannot be read by a later call.
     */
    JsonNode next(String command) throws IOException {
      JsonNode message;
      do {
        message = LobbyProtocol.MAPPER.readTree(in.readLine());
      } while (!command.equals(message.path("command").asText()));
      return message;
    }

    @Override
    public void close() throws IOException {
      // Closing the socket also closes its streams.
      socket.close();
    }
  }
}

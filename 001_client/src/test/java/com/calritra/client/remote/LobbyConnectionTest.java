/*
 * Spring Boot tests that start the whole client against a local lobby server loaded from the JSON
 * data file, then drive it through UserService to check login, logout, player info, reconnection
 * and message dispatch. The JavaFX toolkit and the server start once, before any test, and the
 * lobby port reaches the context through a dynamic property. Every test ends logged out. Effects
 * that arrive later are checked by polling with await or by waiting on queues that listeners fill.
 */
package com.calritra.client.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calritra.client.Main;
import com.calritra.client.domain.LeaderboardRatingBean;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.player.PlayerService;
import com.calritra.client.user.UserService;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.lobby.MatchmakerInfo;
import com.calritra.commons.lobby.SearchInfo;
import com.calritra.stubs.server.ServerStandIn;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = Main.class)
class LobbyConnectionTest {

  /**
   * Relative to the working directory, so the tests must run from a folder that has stubs as a
   * sibling.
   */
  static final Path DATA = Path.of("../stubs/server-data.json");
  static ServerStandIn server;

  @Autowired UserService userService;
  @Autowired PlayerService playerService;
  @Autowired FafServerAccessor fafServerAccessor;
  @Autowired EventBus eventBus;

  @BeforeAll
  static void start() throws Exception {
    try {
      // Platform.startup throws IllegalStateException when the toolkit already runs in this JVM,
      // as it does when another test class has started it.
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    server = ServerStandIn.start(DATA, 0, 0);
  }

  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    // The supplier is only read when the Spring context is built, after @BeforeAll, so the server
    // is already running and its port is known.
    registry.add("faf-client.server.port", () -> server.lobby().port());
  }

  @AfterEach
  void logOut() {
    // Each test then starts without a session, whatever the previous test left behind or however
    // it failed.
    userService.logOut();
  }

  /**
   * Checks the condition on the calling thread every 50 ms and throws an AssertionError once 10
   * seconds have passed; the condition is tested again before each timeout check.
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

  @Test
  void loginNamesThePlayerAndLogoutPostsTheEvent() throws Exception {
    UserService.AuthenticatedSession first = userService.logIn("alice").get(10, TimeUnit.SECONDS);
    assertEquals(1, first.playerId());
    await(() -> fafServerAccessor.getConnectionState() == ConnectionState.CONNECTED);
    // The login name is lowercase but the expected name is "Alice", so the assertion needs the
    // server's name for the player, not the typed one.
    assertEquals("Alice", playerService.getCurrentPlayer().getUsername());

    BlockingQueue<LoggedOutEvent> events = new LinkedBlockingQueue<>();
    Object subscriber = new Object() {
      @Subscribe
      public void onLoggedOut(LoggedOutEvent event) {
        events.add(event);
      }
    };
    // The size is checked right after logOut without waiting, so the test relies on the event
    // being delivered before logOut returns; unregistering stops this subscriber from collecting
    // events in later tests.
    eventBus.register(subscriber);
    userService.logOut();
    eventBus.unregister(subscriber);
    assertEquals(1, events.size());
    assertNull(userService.getAuthenticatedSession());

    UserService.AuthenticatedSession second = userService.logIn("Bob").get(10, TimeUnit.SECONDS);
    // A different account gets its own id: 2 here, against 1 for alice.
    assertEquals(2, second.playerId());
    assertNotEquals(first, second);
    // Logging in again as the same player, without logging out, must still give a new session that
    // differs from the current one.
    assertNotEquals(second, userService.logIn("Bob").get(10, TimeUnit.SECONDS));
  }

  @Test
  void playerInfoCarriesTheRatingsOfTheStatistics() throws Exception {
    userService.logIn("alice").get(10, TimeUnit.SECONDS);
    await(() -> !playerService.getCurrentPlayer().getLeaderboardRatings().isEmpty());
    // The entry under "global" must equal LeaderboardRatingBean(1620, 75), as given in the server
    // data.
    assertEquals(new LeaderboardRatingBean(1620, 75), playerService.getCurrentPlayer().getLeaderboardRatings().get("global"));
    userService.logOut();

    // The stand-in sends the queues after the player info.
    BlockingQueue<MatchmakerInfo> queues = new LinkedBlockingQueue<>();
    fafServerAccessor.addEventListener(MatchmakerInfo.class, queues::add);
    userService.logIn("Mallory").get(10, TimeUnit.SECONDS);
    // The polled value is dropped. The wait only makes sure that Mallory's player info, which is
    // sent earlier, has been handled before the ratings are checked. If nothing comes within 10
    // seconds, poll returns null and the test goes on.
    queues.poll(10, TimeUnit.SECONDS);
    // An empty map for Mallory shows that alice's ratings do not carry over into the next player.
    assertEquals(Map.of(), playerService.getCurrentPlayer().getLeaderboardRatings());
  }

  @Test
  void unknownPlayerIsRefused() {
    Exception refused = org.junit.jupiter.api.Assertions.assertThrows(Exception.class,
        () -> userService.logIn("nobody").get(10, TimeUnit.SECONDS));
    // Future.get wraps the failure in an ExecutionException, so the login error is its cause, and
    // the cause must be exactly LoginFailedException.
    assertEquals(FafServerAccessor.LoginFailedException.class, refused.getCause().getClass());
  }

  @Test
  void lostConnectionIsOpenedAgainAndLoggedIn() throws Exception {
    userService.logIn("alice").get(10, TimeUnit.SECONDS);
    // The state reaches the FX thread after the login completes.
    await(() -> fafServerAccessor.getConnectionState() == ConnectionState.CONNECTED);
    // The port is kept before closing because the client's port was fixed when the context
    // started, so the new server must listen on that same port.
    int port = server.lobby().port();
    server.close();
    await(() -> fafServerAccessor.getConnectionState() != ConnectionState.CONNECTED);
    // The closed port may take a moment to be free again.
    for (int attempt = 0; ; attempt++) {
      try {
        // Built through the constructor from freshly parsed data and the saved port. While the old
        // socket still holds the port, the BindException is retried every 100 ms, 51 tries in all
        // (about five seconds), and then rethrown.
        server = new ServerStandIn((com.fasterxml.jackson.databind.node.ObjectNode)
            new com.fasterxml.jackson.databind.ObjectMapper().readTree(DATA.toFile()), port, 0);
        break;
      } catch (java.net.BindException stillInUse) {
        if (attempt == 50) {
          throw stillInUse;
        }
        Thread.sleep(100);
      }
    }
    await(() -> fafServerAccessor.getConnectionState() == ConnectionState.CONNECTED);
    // Player 1 is alice, so a session for that id on the new server means the client logged in
    // again with no call to logIn.
    await(() -> server.lobby().sessionOf(1).isPresent());
  }

  @Test
  void serverMessagesReachTheListenersOfTheirClassAndUnknownOnesAreSkipped() throws Exception {
    BlockingQueue<SearchInfo> received = new LinkedBlockingQueue<>();
    fafServerAccessor.addEventListener(SearchInfo.class, received::add);
    userService.logIn("alice").get(10, TimeUnit.SECONDS);
    // Sent before the known message, so getting the search info proves the unknown command was
    // skipped and did not stop the messages that follow.
    server.lobby().broadcast("{\"command\":\"no_such_message\"}");
    server.lobby().broadcast("{\"command\":\"search_info\",\"queue_name\":\"ladder1v1\",\"state\":\"start\"}");
    SearchInfo info = received.poll(10, TimeUnit.SECONDS);
    assertEquals("ladder1v1", info.getQueueName());
    await(() -> fafServerAccessor.getConnectionState() == ConnectionState.CONNECTED);
  }
}

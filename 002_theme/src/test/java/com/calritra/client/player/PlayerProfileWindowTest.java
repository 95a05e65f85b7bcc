/*
 * Runs the whole client against a local server loaded from ../stubs/server-data.json and checks
 * what the player profile window shows and sends. Every check runs on the JavaFX thread: fx hands
 * a Callable to that thread and waits up to 10 s for its result or its exception, and await keeps
 * calling fx with a condition until it holds. open logs a user in, shows the window for one player
 * and returns its inner profile controller, which each test then drives. The server is shared by
 * all tests in the class, and each test ends logged out.
 */
package com.calritra.client.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritra.client.Main;
import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.main.MainEtherealController;
import com.calritra.client.main.event.ShowReplayEvent;
import com.calritra.client.moderator.ModeratorService;
import com.calritra.client.theme.UiService;
import com.calritra.client.user.UserService;
import com.calritra.commons.api.dto.NameRecord;
import com.calritra.commons.api.elide.ElideNavigator;
import com.calritra.stubs.server.ApiServer;
import com.calritra.stubs.server.ServerStandIn;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Boots the full context from Main. The context reads the ports of the shared server through
 * serverAddress, so start() must have run first.
 */
@SpringBootTest(classes = Main.class)
class PlayerProfileWindowTest {

  /**
   * Set once in start() and read by every test and by the property suppliers. It is never stopped
   * here.
   */
  static ServerStandIn server;

  @Autowired UiService uiService;
  @Autowired UserService userService;
  @Autowired PlayerService playerService;
  @Autowired FafApiAccessor api;
  @Autowired EventBus eventBus;
  @Autowired ModeratorService moderatorService;

  @BeforeAll
  static void start() throws Exception {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    // The last two arguments are ports; the ports actually in use are read back through
    // server.lobby() and server.api().
    server = ServerStandIn.start(Path.of("../stubs/server-data.json"), 0, 0);
  }

  /**
   * The values are registered as suppliers, so they are read when the context resolves these
   * properties, not when this method runs.
   */
  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> server.lobby().port());
    registry.add("faf-client.api.base-url", () -> "http://127.0.0.1:" + server.api().port());
    registry.add("faf-client.vault.map-preview-url-format", () -> "http://127.0.0.1:" + server.api().port() + "/maps/previews/%s/%s.png");
  }

  /**
   * Runs after every test, including failed ones, so the next test starts without a session.
   */
  @AfterEach
  void logOut() {
    userService.logOut();
  }

  /**
   * Must not be called on the JavaFX thread itself, because it would wait 10 s for a task queued
   * behind its own caller and then fail. An exception thrown by the action, including a failed
   * assertion, reaches the test wrapped in an ExecutionException. A slow action gives a
   * TimeoutException.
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
    // The timeout also covers the time the task waits in the JavaFX queue, for example behind a
    // Thread.sleep run on that thread.
    return result.get(10, TimeUnit.SECONDS);
  }

  /**
   * Each condition runs through fx because it reads JavaFX nodes. The condition is tested before
   * the deadline is checked, so it gets roughly 200 tries 50 ms apart. It only fails once a try
   * made after the 10 s have passed still gives false.
   */
  static void await(BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!fx(condition::getAsBoolean)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(50);
    }
  }

  /**
   * The id and the login are independent, so open("Alice", 99) logs Alice in but shows a player
   * with id 99 and the name Alice. A new window is created on every call.
   */
  PlayerProfileController open(String login, int id) throws Exception {
    userService.logIn(login).get(10, TimeUnit.SECONDS);
    return fx(() -> {
      PlayerInfoWindowController window = uiService.loadFxml("theme/user_info_window.fxml");
      window.setPlayer(new PlayerBean(id, login));
      window.show();
      // Reads the window's field named profile by reflection; the cast fails if that field holds
      // another type.
      return (PlayerProfileController) ReflectionTestUtils.getField(window, "profile");
    });
  }

  @Test
  void overviewExpAndMatchesOfTheOwnProfile() throws Exception {
    PlayerProfileController profile = open("Alice", 1);
    // The data arrives asynchronously, so the assertions below start only after the tiles and the
    // former-names card have appeared.
    await(() -> profile.ratingTiles.getChildren().size() == 5 && profile.formerNamesCard.isVisible());
    fx(() -> {
      assertEquals(profile.trueSkillCard, profile.ratingTiles.getChildren().get(0));
      assertEquals("1395", profile.trueSkillLabel.getText());
      // Firing showUnplayed adds tiles, taking them from 5 to 7.
      profile.showUnplayed.fire();
      assertEquals(7, profile.ratingTiles.getChildren().size());
      assertEquals(5, profile.factionRows.getChildren().size());
      assertEquals("[GAP] Gap Army", profile.clanSummary.getText());
      // The count label is expected to read 4 while 3 rows are listed.
      assertEquals("4", profile.formerNamesCount.getText());
      assertEquals(3, profile.formerNamesRows.getChildren().size());
      assertEquals("Alyssa", ((Label) ((HBox) profile.formerNamesRows.getChildren().get(0)).getChildren().get(0)).getText());
      profile.openExpHistory();
      assertEquals(profile.expTab, profile.profileHub.getSelectionModel().getSelectedItem());
      assertEquals(6, profile.expTable.getItems().size());
      // After matchScores is fired, the chart is expected to hold two series.
      profile.matchScores.fire();
      assertEquals(2, profile.expChart.getData().size());
      profile.openMatches();
      return null;
    });
    // The match pages load asynchronously, so the status is polled outside the fx block that asked
    // for them.
    await(() -> "Page 1 of 2".equals(profile.matchesStatus.getText()));
    fx(() -> {
      profile.nextPage();
      return null;
    });
    await(() -> "Page 2 of 2".equals(profile.matchesStatus.getText()));
    // The listener is registered before openMatch runs, so a ShowReplayEvent posted during that
    // call is caught.
    CompletableFuture<ShowReplayEvent> replay = new CompletableFuture<>();
    Object listener = new Object() {
      @Subscribe
      public void onReplay(ShowReplayEvent event) {
        replay.complete(event);
      }
    };
    eventBus.register(listener);
    fx(() -> {
      assertEquals(3, profile.matchTable.getItems().size());
      profile.matchTable.getSelectionModel().select(0);
      profile.openMatch();
      return null;
    });
    // 9103 is the game id the test expects for the first row of page 2.
    assertEquals(9103, replay.get(10, TimeUnit.SECONDS).gameId());
    eventBus.unregister(listener);

    // The main view is loaded separately from the profile window. The expected label combines the
    // clan tag with the logged-in login.
    MainEtherealController main = fx(() -> {
      MainEtherealController controller = uiService.loadFxml("theme/main_ethereal.fxml");
      // The Scene itself is discarded; its only use is to give the root a scene before
      // onShowProfile runs.
      new Scene(controller.getRoot());
      controller.onShowProfile();
      return controller;
    });
    await(() -> "[GAP] Alice".equals(main.profileNameLabel.getText()));
  }

  @Test
  void statisticsTablesThenTheDetailedReport() throws Exception {
    PlayerProfileController profile = open("Alice", 1);
    // The statistics tables are filled asynchronously; 5 rows each are expected before the report
    // is opened.
    await(() -> profile.factionTable.getItems().size() == 5 && profile.mapTable.getItems().size() == 5);
    fx(() -> {
      profile.openStatistics();
      return null;
    });
    // The detailed report is checked only after it has become visible.
    await(() -> profile.reportContent.isVisible());
    fx(() -> {
      assertInstanceOf(ProfileStatisticsView.class, profile.reportContent.getChildren().get(0));
      assertFalse(profile.legacyStatistics.isVisible());
      return null;
    });
  }

  /**
   * Plays two users in turn. Carol answers her own invitation, is refused a clan name, creates a
   * clan and invites Mallory. Then Mallory logs in and accepts.
   */
  @Test
  void clanCreatedWithServerErrorsInvitedAndJoined() throws Exception {
    PlayerProfileController carol = open("Carol", 3);
    // Each invitation row is an HBox; Carol fires its third child, index 2.
    await(() -> carol.incomingInvitations.getChildren().size() == 1);
    fx(() -> {
      ((Button) ((HBox) carol.incomingInvitations.getChildren().get(0)).getChildren().get(2)).fire();
      return null;
    });
    await(() -> "Saved.".equals(carol.clanStatus.getText()) && !carol.incomingInvitations.isVisible());
    fx(() -> {
      // The tag CC stays set for the second attempt, and only the name changes.
      carol.clanName.setText("X");
      carol.clanTag.setText("CC");
      carol.createClan();
      return null;
    });
    // The one-character name X is expected to be refused with this status.
    await(() -> "The clan name is not valid.".equals(carol.clanStatus.getText()));
    fx(() -> {
      carol.clanName.setText("Carol Crew");
      carol.createClan();
      return null;
    });
    // A title of "[CC] Carol Crew" shows that the clan was created under the tag and name entered.
    await(() -> "[CC] Carol Crew".equals(carol.clanTitle.getText()));
    fx(() -> {
      carol.inviteName.setText("Mallory");
      carol.invite();
      return null;
    });
    await(() -> carol.outgoingInvitations.getChildren().size() == 1);
    // Mallory must be logged in through the same client, so Carol's session ends first.
    userService.logOut();

    // Mallory accepts with the row's second child, index 1. The check below expects her in Carol's
    // clan, with two members listed.
    PlayerProfileController mallory = open("Mallory", 4);
    await(() -> mallory.incomingInvitations.getChildren().size() == 1);
    fx(() -> {
      ((Button) ((HBox) mallory.incomingInvitations.getChildren().get(0)).getChildren().get(1)).fire();
      return null;
    });
    await(() -> "[CC] Carol Crew".equals(mallory.clanTitle.getText()) && mallory.memberList.getItems().size() == 2);
  }

  @Test
  void failedLoadShowsTheErrorAndLogoutEndsTheSession() throws Exception {
    // Id 99 gives an error status. The second window then shows that a normal load leaves the
    // status empty.
    PlayerProfileController unknown = open("Alice", 99);
    await(() -> "The profile could not be loaded.".equals(unknown.profileStatus.getText()));
    PlayerProfileController own = open("Alice", 1);
    await(() -> own.profileStatus.getText().isEmpty());
    // The window stays open while logged out. Its status must switch to the logout message.
    userService.logOut();
    await(() -> "You are logged out. Log in again to see this profile.".equals(own.profileStatus.getText()));
  }

  /**
   * All five calls run in one fx block, so the JavaFX thread is blocked during the sleep. Bob's
   * responses can only be handled after Alice's load has been started.
   */
  @Test
  void responsesForAnEarlierPlayerAreDropped() throws Exception {
    PlayerProfileController profile = open("Alice", 1);
    fx(() -> {
      profile.setPlayer(new PlayerBean(2, "Bob"));
      profile.loadProfile();
      // Bob's answers arrive meanwhile and wait for the FX thread, which then shows Alice.
      Thread.sleep(1000);
      profile.setPlayer(new PlayerBean(1, "Alice"));
      profile.loadProfile();
      return null;
    });
    // 104 and the GAP clan are the values the test expects for Alice. Any value Bob's late
    // responses wrote would fail these checks.
    await(() -> "104".equals(profile.statisticsGamesLabel.getText()) && profile.profileStatus.getText().isEmpty());
    fx(() -> {
      assertEquals("", profile.clanStatus.getText());
      assertEquals("[GAP] Gap Army", profile.clanSummary.getText());
      return null;
    });
  }

  @Test
  void inviteDroppedByALogoutLeavesTheNextInviteButtonEnabled() throws Exception {
    // The POST answer is replaced by an empty success. The returned Runnable removes the override
    // again.
    Runnable removeOverride = server.api().on("POST", "/clans/{id}/invitations", request -> ApiServer.Response.ok(Map.of()));
    // Alice views player 4, so the button to invite the viewed player can appear.
    PlayerProfileController profile = open("Alice", 4);
    await(() -> profile.inviteViewedPlayerButton.isVisible());
    fx(() -> {
      profile.inviteViewedPlayer();
      // The logout drops the invite's answer.
      userService.logOut();
      return null;
    });
    // The new session and the load of player 3 must leave the button enabled, even though the
    // first invite never got its answer.
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    fx(() -> {
      profile.setPlayer(new PlayerBean(3, "Carol"));
      profile.loadProfile();
      return null;
    });
    await(() -> profile.inviteViewedPlayerButton.isVisible());
    // The override is removed before the assertion, so a failure does not leave it active for
    // later tests.
    removeOverride.run();
    assertFalse(fx(profile.inviteViewedPlayerButton::isDisabled));
  }

  /**
   * Drives the API accessor directly. It checks that a 429 answer is retried after Retry-After,
   * that included relationships are mapped into DTOs, and that players are looked up by id.
   */
  @Test
  void apiReadsRetryAfter429AndMapJsonApiRelationships() throws Exception {
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    // The login's own permission read is done before /me answers 429 once.
    await(moderatorService::canUseGapEngineInGames);
    AtomicInteger calls = new AtomicInteger();
    // The first call gets 429 with Retry-After of 1 and an empty body. Every later call gets the
    // permission list.
    Runnable removeOverride = server.api().on("GET", "/me", request -> calls.incrementAndGet() == 1
        ? new ApiServer.Response(429, "application/json", new byte[0], Map.of("Retry-After", "1"))
        : ApiServer.Response.ok(Map.of("permissions", List.of("ADMIN_AVATAR"))));
    long start = System.currentTimeMillis();
    // block() waits for the reactive result on the test thread, including the retry.
    assertEquals(List.of("ADMIN_AVATAR"), api.getPermissions().block());
    removeOverride.run();
    assertEquals(2, calls.get());
    // At least 900 ms must pass between the 429 answer and the retry. This leaves 100 ms of slack
    // below the 1 s Retry-After.
    assertTrue(System.currentTimeMillis() - start >= 900);

    // ElideNavigator's rsqlValue leaves Bob unquoted because it has only plain characters, so the
    // filter reads player.login==Bob. The include makes the player relationship available on each
    // NameRecord.
    List<NameRecord> names = api.getMany(ElideNavigator.of(NameRecord.class).collection().addInclude("player")
        .setFilter(ElideNavigator.qBuilder().string("player.login").eq("Bob"))).collectList().block();
    assertEquals("Bobby", names.get(0).getName());
    assertEquals("Bob", names.get(0).getPlayer().getLogin());
    // The names must come back in the order of the ids, 1 then 3.
    assertEquals(List.of("Alice", "Carol"), playerService.getPlayersByIds(List.of(1, 3)).get(10, TimeUnit.SECONDS)
        .stream().map(PlayerBean::getUsername).toList());
  }
}

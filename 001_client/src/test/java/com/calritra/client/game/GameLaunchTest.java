/*
 * Starts the full Spring client against a ServerStandIn and checks how games and replays are
 * launched. A profile's replay request starts the game script with the replay address. A missing
 * executable fails with a notification. On Windows, Gap Engine permission checks apply, and the
 * lobby's game list follows game_info broadcasts. Beans and preferences are shared across tests,
 * so reset restores the data directory, executable, Gap Engine choices and login after each test.
 */
package com.calritra.client.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calritra.client.Main;
import com.calritra.client.config.ClientProperties;
import com.calritra.client.engine.GapEngineService;
import com.calritra.client.game.error.GameLaunchException;
import com.calritra.client.i18n.I18n;
import com.calritra.client.main.event.ShowReplayEvent;
import com.calritra.client.moderator.ModeratorService;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.preferences.ForgedAlliancePrefs;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.user.UserService;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.stubs.server.ServerStandIn;
import com.google.common.eventbus.EventBus;
import com.sun.jna.Platform;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = Main.class)
@ExtendWith(OutputCaptureExtension.class)
class GameLaunchTest {

  /**
   * The script set as the game executable in the replay test, made absolute from the module
   * directory.
   */
  static final Path GAME = Path.of("../stubs/game/game.sh").toAbsolutePath().normalize();
  static ServerStandIn server;
  /**
   * A freshly built Preferences gives the default base data directory; reset writes it back after
   * the Windows test moves data into a temporary directory.
   */
  final Path dataDirectory = new com.calritra.client.preferences.Preferences().getData().getBaseDataDirectory();

  @Autowired GameService gameService;
  @Autowired GapEngineService gapEngineService;
  @Autowired PreferencesService preferencesService;
  @Autowired NotificationService notificationService;
  @Autowired UserService userService;
  @Autowired ModeratorService moderatorService;
  @Autowired ClientProperties clientProperties;
  @Autowired EventBus eventBus;
  @Autowired I18n i18n;

  @BeforeAll
  static void start() throws Exception {
    try {
      javafx.application.Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    server = ServerStandIn.start(Path.of("../stubs/server-data.json"), 0, 0);
  }

  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> server.lobby().port());
    registry.add("faf-client.api.base-url", () -> "http://127.0.0.1:" + server.api().port());
  }

  @AfterEach
  void reset() {
    preferencesService.getPreferences().getData().setBaseDataDirectory(dataDirectory);
    userService.logOut();
    prefs().setExecutable(null);
    prefs().setGapEngineForGames(false);
    prefs().setGapEngineForReplays(false);
  }

  ForgedAlliancePrefs prefs() {
    return preferencesService.getPreferences().getForgedAlliance();
  }

  /**
   * Polls every 50 ms for up to 10 seconds, because the awaited results arrive on other threads.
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
  void onLinuxAReplayAskedForByTheProfileStartsTheStandardGameWithTheReplayAddress(CapturedOutput output)
      throws Exception {
    // This Platform is JNA's; JavaFX's is named in full in start.
    Assumptions.assumeFalse(Platform.isWindows() || Platform.isMac());
    prefs().setExecutable(GAME);
    prefs().setGapEngineForReplays(true);
    eventBus.post(new ShowReplayEvent(42));
    // Replay id 42 is filled into the vault's download format; the script echoes each argument, so
    // the captured output must contain that address.
    String address = clientProperties.getVault().getReplayDownloadUrlFormat().formatted(42);
    await(() -> output.getOut().contains("[game] arg: " + address));
  }

  @Test
  void gameWithoutExecutableFailsWithANotification() throws Exception {
    // With no executable, startGame's future fails: get wraps the GameLaunchException in an
    // ExecutionException. The notification is awaited rather than checked at once.
    ExecutionException failed = assertThrows(ExecutionException.class,
        () -> gameService.startGame(new GameLaunchResponse()).get(10, TimeUnit.SECONDS));
    assertInstanceOf(GameLaunchException.class, failed.getCause());
    String text = i18n.get("game.launch.executableNotSet");
    await(() -> notificationService.getNotifications().stream().anyMatch(n -> n.text().equals(text)));
  }

  @Test
  void onWindowsDeniedGamesFailAndReplaysNeverAskForPermission(@TempDir Path data) throws Exception {
    // The new temporary data directory is empty, so wherever access is allowed the attempt fails
    // with gapEngine.update.failed instead.
    preferencesService.getPreferences().getData().setBaseDataDirectory(data);
    prefs().setGapEngineForGames(true);
    prefs().setGapEngineForReplays(true);
    // The static mock makes isWindows return true only inside this block, and closing it restores
    // the real answer.
    try (MockedStatic<Platform> platform = Mockito.mockStatic(Platform.class)) {
      platform.when(Platform::isWindows).thenReturn(true);
      userService.logIn("Bob").get(10, TimeUnit.SECONDS);
      ExecutionException denied = assertThrows(ExecutionException.class,
          () -> gapEngineService.prepareForGame().get(10, TimeUnit.SECONDS));
      assertEquals("settings.gapEngine.accessDenied", ((GameLaunchException) denied.getCause()).getI18nKey());
      // Not installed rather than denied: the replay goes to the Gap Engine without permission.
      assertEquals("gapEngine.update.failed",
          assertThrows(GameLaunchException.class, gapEngineService::targetForReplay).getI18nKey());
      // Alice's permissions from the API allow the Gap Engine in games.
      userService.logIn("alice").get(10, TimeUnit.SECONDS);
      // The test waits until the moderator service reports the permission before it asks for the
      // game target.
      await(moderatorService::canUseGapEngineInGames);
      assertEquals("gapEngine.update.failed",
          assertThrows(GameLaunchException.class, gapEngineService::targetForGame).getI18nKey());
    }
  }

  @Test
  void announcedGamesAreKeptByUidUntilClosed() throws Exception {
    userService.logIn("alice").get(10, TimeUnit.SECONDS);
    // Each entry is a uid and a state: uid 1 opens then closes, and uid 2 opens then starts
    // playing. Only 2,PLAYING should therefore remain below 100.
    for (String game : List.of("1,OPEN", "2,OPEN", "2,PLAYING", "1,CLOSED")) {
      String[] uidAndState = game.split(",");
      server.lobby().broadcast("{\"command\":\"game_info\",\"uid\":" + uidAndState[0]
          + ",\"state\":\"" + uidAndState[1] + "\"}");
    }
    // The stand-in also announces its client lobbies, from uid 101.
    await(() -> gameService.getGames().stream().filter(game -> game.getUid() < 100)
        .map(game -> game.getUid() + "," + game.getState()).toList().equals(List.of("2,PLAYING")));
  }
}

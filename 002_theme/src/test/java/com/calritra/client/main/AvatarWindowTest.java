/*
 * Drives the main window on the FX thread while logging in and out through UserService against a
 * local server that answers both lobby and API calls. It checks that avatar management shows only
 * for the player who has the permission, and that a picked avatar is still shown after logging in
 * again. onFx queues a task with Platform.runLater and waits for it, and await re-runs a condition
 * through onFx until it holds, so every view read happens on the FX thread.
 */
package com.calritra.client.main;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calritra.client.Main;
import com.calritra.client.avatar.AvatarManagementController;
import com.calritra.client.theme.UiService;
import com.calritra.client.user.UserService;
import com.calritra.stubs.server.ServerStandIn;

import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = Main.class)
class AvatarWindowTest {

  static ServerStandIn server;

  @Autowired UiService uiService;
  @Autowired UserService userService;

  @BeforeAll
  static void start() throws Exception {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    // The port arguments are 0 here, and both ports are read back later through lobby() and api().
    server = ServerStandIn.start(Path.of("../stubs/server-data.json"), 0, 0);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> server.lobby().port());
    // The API base URL points at the same running server on the loopback address, so the client's
    // API calls reach it too.
    registry.add("faf-client.api.base-url", () -> "http://127.0.0.1:" + server.api().port());
  }

  static <T> T onFx(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<>(task);
    Platform.runLater(future);
    // Waits at most 10 seconds: an exception in the task comes back as ExecutionException, and a
    // busy FX thread gives TimeoutException.
    return future.get(10, TimeUnit.SECONDS);
  }

  /**
   * Each check is itself run on the FX thread, so a single poll can take up to onFx's 10-second
   * wait, and the time limit is only checked between polls.
   */
  static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!onFx(condition)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(50);
    }
  }

  static boolean shows(MainEtherealController main, String image) {
    // Compares only the end of the image URL, and a missing image counts as not shown.
    return main.profileAvatarImageView.getImage() != null && main.profileAvatarImageView.getImage().getUrl().endsWith(image);
  }

  @Test
  void avatarManagementOnlyWithThePermissionAndThePickedAvatarStaysSelected() throws Exception {
    // Loaded before login, so the window is already open when the login happens.
    MainEtherealController main = onFx(() -> uiService.loadFxml("theme/main_ethereal.fxml"));
    userService.logIn("Alice").get(10, TimeUnit.SECONDS);
    await(() -> main.avatarManagementButton.isVisible() && main.avatarManagementMenuItem.isVisible());
    onFx(() -> {
      main.avatarManagementButton.fire();
      return null;
    });
    // The management view opens inside contentPane; four entries in its list mean the avatars have
    // loaded.
    await(() -> ((ListView<?>) main.contentPane.lookup("#avatarListView")).getItems().size() == 4);
    // Assigned by login through the view.
    AvatarManagementController view = onFx(() -> uiService.loadFxml("theme/avatar/avatar_management.fxml"));
    await(() -> view.avatarListView.getItems().size() == 4);
    onFx(() -> {
      // Picks the fourth avatar and assigns it to Carol; afterwards the assignment list must hold
      // exactly one entry, Carol's.
      view.avatarListView.getSelectionModel().select(3);
      view.assignPlayerField.setText("Carol");
      view.onAssign();
      return null;
    });
    await(() -> view.assignmentListView.getItems().size() == 1
        && view.assignmentListView.getItems().get(0).getPlayer().getUsername().equals("Carol"));
    userService.logOut();
    // After logout the content pane must be empty, so the management view is removed.
    await(() -> main.contentPane.getChildren().isEmpty());

    userService.logIn("Bob").get(10, TimeUnit.SECONDS);
    // Bob has two avatars to choose from and starts with the one whose URL ends in /3.png, and he
    // has no management controls.
    await(() -> main.avatarPickerMenuItemController.avatarsPane.getChildren().size() == 2 && shows(main, "/3.png"));
    assertFalse(main.avatarManagementButton.isVisible());
    assertFalse(main.avatarManagementMenuItem.isVisible());
    onFx(() -> {
      // Fires the first unselected toggle, which is the avatar Bob is not wearing, and the picture
      // must then switch to /2.png.
      main.avatarPickerMenuItemController.avatarsPane.getChildren().stream().map(ToggleButton.class::cast)
          .filter(choice -> !choice.isSelected()).findFirst().orElseThrow().fire();
      return null;
    });
    await(() -> shows(main, "/2.png"));
    userService.logOut();
    // While logged out, the placeholder shows instead of an avatar.
    await(() -> main.profileAvatarPlaceholder.isVisible());
    userService.logIn("Bob").get(10, TimeUnit.SECONDS);
    // After logging in again, /2.png must still show, so the choice lasts past the session.
    await(() -> shows(main, "/2.png"));
    userService.logOut();
  }
}

/*
 * Loads the main window on the FX thread and checks that the news, chat, online replay, voice and
 * side panel buttons are hidden while Play shows. It then checks that the sidebar toggle switches
 * the menu from the narrow width to the wide one and leaves the brand label fully opaque.
 */
package com.calritra.client.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritra.client.Main;
import com.calritra.client.theme.UiService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class MainWindowTest {

  @Autowired
  UiService uiService;

  @BeforeAll
  static void startToolkit() {
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
  }

  @Test
  void mainWindowHidesControlsWithoutFeatureAndTogglesTheSidebar() throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // JavaFX nodes are handled on the FX thread, so the assertions run there. Any failure
    // completes the future exceptionally, and it is rethrown on the test thread instead of being
    // lost.
    Platform.runLater(() -> {
      try {
        MainEtherealController controller = uiService.loadFxml("theme/main_ethereal.fxml");
        assertFalse(controller.newsButton.isVisible());
        assertFalse(controller.chatButton.isVisible());
        assertFalse(controller.replayOnlineButton.isVisible());
        assertFalse(controller.voiceButton.isVisible());
        assertFalse(controller.sidePanelButton.isVisible());
        assertTrue(controller.playButton.isVisible());

        // The menu starts at the narrow width, and one toggle switches it to the wide width.
        assertEquals(MainEtherealController.NARROW_SIDEBAR_WIDTH, controller.leftMenuPane.getPrefWidth());
        controller.sidebarToggle.fire();
        assertEquals(MainEtherealController.WIDE_SIDEBAR_WIDTH, controller.leftMenuPane.getPrefWidth());
        assertEquals(1.0, controller.brandLabel.getOpacity());
        done.complete(null);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
    });
    // Rethrows an assertion failure wrapped in ExecutionException, or throws TimeoutException if
    // the FX task does not finish within 30 seconds.
    done.get(30, TimeUnit.SECONDS);
  }
}

/*
 * Builds the Spring context before JavaFX calls start, so that start can take the UiService bean
 * and build the main window from its FXML. Closing the window exits the JavaFX application, and
 * stop then closes the context.
 */
package com.calritra.client;

import com.calritra.client.main.MainEtherealController;
import com.calritra.client.theme.UiService;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The JavaFX application: starts the Spring context from {@link Main} in {@code init}, shows the main
 * window in {@code start} and closes the context in {@code stop}.
 */
public class FafClientApplication extends Application {

  private ConfigurableApplicationContext applicationContext;

  public static void applicationMain(String[] args) {
    launch(FafClientApplication.class, args);
  }

  @Override
  public void init() {
    // headless(false) is set because Spring Boot marks the JVM headless by default, which a
    // desktop window cannot use; the raw launch arguments are passed on so Spring sees the command
    // line.
    applicationContext = new SpringApplicationBuilder(Main.class)
        .headless(false)
        .run(getParameters().getRaw().toArray(String[]::new));
  }

  @Override
  public void start(Stage stage) {
    UiService uiService = applicationContext.getBean(UiService.class);
    MainEtherealController controller = uiService.loadFxml("theme/main_ethereal.fxml");
    Scene scene = uiService.createScene(controller.getRoot());
    stage.setTitle("GAP Forever");
    stage.setScene(scene);
    // Exiting the platform leads JavaFX to call stop, which closes the Spring context.
    stage.setOnCloseRequest(event -> Platform.exit());
    stage.show();
    // Runs only after show(), so the controller works against a window that is already on screen.
    controller.onWindowShown();
  }

  @Override
  public void stop() {
    // Skips closing when init never assigned a context.
    if (applicationContext != null) {
      applicationContext.close();
    }
  }
}

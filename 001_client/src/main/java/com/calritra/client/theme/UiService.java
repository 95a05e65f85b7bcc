package com.calritra.client.theme;

import com.calritra.client.fx.Controller;
import com.calritra.client.i18n.I18n;

import io.github.sheikah45.fx2j.api.Fx2jLoader;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Dialog;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Loads the views: through the builder that the theme's finder returns, else from the FXML file.
 */
@Service
@RequiredArgsConstructor
public class UiService {

  public static final String THEME_STYLESHEET = "/theme/ethereal.css";

  private final ApplicationContext applicationContext;
  private final I18n i18n;

  public <T extends Controller<?>> T loadFxml(String relativePath) {
    Fx2jLoader loader = new Fx2jLoader();
    loader.setResources(i18n.getBundle());
    loader.setControllerFactory(applicationContext::getBean);
    try {
      // A view compiled into a builder has no FXML file; the theme's finder knows it by its path.
      URL location = getClass().getClassLoader().getResource(relativePath);
      loader.setLocation(location != null ? location : new URL("file", "", "/" + relativePath));
      loader.load();
    } catch (IOException e) {
      throw new UncheckedIOException("Could not load " + relativePath, e);
    }
    return loader.getController();
  }

  public Scene createScene(Parent root) {
    Scene scene = new Scene(root);
    scene.getStylesheets().add(getClass().getResource(THEME_STYLESHEET).toExternalForm());
    return scene;
  }

  /**
   * Shows the content in a dialog owned by the parent's window, with a Close button.
   */
  public Dialog<ButtonType> showInDialog(Node parent, Pane content, String title) {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.setTitle(title);
    dialog.getDialogPane().setContent(content);
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
    dialog.getDialogPane().getStylesheets().add(getClass().getResource(THEME_STYLESHEET).toExternalForm());
    if (parent.getScene() != null) {
      dialog.initOwner(parent.getScene().getWindow());
    }
    dialog.show();
    return dialog;
  }
}

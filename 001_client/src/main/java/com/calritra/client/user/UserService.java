package com.calritra.client.user;

import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.lobby.Welcome;
import com.google.common.eventbus.EventBus;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Login and logout. There is no sign-in service: the user names a player, the lobby server's welcome
 * gives the token that the API accepts.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserService implements InitializingBean {

  private final FafServerAccessor fafServerAccessor;
  private final EventBus eventBus;
  private final I18n i18n;

  private volatile AuthenticatedSession session;

  @Override
  public void afterPropertiesSet() {
    // A reconnect logs in again; the session stays, with the token of the new welcome.
    fafServerAccessor.addEventListener(Welcome.class, welcome -> {
      AuthenticatedSession current = session;
      if (current != null && current.playerId() == welcome.getId()) {
        current.token = welcome.getToken();
      }
    });
  }

  /**
   * The logged-in session, null when logged out. Each login makes a new session, which equals no
   * earlier one.
   */
  public AuthenticatedSession getAuthenticatedSession() {
    return session;
  }

  public CompletableFuture<AuthenticatedSession> logIn(String login) {
    return fafServerAccessor.connectAndLogIn(login).thenApply(welcome -> {
      AuthenticatedSession newSession = new AuthenticatedSession(welcome.getId(), welcome.getLogin(), welcome.getToken());
      session = newSession;
      return newSession;
    });
  }

  public void logOut() {
    fafServerAccessor.disconnect();
    session = null;
    eventBus.post(new LoggedOutEvent());
  }

  /**
   * Asks for the login name until a login succeeds; closing the dialog ends the client.
   */
  public void promptLogin(Window owner, String problem) {
    TextInputDialog dialog = new TextInputDialog();
    dialog.initOwner(owner);
    dialog.setTitle(i18n.get("login.title"));
    dialog.setHeaderText(problem == null ? i18n.get("login.prompt") : problem);
    dialog.setContentText(i18n.get("login.name"));
    Optional<String> name = dialog.showAndWait();
    if (name.isEmpty()) {
      Platform.exit();
      return;
    }
    if (name.get().isBlank()) {
      promptLogin(owner, i18n.get("login.empty"));
      return;
    }
    logIn(name.get().trim()).whenComplete((loggedIn, error) -> {
      if (error != null) {
        log.info("Login failed: {}", error.getMessage());
        String reason = error.getCause() instanceof FafServerAccessor.LoginFailedException
            ? i18n.get("login.refused") : i18n.get("login.unreachable");
        JavaFxUtil.runLater(() -> promptLogin(owner, reason));
      }
    });
  }

  /**
   * A logged-in session; its token follows the latest welcome of the same player.
   */
  public static final class AuthenticatedSession {
    private final int playerId;
    private final String login;
    private volatile String token;

    AuthenticatedSession(int playerId, String login, String token) {
      this.playerId = playerId;
      this.login = login;
      this.token = token;
    }

    public int playerId() {
      return playerId;
    }

    public String login() {
      return login;
    }

    public String token() {
      return token;
    }
  }
}

package com.calritra.client.game;

import com.calritra.client.engine.GapEngineService;
import com.calritra.client.exception.NotifiableException;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.notification.TransientNotification;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.lobby.GameInfo;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.GameStatus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Starts the game for a launch, through the Gap Engine's choice of program, and keeps the games
 * that the server announces.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GameService implements InitializingBean {

  private final GapEngineService gapEngineService;
  private final FafServerAccessor fafServerAccessor;
  private final NotificationService notificationService;
  private final EventBus eventBus;
  private final I18n i18n;

  private final ObservableList<GameInfo> games = FXCollections.observableArrayList();
  private volatile CompletableFuture<Void> runningGame;

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    fafServerAccessor.addEventListener(GameInfo.class, info -> JavaFxUtil.runLater(() -> onGameInfo(info)));
  }

  private void onGameInfo(GameInfo info) {
    int index = 0;
    while (index < games.size() && !Objects.equals(games.get(index).getUid(), info.getUid())) {
      index++;
    }
    if (info.getState() == GameStatus.CLOSED) {
      if (index < games.size()) {
        games.remove(index);
      }
    } else if (index < games.size()) {
      games.set(index, info);
    } else {
      games.add(info);
    }
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    JavaFxUtil.runLater(games::clear);
  }

  /**
   * The games the server announced and did not close, on the FX thread.
   */
  public ObservableList<GameInfo> getGames() {
    return games;
  }

  /**
   * Starts the game with the launch's arguments; the future completes when the game ends. A launch
   * that fails shows why as a notification.
   */
  public CompletableFuture<Void> startGame(GameLaunchResponse launch) {
    return startGame(launch, List.of());
  }

  /**
   * Starts a client lobby's game with the launch's arguments and the player's colour; the future
   * completes when the game ends. The expiry and retry flag are the connector's own bookkeeping.
   */
  public CompletableFuture<Void> startGameFromClientLobby(GameLaunchResponse launch, Integer color,
                                                          long expiresAtEpochMillis, boolean retry) {
    return startGame(launch, color == null ? List.of() : List.of("/color", color.toString()));
  }

  public CompletableFuture<Void> startGameFromClientLobby(GameLaunchResponse launch, Integer color,
                                                          long expiresAtEpochMillis) {
    return startGameFromClientLobby(launch, color, expiresAtEpochMillis, false);
  }

  /**
   * Ends the game of the latest launch if it still runs.
   */
  public void cancelFailedClientLobbyLaunch() {
    CompletableFuture<Void> game = runningGame;
    if (game != null) {
      game.cancel(true);
    }
  }

  private CompletableFuture<Void> startGame(GameLaunchResponse launch, List<String> extraArgs) {
    List<String> args = new ArrayList<>(launch.getArgs());
    args.addAll(extraArgs);
    args.addAll(List.of("/uid", String.valueOf(launch.getUid())));
    if (launch.getMapName() != null) {
      args.addAll(List.of("/map", launch.getMapName()));
    }
    return gapEngineService.prepareForGame()
        .thenCompose(ready -> runningGame = gapEngineService.targetForGame().start(args))
        .whenComplete((ended, error) -> {
          if (error != null) {
            notifyLaunchFailed("game.launch.failedTitle", error);
          }
        });
  }

  /**
   * Shows why a game or replay launch failed as a notification; a cancelled launch shows nothing.
   */
  public void notifyLaunchFailed(String titleKey, Throwable error) {
    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    if (cause instanceof CancellationException) {
      return;
    }
    log.warn("Launch failed", cause);
    String text = cause instanceof NotifiableException notifiable
        ? i18n.get(notifiable.getI18nKey(), notifiable.getI18nArgs())
        : i18n.get("game.launch.failed", cause.getMessage());
    notificationService.addNotification(new TransientNotification(i18n.get(titleKey), text));
  }
}

package com.calritra.client.replay;

import com.calritra.client.config.ClientProperties;
import com.calritra.client.engine.GapEngineService;
import com.calritra.client.exception.NotifiableException;
import com.calritra.client.i18n.I18n;
import com.calritra.client.main.event.ShowReplayEvent;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.notification.TransientNotification;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.CompletionException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Shows a game's replay: starts the game (or the Gap Engine) with the replay's address.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ReplayService implements InitializingBean {

  private final EventBus eventBus;
  private final GapEngineService gapEngineService;
  private final ClientProperties clientProperties;
  private final NotificationService notificationService;
  private final I18n i18n;

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
  }

  @Subscribe
  public void onShowReplay(ShowReplayEvent event) {
    String url = String.format(clientProperties.getVault().getReplayDownloadUrlFormat(), event.gameId());
    gapEngineService.prepareForReplay()
        .thenCompose(ready -> gapEngineService.targetForReplay()
            .start(List.of("/replay", url, "/replayid", String.valueOf(event.gameId()))))
        .exceptionally(error -> {
          Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
          log.warn("Replay of game {} failed", event.gameId(), cause);
          String text = cause instanceof NotifiableException notifiable
              ? i18n.get(notifiable.getI18nKey(), notifiable.getI18nArgs())
              : i18n.get("game.launch.failed", cause.getMessage());
          notificationService.addNotification(new TransientNotification(i18n.get("replay.launch.failedTitle"), text));
          return null;
        });
  }
}

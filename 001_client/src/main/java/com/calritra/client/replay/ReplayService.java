/*
 * Turns each ShowReplayEvent posted on the event bus into a replay launch: the replay's download
 * address is built from the vault's format and the game id, the engine service is prepared, and
 * its replay target is started with the replay arguments. The call chain runs asynchronously, so
 * the event bus thread never waits for the launch.
 */
package com.calritra.client.replay;

import com.calritra.client.config.ClientProperties;
import com.calritra.client.engine.GapEngineService;
import com.calritra.client.game.GameService;
import com.calritra.client.main.event.ShowReplayEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Shows a game's replay: starts the game (or the Gap Engine) with the replay's address.
 */
@Service
@RequiredArgsConstructor
public class ReplayService implements InitializingBean {

  private final EventBus eventBus;
  private final GapEngineService gapEngineService;
  private final ClientProperties clientProperties;
  private final GameService gameService;

  @Override
  public void afterPropertiesSet() {
    // Registration has to follow injection, since the subscriber method uses the injected
    // services.
    eventBus.register(this);
  }

  @Subscribe
  public void onShowReplay(ShowReplayEvent event) {
    // The format takes the game id as its only argument; with the id 42, the id's place in the
    // format gets 42.
    String url = String.format(clientProperties.getVault().getReplayDownloadUrlFormat(), event.gameId());
    gapEngineService.prepareForReplay()
        .thenCompose(ready -> gapEngineService.targetForReplay()
            .start(List.of("/replay", url, "/replayid", String.valueOf(event.gameId()))))
        .exceptionally(error -> {
          // Failures of the preparation and of the start both end here and become one
          // launch-failed notification.
          gameService.notifyLaunchFailed("replay.launch.failedTitle", error);
          return null;
        });
  }
}

package com.calritra.client.lobby.client;

import com.calritra.client.chat.event.LocalMuteListChangedEvent;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.game.GameService;
import com.calritra.client.i18n.I18n;
import com.calritra.client.lobby.client.event.CloseClientLobbyEvent;
import com.calritra.client.lobby.client.event.DeclinePendingGameEvent;
import com.calritra.client.lobby.client.event.HidePendingGameReturnEvent;
import com.calritra.client.lobby.client.event.LeaveClientLobbyEvent;
import com.calritra.client.lobby.client.event.OpenClientLobbyEvent;
import com.calritra.client.lobby.client.event.PendingGameRetryRequestedEvent;
import com.calritra.client.lobby.client.event.RetryPendingGameEvent;
import com.calritra.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.notification.TransientNotification;
import com.calritra.client.player.PlayerService;
import com.calritra.client.player.SocialStatus;
import com.calritra.client.preferences.LastGamePrefs;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.commons.lobby.ClientLobbyChat;
import com.calritra.commons.lobby.ClientLobbyInfo;
import com.calritra.commons.lobby.ClientLobbyKicked;
import com.calritra.commons.lobby.ClientLobbyStartFailed;
import com.calritra.commons.lobby.GameInfo;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.GameStatus;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ClientLobbyConnector implements InitializingBean {

  /**
   * Default retry window for a pending auto-lobby launch, used when the launch options don't specify a
   * connect timeout.
   */
  private static final long PENDING_LAUNCH_EXPIRY_SECONDS = 155;

  private final FafServerAccessor fafServerAccessor;
  private final PlayerService playerService;
  private final GameService gameService;
  private final EventBus eventBus;
  private final PreferencesService preferencesService;
  private final I18n i18n;
  private final NotificationService notificationService;
  private final PendingGameReturnState pendingGameReturnState;
  @Getter private final ClientLobbyService service;

  private boolean lastChoicesApplied = false;
  private volatile int pendingJoinId = 0;
  private volatile int reconnectLobbyId = 0;
  private volatile int pendingLaunchLobbyId = 0;
  private volatile int pendingLaunchGameId = 0;
  private volatile long launchAttempt = 0;
  private volatile Integer pendingLaunchColor;
  private volatile boolean currentLobbyIsAutohost;
  private volatile boolean pendingLaunchIsAutohost;
  private volatile long pendingLaunchExpiresAtEpochMillis;
  private volatile boolean pendingRetryRequested;

  private LobbySlot lastChoicesSlot;
  private ChangeListener<? super Number> selfColorListener;
  private ChangeListener<? super Number> selfFactionListener;

  public ClientLobbyConnector(
      FafServerAccessor fafServerAccessor,
      PlayerService playerService,
      GameService gameService,
      EventBus eventBus,
      PreferencesService preferencesService,
      I18n i18n,
      NotificationService notificationService,
      PendingGameReturnState pendingGameReturnState) {
    this.fafServerAccessor = fafServerAccessor;
    this.playerService = playerService;
    this.gameService = gameService;
    this.eventBus = eventBus;
    this.preferencesService = preferencesService;
    this.i18n = i18n;
    this.notificationService = notificationService;
    this.pendingGameReturnState = pendingGameReturnState;
    this.service = new ClientLobbyService(this::sendToServer, this::isChatSenderBlocked);
  }

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    fafServerAccessor.addEventListener(ClientLobbyInfo.class, this::onLobbyInfo);
    fafServerAccessor.addEventListener(ClientLobbyChat.class, this::onChat);
    fafServerAccessor.addEventListener(ClientLobbyKicked.class, this::onKicked);
    fafServerAccessor.addEventListener(ClientLobbyStartFailed.class, this::onStartFailed);
    fafServerAccessor.addEventListener(GameLaunchResponse.class, this::onGameLaunch);
    fafServerAccessor.addEventListener(GameInfo.class, this::onGameInfo);

    fafServerAccessor.connectionStateProperty().addListener((obs, oldState, newState) -> {
      if (oldState == ConnectionState.CONNECTED && newState == ConnectionState.DISCONNECTED) {
        int lobbyId = service.getCurrentLobbyId();
        if (lobbyId != 0) {
          reconnectLobbyId = lobbyId;
          log.info("[CLIENT-LOBBY] connection lost while in lobby {} — will rejoin on reconnect", lobbyId);
        }
        removeLastChoicesListeners();
        lastChoicesApplied = false;
      } else if (newState == ConnectionState.CONNECTED) {
        maybeRejoinAfterReconnect();
      }
    });
  }

  private void maybeRejoinAfterReconnect() {
    int lobbyId = reconnectLobbyId;
    if (lobbyId == 0) {
      return;
    }
    reconnectLobbyId = 0;

    log.info("[CLIENT-LOBBY] reconnected — rejoining lobby {} to restore slot", lobbyId);
    pendingJoinId = lobbyId;
    service.joinLobby(lobbyId);
    scheduleJoinTimeout(lobbyId);
  }

  private void onLobbyInfo(ClientLobbyInfo info) {
    if (info.getId() == pendingLaunchLobbyId) {
      log.debug("[CLIENT-LOBBY] ignoring lobby={} snapshot while FA launch is in progress", info.getId());
      return;
    }
    currentLobbyIsAutohost = info.getHost() == null;

    PlayerBean currentPlayer = playerService.getCurrentPlayer();
    JavaFxUtil.runLater(() -> {
      pendingGameReturnState.setClientLobbyActive(true);
      if (currentPlayer != null) {
        service.setCurrentPlayerId(currentPlayer.getId());
      }
      service.applyLobbyInfo(info);
      pendingJoinId = 0;
      maybeApplyLastChoices(currentPlayer);
      log.info("[CLIENT-LOBBY] state updated: lobby={} map={} members={} localRole={}",
          info.getId(), info.getMap(), info.getMembers().size(),
          service.getState().getLocalRole());
    });
  }

  private void onChat(ClientLobbyChat chat) {
    if ("\u0000autohost".equals(chat.getSender())) {
      JavaFxUtil.runLater(() -> onLaunchControl(chat));
      return;
    }
    if ("\u0000vote".equals(chat.getSender())) {
      JavaFxUtil.runLater(() -> onVoteControl(chat));
      return;
    }
    JavaFxUtil.runLater(() -> {
      if (isChatSenderBlocked(chat.getSender())) {
        log.debug("[CLIENT-LOBBY] suppressed chat from locally muted player {}", chat.getSender());
        return;
      }
      String text = chat.getText();
      if (text != null && "!ping".equalsIgnoreCase(text.trim())) {
        LobbySounds.playPlayerJoined();
      }
      service.applyChat(chat);
      log.info("[CLIENT-LOBBY] chat from {}: {}", chat.getSender(), chat.getText());
    });
  }

  private void onVoteControl(ClientLobbyChat chat) {
    if (chat.getLobbyId() != service.getCurrentLobbyId()
        && chat.getLobbyId() != pendingJoinId) {
      return;
    }
    try {
      JsonNode message = new ObjectMapper().readTree(chat.getText());
      if (!message.path("active").asBoolean(false)) {
        service.getState().setVoteKick(null);
        return;
      }

      int targetId = message.path("target_id").asInt(-1);
      int required = message.path("required").asInt(0);
      if (targetId <= 0 || required <= 0) {
        return;
      }

      Set<Integer> votedIds = new HashSet<>();
      message.path("voted_ids").forEach(id -> votedIds.add(id.asInt()));

      long remainingMillis = message.path("remaining_ms").asLong(-1L);
      long deadline = remainingMillis < 0
          ? 0L
          : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
              Math.min(remainingMillis, TimeUnit.HOURS.toMillis(1)));

      service.getState().setVoteKick(new LobbyState.VoteKick(
          targetId,
          message.path("target_login").asText(""),
          message.path("initiator_login").asText(""),
          message.path("yes_count").asInt(0),
          message.path("no_count").asInt(0),
          required,
          votedIds,
          message.path("vote_id").asText(targetId + ":" + message.path("initiator_login").asText("")),
          deadline
      ));
    } catch (JsonProcessingException e) {
      log.warn("Malformed client lobby vote state for lobby {}", chat.getLobbyId(), e);
    }
  }

  private boolean isChatSenderBlocked(String sender) {
    return playerService.isMutedLocally(sender)
        || playerService.getPlayerByNameIfKnown(sender)
            .map(player -> player.getSocialStatus() == SocialStatus.FOE)
            .orElse(false);
  }

  @Subscribe
  public void onLocalMuteListChanged(LocalMuteListChangedEvent event) {
    JavaFxUtil.runLater(() -> service.getState().getChatMessages()
        .removeIf(message -> isChatSenderBlocked(message.sender())));
  }

  private void onLaunchControl(ClientLobbyChat chat) {
    try {
      JsonNode message = new ObjectMapper().readTree(chat.getText());
      int gameId = message.path("game_id").asInt();
      if (gameId != pendingLaunchGameId
          || chat.getLobbyId() != pendingLaunchLobbyId
          || !pendingLaunchIsAutohost) {
        return;
      }

      if (message.path("failed").asBoolean(false)) {
        gameService.cancelFailedClientLobbyLaunch();
        clearPendingLaunch();
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.startFailed.title"),
            i18n.get("lobby.notification.startFailed.text")));
        return;
      }

      int spot = message.path("declined_spot").asInt();
      if (spot < 1 || spot > 16) {
        return;
      }

      long remaining = Math.max(0,
          Math.min(5000, pendingLaunchExpiresAtEpochMillis - System.currentTimeMillis()));
      Path marker = preferencesService.getPreferences()
          .getForgedAlliance()
          .getPreferencesFile()
          .getParent()
          .resolve("autolobby")
          .resolve(gameId + "-declined-state.lua");
      CompletableFuture.runAsync(() -> {
        try {
          Files.createDirectories(marker.getParent());
          Files.writeString(marker, "declinedSpot = " + spot);
        } catch (IOException e) {
          log.warn("Unable to notify FA of declined return", e);
        }
      });
      resolveReturnDecisionUi();
      pendingRetryRequested = true;
      CompletableFuture.delayedExecutor(remaining, TimeUnit.MILLISECONDS)
          .execute(() -> JavaFxUtil.runLater(() -> {
            if (pendingLaunchGameId == gameId) {
              gameService.cancelFailedClientLobbyLaunch();
              clearPendingLaunch();
            }
          }));
    } catch (IOException | RuntimeException e) {
      log.warn("Invalid autohost launch control", e);
    }
  }

  private void onKicked(ClientLobbyKicked kicked) {
    pendingJoinId = 0;
    // An intentional removal (kick/start/disable) must not trigger an auto-rejoin.
    reconnectLobbyId = 0;
    removeLastChoicesListeners();
    JavaFxUtil.runLater(() -> {
      log.info("[CLIENT-LOBBY] lobby closed lobby={} reason={}",
          kicked.getLobbyId(), kicked.getReason());
      pendingGameReturnState.setClientLobbyActive(false);
      service.clearState();
      eventBus.post(new CloseClientLobbyEvent());

      if ("game_launched".equals(kicked.getReason())) {
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.gameStarted.title"),
            i18n.get("lobby.notification.gameStarted.text")));
      } else if ("autohost_disabled".equals(kicked.getReason())) {
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.disabled.title"),
            i18n.get("lobby.notification.disabled.text")));
      } else if ("lobby_full".equals(kicked.getReason())) {
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.full.title"),
            i18n.get("lobby.notification.full.kicked")));
      } else if ("banned".equals(kicked.getReason())) {
        String banReason = kicked.getBanReason();
        if (banReason == null || banReason.isBlank()) {
          banReason = i18n.get("lobby.ban.reason.unspecified");
        }
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.banned.title"),
            i18n.get("lobby.notification.banned.text", banReason)));
      } else {
        notificationService.addNotification(new TransientNotification(
            i18n.get("lobby.notification.removed.title"),
            i18n.get("lobby.notification.removed.text", String.valueOf(kicked.getReason()))));
      }
    });
    lastChoicesApplied = false;
  }

  private void onStartFailed(ClientLobbyStartFailed failed) {
    log.warn("[CLIENT-LOBBY] game start failed for lobby={}", failed.getLobbyId());

    boolean launchedGameFailed = pendingLaunchLobbyId == failed.getLobbyId();
    if (!launchedGameFailed && service.getCurrentLobbyId() != failed.getLobbyId()) {
      return;
    }
    if (launchedGameFailed) {
      gameService.cancelFailedClientLobbyLaunch();
      clearPendingLaunch();
    }

    JavaFxUtil.runLater(() -> {
      if (!launchedGameFailed) {
        eventBus.post(new OpenClientLobbyEvent());
      }
      notificationService.addNotification(new TransientNotification(
          i18n.get("lobby.notification.startFailed.title"),
          i18n.get("lobby.notification.startFailed.text")));
    });
  }

  private void onGameLaunch(GameLaunchResponse gameLaunch) {
    int currentLobbyId = service.getCurrentLobbyId();
    boolean retry = pendingLaunchGameId == gameLaunch.getUid()
        && pendingLaunchLobbyId != 0;
    if (currentLobbyId == 0 && !retry) {
      return;
    }
    if (!retry && currentLobbyIsAutohost && !isAutohostLaunch(gameLaunch)) {
      log.warn("[CLIENT-LOBBY] ignoring non-autohost game_launch uid={} while in autohost lobby={}",
          gameLaunch.getUid(), currentLobbyId);
      return;
    }

    if (!retry && !currentLobbyIsAutohost) {
      LobbySlot self = service.getState().findSlotByOwner(service.getCurrentPlayerId());
      Integer color = self != null && self.getColor() > 0
          ? self.getColor() : gameLaunch.getColor().intValue();
      log.info("[CLIENT-LOBBY] received regular game_launch uid={} type={} — launching FA",
          gameLaunch.getUid(), gameLaunch.getGameType());
      gameService.startGameFromClientLobby(gameLaunch, color, 0L);
      JavaFxUtil.runLater(() -> {
        pendingGameReturnState.setClientLobbyActive(false);
        removeLastChoicesListeners();
        lastChoicesApplied = false;
        service.clearState();
        eventBus.post(new CloseClientLobbyEvent());
      });
      return;
    }

    int lobbyId = retry ? pendingLaunchLobbyId : currentLobbyId;
    if (!retry) {
      pendingLaunchLobbyId = lobbyId;
      pendingLaunchGameId = gameLaunch.getUid();
      pendingLaunchIsAutohost = true;
      LobbySlot self = service.getState().findSlotByOwner(service.getCurrentPlayerId());
      pendingLaunchColor = self != null && self.getColor() > 0
          ? self.getColor() : gameLaunch.getColor().intValue();
    }
    pendingLaunchExpiresAtEpochMillis = getLaunchExpiryEpochMillis(gameLaunch);
    schedulePendingLaunchExpiry(
        lobbyId, gameLaunch.getUid(), pendingLaunchExpiresAtEpochMillis);
    pendingRetryRequested = false;
    resolveReturnDecisionUi();
    long attempt = ++launchAttempt;
    log.info("[CLIENT-LOBBY] received {}game_launch uid={} type={} — launching FA",
        retry ? "retry " : "", gameLaunch.getUid(), gameLaunch.getGameType());

    if (!retry) {
      JavaFxUtil.runLater(() -> {
        pendingGameReturnState.setClientLobbyActive(false);
        removeLastChoicesListeners();
        lastChoicesApplied = false;
        service.clearState();
        eventBus.post(new CloseClientLobbyEvent());
      });
    }
    gameService.startGameFromClientLobby(
            gameLaunch, pendingLaunchColor, pendingLaunchExpiresAtEpochMillis, retry)
        .whenComplete((ignored, error) -> {
          if (error != null) {
            log.warn("[CLIENT-LOBBY] FA launch/session ended with an error for lobby={}", lobbyId, error);
          }
          offerReturnToPendingGame(lobbyId, gameLaunch.getUid(), attempt);
        });
  }

  private void onGameInfo(GameInfo info) {
    if (info.getUid() == null || info.getUid() != pendingLaunchGameId) {
      return;
    }
    if (info.getState() == GameStatus.PLAYING) {
      JavaFxUtil.runLater(() -> {
        if (info.getUid() == pendingLaunchGameId) {
          log.info("[CLIENT-LOBBY] pending game {} is now {}", info.getUid(), info.getState());
          clearPendingLaunch();
        }
      });
    }
  }

  private void offerReturnToPendingGame(int lobbyId, int gameId, long attempt) {
    JavaFxUtil.runLater(() -> {
      if (launchAttempt != attempt
          || pendingLaunchLobbyId != lobbyId
          || pendingLaunchGameId != gameId
          || !pendingLaunchIsAutohost) {
        log.info("[CLIENT-LOBBY] return offer skipped for game={} attempt={} (currentAttempt={}, pendingLobby={}, pendingGame={}, autohost={})",
            gameId, attempt, launchAttempt, pendingLaunchLobbyId, pendingLaunchGameId, pendingLaunchIsAutohost);
        return;
      }
      if (pendingGameReturnState.isDecisionRequired()) {
        return;
      }
      if (System.currentTimeMillis() >= pendingLaunchExpiresAtEpochMillis) {
        log.info("[CLIENT-LOBBY] retry window already expired for pending game {}", gameId);
        clearPendingLaunch();
        return;
      }
      pendingGameReturnState.requireDecision();
      eventBus.post(new ShowPendingGameReturnEvent(gameId, pendingLaunchExpiresAtEpochMillis));
      log.info("[CLIENT-LOBBY] return offer shown for pending game={}", gameId);
    });
  }

  @Subscribe
  public void onRetryPendingGame(RetryPendingGameEvent event) {
    int gameId = pendingLaunchGameId;
    log.info("[CLIENT-LOBBY] return action: game={} decisionRequired={} requestPending={}",
        gameId, pendingGameReturnState.isDecisionRequired(), pendingRetryRequested);
    if (!pendingGameReturnState.isDecisionRequired() || gameId == 0 || pendingRetryRequested) {
      return;
    }
    pendingRetryRequested = true;
    eventBus.post(new PendingGameRetryRequestedEvent());
    log.info("[CLIENT-LOBBY] requesting another game_launch for pending game {}", gameId);
    fafServerAccessor.retryClientLobbyGame(gameId);
  }

  @Subscribe
  public void onDeclinePendingGame(DeclinePendingGameEvent event) {
    if (!pendingGameReturnState.isDecisionRequired()) {
      return;
    }
    log.info("[CLIENT-LOBBY] user declined return to pending game {}", pendingLaunchGameId);
    fafServerAccessor.setClientLobbyOption("decline_game_launch", pendingLaunchGameId);
    clearPendingLaunch();
  }

  private void clearPendingLaunch() {
    pendingLaunchLobbyId = 0;
    pendingLaunchGameId = 0;
    pendingLaunchColor = null;
    pendingLaunchIsAutohost = false;
    pendingLaunchExpiresAtEpochMillis = 0;
    pendingRetryRequested = false;
    launchAttempt++;
    resolveReturnDecisionUi();
  }

  private long getLaunchExpiryEpochMillis(GameLaunchResponse gameLaunch) {
    long timeoutSeconds = PENDING_LAUNCH_EXPIRY_SECONDS;
    Map<String, String> options = gameLaunch.getGameOptions();
    if (options != null) {
      try {
        timeoutSeconds = Math.max(1, Long.parseLong(options.getOrDefault(
            "GAFAutolobbyConnectTimeout", String.valueOf(timeoutSeconds))));
      } catch (NumberFormatException e) {
        log.warn("[CLIENT-LOBBY] invalid auto-lobby timeout '{}'",
            options.get("GAFAutolobbyConnectTimeout"));
      }
    }
    return System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
  }

  private boolean isAutohostLaunch(GameLaunchResponse gameLaunch) {
    Map<String, String> options = gameLaunch.getGameOptions();
    return options != null && options.containsKey("GAFAutolobbyConnectTimeout");
  }

  private void schedulePendingLaunchExpiry(int lobbyId, int gameId, long expiresAtEpochMillis) {
    long delayMillis = Math.max(1, expiresAtEpochMillis - System.currentTimeMillis());
    CompletableFuture.delayedExecutor(delayMillis, TimeUnit.MILLISECONDS).execute(() ->
        JavaFxUtil.runLater(() -> {
          if (pendingLaunchLobbyId == lobbyId
              && pendingLaunchGameId == gameId
              && pendingLaunchExpiresAtEpochMillis == expiresAtEpochMillis) {
            log.info("[CLIENT-LOBBY] local retry window expired for pending game {}", gameId);
            clearPendingLaunch();
          }
        }));
  }

  private void resolveReturnDecisionUi() {
    pendingGameReturnState.resolveDecision();
    eventBus.post(new HidePendingGameReturnEvent());
  }

  @Subscribe
  public void onLeaveRequest(LeaveClientLobbyEvent event) {
    pendingJoinId = 0;
    reconnectLobbyId = 0;
    clearPendingLaunch();
    removeLastChoicesListeners();
    pendingGameReturnState.setClientLobbyActive(false);
    if (service.getCurrentLobbyId() != 0) {
      service.leaveLobby();
      JavaFxUtil.runLater(service::clearState);
    }
    lastChoicesApplied = false;
  }

  private void sendToServer(String command, Map<String, Object> args) {
    switch (command) {
      case "create_client_lobby" -> {
        if (pendingLaunchGameId != 0) {
          showPendingReturnMustBeResolvedNotification();
        } else {
          fafServerAccessor.createClientLobby();
        }
      }
      case "join_client_lobby" -> {
        if (pendingLaunchGameId != 0) {
          showPendingReturnMustBeResolvedNotification();
        } else {
          fafServerAccessor.joinClientLobby(((Number) args.get("lobby_id")).intValue());
        }
      }
      case "leave_client_lobby" -> fafServerAccessor.leaveClientLobby();
      case "set_client_lobby_option" -> fafServerAccessor.setClientLobbyOption(
          String.valueOf(args.get("key")), args.get("value"));
      case "client_lobby_chat" -> fafServerAccessor.sendClientLobbyChat(String.valueOf(args.get("text")));
      case "client_lobby_kick" -> fafServerAccessor.kickClientLobby(((Number) args.get("target_id")).intValue());
      case "client_lobby_ban" -> fafServerAccessor.banClientLobby(
          ((Number) args.get("target_id")).intValue(), String.valueOf(args.get("reason")));
      case "client_lobby_unban" -> fafServerAccessor.unbanClientLobby(
          ((Number) args.get("target_id")).intValue());
      case "client_lobby_move" -> fafServerAccessor.moveClientLobby(
          ((Number) args.get("target_id")).intValue(), ((Number) args.get("team")).intValue());
      case "client_lobby_start" -> fafServerAccessor.startClientLobby();
      default -> log.warn("Unknown client lobby command '{}' — ignoring", command);
    }
  }

  public boolean isCurrentLobbyAutohost() {
    return currentLobbyIsAutohost;
  }

  public void joinAutohost(int lobbyId) {
    joinAutohost(lobbyId, null);
  }

  public void joinAutohost(int lobbyId, String lobbyTitle) {
    if (pendingLaunchGameId != 0) {
      showPendingReturnMustBeResolvedNotification();
      return;
    }

    clearPendingLaunch();

    int current = service.getCurrentLobbyId();
    if (current == lobbyId) {
      if (lobbyTitle != null && !lobbyTitle.isBlank()) {
        service.getState().setLobbyTitle(lobbyTitle);
      }
      eventBus.post(new OpenClientLobbyEvent());
      return;
    }
    if (current != 0) {
      log.info("[CLIENT-LOBBY] switching lobby {} -> {}", current, lobbyId);
      removeLastChoicesListeners();
      service.leaveLobby();
      service.clearState();
    }
    if (lobbyTitle != null && !lobbyTitle.isBlank()) {
      service.getState().setLobbyTitle(lobbyTitle);
    }
    lastChoicesApplied = false;
    pendingGameReturnState.setClientLobbyActive(true);
    log.info("[CLIENT-LOBBY] joining autohost lobby={}", lobbyId);
    pendingJoinId = lobbyId;
    service.joinLobby(lobbyId);
    eventBus.post(new OpenClientLobbyEvent());
    scheduleJoinTimeout(lobbyId);
  }

  private void showPendingReturnMustBeResolvedNotification() {
    if (!pendingGameReturnState.isDecisionRequired() || pendingRetryRequested) {
      return;
    }
    eventBus.post(new ShowPendingGameReturnEvent(
        pendingLaunchGameId, pendingLaunchExpiresAtEpochMillis));
  }

  private void scheduleJoinTimeout(int lobbyId) {
    CompletableFuture.delayedExecutor(10, TimeUnit.SECONDS).execute(() ->
        JavaFxUtil.runLater(() -> {
          if (pendingJoinId == lobbyId) {
            log.warn("[CLIENT-LOBBY] join timeout for lobby={} — no info received", lobbyId);
            pendingJoinId = 0;
            pendingGameReturnState.setClientLobbyActive(false);
            service.clearState();
            eventBus.post(new CloseClientLobbyEvent());
            notificationService.addNotification(new TransientNotification(
                i18n.get("lobby.notification.joinTimeout.title"),
                i18n.get("lobby.notification.joinTimeout.text")));
          }
        }));
  }

  /**
   * The lobby id the UI should display: the one being joined (pending) when set, otherwise the active lobby.
   */
  public int getUiLobbyId() {
    return pendingJoinId > 0 ? pendingJoinId : service.getCurrentLobbyId();
  }

  public LobbyState getState() {
    return service.getState();
  }

  public void setGeneratedMapName(String mapName) {
    service.setGeneratedMapName(mapName);
  }

  private void maybeApplyLastChoices(PlayerBean currentPlayer) {
    if (lastChoicesApplied) {
      return;
    }
    if (currentPlayer == null || service.getCurrentLobbyId() == 0) {
      return;
    }
    LobbySlot self = service.getState().findSlotByOwner(currentPlayer.getId());
    if (self == null) {
      return;
    }
    lastChoicesApplied = true;

    LastGamePrefs prefs = preferencesService.getPreferences().getLastGame();
    Integer lastColor = prefs.getLastClientLobbyColor();
    Integer lastFaction = prefs.getLastClientLobbyFaction();

    if (lastFaction != null && self.getFaction() != lastFaction.intValue()) {
      service.setFaction(lastFaction);
    }

    if (lastColor != null && self.getColor() != lastColor.intValue()) {
      boolean taken = service.getState().getSlots().stream()
          .anyMatch(s -> s.getOwnerId() != currentPlayer.getId().intValue() && !s.isObserver()
              && s.getColor() == lastColor.intValue());
      if (!taken) {
        service.setColor(lastColor);
      }
    }

    Integer cachedCpu = prefs.getClientLobbyCpu();
    if (cachedCpu != null && !cachedCpu.equals(self.getCpu())) {
      service.setCpu(cachedCpu);
    }

    removeLastChoicesListeners();
    selfColorListener = (obs, oldV, newV) -> {
      if (newV != null && newV.intValue() >= 1) {
        prefs.setLastClientLobbyColor(newV.intValue());
        preferencesService.storeInBackground();
      }
    };
    selfFactionListener = (obs, oldV, newV) -> {
      if (newV != null && newV.intValue() >= 1 && newV.intValue() <= 5) {
        prefs.setLastClientLobbyFaction(newV.intValue());
        preferencesService.storeInBackground();
      }
    };
    self.colorProperty().addListener(selfColorListener);
    self.factionProperty().addListener(selfFactionListener);
    lastChoicesSlot = self;
  }

  private void removeLastChoicesListeners() {
    if (lastChoicesSlot == null) {
      return;
    }
    if (selfColorListener != null) {
      lastChoicesSlot.colorProperty().removeListener(selfColorListener);
    }
    if (selfFactionListener != null) {
      lastChoicesSlot.factionProperty().removeListener(selfFactionListener);
    }
    lastChoicesSlot = null;
  }
}

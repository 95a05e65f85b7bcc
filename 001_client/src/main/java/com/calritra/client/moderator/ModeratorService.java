package com.calritra.client.moderator;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.player.PlayerService;
import com.calritra.client.user.UserService;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

/**
 * The logged-in player's permissions, loaded from the API at each login; none while logged out.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ModeratorService implements InitializingBean {

  private final FafApiAccessor fafApiAccessor;
  private final PlayerService playerService;
  private final UserService userService;

  private volatile Set<String> permissions = Set.of();
  private final ReadOnlyBooleanWrapper avatarManager = new ReadOnlyBooleanWrapper();

  @Override
  public void afterPropertiesSet() {
    playerService.currentPlayerProperty().addListener((observable, oldPlayer, player) -> {
      setPermissions(Set.of());
      if (player != null) {
        loadPermissions(player);
      }
    });
  }

  private void loadPermissions(PlayerBean player) {
    // The player is known from the welcome a moment before the login's session (and its token) is.
    Mono.fromSupplier(userService::getAuthenticatedSession)
        .filter(session -> Objects.equals(session.playerId(), player.getId()))
        .repeatWhenEmpty(50, attempts -> attempts.delayElements(Duration.ofMillis(100)))
        .flatMap(session -> fafApiAccessor.getPermissions())
        .subscribe(loaded -> {
          if (player.equals(playerService.getCurrentPlayer())) {
            setPermissions(Set.copyOf(loaded));
          }
        }, error -> log.warn("Could not load the permissions of {}", player.getUsername(), error));
  }

  public boolean canUseGapEngineInGames() {
    return permissions.contains("USE_GAP_ENGINE");
  }

  public boolean canManageAvatars() {
    return permissions.contains("ADMIN_AVATAR");
  }

  /** Whether the logged-in player may manage avatars, on the FX thread as each login's permissions come. */
  public ReadOnlyBooleanProperty canManageAvatarsProperty() {
    return avatarManager.getReadOnlyProperty();
  }

  private void setPermissions(Set<String> permissions) {
    this.permissions = permissions;
    JavaFxUtil.runLater(() -> avatarManager.set(canManageAvatars()));
  }
}

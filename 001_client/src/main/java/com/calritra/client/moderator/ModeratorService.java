package com.calritra.client.moderator;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.event.LoggedOutEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Set;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

import reactor.core.Disposable;

/**
 * The logged-in player's permissions, loaded from the API at each login; none while logged out.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ModeratorService implements InitializingBean {

  private final FafApiAccessor fafApiAccessor;
  private final FafServerAccessor fafServerAccessor;
  private final EventBus eventBus;

  private volatile Set<String> permissions = Set.of();
  private volatile Disposable loading;
  private final ReadOnlyBooleanWrapper avatarManager = new ReadOnlyBooleanWrapper();

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    // CONNECTED follows each login, when the session and its token are known.
    fafServerAccessor.connectionStateProperty().addListener((observable, oldState, state) -> {
      if (state == ConnectionState.CONNECTED) {
        // A read still running for an earlier login is dropped, so its answer can't come last.
        stopLoading();
        loading = fafApiAccessor.getPermissions().subscribe(loaded -> setPermissions(Set.copyOf(loaded)),
            error -> log.warn("Could not load the permissions", error));
      }
    });
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    stopLoading();
    setPermissions(Set.of());
  }

  private synchronized void stopLoading() {
    if (loading != null) {
      loading.dispose();
    }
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

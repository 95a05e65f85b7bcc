/*
 * Tracks players from the lobby server's messages. A welcome resets the known players to the
 * logged-in one and stores the foe ids. Each player-info message then adds or updates the online
 * players and removes those reported offline. The players sit in a concurrent map keyed by login,
 * while the current-player and online-count properties change on the FX thread; the current player
 * reaches its property only when the connection turns CONNECTED. Logout clears all of it. Players
 * looked up by id come from the API, reusing known beans by login, and the local mute list lives
 * in the preferences.
 */
package com.calritra.client.player;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.chat.event.LocalMuteListChangedEvent;
import com.calritra.client.domain.LeaderboardRatingBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.api.dto.Player;
import com.calritra.commons.api.elide.ElideNavigator;
import com.calritra.commons.lobby.PlayerInfo;
import com.calritra.commons.lobby.Welcome;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * The players the client knows: the logged-in one (from the welcome), those the server announces as
 * online, the foes, and the local mute list kept in the preferences.
 */
@Service
@RequiredArgsConstructor
public class PlayerService implements InitializingBean {

  private final FafServerAccessor fafServerAccessor;
  private final PreferencesService preferencesService;
  private final EventBus eventBus;
  private final FafApiAccessor fafApiAccessor;

  /**
   * Keyed by the login exactly as the server sends it, so lookups here are case-sensitive, unlike
   * the mute list.
   */
  private final Map<String, PlayerBean> playersByName = new ConcurrentHashMap<>();
  private final ReadOnlyObjectWrapper<PlayerBean> currentPlayerProperty = new ReadOnlyObjectWrapper<>();
  private final ReadOnlyIntegerWrapper onlineCount = new ReadOnlyIntegerWrapper();
  /**
   * Set by the welcome; the property only receives it on a transition to CONNECTED.
   */
  private volatile PlayerBean currentPlayer;
  /**
   * Foe player ids from the welcome; player-info messages check them to mark each player's social
   * status.
   */
  private volatile Set<Integer> foes = Set.of();

  @Override
  public void afterPropertiesSet() {
    eventBus.register(this);
    fafServerAccessor.addEventListener(Welcome.class, this::onWelcome);
    fafServerAccessor.addEventListener(PlayerInfo.class, this::onPlayerInfo);
    // CONNECTED follows the login's session, so the property's listeners can use the API.
    fafServerAccessor.connectionStateProperty().addListener((observable, oldState, state) -> {
      if (state == ConnectionState.CONNECTED) {
        currentPlayerProperty.set(currentPlayer);
      }
    });
  }

  private void onWelcome(Welcome welcome) {
    // Set.copyOf drops duplicate ids and rejects a null one.
    foes = Set.copyOf(welcome.getFoes());
    PlayerBean self = new PlayerBean(welcome.getId(), welcome.getLogin());
    self.setSocialStatus(SocialStatus.SELF);
    currentPlayer = self;
    // Players from an earlier session are dropped, leaving only self, so the online count becomes
    // 1.
    playersByName.clear();
    playersByName.put(self.getUsername(), self);
    JavaFxUtil.runLater(() -> onlineCount.set(playersByName.size()));
  }

  private void onPlayerInfo(PlayerInfo info) {
    for (PlayerInfo.Player player : info.getPlayers()) {
      if (!player.isOnline()) {
        playersByName.remove(player.getLogin());
        continue;
      }
      // A login already known keeps its bean, and only its clan, ratings and status are refreshed;
      // that bean's id is not updated.
      PlayerBean bean = playersByName.computeIfAbsent(player.getLogin(),
          login -> new PlayerBean(player.getId(), login));
      bean.setClan(player.getClan());
      // The rating map is replaced as a whole, so a queue missing from this message drops out of
      // the bean.
      bean.setLeaderboardRatings(player.getRatings().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
          entry -> new LeaderboardRatingBean(entry.getValue().getMean(), entry.getValue().getDeviation()))));
      // Keeps SELF on the logged-in player's bean; any other player becomes FOE if its id is among
      // the welcome's foes, else OTHER.
      if (currentPlayer == null || !currentPlayer.equals(bean)) {
        bean.setSocialStatus(foes.contains(player.getId()) ? SocialStatus.FOE : SocialStatus.OTHER);
      }
    }
    // One count update per message; size() is read when the FX thread runs this, so it counts the
    // map at that moment.
    JavaFxUtil.runLater(() -> onlineCount.set(playersByName.size()));
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    // The fields reset at once, while the properties are reset on the FX thread.
    currentPlayer = null;
    foes = Set.of();
    playersByName.clear();
    JavaFxUtil.runLater(() -> {
      currentPlayerProperty.set(null);
      onlineCount.set(0);
    });
  }

  public PlayerBean getCurrentPlayer() {
    return currentPlayer;
  }

  public ReadOnlyObjectProperty<PlayerBean> currentPlayerProperty() {
    return currentPlayerProperty.getReadOnlyProperty();
  }

  public ReadOnlyIntegerProperty onlineCountProperty() {
    return onlineCount.getReadOnlyProperty();
  }

  public Optional<PlayerBean> getPlayerByNameIfKnown(String name) {
    // ConcurrentHashMap rejects null keys, so a null name is answered here as empty.
    return name == null ? Optional.empty() : Optional.ofNullable(playersByName.get(name));
  }

  /** The players of these ids, from the API; a player the client knows is that same bean. */
  public CompletableFuture<List<PlayerBean>> getPlayersByIds(List<Integer> ids) {
    // Each player the API returns for the ids is swapped for the known bean with the same login,
    // if any, else a new bean is made with the API's id; the list keeps the API's order.
    return fafApiAccessor.getMany(ElideNavigator.of(Player.class).collection()
            .setFilter(ElideNavigator.qBuilder().intNum("id").in(ids)))
        .map(player -> getPlayerByNameIfKnown(player.getLogin())
            .orElseGet(() -> new PlayerBean(Integer.valueOf(player.getId()), player.getLogin())))
        .collectList()
        .toFuture();
  }

  public boolean isMutedLocally(String name) {
    // Case-insensitive: muting "Bob" also covers "bob", and a null name is never muted.
    return name != null && muteList().stream().anyMatch(name::equalsIgnoreCase);
  }

  public void muteLocally(String name) {
    // A name differing only in case is not added twice, and nothing is stored or posted when the
    // list doesn't change.
    if (!isMutedLocally(name)) {
      // Adds to the preferences' own list in place; storing it and posting the event then lets
      // listeners reread the list.
      muteList().add(name);
      muteListChanged();
    }
  }

  private List<String> muteList() {
    return preferencesService.getPreferences().getChat().getLocalMuteList();
  }

  private void muteListChanged() {
    preferencesService.storeInBackground();
    eventBus.post(new LocalMuteListChangedEvent());
  }
}

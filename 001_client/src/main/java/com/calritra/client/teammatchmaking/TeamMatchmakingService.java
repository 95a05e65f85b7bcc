/*
 * Holds the party and the matchmaker queues as FX collections for the views, and turns user
 * actions into lobby-server commands through FafServerAccessor. Incoming messages, arriving on the
 * server's reader thread, change state only through JavaFxUtil.runLater. The connection state
 * rules the whole: CONNECTED gives a party of the logged-in player alone, and any other state
 * empties the party and the queues.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.domain.PartyBean;
import com.calritra.client.domain.PartyBean.PartyMember;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.game.GameService;
import com.calritra.client.i18n.I18n;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.notification.TransientNotification;
import com.calritra.client.player.PlayerService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.MatchmakerInfo;
import com.calritra.commons.lobby.MatchmakerMatchCancelledResponse;
import com.calritra.commons.lobby.MatchmakerMatchFoundResponse;
import com.calritra.commons.lobby.PartyInfo;
import com.calritra.commons.lobby.PartyInvite;
import com.calritra.commons.lobby.PartyKick;
import com.calritra.commons.lobby.SearchInfo;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * The party and the matchmaker queues. The party is the logged-in player's own while the server
 * names no other; it and the queues are changed on the FX thread only. The server's messages come in
 * through {@link TeamMatchmakingMessageRouter}.
 */
@Service
@RequiredArgsConstructor
public class TeamMatchmakingService implements InitializingBean {

  private final FafServerAccessor fafServerAccessor;
  private final PlayerService playerService;
  private final NotificationService notificationService;
  private final I18n i18n;
  private final GameService gameService;

  /**
   * One instance for the service's lifetime; views bind to it, and updates replace its contents
   * instead of the object.
   */
  private final PartyBean party = new PartyBean();
  private final ObservableList<MatchmakerInfo.Queue> queues = FXCollections.observableArrayList();
  /**
   * Names of the queues the server reports as searching; kept apart from the queue list, which
   * matchmaker info replaces wholesale.
   */
  private final ObservableSet<String> searchingQueues = FXCollections.observableSet();

  @Override
  public void afterPropertiesSet() {
    // The welcome sets the current player before the state turns CONNECTED; any other state has no party.
    fafServerAccessor.connectionStateProperty().addListener((observable, oldState, state) -> {
      // The property is set on the FX thread, so this listener changes the collections there too.
      if (state == ConnectionState.CONNECTED) {
        ownParty();
      } else {
        party.getMembers().clear();
        party.ownerProperty().set(null);
        queues.clear();
        searchingQueues.clear();
      }
    });
  }

  public PartyBean getParty() {
    return party;
  }

  public ObservableList<MatchmakerInfo.Queue> getQueues() {
    return queues;
  }

  public ObservableSet<String> getSearchingQueues() {
    return searchingQueues;
  }

  /**
   * Invites an online player by login; false when no such player is online.
   */
  public boolean invitePlayer(String login) {
    // Only players the PlayerService already knows by name can be invited; others count as not
    // online.
    PlayerBean player = playerService.getPlayerByNameIfKnown(login).orElse(null);
    // Inviting oneself is refused here, before any message is sent.
    if (player == null || player.equals(playerService.getCurrentPlayer())) {
      return false;
    }
    fafServerAccessor.inviteToParty(player.getId());
    return true;
  }

  public void kickPlayer(PlayerBean player) {
    fafServerAccessor.kickPlayerFromParty(player.getId());
  }

  public void leaveParty() {
    fafServerAccessor.leaveParty();
  }

  public void joinQueue(String queueName) {
    fafServerAccessor.gameMatchmaking(queueName, "start");
  }

  public void leaveQueue(String queueName) {
    fafServerAccessor.gameMatchmaking(queueName, "stop");
  }

  void onPartyInvite(PartyInvite invite) {
    // The accept action sends the acceptance; the new party shows only once party info arrives.
    notificationService.addNotification(new TransientNotification(i18n.get("teammatchmaking.invite.title"),
        i18n.get("teammatchmaking.invite.text", invite.getSender()),
        List.of(new TransientNotification.Action(i18n.get("teammatchmaking.invite.accept"),
            () -> fafServerAccessor.acceptPartyInvite(invite.getSenderId())))));
  }

  void onPartyKicked(PartyKick kick) {
    // The party falls back to the player's own right away, without waiting for party info.
    JavaFxUtil.runLater(this::ownParty);
    notificationService.addNotification(new TransientNotification(i18n.get("teammatchmaking.partyTitle"),
        i18n.get("teammatchmaking.kicked")));
  }

  void onPartyInfo(PartyInfo info) {
    JavaFxUtil.runLater(() -> {
      PlayerBean self = playerService.getCurrentPlayer();
      // Without a current player the message cannot be matched to this player, so it is dropped.
      if (self == null) {
        return;
      }
      // Each member maps to the current player's own bean, else to a known player by login, else
      // to a new bean; members 7 "a" and 9 "b" with the current id 9 give a's bean followed by the
      // current player's.
      List<PlayerBean> players = info.getMembers().stream()
          .map(member -> self.getId() == member.getPlayerId() ? self : playerService.getPlayerByNameIfKnown(member.getLogin())
              .orElseGet(() -> new PlayerBean(member.getPlayerId(), member.getLogin())))
          .toList();
      // Party info that lacks this player, as after leaving, turns the party back into the
      // player's own.
      if (!players.contains(self)) {
        ownParty();
        return;
      }
      // The owner comes first, so the member cards are drawn knowing it.
      party.ownerProperty().set(players.stream().filter(player -> player.getId() == info.getOwner()).findFirst().orElse(null));
      party.getMembers().setAll(players.stream().map(PartyMember::new).toList());
    });
  }

  private void ownParty() {
    // Called on the FX thread only: from the state listener, runLater or onPartyInfo's block; a
    // null player gives an empty party with no owner.
    PlayerBean self = playerService.getCurrentPlayer();
    party.ownerProperty().set(self);
    party.getMembers().setAll(self == null ? List.of() : List.of(new PartyMember(self)));
  }

  void onMatchmakerInfo(MatchmakerInfo info) {
    // The server's list replaces all queues; the controller redraws on the change.
    JavaFxUtil.runLater(() -> queues.setAll(info.getQueues()));
  }

  void onSearchInfoMessage(SearchInfo info) {
    JavaFxUtil.runLater(() -> {
      // Any state other than "start" removes the queue from the searching set.
      if ("start".equals(info.getState())) {
        searchingQueues.add(info.getQueueName());
      } else {
        searchingQueues.remove(info.getQueueName());
      }
    });
  }

  void onMatchFoundMessage(MatchmakerMatchFoundResponse message) {
    notificationService.addNotification(new TransientNotification(i18n.get("teammatchmaking.matchFound"),
        i18n.get("teammatchmaking.matchFound.text", message.getQueueName())));
  }

  void onMatchCancelledMessage(MatchmakerMatchCancelledResponse message) {
    notificationService.addNotification(new TransientNotification(i18n.get("teammatchmaking.matchCancelled"),
        i18n.get("teammatchmaking.matchCancelled.text")));
  }

  /**
   * Starts a matchmaker game; a client lobby's launch ({@code game_type} "custom") is ClientLobbyConnector's.
   */
  void onGameLaunchMessage(GameLaunchResponse launch) {
    // Launches of any other type are ignored here.
    if ("matchmaker".equals(launch.getGameType())) {
      // A failed launch shows as GameService's notification.
      gameService.startGame(launch);
    }
  }
}

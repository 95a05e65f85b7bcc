package com.calritra.client.lobby.client;

import com.calritra.commons.lobby.ClientLobbyInfo;

import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.Getter;

/**
 * What the client knows of its client lobby, for the view: title, map, slots, chat, the banned
 * players, the running vote kick and the local player's role. Changed on the FX thread.
 */
public class LobbyState {

  /**
   * What the local player may do: a host starts, kicks, bans, unbans and moves; a member of an
   * autohost lobby starts and votes kicks.
   */
  public enum LocalRole {
    NONE, MEMBER, AUTOHOST_MEMBER, HOST;

    public boolean canStart() {
      return this == HOST || this == AUTOHOST_MEMBER;
    }

    public boolean canKick() {
      return canStart();
    }

    public boolean canManage() {
      return this == HOST;
    }
  }

  public record ChatLine(String sender, String text) {
  }

  /**
   * A running vote to kick a member; the deadline is in {@link System#nanoTime()} terms, 0 for none.
   */
  public record VoteKick(int targetId, String targetLogin, String initiatorLogin, int yesCount, int noCount,
                         int required, Set<Integer> votedIds, String voteId, long deadlineNanos) {
  }

  @Getter
  private final ObservableList<LobbySlot> slots = FXCollections.observableArrayList();
  @Getter
  private final ObservableList<ChatLine> chatMessages = FXCollections.observableArrayList();
  @Getter
  private final ObservableList<ClientLobbyInfo.Ban> banned = FXCollections.observableArrayList();
  private final StringProperty lobbyTitle = new SimpleStringProperty();
  private final StringProperty mapName = new SimpleStringProperty();
  private final ObjectProperty<VoteKick> voteKick = new SimpleObjectProperty<>();
  private final ObjectProperty<LocalRole> localRole = new SimpleObjectProperty<>(LocalRole.NONE);

  public LobbySlot findSlotByOwner(int ownerId) {
    return slots.stream().filter(slot -> slot.getOwnerId() == ownerId).findFirst().orElse(null);
  }

  public StringProperty lobbyTitleProperty() {
    return lobbyTitle;
  }

  public void setLobbyTitle(String title) {
    lobbyTitle.set(title);
  }

  public StringProperty mapNameProperty() {
    return mapName;
  }

  public ObjectProperty<VoteKick> voteKickProperty() {
    return voteKick;
  }

  public void setVoteKick(VoteKick vote) {
    voteKick.set(vote);
  }

  public ObjectProperty<LocalRole> localRoleProperty() {
    return localRole;
  }

  public LocalRole getLocalRole() {
    return localRole.get();
  }
}

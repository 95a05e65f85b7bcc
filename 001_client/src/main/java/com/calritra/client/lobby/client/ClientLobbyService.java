/*
 * Passes the client lobby's commands to the injected sender as a command name plus an argument map
 * built from alternating keys and values, and folds the server's lobby snapshots and chat lines
 * into a single LobbyState that views observe. applyLobbyInfo reconciles the slot list by owner
 * id, so slots that stay keep their objects. It also derives the local player's role from the
 * snapshot's host and currentPlayerId, so currentPlayerId has to be set before a snapshot arrives.
 * clearState puts everything back to the no-lobby state, ending with the role NONE.
 */
package com.calritra.client.lobby.client;

import com.calritra.client.lobby.client.LobbyState.LocalRole;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.commons.lobby.ClientLobbyChat;
import com.calritra.commons.lobby.ClientLobbyInfo;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.Getter;
import lombok.Setter;

/**
 * The client lobby's commands, handed to a send function as a command name and its arguments, and
 * the lobby's state kept from the server's messages (on the FX thread).
 */
public class ClientLobbyService {

  /**
   * Receives every outgoing command; this class holds no connection of its own and only builds the
   * name and arguments.
   */
  private final BiConsumer<String, Map<String, Object>> sender;
  /**
   * Tested with a chat line's sender; true means the line is dropped by applyChat.
   */
  private final Predicate<String> chatSenderBlocked;
  @Getter
  private final LobbyState state = new LobbyState();
  /**
   * Taken from each applied snapshot and reset to 0 by clearState.
   */
  @Getter
  private volatile int currentLobbyId;
  /**
   * Set from outside; applyLobbyInfo uses it to find the local slot when deciding whether the
   * local player is host.
   */
  @Getter
  @Setter
  private volatile int currentPlayerId;

  public ClientLobbyService(BiConsumer<String, Map<String, Object>> sender, Predicate<String> chatSenderBlocked) {
    this.sender = sender;
    this.chatSenderBlocked = chatSenderBlocked;
  }

  /**
   * Every caller passes its varargs as key, value pairs, e.g. kick(7) sends "client_lobby_kick"
   * with "target_id" paired with 7.
   */
  private void send(String command, Object... keysAndValues) {
    sender.accept(command, FafServerAccessor.arguments(keysAndValues));
  }

  public void createLobby() {
    send("create_client_lobby");
  }

  public void joinLobby(int lobbyId) {
    send("join_client_lobby", "lobby_id", lobbyId);
  }

  public void leaveLobby() {
    send("leave_client_lobby");
  }

  /**
   * Colour, faction and cpu all go through this one command, told apart only by the key.
   */
  public void setOption(String key, Object value) {
    send("set_client_lobby_option", "key", key, "value", value);
  }

  public void setColor(int color) {
    setOption("color", color);
  }

  public void setFaction(int faction) {
    setOption("faction", faction);
  }

  /**
   * Takes Integer rather than int, so callers may pass null as the option's value.
   */
  public void setCpu(Integer cpu) {
    setOption("cpu", cpu);
  }

  public void sendChat(String text) {
    send("client_lobby_chat", "text", text);
  }

  public void kick(int targetId) {
    send("client_lobby_kick", "target_id", targetId);
  }

  public void ban(int targetId, String reason) {
    send("client_lobby_ban", "target_id", targetId, "reason", reason);
  }

  public void unban(int targetId) {
    send("client_lobby_unban", "target_id", targetId);
  }

  public void move(int targetId, int team) {
    send("client_lobby_move", "target_id", targetId, "team", team);
  }

  public void start() {
    send("client_lobby_start");
  }

  /**
   * Takes the lobby's state from the server's snapshot; slots that stay keep their objects.
   */
  public void applyLobbyInfo(ClientLobbyInfo info) {
    currentLobbyId = info.getId();
    // A null title keeps the title already shown, while the map name below is overwritten even
    // when the snapshot's map is null.
    if (info.getTitle() != null) {
      state.setLobbyTitle(info.getTitle());
    }
    state.mapNameProperty().set(info.getMap());
    List<Integer> owners = info.getMembers().stream().map(ClientLobbyInfo.Member::getPlayerId).toList();
    // Slots whose owner is no longer among the members are dropped before the members are walked,
    // so the loop below only updates or adds.
    state.getSlots().removeIf(slot -> !owners.contains(slot.getOwnerId()));
    for (ClientLobbyInfo.Member member : info.getMembers()) {
      // Reusing the existing slot keeps views bound to its colour and faction properties attached;
      // only members not yet present get a new slot.
      LobbySlot slot = state.findSlotByOwner(member.getPlayerId());
      if (slot == null) {
        slot = new LobbySlot(member.getPlayerId());
        state.getSlots().add(slot);
      }
      slot.setOwnerLogin(member.getLogin());
      slot.setTeam(member.getTeam());
      slot.setCpu(member.getCpu());
      slot.setObserver(member.isObserver());
      slot.setColor(member.getColor());
      slot.setFaction(member.getFaction());
      // Replacing the slot by itself tells the views that its plain fields changed.
      state.getSlots().set(state.getSlots().indexOf(slot), slot);
    }
    // The banned list is replaced wholesale, so a ban missing from the snapshot disappears.
    state.getBanned().setAll(info.getBanned());
    // Role rule: no host in the snapshot gives AUTOHOST_MEMBER; a host equal to the local slot's
    // login gives HOST, e.g. host "alice" with local login "alice"; anything else, including no
    // local slot, gives MEMBER.
    LobbySlot self = state.findSlotByOwner(currentPlayerId);
    state.localRoleProperty().set(info.getHost() == null ? LocalRole.AUTOHOST_MEMBER
        : self != null && info.getHost().equals(self.getOwnerLogin()) ? LocalRole.HOST : LocalRole.MEMBER);
  }

  /**
   * Adds the chat line unless its sender is blocked.
   */
  public void applyChat(ClientLobbyChat chat) {
    if (!chatSenderBlocked.test(chat.getSender())) {
      state.getChatMessages().add(new LobbyState.ChatLine(chat.getSender(), chat.getText()));
    }
  }

  /**
   * Resets to the no-lobby state; the role goes back to NONE, the value a new LobbyState starts
   * with.
   */
  public void clearState() {
    currentLobbyId = 0;
    state.getSlots().clear();
    state.getChatMessages().clear();
    state.getBanned().clear();
    state.setLobbyTitle(null);
    state.mapNameProperty().set(null);
    state.setVoteKick(null);
    state.localRoleProperty().set(LocalRole.NONE);
  }

  /**
   * Only the map name changes; the next applied snapshot overwrites it with the server's map.
   */
  public void setGeneratedMapName(String mapName) {
    state.mapNameProperty().set(mapName);
  }
}

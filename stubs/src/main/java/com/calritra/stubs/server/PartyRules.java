/*
 * Keeps parties in memory under each member's player id, so every member maps to the one shared
 * Party record, and keeps pending invites under each recipient's id. Every party handler runs a
 * synchronized method, so both maps change under the instance lock. Accept, kick and disconnect
 * all go through leave, which ends the party when its owner leaves or fewer than two members
 * remain. Each affected player then gets a party info with no id. Matchmaking only sends search
 * info to the searcher's party.
 */
package com.calritra.stubs.server;

import com.calritra.commons.lobby.LobbyProtocol;
import com.calritra.commons.lobby.MatchmakerInfo;
import com.calritra.commons.lobby.Notice;
import com.calritra.commons.lobby.PartyChat;
import com.calritra.commons.lobby.PartyInfo;
import com.calritra.commons.lobby.PartyInvite;
import com.calritra.commons.lobby.SearchInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the server stand-in: parties and the matchmaker. An invited player who accepts joins the
 * inviter's party (made then, with a new id); the owner kicks, the others leave, and a party left
 * with one member or without its owner ends. Every change sends the party info to the players it
 * concerns, and party chat goes to the party's members. After login the client gets the data file's
 * {@code matchmakerQueues}; joining or leaving a queue answers with search info to the party. Match
 * found, match cancelled and game launch messages are typed on standard input.
 */
class PartyRules {

  private record Party(String id, int owner, List<Integer> members) {
  }

  private final ServerStandIn server;
  private final Map<Integer, Party> parties = new HashMap<>();
  /** Recipient → the players whose invites are pending. */
  private final Map<Integer, Set<Integer>> invites = new HashMap<>();
  private LobbyServer lobby;

  PartyRules(ServerStandIn server) {
    this.server = server;
  }

  void register(LobbyServer lobby) {
    this.lobby = lobby;
    lobby.on("login", (session, message) -> {
      if (session.getPlayerId() != 0) {
        session.send(new MatchmakerInfo(List.of(LobbyProtocol.MAPPER.treeToValue(
            server.data().path("matchmakerQueues"), MatchmakerInfo.Queue[].class))));
      }
    });
    lobby.on("invite_to_party", (session, message) -> invite(session, message.path("recipient_id").asInt()));
    lobby.on("accept_party_invite", (session, message) -> accept(session, message.path("sender_id").asInt()));
    lobby.on("kick_player_from_party", (session, message) -> kick(session.getPlayerId(), message.path("kicked_player_id").asInt()));
    lobby.on("leave_party", (session, message) -> leave(session.getPlayerId()));
    lobby.on("party_chat", (session, message) -> chat(session, message.path("party_id").asText(), message.path("text").asText()));
    lobby.on("game_matchmaking", (session, message) -> search(session, message.path("queue_name").asText(), message.path("state").asText()));
    lobby.onDisconnect(session -> {
      if (session.getPlayerId() != 0) {
        leave(session.getPlayerId());
      }
    });
  }

  private synchronized void invite(Session session, int recipientId) {
    int sender = session.getPlayerId();
    Party party = parties.get(sender);
    Session recipient = lobby.sessionOf(recipientId).orElse(null);
    if (party != null && (party.owner() != sender || party.members().contains(recipientId))
        || recipient == null || recipientId == sender) {
      session.send(new Notice("error", "You can't invite that player."));
      return;
    }
    invites.computeIfAbsent(recipientId, id -> new HashSet<>()).add(sender);
    recipient.send(new PartyInvite(sender, session.getLogin()));
  }

  private synchronized void accept(Session session, int sender) {
    int player = session.getPlayerId();
    Party party = parties.get(sender);
    if (!invites.getOrDefault(player, new HashSet<>()).remove(sender) || lobby.sessionOf(sender).isEmpty()
        || party != null && party.owner() != sender) {
      session.send(new Notice("error", "The invite is no longer valid."));
      return;
    }
    leave(player);
    if (party == null) {
      party = new Party(UUID.randomUUID().toString().replace("-", ""), sender, new ArrayList<>(List.of(sender)));
      parties.put(sender, party);
    }
    party.members().add(player);
    parties.put(player, party);
    Party joined = party;
    joined.members().forEach(member -> lobby.send(member, info(joined)));
  }

  private synchronized void kick(int owner, int kicked) {
    Party party = parties.get(owner);
    if (party != null && party.owner() == owner && kicked != owner && party.members().contains(kicked)) {
      lobby.send(kicked, Map.of("command", "party_kick"));
      leave(kicked);
    }
  }

  private synchronized void leave(int player) {
    Party party = parties.remove(player);
    if (party == null) {
      return;
    }
    party.members().remove((Integer) player);
    lobby.send(player, alone(player));
    if (party.owner() == player || party.members().size() < 2) {
      party.members().forEach(member -> {
        parties.remove(member);
        lobby.send(member, alone(member));
      });
    } else {
      party.members().forEach(member -> lobby.send(member, info(party)));
    }
  }

  private synchronized void chat(Session session, String partyId, String text) {
    Party party = parties.get(session.getPlayerId());
    if (party == null || !party.id().equals(partyId)) {
      session.send(new Notice("error", "You are not in that party."));
      return;
    }
    PartyChat line = new PartyChat(partyId, session.getPlayerId(), session.getLogin(), text);
    party.members().forEach(member -> lobby.send(member, line));
  }

  private synchronized void search(Session session, String queue, String state) {
    boolean known = server.data().path("matchmakerQueues").findValuesAsText("queue_name").contains(queue);
    if (!known || !state.equals("start") && !state.equals("stop")) {
      session.send(new Notice("error", "No such queue or state."));
      return;
    }
    Party party = parties.get(session.getPlayerId());
    List<Integer> searching = party == null ? List.of(session.getPlayerId()) : party.members();
    searching.forEach(member -> lobby.send(member, new SearchInfo(queue, state)));
  }

  private PartyInfo info(Party party) {
    return new PartyInfo(party.id(), party.owner(), party.members().stream().map(this::member).toList());
  }

  private PartyInfo alone(int player) {
    return new PartyInfo(null, player, List.of(member(player)));
  }

  private PartyInfo.PartyMember member(int player) {
    return new PartyInfo.PartyMember(player, server.playerById(player).map(node -> node.path("login").asText()).orElse(null));
  }
}

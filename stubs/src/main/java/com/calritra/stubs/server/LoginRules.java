package com.calritra.stubs.server;

import com.calritra.commons.lobby.Notice;
import com.calritra.commons.lobby.PlayerInfo;
import com.calritra.commons.lobby.Welcome;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Part of the server stand-in: login and the players online. A login names a player of the data
 * file; the answer is a welcome with the player's API token, and every client hears who is online.
 */
class LoginRules {

  private final ServerStandIn server;

  LoginRules(ServerStandIn server) {
    this.server = server;
  }

  void register(LobbyServer lobby) {
    lobby.on("login", (session, message) -> {
      JsonNode player = server.playerByLogin(message.path("login").asText()).orElse(null);
      if (player == null) {
        session.send(new Notice("error", "Unknown player"));
        return;
      }
      int id = player.path("id").asInt();
      String login = player.path("login").asText();
      session.logIn(id, login);
      List<Integer> foes = StreamSupport.stream(player.path("foes").spliterator(), false)
          .map(JsonNode::asInt)
          .toList();
      session.send(new Welcome(id, login, server.tokenFor(id), foes));
      session.send(new PlayerInfo(lobby.sessions().stream().map(other -> online(other, true)).toList()));
      lobby.sessions().stream()
          .filter(other -> other != session)
          .forEach(other -> other.send(new PlayerInfo(List.of(online(session, true)))));
    });
    lobby.onDisconnect(session -> {
      if (session.getPlayerId() != 0) {
        lobby.sessions().forEach(other -> other.send(new PlayerInfo(List.of(online(session, false)))));
      }
    });
  }

  private PlayerInfo.Player online(Session session, boolean online) {
    String clan = server.playerById(session.getPlayerId())
        .map(player -> player.path("clan").asText(null))
        .orElse(null);
    // The ratings of the player's statistics, so that the lobby and the profile agree.
    Map<String, PlayerInfo.LeaderboardRating> ratings = StreamSupport.stream(server.data().path("statistics")
            .path(String.valueOf(session.getPlayerId())).path("queues").spliterator(), false)
        .filter(queue -> queue.hasNonNull("mean"))
        .collect(Collectors.toMap(queue -> queue.path("technicalName").asText(),
            queue -> new PlayerInfo.LeaderboardRating(queue.path("mean").asDouble(), queue.path("deviation").asDouble())));
    return new PlayerInfo.Player(session.getPlayerId(), session.getLogin(), clan, online, ratings);
  }
}

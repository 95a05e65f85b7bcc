package com.calritra.stubs.server;

import com.calritra.commons.lobby.ClientLobbyChat;
import com.calritra.commons.lobby.ClientLobbyInfo;
import com.calritra.commons.lobby.ClientLobbyInfo.Ban;
import com.calritra.commons.lobby.ClientLobbyInfo.Member;
import com.calritra.commons.lobby.ClientLobbyKicked;
import com.calritra.commons.lobby.ClientLobbyStartFailed;
import com.calritra.commons.lobby.GameInfo;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.GameStatus;
import com.calritra.commons.lobby.LobbyProtocol;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Part of the server stand-in: the lobby server's client lobbies (custom games). Players create
 * lobbies (their creator is the host) or join the data file's autohost lobbies (no host), chat, pick
 * colour, faction and cpu, and start. A host kicks, bans, unbans and moves; in an autohost lobby a kick
 * is a vote. Open lobbies are announced as {@code game_info}. An autohost game keeps its launches until
 * its connect timeout: a player may ask for the launch again, or decline it, which the others hear.
 */
class ClientLobbyRules {

  private static final String AUTOHOST = "\u0000autohost";
  private static final String VOTE = "\u0000vote";

  private final ServerStandIn server;
  private final JsonNode config;
  private final Map<Integer, Lobby> lobbies = new LinkedHashMap<>();
  private final Map<Integer, Game> games = new HashMap<>();
  private final Set<Integer> launched = new HashSet<>();
  private int nextId = 1000;

  private static class Lobby {
    int id;
    String title;
    String host;
    String map;
    int maxPlayers;
    final Map<Integer, Member> members = new LinkedHashMap<>();
    final Map<Integer, Ban> bans = new LinkedHashMap<>();
    Vote vote;
  }

  private record Vote(int targetId, String targetLogin, String initiator, Set<Integer> voters, long endsAt) {
  }

  /**
   * An autohost game: each player's launch, in spot order, until the connect timeout.
   */
  private record Game(int id, int lobbyId, Map<Integer, GameLaunchResponse> launches, long expiresAt,
                      Set<Integer> declined) {
  }

  ClientLobbyRules(ServerStandIn server) {
    this.server = server;
    config = server.data().path("clientLobbies");
    config.path("autohost").forEach(node -> {
      Lobby lobby = new Lobby();
      lobby.id = node.path("id").asInt();
      lobby.title = node.path("title").asText();
      lobby.map = node.path("map").asText();
      lobby.maxPlayers = node.path("maxPlayers").asInt();
      lobbies.put(lobby.id, lobby);
    });
  }

  void register(LobbyServer lobby) {
    lobby.on("login", (session, message) -> welcome(session));
    lobby.on("create_client_lobby", (session, message) -> create(session));
    lobby.on("join_client_lobby", (session, message) -> join(session, message.path("lobby_id").asInt()));
    lobby.on("leave_client_lobby", (session, message) -> remove(session.getPlayerId(), null, null));
    lobby.on("set_client_lobby_option", (session, message) ->
        option(session, message.path("key").asText(), message.path("value")));
    lobby.on("client_lobby_chat", (session, message) -> chat(session, message.path("text").asText()));
    lobby.on("client_lobby_kick", (session, message) -> kick(session, message.path("target_id").asInt()));
    lobby.on("client_lobby_ban", (session, message) ->
        ban(session, message.path("target_id").asInt(), message.path("reason").asText(null)));
    lobby.on("client_lobby_unban", (session, message) -> unban(session, message.path("target_id").asInt()));
    lobby.on("client_lobby_move", (session, message) ->
        move(session, message.path("target_id").asInt(), message.path("team").asInt()));
    lobby.on("client_lobby_start", (session, message) -> start(session));
    lobby.on("retry_client_lobby_game", (session, message) -> retry(session, message.path("game_id").asInt()));
    lobby.onDisconnect(session -> remove(session.getPlayerId(), null, null));
  }

  private synchronized void welcome(Session session) {
    if (session.getPlayerId() != 0) {
      lobbies.values().forEach(lobby -> session.send(gameInfo(lobby, GameStatus.OPEN, lobby.members.size())));
    }
  }

  private synchronized void create(Session session) {
    remove(session.getPlayerId(), null, null);
    Lobby lobby = new Lobby();
    lobby.id = nextId++;
    lobby.title = session.getLogin() + "'s game";
    lobby.host = session.getLogin();
    lobby.map = config.path("map").asText();
    lobby.maxPlayers = config.path("maxPlayers").asInt();
    lobbies.put(lobby.id, lobby);
    addMember(lobby, session);
  }

  private synchronized void join(Session session, int lobbyId) {
    Lobby lobby = lobbies.get(lobbyId);
    int playerId = session.getPlayerId();
    if (lobby == null) {
      if (launched.contains(lobbyId)) {
        session.send(new ClientLobbyKicked(lobbyId, "game_launched", null));
      } else {
        System.out.println("[lobby] no client lobby " + lobbyId + ": no answer");
      }
    } else if (lobby.bans.containsKey(playerId)) {
      session.send(new ClientLobbyKicked(lobbyId, "banned", lobby.bans.get(playerId).getReason()));
    } else if (lobby.members.containsKey(playerId)) {
      update(lobby);
    } else if (players(lobby).size() >= lobby.maxPlayers) {
      session.send(new ClientLobbyKicked(lobbyId, "lobby_full", null));
    } else {
      remove(playerId, null, null);
      addMember(lobby, session);
    }
  }

  private void addMember(Lobby lobby, Session session) {
    int color = 1;
    while (colorTaken(lobby, color)) {
      color++;
    }
    lobby.members.put(session.getPlayerId(), new Member(session.getPlayerId(), session.getLogin(),
        lobby.members.size() % 2 + 1, color, 1, null, false));
    update(lobby);
  }

  private boolean colorTaken(Lobby lobby, int color) {
    return lobby.members.values().stream().anyMatch(member -> member.getColor() == color);
  }

  /**
   * Takes the player out of their lobby, telling them the reason if there is one. A regular lobby
   * closes when its host leaves or it is empty.
   */
  private synchronized void remove(int playerId, String reason, String banReason) {
    Lobby lobby = lobbyOf(playerId);
    if (lobby == null) {
      return;
    }
    Member member = lobby.members.remove(playerId);
    if (reason != null) {
      server.lobby().send(playerId, new ClientLobbyKicked(lobby.id, reason, banReason));
    }
    if (lobby.vote != null && lobby.vote.targetId() == playerId) {
      endVote(lobby);
    }
    if (lobby.host != null && (lobby.members.isEmpty() || lobby.host.equals(member.getLogin()))) {
      lobbies.remove(lobby.id);
      lobby.members.keySet().forEach(other -> server.lobby().send(other, new ClientLobbyKicked(lobby.id, "autohost_disabled", null)));
      broadcast(gameInfo(lobby, GameStatus.CLOSED, 0));
    } else {
      update(lobby);
    }
  }

  private synchronized void option(Session session, String key, JsonNode value) {
    if ("decline_game_launch".equals(key)) {
      decline(session.getPlayerId(), value.asInt());
      return;
    }
    Lobby lobby = lobbyOf(session.getPlayerId());
    if (lobby == null) {
      return;
    }
    Member member = lobby.members.get(session.getPlayerId());
    switch (key) {
      case "color" -> member.setColor(value.asInt());
      case "faction" -> member.setFaction(value.asInt());
      case "cpu" -> member.setCpu(value.isNumber() ? value.asInt() : null);
      default -> {
        System.out.println("[lobby] unknown client lobby option " + key);
        return;
      }
    }
    sendInfo(lobby);
  }

  private synchronized void chat(Session session, String text) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    if (lobby != null) {
      toMembers(lobby, new ClientLobbyChat(lobby.id, session.getLogin(), text));
    }
  }

  private synchronized void kick(Session session, int targetId) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    if (lobby == null || !lobby.members.containsKey(targetId) || targetId == session.getPlayerId()) {
      return;
    }
    if (lobby.host != null) {
      if (isHost(lobby, session)) {
        remove(targetId, "kicked", null);
      }
      return;
    }
    if (lobby.vote == null) {
      long seconds = config.path("voteKickSeconds").asLong();
      Vote vote = new Vote(targetId, lobby.members.get(targetId).getLogin(), session.getLogin(), new HashSet<>(),
          System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds));
      lobby.vote = vote;
      CompletableFuture.delayedExecutor(seconds, TimeUnit.SECONDS).execute(() -> {
        synchronized (this) {
          if (lobby.vote == vote) {
            endVote(lobby);
          }
        }
      });
    } else if (lobby.vote.targetId() != targetId) {
      return;
    }
    lobby.vote.voters().add(session.getPlayerId());
    int required = Math.max(2, lobby.members.size() / 2 + 1);
    if (lobby.vote.voters().size() >= required) {
      remove(targetId, "vote_kicked", null);
      return;
    }
    ObjectNode state = LobbyProtocol.MAPPER.createObjectNode()
        .put("active", true)
        .put("target_id", targetId)
        .put("target_login", lobby.vote.targetLogin())
        .put("initiator_login", lobby.vote.initiator())
        .put("yes_count", lobby.vote.voters().size())
        .put("no_count", 0)
        .put("required", required)
        .put("remaining_ms", lobby.vote.endsAt() - System.currentTimeMillis())
        .put("vote_id", targetId + ":" + lobby.vote.initiator());
    lobby.vote.voters().forEach(state.putArray("voted_ids")::add);
    toMembers(lobby, new ClientLobbyChat(lobby.id, VOTE, state.toString()));
  }

  private void endVote(Lobby lobby) {
    lobby.vote = null;
    toMembers(lobby, new ClientLobbyChat(lobby.id, VOTE, "{\"active\":false}"));
  }

  private synchronized void ban(Session session, int targetId, String reason) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    Member target = lobby == null ? null : lobby.members.get(targetId);
    if (target != null && isHost(lobby, session) && targetId != session.getPlayerId()) {
      lobby.bans.put(targetId, new Ban(targetId, target.getLogin(), reason));
      remove(targetId, "banned", reason);
    }
  }

  private synchronized void unban(Session session, int targetId) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    if (lobby != null && isHost(lobby, session) && lobby.bans.remove(targetId) != null) {
      sendInfo(lobby);
    }
  }

  /**
   * Moves a member to a team; team 0 makes them an observer.
   */
  private synchronized void move(Session session, int targetId, int team) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    Member target = lobby == null ? null : lobby.members.get(targetId);
    if (target != null && isHost(lobby, session)) {
      target.setTeam(team);
      target.setObserver(team == 0);
      sendInfo(lobby);
    }
  }

  /**
   * Launches the lobby's game when its players have distinct colours. A regular lobby becomes the
   * game; an autohost lobby stays open for others and its game waits for its players.
   */
  private synchronized void start(Session session) {
    Lobby lobby = lobbyOf(session.getPlayerId());
    if (lobby == null || lobby.host != null && !isHost(lobby, session)) {
      return;
    }
    List<Member> players = players(lobby);
    if (players.isEmpty() || players.stream().map(Member::getColor).distinct().count() < players.size()) {
      toMembers(lobby, new ClientLobbyStartFailed(lobby.id));
      return;
    }
    boolean autohost = lobby.host == null;
    long timeout = config.path("connectTimeoutSeconds").asLong();
    Game game = new Game(autohost ? nextId++ : lobby.id, lobby.id, new LinkedHashMap<>(),
        System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout), new HashSet<>());
    for (Member member : lobby.members.values()) {
      List<String> args = List.of("/team", String.valueOf(member.getTeam()),
          "/players", String.valueOf(players.size()), "/startspot", String.valueOf(game.launches().size() + 1));
      GameLaunchResponse launch = new GameLaunchResponse(game.id(), "custom", "faf", lobby.map, member.getColor(),
          member.getTeam(), member.getFaction(), args,
          autohost ? Map.of("GAFAutolobbyConnectTimeout", String.valueOf(timeout)) : null);
      game.launches().put(member.getPlayerId(), launch);
      server.lobby().send(member.getPlayerId(), launch);
    }
    lobby.members.clear();
    lobby.vote = null;
    if (autohost) {
      games.put(game.id(), game);
      broadcast(gameInfo(lobby, GameStatus.OPEN, 0));
    } else {
      lobbies.remove(lobby.id);
      launched.add(lobby.id);
      broadcast(gameInfo(lobby, GameStatus.PLAYING, players.size()));
    }
  }

  /**
   * Sends the player's launch of an autohost game again while its connect timeout runs, else tells
   * them the game failed.
   */
  private synchronized void retry(Session session, int gameId) {
    Game game = games.get(gameId);
    if (game == null) {
      System.out.println("[lobby] no autohost game " + gameId);
      return;
    }
    GameLaunchResponse launch = game.launches().get(session.getPlayerId());
    long remaining = game.expiresAt() - System.currentTimeMillis();
    if (launch == null || remaining <= 0 || !game.declined().isEmpty()) {
      session.send(new ClientLobbyChat(game.lobbyId(), AUTOHOST,
          "{\"game_id\":" + gameId + ",\"failed\":true}"));
      return;
    }
    launch.setGameOptions(Map.of("GAFAutolobbyConnectTimeout", String.valueOf((remaining + 999) / 1000)));
    session.send(launch);
  }

  /**
   * A player declined to return to an autohost game: the other players hear which spot is gone.
   */
  private void decline(int playerId, int gameId) {
    Game game = games.get(gameId);
    if (game == null || !game.launches().containsKey(playerId) || !game.declined().add(playerId)) {
      return;
    }
    int spot = new ArrayList<>(game.launches().keySet()).indexOf(playerId) + 1;
    String text = "{\"game_id\":" + gameId + ",\"declined_spot\":" + spot + "}";
    game.launches().keySet().stream()
        .filter(other -> !game.declined().contains(other))
        .forEach(other -> server.lobby().send(other, new ClientLobbyChat(game.lobbyId(), AUTOHOST, text)));
  }

  private Lobby lobbyOf(int playerId) {
    return lobbies.values().stream().filter(lobby -> lobby.members.containsKey(playerId)).findFirst().orElse(null);
  }

  private boolean isHost(Lobby lobby, Session session) {
    return session.getLogin().equals(lobby.host);
  }

  private List<Member> players(Lobby lobby) {
    return lobby.members.values().stream().filter(member -> !member.isObserver()).toList();
  }

  private void update(Lobby lobby) {
    sendInfo(lobby);
    broadcast(gameInfo(lobby, GameStatus.OPEN, lobby.members.size()));
  }

  private void sendInfo(Lobby lobby) {
    toMembers(lobby, new ClientLobbyInfo(lobby.id, lobby.title, lobby.host, lobby.map,
        List.copyOf(lobby.members.values()), List.copyOf(lobby.bans.values())));
  }

  private GameInfo gameInfo(Lobby lobby, GameStatus state, int players) {
    return new GameInfo(lobby.id, lobby.title, lobby.host, lobby.map, state, players, lobby.maxPlayers);
  }

  private void toMembers(Lobby lobby, Object message) {
    lobby.members.keySet().forEach(playerId -> server.lobby().send(playerId, message));
  }

  private void broadcast(Object message) {
    server.lobby().sessions().forEach(session -> session.send(message));
  }
}

package com.calritra.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

/**
 * Stand-in for the game's servers, which this project cannot have: the lobby server (TCP, one JSON
 * object per line) and the HTTP API. It answers the client by simple in-memory rules from a data file,
 * prints every command it receives, and sends every JSON line typed on its standard input to all
 * connected clients.
 * <p>
 * Usage: {@code ServerStandIn [data file] [lobby port] [api port]}, by default
 * {@code server-data.json}, 8001 and 8010, on 127.0.0.1.
 */
public class ServerStandIn implements Closeable {

  private final ObjectNode data;
  private final LobbyServer lobby;
  private final ApiServer api;
  private final JsonApi jsonApi;
  private final Map<Integer, String> tokens = new ConcurrentHashMap<>();

  /**
   * Starts the servers on 127.0.0.1; port 0 picks a free one.
   */
  public ServerStandIn(ObjectNode data, int lobbyPort, int apiPort) throws IOException {
    this.data = data;
    lobby = new LobbyServer(lobbyPort);
    new LoginRules(this).register(lobby);
    api = new ApiServer(this, apiPort);
    jsonApi = new JsonApi(data);
    jsonApi.register(api);
    new ProfileRules(this).register(api);
    new AvatarRules(this).register(api);

    new ClientLobbyRules(this).register(lobby);

    new PartyRules(this).register(lobby);

    lobby.start();
  }

  public static ServerStandIn start(Path dataFile, int lobbyPort, int apiPort) throws IOException {
    return new ServerStandIn((ObjectNode) new ObjectMapper().readTree(dataFile.toFile()), lobbyPort, apiPort);
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    Path dataFile = Path.of(args.length > 0 ? args[0] : "server-data.json");
    int lobbyPort = args.length > 1 ? Integer.parseInt(args[1]) : 8001;
    int apiPort = args.length > 2 ? Integer.parseInt(args[2]) : 8010;
    ServerStandIn server = start(dataFile, lobbyPort, apiPort);
    System.out.println("Server stand-in: lobby on 127.0.0.1:" + server.lobby().port()
        + ", API on 127.0.0.1:" + server.api().port()
        + ", data from " + dataFile.toAbsolutePath());
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = input.readLine()) != null) {
      if (!line.isBlank()) {
        int count = server.lobby().broadcast(line.trim());
        System.out.println("[stdin] sent to " + count + " client(s)");
      }
    }
    // Without standard input the stand-in serves on until it is stopped.
    Thread.currentThread().join();
  }

  public LobbyServer lobby() {
    return lobby;
  }

  public ApiServer api() {
    return api;
  }

  public JsonApi jsonApi() {
    return jsonApi;
  }

  public ObjectNode data() {
    return data;
  }

  /**
   * The data file's player with this login, ignoring case.
   */
  public Optional<JsonNode> playerByLogin(String login) {
    return StreamSupport.stream(data.path("players").spliterator(), false)
        .filter(player -> player.path("login").asText().equalsIgnoreCase(login))
        .findFirst();
  }

  public Optional<JsonNode> playerById(int id) {
    return StreamSupport.stream(data.path("players").spliterator(), false)
        .filter(player -> player.path("id").asInt() == id)
        .findFirst();
  }

  /**
   * A player's API token, the same for each login of that player while the stand-in runs.
   */
  public String tokenFor(int playerId) {
    return tokens.computeIfAbsent(playerId, id -> "token-" + id + "-" + UUID.randomUUID());
  }

  /**
   * The player of a token, or null for an unknown one.
   */
  public Integer playerOfToken(String token) {
    return tokens.entrySet().stream()
        .filter(entry -> entry.getValue().equals(token))
        .map(Map.Entry::getKey)
        .findFirst()
        .orElse(null);
  }

  @Override
  public void close() throws IOException {
    lobby.close();
    api.close();
  }
}

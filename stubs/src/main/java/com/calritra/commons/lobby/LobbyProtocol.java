package com.calritra.commons.lobby;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the lobby protocol's one JSON form.
 * Each message is one JSON object on one line, with snake_case fields; its {@code command} field
 * names the message.
 */
public final class LobbyProtocol {

  public static final ObjectMapper MAPPER = new ObjectMapper()
      .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  private static final Map<String, Class<?>> TYPES = Map.ofEntries(
      Map.entry("welcome", Welcome.class),
      Map.entry("notice", Notice.class),
      Map.entry("player_info", PlayerInfo.class),
      Map.entry("game_info", GameInfo.class),
      Map.entry("game_launch", GameLaunchResponse.class),
      Map.entry("client_lobby_info", ClientLobbyInfo.class),
      Map.entry("client_lobby_chat", ClientLobbyChat.class),
      Map.entry("client_lobby_kicked", ClientLobbyKicked.class),
      Map.entry("client_lobby_start_failed", ClientLobbyStartFailed.class),
      Map.entry("party_info", PartyInfo.class),
      Map.entry("party_invite", PartyInvite.class),
      Map.entry("party_kick", PartyKick.class),
      Map.entry("party_chat", PartyChat.class),
      Map.entry("matchmaker_info", MatchmakerInfo.class),
      Map.entry("search_info", SearchInfo.class),
      Map.entry("match_found", MatchmakerMatchFoundResponse.class),
      Map.entry("match_cancelled", MatchmakerMatchCancelledResponse.class));

  private LobbyProtocol() {
  }

  /**
   * The message of a line; empty for a command this library does not know.
   */
  public static Optional<Object> decode(String line) throws JsonProcessingException {
    JsonNode node = MAPPER.readTree(line);
    Class<?> type = TYPES.get(node.path("command").asText());
    return type == null ? Optional.empty() : Optional.of(MAPPER.treeToValue(node, type));
  }

  /**
   * A message object, or a map that already holds its {@code command}, as one line.
   */
  public static String encode(Object message) {
    ObjectNode node = MAPPER.valueToTree(message);
    TYPES.forEach((command, type) -> {
      if (type == message.getClass()) {
        node.put("command", command);
      }
    });
    return node.toString();
  }
}

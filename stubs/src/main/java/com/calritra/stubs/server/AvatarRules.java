package com.calritra.stubs.server;

import com.calritra.stubs.server.ApiServer.Refused;
import com.calritra.stubs.server.ApiServer.Request;
import com.calritra.stubs.server.ApiServer.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

/**
 * Part of the server stand-in: the API's avatar rules. The data file's {@code avatars} (with their
 * PNG image in base64 under {@code image}) and {@code avatarAssignments} are read through the
 * generic JSON:API reads; an avatar's {@code assignments} are kept in step with the assignments.
 * Writes change the data in memory: assignments are created, deleted and selected (one selected per
 * player), avatars renamed (PATCH of the tooltip), uploaded and re-uploaded (multipart parts
 * {@code file} and {@code metadata}; the image is kept in memory and served at the avatar's
 * {@code url}) and deleted. Every write but selecting one's own assignment needs the player's
 * permission {@code ADMIN_AVATAR}, else 403.
 */
class AvatarRules {

  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
  private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

  private final ServerStandIn server;
  private final JsonApi jsonApi;
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private final Map<String, Integer> lastIds = new HashMap<>();

  AvatarRules(ServerStandIn server) {
    this.server = server;
    this.jsonApi = server.jsonApi();
    for (JsonNode avatar : avatars()) {
      String id = avatar.path("id").asText();
      images.put(id, Base64.getDecoder().decode(((ObjectNode) avatar).remove("image").asText()));
      ((ObjectNode) avatar).put("url", url(id));
    }
    linkAssignments();
  }

  void register(ApiServer api) {
    api.onPublic("GET", "/avatars/{id}\\.png", request -> images.containsKey(request.param("id"))
        ? new Response(200, "image/png", images.get(request.param("id")), Map.of())
        : Response.error(404, "not_found"));
    api.on("POST", "/data/avatarAssignment", request -> {
      requireAdmin(request);
      JsonNode relationships = request.json().path("data").path("relationships");
      String avatarId = relationships.path("avatar").path("data").path("id").asText();
      String playerId = relationships.path("player").path("data").path("id").asText();
      if (jsonApi.find("avatar", avatarId).isEmpty() || jsonApi.find("player", playerId).isEmpty()) {
        throw new Refused(422, "unknown_avatar_or_player");
      }
      if (assignments().stream().anyMatch(assignment -> linked(assignment, "avatar").equals(avatarId)
          && linked(assignment, "player").equals(playerId))) {
        throw new Refused(409, "already_assigned");
      }
      ObjectNode assignment = ApiServer.MAPPER.createObjectNode().put("id", nextId("avatarAssignment"))
          .put("selected", false);
      assignment.set("avatar", JsonApi.identifier("avatar", avatarId));
      assignment.set("player", JsonApi.identifier("player", playerId));
      jsonApi.collection("avatarAssignment").add(assignment);
      linkAssignments();
      return Response.json(201, jsonApi.document("avatarAssignment", List.of(assignment), null, false));
    });
    api.on("DELETE", "/data/avatarAssignment/{id}", request -> {
      requireAdmin(request);
      remove("avatarAssignment", found("avatarAssignment", request.param("id")));
      linkAssignments();
      return noContent();
    });
    api.on("PATCH", "/data/avatarAssignment/{id}", request -> {
      ObjectNode assignment = found("avatarAssignment", request.param("id"));
      String playerId = linked(assignment, "player");
      if (!playerId.equals(String.valueOf(request.playerId()))) {
        requireAdmin(request);
      }
      if (request.json().path("data").path("attributes").path("selected").asBoolean()) {
        assignments().stream().filter(other -> linked(other, "player").equals(playerId))
            .forEach(other -> other.put("selected", false));
        assignment.put("selected", true);
      }
      return noContent();
    });
    api.on("PATCH", "/data/avatar/{id}", request -> {
      requireAdmin(request);
      JsonNode tooltip = request.json().path("data").path("attributes").path("tooltip");
      found("avatar", request.param("id")).put("tooltip", requireName(tooltip.asText()));
      return noContent();
    });
    api.on("POST", "/avatars/upload", request -> {
      requireAdmin(request);
      Map<String, byte[]> parts = parts(request);
      String name = requireName(metadataName(parts));
      String id = nextId("avatar");
      images.put(id, requireImage(parts));
      ObjectNode avatar = ApiServer.MAPPER.createObjectNode().put("id", id).put("tooltip", name).put("url", url(id));
      jsonApi.collection("avatar").add(avatar);
      linkAssignments();
      return Response.json(201, jsonApi.document("avatar", List.of(avatar), null, false));
    });
    api.on("POST", "/avatars/{id}/upload", request -> {
      requireAdmin(request);
      ObjectNode avatar = found("avatar", request.param("id"));
      Map<String, byte[]> parts = parts(request);
      images.put(request.param("id"), requireImage(parts));
      String name = metadataName(parts);
      if (!name.isBlank()) {
        avatar.put("tooltip", name);
      }
      return Response.ok(jsonApi.document("avatar", List.of(avatar), null, false));
    });
    api.on("DELETE", "/avatars/{id}", request -> {
      requireAdmin(request);
      ObjectNode avatar = found("avatar", request.param("id"));
      assignments().stream().filter(assignment -> linked(assignment, "avatar").equals(request.param("id")))
          .forEach(assignment -> remove("avatarAssignment", assignment));
      remove("avatar", avatar);
      images.remove(request.param("id"));
      return noContent();
    });
  }

  private String url(String id) {
    return "http://127.0.0.1:" + server.api().port() + "/avatars/" + id + ".png";
  }

  private void requireAdmin(Request request) {
    boolean allowed = server.playerById(request.playerId())
        .map(player -> StreamSupport.stream(player.path("permissions").spliterator(), false)
            .anyMatch(permission -> permission.asText().equals("ADMIN_AVATAR")))
        .orElse(false);
    if (!allowed) {
      throw new Refused(403, "forbidden");
    }
  }

  private static String requireName(String name) {
    if (name.isBlank()) {
      throw new Refused(422, "name_missing");
    }
    return name.trim();
  }

  private static byte[] requireImage(Map<String, byte[]> parts) {
    byte[] file = parts.get("file");
    if (file == null || file.length < 8 || file[1] != 'P' || file[2] != 'N' || file[3] != 'G') {
      throw new Refused(422, "not_a_png_image");
    }
    return file;
  }

  private static String metadataName(Map<String, byte[]> parts) throws IOException {
    byte[] metadata = parts.get("metadata");
    return metadata == null ? "" : ApiServer.MAPPER.readTree(metadata).path("name").asText();
  }

  /** The parts of a multipart/form-data body by name. */
  private static Map<String, byte[]> parts(Request request) {
    Matcher boundary = BOUNDARY.matcher(String.valueOf(request.contentType()));
    if (!boundary.find()) {
      throw new Refused(400, "not_multipart");
    }
    // ISO-8859-1 maps each byte to one char and back, so binary parts survive the split.
    String body = new String(request.body(), StandardCharsets.ISO_8859_1);
    Map<String, byte[]> parts = new HashMap<>();
    for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
      int headerEnd = part.indexOf("\r\n\r\n");
      Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
      if (name.find() && part.endsWith("\r\n")) {
        parts.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return parts;
  }

  private static Response noContent() {
    return new Response(204, "application/json", new byte[0], Map.of());
  }

  private List<JsonNode> avatars() {
    return StreamSupport.stream(jsonApi.collection("avatar").spliterator(), false).toList();
  }

  private List<ObjectNode> assignments() {
    return StreamSupport.stream(jsonApi.collection("avatarAssignment").spliterator(), false)
        .map(ObjectNode.class::cast).toList();
  }

  /** Each avatar's assignments, as identifiers of the assignments that point at it. */
  private void linkAssignments() {
    for (JsonNode avatar : avatars()) {
      ArrayNode linked = ((ObjectNode) avatar).putArray("assignments");
      assignments().stream().filter(assignment -> linked(assignment, "avatar").equals(avatar.path("id").asText()))
          .forEach(assignment -> linked.add(JsonApi.identifier("avatarAssignment", assignment.path("id").asText())));
    }
  }

  private static String linked(JsonNode record, String relationship) {
    return record.path(relationship).path("id").asText();
  }

  private ObjectNode found(String type, String id) {
    return jsonApi.find(type, id).orElseThrow(() -> new Refused(404, "not_found"));
  }

  private void remove(String type, JsonNode record) {
    ArrayNode collection = jsonApi.collection(type);
    for (int i = 0; i < collection.size(); i++) {
      if (collection.get(i) == record) {
        collection.remove(i);
        return;
      }
    }
  }

  /** A new id, above every id the type had, so a deleted id is never given again. */
  private String nextId(String type) {
    int next = 1 + lastIds.computeIfAbsent(type, unused -> StreamSupport.stream(
        jsonApi.collection(type).spliterator(), false).mapToInt(record -> record.path("id").asInt()).max().orElse(0));
    lastIds.put(type, next);
    return String.valueOf(next);
  }
}

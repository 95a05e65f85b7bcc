package com.calritra.stubs.server;

import com.calritra.stubs.server.ApiServer.Refused;
import com.calritra.stubs.server.ApiServer.Request;
import com.calritra.stubs.server.ApiServer.Response;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

/**
 * Part of the server stand-in: the API's player endpoints (permissions, profile, statistics,
 * detailed report, match pages), the clans and their invitations, and the map previews (a blank
 * image for any map). Data from the data file's {@code profiles}, {@code statistics},
 * {@code reports}, {@code matches} (by player id), {@code clans} and {@code clanInvitations}; a
 * player's clan is the tag in his {@code clan} field. Clan writes change the data in memory.
 */
class ProfileRules {

  private static final int PAGE_SIZE = 10;
  private static final ObjectNode EMPTY_STATISTICS = (ObjectNode) ApiServer.MAPPER.createObjectNode()
      .<ObjectNode>set("queues", ApiServer.MAPPER.createArrayNode())
      .<ObjectNode>set("factions", ApiServer.MAPPER.createArrayNode())
      .set("maps", ApiServer.MAPPER.createArrayNode());

  private final ServerStandIn server;
  private final ObjectNode data;

  ProfileRules(ServerStandIn server) {
    this.server = server;
    this.data = server.data();
  }

  void register(ApiServer api) throws IOException {
    api.on("GET", "/me", request -> Response.ok(object().put("id", request.playerId())
        .put("login", player(request.playerId()).path("login").asText())
        .set("permissions", player(request.playerId()).path("permissions"))));
    api.on("GET", "/players/{id}/profile", this::profile);
    api.on("GET", "/players/{id}/statistics", request -> Response.ok(
        stored("statistics", request).isMissingNode() ? EMPTY_STATISTICS : stored("statistics", request)));
    api.on("GET", "/players/{id}/report", request -> stored("reports", request).isMissingNode()
        ? Response.error(404, "not_found") : Response.ok(stored("reports", request)));
    api.on("GET", "/players/{id}/matches", request -> {
      List<JsonNode> matches = StreamSupport.stream(stored("matches", request).spliterator(), false).toList();
      int page = Integer.parseInt(request.query().getOrDefault("page", "1"));
      ArrayNode slice = object().putArray("matches");
      matches.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(slice::add);
      return Response.ok(object().put("pages", (matches.size() + PAGE_SIZE - 1) / PAGE_SIZE).set("matches", slice));
    });
    api.on("POST", "/clans", request -> {
      ObjectNode viewer = player(request.playerId());
      if (viewer.hasNonNull("clan")) {
        throw new Refused(409, "already_in_clan");
      }
      ObjectNode clan = object().put("id", 1 + ids(data.withArray("clans")));
      write(clan, request.json());
      clan.put("leaderId", request.playerId());
      data.withArray("clans").add(clan);
      viewer.put("clan", clan.path("tag").asText());
      return Response.json(201, clan);
    });
    api.on("POST", "/clans/{id}/edit", request -> {
      ObjectNode clan = led(request);
      String oldTag = clan.path("tag").asText();
      write(clan, request.json());
      members(oldTag).forEach(member -> member.put("clan", clan.path("tag").asText()));
      return Response.ok(clan);
    });
    api.on("POST", "/clans/{id}/invitations", request -> {
      ObjectNode clan = led(request);
      ObjectNode recipient = (ObjectNode) server.playerByLogin(request.json().path("login").asText())
          .orElseThrow(() -> new Refused(404, "player_not_found"));
      if (recipient.hasNonNull("clan")) {
        throw new Refused(409, "already_in_clan");
      }
      if (invitations().anyMatch(invitation -> pending(invitation) && invitation.path("clanId").asInt() == clan.path("id").asInt()
          && invitation.path("recipientId").asInt() == recipient.path("id").asInt())) {
        throw new Refused(409, "invite_exists");
      }
      Instant now = Instant.now();
      ObjectNode invitation = object().put("id", String.valueOf(1 + ids(data.withArray("clanInvitations"))))
          .put("clanId", clan.path("id").asInt()).put("inviterId", request.playerId())
          .put("recipientId", recipient.path("id").asInt()).put("status", "pending")
          .put("createdAt", now.toString()).put("expiresAt", now.plus(Duration.ofDays(7)).toString());
      data.withArray("clanInvitations").add(invitation);
      return Response.json(201, invitation(invitation));
    });
    api.on("POST", "/clans/{id}/leave", request -> {
      ObjectNode clan = clan(request);
      if (!clan.path("tag").asText().equals(player(request.playerId()).path("clan").asText())) {
        throw new Refused(403, "not_member");
      }
      if (clan.path("leaderId").asInt() == request.playerId()) {
        throw new Refused(409, "leader_cannot_leave");
      }
      player(request.playerId()).remove("clan");
      return Response.ok(clan);
    });
    api.on("POST", "/clans/{id}/remove", request -> {
      ObjectNode clan = led(request);
      member(clan, request).remove("clan");
      return Response.ok(clan);
    });
    api.on("POST", "/clans/{id}/transfer", request -> {
      ObjectNode clan = led(request);
      clan.put("leaderId", member(clan, request).path("id").asInt());
      return Response.ok(clan);
    });
    api.on("POST", "/clans/{id}/disband", request -> {
      ObjectNode clan = led(request);
      members(clan.path("tag").asText()).forEach(member -> member.remove("clan"));
      data.withArray("clans").removeIf(other -> other == clan);
      data.withArray("clanInvitations").removeIf(invitation -> invitation.path("clanId").asInt() == clan.path("id").asInt());
      return Response.ok(clan);
    });
    api.on("GET", "/clans/{id}/invitations", request -> {
      ObjectNode clan = led(request);
      ObjectNode inbox = object().put("schema", 1);
      ArrayNode open = inbox.putArray("invitations");
      ArrayNode responses = inbox.putArray("responses");
      invitations().filter(invitation -> invitation.path("clanId").asInt() == clan.path("id").asInt())
          .forEach(invitation -> {
            if (pending(invitation)) {
              open.add(invitation(invitation));
            } else if (!invitation.path("status").asText().equals("revoked")) {
              responses.add(invitation(invitation).put("status", invitation.path("status").asText())
                  .put("respondedAt", invitation.path("respondedAt").asText()));
            }
          });
      return Response.ok(inbox);
    });
    api.on("GET", "/clan-invitations", request -> {
      ObjectNode inbox = object().put("schema", 1);
      ArrayNode received = inbox.putArray("invitations");
      invitations().filter(invitation -> pending(invitation) && invitation.path("recipientId").asInt() == request.playerId())
          .forEach(invitation -> received.add(invitation(invitation)));
      return Response.ok(inbox);
    });
    api.on("POST", "/clan-invitations/{id}/response", request -> {
      ObjectNode invitation = openInvitation(request);
      if (invitation.path("recipientId").asInt() != request.playerId()) {
        throw new Refused(404, "invitation_not_found");
      }
      ObjectNode clan = clanById(invitation.path("clanId").asInt());
      boolean accept = request.json().path("accept").asBoolean();
      if (accept && player(request.playerId()).hasNonNull("clan")) {
        throw new Refused(409, "already_in_clan");
      }
      if (accept) {
        player(request.playerId()).put("clan", clan.path("tag").asText());
      }
      invitation.put("status", accept ? "accepted" : "declined").put("respondedAt", Instant.now().toString());
      return Response.ok(object().put("status", invitation.path("status").asText()).put("clanId", clan.path("id").asInt()));
    });
    api.on("DELETE", "/clan-invitations/{id}", request -> {
      ObjectNode invitation = openInvitation(request);
      if (clanById(invitation.path("clanId").asInt()).path("leaderId").asInt() != request.playerId()) {
        throw new Refused(403, "not_leader");
      }
      invitation.put("status", "revoked");
      return Response.ok(object().put("id", invitation.path("id").asText()).put("status", "revoked"));
    });
    byte[] preview = blankPng();
    api.onPublic("GET", "/maps/previews/{size}/{file}",
        request -> new Response(200, "image/png", preview, Map.of()));
  }

  private Response profile(Request request) {
    int id = Integer.parseInt(request.param("id"));
    ObjectNode player = player(id);
    JsonNode stored = data.path("profiles").path(String.valueOf(id));
    ObjectNode profile = object().put("playerId", id).put("ownProfile", id == request.playerId());
    profile.set("createdAt", stored.path("createdAt"));
    profile.put("totalGames", stored.path("totalGames").asLong());
    profile.set("lastGameAt", stored.path("lastGameAt"));
    profile.set("performance", stored.has("performance") ? stored.path("performance")
        : object().putNull("rating").put("games", 0).set("history", object().putArray("history")));
    if (player.hasNonNull("clan")) {
      JsonNode clan = clanByTag(player.path("clan").asText());
      ObjectNode shown = profile.putObject("clan").put("id", clan.path("id").asInt()).put("tag", clan.path("tag").asText())
          .put("name", clan.path("name").asText()).put("description", clan.path("description").asText(""))
          .put("leaderId", clan.path("leaderId").asInt())
          .put("canManage", clan.path("leaderId").asInt() == request.playerId())
          .put("canLeave", clan.path("leaderId").asInt() != request.playerId()
              && player(request.playerId()).path("clan").asText().equals(clan.path("tag").asText()));
      ArrayNode members = shown.putArray("members");
      members(clan.path("tag").asText()).forEach(member -> members.add(object()
          .put("playerId", member.path("id").asInt()).put("login", member.path("login").asText())));
    }
    return Response.ok(profile);
  }

  /** A player's entry of a per-player section of the data file ("reports", "matches", …). */
  private JsonNode stored(String section, Request request) {
    player(Integer.parseInt(request.param("id")));
    return data.path(section).path(request.param("id"));
  }

  /** Sets a clan's name, tag and description from a request body, refusing invalid or taken ones. */
  private void write(ObjectNode clan, JsonNode draft) {
    String name = draft.path("name").asText("").trim();
    String tag = draft.path("tag").asText("").trim();
    if (name.length() < 3 || name.length() > 40) {
      throw new Refused(400, "invalid_name");
    }
    if (!tag.matches("[A-Za-z0-9]{1,3}")) {
      throw new Refused(400, "invalid_tag");
    }
    for (JsonNode other : data.withArray("clans")) {
      if (other != clan && other.path("name").asText().equalsIgnoreCase(name)) {
        throw new Refused(409, "name_taken");
      }
      if (other != clan && other.path("tag").asText().equalsIgnoreCase(tag)) {
        throw new Refused(409, "tag_taken");
      }
    }
    clan.put("name", name).put("tag", tag).put("description", draft.path("description").asText(""));
  }

  private ObjectNode clan(Request request) {
    return clanById(Integer.parseInt(request.param("id")));
  }

  /** The clan of the request, refused unless the requesting player leads it. */
  private ObjectNode led(Request request) {
    ObjectNode clan = clan(request);
    if (clan.path("leaderId").asInt() != request.playerId()) {
      throw new Refused(403, "not_leader");
    }
    return clan;
  }

  /** The member named by the body's playerId, other than the leader. */
  private ObjectNode member(ObjectNode clan, Request request) throws IOException {
    int id = request.json().path("playerId").asInt();
    if (id == clan.path("leaderId").asInt()) {
      throw new Refused(403, "forbidden");
    }
    return members(clan.path("tag").asText()).stream().filter(member -> member.path("id").asInt() == id)
        .findFirst().orElseThrow(() -> new Refused(404, "not_member"));
  }

  private ObjectNode clanById(int id) {
    return (ObjectNode) StreamSupport.stream(data.withArray("clans").spliterator(), false)
        .filter(clan -> clan.path("id").asInt() == id).findFirst()
        .orElseThrow(() -> new Refused(404, "clan_not_found"));
  }

  private JsonNode clanByTag(String tag) {
    return StreamSupport.stream(data.withArray("clans").spliterator(), false)
        .filter(clan -> clan.path("tag").asText().equals(tag)).findFirst().orElse(object().put("tag", tag).put("name", tag));
  }

  private List<ObjectNode> members(String tag) {
    return StreamSupport.stream(data.withArray("players").spliterator(), false)
        .filter(player -> player.path("clan").asText().equals(tag))
        .map(ObjectNode.class::cast).toList();
  }

  private Stream<ObjectNode> invitations() {
    return StreamSupport.stream(data.withArray("clanInvitations").spliterator(), false).map(ObjectNode.class::cast);
  }

  private static boolean pending(JsonNode invitation) {
    return invitation.path("status").asText().equals("pending");
  }

  private ObjectNode openInvitation(Request request) {
    return invitations().filter(invitation -> pending(invitation) && invitation.path("id").asText().equals(request.param("id")))
        .findFirst().orElseThrow(() -> new Refused(404, "invitation_not_found"));
  }

  /** An invitation as the client reads it, with its clan and players. */
  private ObjectNode invitation(JsonNode invitation) {
    JsonNode clan = clanById(invitation.path("clanId").asInt());
    ObjectNode shown = object().put("id", invitation.path("id").asText());
    shown.putObject("clan").put("id", clan.path("id").asInt()).put("tag", clan.path("tag").asText())
        .put("name", clan.path("name").asText());
    for (String role : List.of("inviter", "recipient")) {
      JsonNode player = player(invitation.path(role + "Id").asInt());
      shown.putObject(role).put("id", player.path("id").asInt()).put("login", player.path("login").asText());
    }
    return shown.put("createdAt", invitation.path("createdAt").asText())
        .put("expiresAt", invitation.path("expiresAt").asText());
  }

  private ObjectNode player(int id) {
    return (ObjectNode) server.playerById(id).orElseThrow(() -> new Refused(404, "player_not_found"));
  }

  private static int ids(ArrayNode records) {
    return StreamSupport.stream(records.spliterator(), false).mapToInt(record -> record.path("id").asInt()).max().orElse(0);
  }

  private static ObjectNode object() {
    return ApiServer.MAPPER.createObjectNode();
  }

  private static byte[] blankPng() throws IOException {
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.setColor(new Color(0x4a5266));
    graphics.fillRect(0, 0, 64, 64);
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }
}

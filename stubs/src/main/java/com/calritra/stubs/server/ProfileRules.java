package com.calritra.stubs.server;

/**
 * Part of the server stand-in: the API's player endpoints: the logged-in player's permissions.
 */
class ProfileRules {

  private final ServerStandIn server;

  ProfileRules(ServerStandIn server) {
    this.server = server;
  }

  void register(ApiServer api) {
    api.on("GET", "/me", request -> {
      var player = server.playerById(request.playerId()).orElseThrow();
      return ApiServer.Response.ok(ApiServer.MAPPER.createObjectNode()
          .put("id", player.path("id").asInt())
          .put("login", player.path("login").asText())
          .set("permissions", player.path("permissions")));
    });
  }
}

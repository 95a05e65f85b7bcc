package com.calritra.commons.lobby;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the state of a client lobby, sent to
 * its members. A lobby without host is an autohost lobby. Its host sees the players it banned.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientLobbyInfo {
  private int id;
  private String title;
  private String host;
  private String map;
  private List<Member> members = List.of();
  private List<Ban> banned = List.of();

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Member {
    private int playerId;
    private String login;
    private int team;
    private int color;
    private int faction;
    private Integer cpu;
    private boolean observer;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Ban {
    private int playerId;
    private String login;
    private String reason;
  }
}

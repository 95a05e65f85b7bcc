package com.calritra.commons.lobby;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the matchmaker's queues.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MatchmakerInfo {
  private List<Queue> queues = List.of();

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  public static class Queue {
    private String queueName;
    private int teamSize;
  }
}

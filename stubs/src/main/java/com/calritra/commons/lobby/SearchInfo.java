package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: whether the client searches in a
 * queue ({@code state} "start" or "stop").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SearchInfo {
  private String queueName;
  private String state;
}

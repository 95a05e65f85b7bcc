package com.calritra.commons.lobby;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: the answer to a login.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Welcome {
  private int id;
  private String login;
  private String token;
  private List<Integer> foes = List.of();
}

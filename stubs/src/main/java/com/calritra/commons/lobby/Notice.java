package com.calritra.commons.lobby;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons.lobby: a message from the server to the
 * user; {@code style} "error" refuses a pending login.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Notice {
  private String style;
  private String text;
}

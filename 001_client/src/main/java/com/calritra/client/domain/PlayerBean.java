package com.calritra.client.domain;

import com.calritra.client.player.SocialStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A player the client knows. Two beans of the same player id are equal.
 */
@Getter
@Setter
@NoArgsConstructor
public class PlayerBean {
  private Integer id;
  private String username;
  private String clan;
  private SocialStatus socialStatus = SocialStatus.OTHER;
  /** Ratings by leaderboard name, e.g. "global". */
  private Map<String, LeaderboardRatingBean> leaderboardRatings = new HashMap<>();

  public PlayerBean(Integer id, String username) {
    this.id = id;
    this.username = username;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PlayerBean player && id != null && id.equals(player.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return username;
  }
}

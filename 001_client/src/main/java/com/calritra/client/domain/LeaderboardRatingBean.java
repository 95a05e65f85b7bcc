package com.calritra.client.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A player's rating in one leaderboard (e.g. "global"): the TrueSkill mean and deviation.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LeaderboardRatingBean {
  private double mean;
  private double deviation;
}

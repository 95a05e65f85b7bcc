package com.calritra.client.util;

import lombok.experimental.UtilityClass;

/**
 * The rating shown for a TrueSkill mean and deviation: mean minus three deviations, rounded.
 */
@UtilityClass
public class RatingUtil {

  public int getRating(double mean, double deviation) {
    return (int) Math.round(mean - 3 * deviation);
  }
}

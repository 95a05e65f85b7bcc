/*
 * Strips localization tags from description text before it is shown.
 */
package com.calritra.client.fa;

import lombok.experimental.UtilityClass;

@UtilityClass
public class FaStrings {
  public String removeLocalizationTag(String description) {
    // The lazy match ends each tag at its first closing bracket, so "<LOC a>Hi" becomes "Hi".
    return description.replaceAll("<LOC .*?>", "");
  }
}

package com.calritra.client.preferences;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The user's preferences, stored as JSON in the profile directory.
 */
@Data
public class Preferences {

  private DataPrefs data = new DataPrefs();
  private ForgedAlliancePrefs forgedAlliance = new ForgedAlliancePrefs();
  private LastGamePrefs lastGame = new LastGamePrefs();
  private ChatPrefs chat = new ChatPrefs();

  /** The profile directory: {@code faf.preferencesDir}, else {@code GapForever} under ~/.config. */
  static Path directory() {
    return Path.of(System.getProperty("faf.preferencesDir", System.getProperty("user.home") + "/.config/GapForever"));
  }

  @Data
  public static class DataPrefs {
    private Path baseDataDirectory = Preferences.directory().resolve("data");
  }

  @Data
  public static class ChatPrefs {
    private boolean useVirtualChat;
    private List<String> localMuteList = new ArrayList<>();
  }
}

package com.calritra.client.preferences;

import java.nio.file.Path;

import lombok.Data;

/**
 * How the game is started: its executable, its preferences file and whether the Gap Engine is used.
 */
@Data
public class ForgedAlliancePrefs {
  private Path executable;
  private Path preferencesFile = Preferences.directory().resolve("game.prefs");
  private boolean gapEngineForGames;
  private boolean gapEngineForReplays;
}

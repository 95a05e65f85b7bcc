package com.calritra.client.preferences;

import java.nio.file.Path;

import lombok.Data;

/**
 * How the game is started: its executable and whether the Gap Engine is used.
 */
@Data
public class ForgedAlliancePrefs {
  private Path executable;
  private boolean gapEngineForGames;
  private boolean gapEngineForReplays;
}

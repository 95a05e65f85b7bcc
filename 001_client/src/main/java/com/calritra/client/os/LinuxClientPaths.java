package com.calritra.client.os;

import java.nio.file.Path;

/**
 * The profile directory on Linux: the system property {@code faf.preferencesDir} when given, else
 * {@code GapForever} in the user's XDG config directory.
 */
public record LinuxClientPaths(Path preferences) {

  private static LinuxClientPaths current;

  public static void configure() {
    String configured = System.getProperty("faf.preferencesDir");
    Path preferences;
    if (configured != null && !configured.isBlank()) {
      preferences = Path.of(configured);
    } else {
      String xdgConfig = System.getenv("XDG_CONFIG_HOME");
      Path configHome = xdgConfig == null || xdgConfig.isBlank()
          ? Path.of(System.getProperty("user.home"), ".config")
          : Path.of(xdgConfig);
      preferences = configHome.resolve("GapForever");
      System.setProperty("faf.preferencesDir", preferences.toString());
    }
    current = new LinuxClientPaths(preferences.toAbsolutePath());
  }

  public static LinuxClientPaths current() {
    return current;
  }
}

/*
 * Reads the preferences once, while the service is built, into one Preferences object that callers
 * read and change in place, and writes that same object back as indented JSON whenever store runs.
 * A missing or unreadable file gives default Preferences, so building the service does not fail on
 * bad input.
 */
package com.calritra.client.preferences;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Loads the preferences from {@code client.prefs} in the profile directory and stores them there.
 */
@Slf4j
@Service
public class PreferencesService {

  /**
   * Unknown properties are skipped, so a file holding fields this Preferences has no setter for
   * still loads.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
      .enable(SerializationFeature.INDENT_OUTPUT)
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
  private final Path file;
  private final Preferences preferences;

  public PreferencesService() {
    file = Preferences.directory().resolve("client.prefs");
    preferences = load();
  }

  private Preferences load() {
    if (!Files.exists(file)) {
      return new Preferences();
    }
    try {
      return objectMapper.readValue(file.toFile(), Preferences.class);
    } catch (IOException e) {
      // The defaults replace the unreadable content in the file on the next store.
      log.warn("Could not read preferences from {}, using defaults", file, e);
      return new Preferences();
    }
  }

  public Preferences getPreferences() {
    return preferences;
  }

  /**
   * Synchronized so that two stores never write the file at once; the directory is created first
   * because it may not exist yet.
   */
  public synchronized void store() {
    try {
      Files.createDirectories(file.getParent());
      objectMapper.writeValue(file.toFile(), preferences);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A failure is logged here, and the returned future still completes exceptionally with it.
   */
  public CompletableFuture<Void> storeInBackground() {
    return CompletableFuture.runAsync(this::store)
        .whenComplete((ignored, error) -> {
          if (error != null) {
            log.warn("Could not store preferences to {}", file, error);
          }
        });
  }
}

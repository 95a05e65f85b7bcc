/*
 * Decides whether a game or replay launch uses the Gap Engine and keeps that engine installed
 * under the client data directory. prepare runs the mode's enable check, then submits one
 * high-priority background update from the configured manifest URLs, sharing an unfinished run
 * through the pending future. target repeats the same check and returns either the standard launch
 * target or one pointing at the installed executable. Because target only looks up the executable
 * and never downloads, it depends on an earlier prepare for that mode having finished.
 */
package com.calritra.client.engine;

import com.calritra.client.config.ClientProperties;
import com.calritra.client.fa.GameLaunchTarget;
import com.calritra.client.game.error.GameLaunchException;
import com.calritra.client.i18n.I18n;
import com.calritra.client.moderator.ModeratorService;
import com.calritra.client.preferences.ForgedAlliancePrefs;
import com.calritra.client.preferences.Preferences;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.task.CompletableTask;
import com.calritra.client.task.TaskService;
import com.sun.jna.Platform;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class GapEngineService {

  private final PreferencesService preferencesService;
  private final ModeratorService moderatorService;
  private final ClientProperties properties;
  private final TaskService tasks;
  private final GapEngineInstaller installer;
  private final I18n i18n;
  /**
   * Last submitted update future, shared by both modes; it is read and written only inside the
   * synchronized prepare.
   */
  private CompletableFuture<Void> pending;

  public Path installationRoot() {
    return preferencesService.getPreferences().getData().getBaseDataDirectory().resolve("gap-engine");
  }

  public CompletableFuture<Void> prepareForReplay() {
    return prepare(false);
  }

  public CompletableFuture<Void> prepareForGame() {
    return prepare(true);
  }

  /**
   * Returns false off Windows and macOS or when the mode's preference is off. Only for games that
   * pass those checks does it ask the moderator service, and a refusal throws rather than falling
   * back to the standard engine.
   */
  private boolean enabled(boolean game) {
    ForgedAlliancePrefs prefs = preferencesService.getPreferences().getForgedAlliance();
    boolean selected = game ? prefs.isGapEngineForGames() : prefs.isGapEngineForReplays();
    if ((!Platform.isWindows() && !Platform.isMac()) || !selected) {
      return false;
    }
    if (game && !moderatorService.canUseGapEngineInGames()) {
      throw new GameLaunchException("Gap Engine match access denied", null,
          "settings.gapEngine.accessDenied");
    }
    return true;
  }

  /**
   * Synchronized so concurrent callers cannot both see no pending run and submit two updates; a
   * permission refusal is returned as a failed future instead of being thrown.
   */
  private synchronized CompletableFuture<Void> prepare(boolean game) {
    try {
      if (!enabled(game)) {
        return CompletableFuture.completedFuture(null);
      }
    } catch (GameLaunchException denied) {
      return CompletableFuture.failedFuture(denied);
    }
    // An unfinished run is reused, but once it completes, whether successfully or not, the next
    // call starts a fresh update.
    if (pending != null && !pending.isDone()) {
      return pending;
    }
    Path root = installationRoot();
    ClientProperties.GapEngine config = properties.getGapEngine();
    // Null and blank URLs are dropped and duplicates merged, so a fallback equal to the primary
    // yields one source, and two blanks give an empty list.
    List<URI> sources = Stream.of(config.getManifestUrl(), config.getManifestFallbackUrl())
        .filter(Objects::nonNull)
        .filter(url -> !url.isBlank())
        .map(URI::create)
        .distinct()
        .toList();
    CompletableTask<Void> task = new CompletableTask<>(CompletableTask.Priority.HIGH) {
      @Override
      protected Void call() {
        updateTitle(i18n.get("gapEngine.update.title"));
        updateMessage(i18n.get("gapEngine.update.checking"));
        updateProgress(-1, 1);
        try {
          installer.update(root, sources, (done, total) -> {
            updateMessage(i18n.get("gapEngine.update.downloading"));
            updateProgress(done, total);
          });
          updateMessage(i18n.get("gapEngine.update.ready"));
          updateProgress(1, 1);
          return null;
        } catch (IOException error) {
          // Wrapping the IOException keeps its cause and attaches the i18n key that the failed
          // future carries.
          throw new GameLaunchException("Gap Engine update failed", error, "gapEngine.update.failed");
        }
      }
    };
    pending = tasks.submitTask(task).getFuture();
    return pending;
  }

  public GameLaunchTarget targetForReplay() {
    return target(false);
  }

  public GameLaunchTarget targetForGame() {
    return target(true);
  }

  private GameLaunchTarget target(boolean game) {
    Preferences preferences = preferencesService.getPreferences();
    // Unlike prepare, a game permission refusal here is thrown straight to the caller.
    if (!enabled(game)) {
      return GameLaunchTarget.standard(preferences);
    }
    try {
      return GameLaunchTarget.gapEngine(preferences, installer.installedExecutable(installationRoot()));
    } catch (IOException error) {
      throw new GameLaunchException("Gap Engine installation is unavailable", error,
          "gapEngine.update.failed");
    }
  }
}

package com.calritra.client.fa;

import com.calritra.client.game.error.GameLaunchException;
import com.calritra.client.preferences.Preferences;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * The program that a game or replay starts: an executable and the arguments that come before the
 * launch's own. The program's output goes to the log.
 */
@Slf4j
public record GameLaunchTarget(Path executable, List<String> leadingArgs) {

  /**
   * The game executable set in the preferences; fails when none is set.
   */
  public static GameLaunchTarget standard(Preferences preferences) {
    Path executable = preferences.getForgedAlliance().getExecutable();
    if (executable == null) {
      throw new GameLaunchException("Game executable not set", null, "game.launch.executableNotSet");
    }
    return new GameLaunchTarget(executable, List.of());
  }

  /**
   * The Gap Engine's executable, told where the game of the preferences is installed.
   */
  public static GameLaunchTarget gapEngine(Preferences preferences, Path executable) {
    Path game = preferences.getForgedAlliance().getExecutable();
    return new GameLaunchTarget(executable, game == null ? List.of() : List.of("/game", game.toString()));
  }

  public List<String> commandLine(List<String> args) {
    List<String> command = new ArrayList<>();
    command.add(executable.toString());
    command.addAll(leadingArgs);
    command.addAll(args);
    return command;
  }

  /**
   * Starts the program; the future completes when it ends.
   */
  public CompletableFuture<Void> start(List<String> args) {
    List<String> command = commandLine(args);
    Process process;
    try {
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new GameLaunchException("Could not start " + command, e, "game.launch.failed", e.getMessage());
    }
    log.info("Started {}", command);
    Thread output = new Thread(() -> {
      try {
        process.inputReader().lines().forEach(line -> log.info("[game] {}", line));
      } catch (UncheckedIOException closed) {
        // The program ended.
      }
    }, "game-output");
    output.setDaemon(true);
    output.start();
    return process.onExit().thenAccept(ended -> log.info("Game ended with exit code {}", ended.exitValue()));
  }
}

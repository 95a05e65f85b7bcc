/*
 * Starts the desktop client by setting process-wide network properties and then handing the
 * arguments to the application's main entry. On Linux and macOS a per-profile instance lock must
 * be won first. If another process holds the lock, or it cannot be taken, main returns without
 * starting the application. The lock objects sit in static fields, so they stay referenced for as
 * long as the class is loaded. On Linux the client paths are configured before the lock directory
 * is read, and the embedded browser runtime is prepared only after the lock is held.
 */
package com.calritra.client;

import com.calritra.client.chat.nativechat.LinuxCefRuntime;
import com.calritra.client.os.LinuxClientPaths;
import com.calritra.client.startup.ClientInstanceLock;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;

@SpringBootApplication(exclude = {JmxAutoConfiguration.class, SecurityAutoConfiguration.class})
public class Main {
  private static ClientInstanceLock linuxInstanceLock;
  private static ClientInstanceLock macInstanceLock;

  public static void main(String[] args) {
    // putIfAbsent keeps any value already given with -D; otherwise Java networking is told to use
    // the operating system's proxy settings.
    System.getProperties().putIfAbsent("java.net.useSystemProxies", "true");

    // Disable the HTTP/2 loader of the JavaFX WebView
    System.setProperty("com.sun.webkit.useHTTP2Loader", "false");

    if (Platform.isLinux()) {
      // Runs before current() is read below, so the lock directory comes from the configured
      // paths.
      LinuxClientPaths.configure();
      try {
        linuxInstanceLock =
            ClientInstanceLock.tryAcquire(LinuxClientPaths.current().preferences()).orElse(null);
      } catch (IOException e) {
        System.err.println("GAP Forever could not lock its preferences directory: "
            + e.getClass().getSimpleName());
        return;
      }
      // An empty Optional means another process already holds the lock for this profile directory.
      if (linuxInstanceLock == null) {
        System.err.println("GAP Forever is already running for this profile.");
        try {
          new ProcessBuilder(
              "notify-send",
              "GAP Forever",
              "The client is already open. Switch to its window.")
              .redirectOutput(ProcessBuilder.Redirect.DISCARD)
              .redirectError(ProcessBuilder.Redirect.DISCARD)
              .start();
        } catch (IOException ignored) {
          // The desktop notification is best effort; the terminal message above remains.
        }
        return;
      }
      // Reached only once the lock is held, so a second instance returns before touching the
      // runtime or JavaFX.
      LinuxCefRuntime.prepareBeforeJavaFx();
    }
    if (Platform.isMac()) {
      try {
        // The faf.preferencesDir system property overrides the default directory under the user's
        // Library/Application Support.
        Path prefs = Path.of(System.getProperty("faf.preferencesDir",
            Path.of(System.getProperty("user.home"),
                "Library", "Application Support", "GapForever").toString()));
        macInstanceLock = ClientInstanceLock.tryAcquire(prefs).orElse(null);
        if (macInstanceLock == null) {
          System.err.println("GAP Forever or its game importer is already running for this profile.");
          return;
        }
      } catch (IOException e) {
        System.err.println("Could not lock the GAP Forever profile: " + e.getMessage());
        return;
      }
    }
    // Windows and other platforms get here without any lock; Linux and macOS get here only while
    // holding theirs.
    FafClientApplication.applicationMain(args);
  }
}

/*
 * Runs GapEngineInstaller against a local HttpServer that answers from routes, so each test
 * decides which paths exist and which bytes they serve. The requests list records every path asked
 * for. publish fills routes with files and a manifest giving each file's size, SHA-256 and
 * relative URL, and update installs into the temporary root. The tests cover a fresh install, a
 * run with nothing to fetch, repair of a changed file, fallback to a second source, and a failed
 * download that keeps the old install.
 */
package com.calritra.client.engine;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GapEngineInstallerTest {

  @TempDir
  Path root;
  /**
   * The handler runs on the server's thread while the test thread reads and clears these, so both
   * are concurrent collections.
   */
  private final Map<String, byte[]> routes = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final GapEngineInstaller installer = new GapEngineInstaller();
  private HttpServer server;

  @BeforeEach
  void startServer() throws IOException {
    // Port zero lets the system pick a free port, which uri reads back through getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Unknown paths answer 500, like a broken server.
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().getPath());
      byte[] body = routes.get(exchange.getRequestURI().getPath());
      // A length of -1 tells HttpServer that no body follows; for a known path the exact length is
      // sent before the bytes.
      exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stopServer() {
    server.stop(0);
  }

  private URI uri(String path) {
    return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
  }

  /** Serves each file under /files/ and a manifest listing them at /manifest.json. */
  private void publish(String... pathsAndContents) throws Exception {
    List<String> files = new ArrayList<>();
    for (int i = 0; i < pathsAndContents.length; i += 2) {
      String path = pathsAndContents[i];
      byte[] content = pathsAndContents[i + 1].getBytes(UTF_8);
      // This is the hex SHA-256 of the exact bytes served, so a route that later serves other
      // bytes no longer matches the manifest.
      String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
      routes.put("/files/" + path, content);
      files.add("{\"path\":\"%s\",\"size\":%d,\"sha256\":\"%s\",\"url\":\"files/%s\"}"
          .formatted(path, content.length, sha, path));
    }
    // bin/game is named as the executable, so installedExecutable expects that path to be
    // installed.
    routes.put("/manifest.json", ("{\"executable\":\"bin/game\",\"files\":["
        + String.join(",", files) + "]}").getBytes(UTF_8));
  }

  private void update() throws IOException {
    installer.update(root, List.of(uri("/manifest.json")), (done, total) -> { });
  }

  private String read(String path) throws IOException {
    return Files.readString(root.resolve(path));
  }

  @Nested
  class Update {

    @Test
    void freshInstallDownloadsAllFilesAndReportsTheTotal() throws Exception {
      publish("bin/game", "#!/bin/sh\n", "data/a.txt", "alpha");
      List<long[]> reports = new CopyOnWriteArrayList<>();
      installer.update(root, List.of(uri("/manifest.json")),
          (done, total) -> reports.add(new long[] {done, total}));

      assertEquals("alpha", read("data/a.txt"));
      Path executable = installer.installedExecutable(root);
      assertEquals(root.resolve("bin/game").toAbsolutePath(), executable);
      assertTrue(Files.isExecutable(executable));
      // The last report is 15 of 15 bytes: the script's 10 bytes plus the 5 of "alpha".
      assertArrayEquals(new long[] {15, 15}, reports.get(reports.size() - 1));
    }

    @Test
    void upToDateInstallDownloadsNothing() throws Exception {
      publish("bin/game", "v1", "data/a.txt", "alpha");
      update();
      requests.clear();
      update();
      // Both files already match the manifest, so the second run fetches only the manifest itself.
      assertEquals(List.of("/manifest.json"), requests);
    }

    @Test
    void changedFileIsFetchedAgain() throws Exception {
      publish("bin/game", "v1", "data/a.txt", "alpha");
      update();
      Files.writeString(root.resolve("data/a.txt"), "damaged");
      requests.clear();
      update();
      // Only the file whose content changed is requested again.
      assertEquals(List.of("/manifest.json", "/files/data/a.txt"), requests);
      assertEquals("alpha", read("data/a.txt"));
    }

    @Test
    void failingPrimaryFallsBackToTheNextSource() throws Exception {
      publish("bin/game", "v1");
      // The first URI has no route and answers 500, so the file can only come from the second one.
      installer.update(root, List.of(uri("/primary.json"), uri("/manifest.json")), (d, t) -> { });
      assertEquals("v1", read("bin/game"));
    }

    @Test
    void brokenDownloadKeepsThePreviousInstallation() throws Exception {
      publish("bin/game", "v1", "data/a.txt", "alpha");
      update();
      publish("bin/game", "v2", "data/a.txt", "beta");
      // The manifest lists the hash of "beta", but the route now serves other bytes, so the check
      // of that download fails.
      routes.put("/files/data/a.txt", "tampered".getBytes(UTF_8));

      assertThrows(IOException.class, () -> update());
      assertEquals("v1", read("bin/game"));
      assertEquals("alpha", read("data/a.txt"));
      assertEquals(root.resolve("bin/game").toAbsolutePath(), installer.installedExecutable(root));
      // Files.list sees only the top level of root, so this checks that no .part file is left
      // there.
      try (var left = Files.list(root)) {
        assertTrue(left.noneMatch(file -> file.toString().endsWith(".part")));
      }
    }
  }

  @Nested
  class InstalledExecutable {

    @Test
    void throwsWhenNothingIsInstalled() {
      // An empty root holds no installation, and asking for its executable fails instead of
      // returning a path.
      assertThrows(IOException.class, () -> installer.installedExecutable(root));
    }
  }
}

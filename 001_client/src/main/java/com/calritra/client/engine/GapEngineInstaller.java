/*
 * Fetches a JSON manifest from the first source whose fetch and parse succeed, then brings an
 * installation directory in line with it. For each listed file, install compares the size and
 * SHA-256 on disk with the manifest and downloads only the files that differ. Each download goes
 * into a temporary .part file in the root and is verified while it streams. Only after every file
 * passes are the files and a copy of the raw manifest moved into place. installedExecutable later
 * reads that stored manifest back to find the executable, and every manifest path first passes
 * through resolve.
 */
package com.calritra.client.engine;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Installs the Gap Engine from a manifest and keeps it up to date.
 *
 * <p>The manifest is JSON: {@code {"executable": "bin/game", "files": [{"path": "bin/game",
 * "size": 12, "sha256": "<hex>", "url": "files/bin/game"}]}}. Paths are relative to the
 * installation root, URLs may be relative to the manifest's URL. The installed manifest is kept
 * as {@value #MANIFEST} in the root.
 */
@Slf4j
@Service
public class GapEngineInstaller {

  /**
   * The resolve method refuses any entry that targets this file, so no manifest entry can
   * overwrite the stored copy.
   */
  static final String MANIFEST = "manifest.json";
  /**
   * Serves both as the connect timeout and as each request's timeout.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(30);

  /** Reports downloaded bytes against the bytes this update has to download. */
  @FunctionalInterface
  public interface Progress {
    void update(long done, long total);
  }

  record Manifest(String executable, List<Entry> files) {}

  record Entry(String path, long size, String sha256, String url) {}

  /**
   * Extra JSON properties are ignored, so manifests with additional fields still map onto the two
   * records.
   */
  private final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(TIMEOUT)
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();

  /**
   * Reads the manifest from the first source that answers and downloads every listed file that is
   * missing or differs from it. If any download fails, the previous installation stays as it was.
   */
  public void update(Path root, List<URI> sources, Progress progress) throws IOException {
    // Each failing source's exception is added as suppressed, so the thrown error explains every
    // attempt; an empty source list throws it with nothing suppressed.
    IOException failure = new IOException("No Gap Engine manifest source answered");
    for (URI source : sources) {
      byte[] raw;
      Manifest manifest;
      try {
        raw = fetch(source);
        manifest = parse(raw);
      } catch (IOException error) {
        log.warn("Gap Engine manifest source {} failed: {}", source, error.toString());
        failure.addSuppressed(error);
        continue;
      }
      // Once a manifest parses, that source is final: an install error propagates and the
      // remaining sources are not tried. The source also serves as the base for relative file
      // URLs.
      install(root.toAbsolutePath().normalize(), source, manifest, raw, progress);
      return;
    }
    throw failure;
  }

  /** Returns the executable of the installation in {@code root}. */
  public Path installedExecutable(Path root) throws IOException {
    Path base = root.toAbsolutePath().normalize();
    Path manifestFile = base.resolve(MANIFEST);
    // Without the stored manifest there is no installation to report, even if engine files are
    // present.
    if (!Files.isRegularFile(manifestFile)) {
      throw new NoSuchFileException(manifestFile.toString(), null, "Gap Engine is not installed");
    }
    // The executable goes through the same parse and resolve checks as during install.
    Path executable = resolve(base, parse(Files.readAllBytes(manifestFile)).executable());
    if (!Files.isRegularFile(executable)) {
      throw new NoSuchFileException(executable.toString(), null,
          "Gap Engine executable is missing");
    }
    return executable;
  }

  private void install(Path root, URI source, Manifest manifest, byte[] raw, Progress progress)
      throws IOException {
    // Insertion order keeps downloads in manifest order. The listed set catches two entries that
    // normalize to the same target, such as "bin/game" and "bin/./game".
    Map<Path, Entry> changed = new LinkedHashMap<>();
    Set<Path> listed = new HashSet<>();
    for (Entry entry : manifest.files()) {
      Path target = resolve(root, entry.path());
      if (!listed.add(target)) {
        throw new IOException("Gap Engine manifest lists " + entry.path() + " twice");
      }
      // Files already matching in size and checksum are skipped, so a rerun after a complete
      // install downloads nothing.
      if (!matches(target, entry)) {
        changed.put(target, entry);
      }
    }
    Path executable = resolve(root, manifest.executable());
    // Only files to download count; for example, changed entries of 10 and 20 bytes give a total
    // of 30, however many files are unchanged.
    long total = changed.values().stream().mapToLong(Entry::size).sum();
    // With nothing to download, progress is never called.
    if (!changed.isEmpty()) {
      progress.update(0, total);
    }
    // The root must exist before temporary files can be created inside it.
    Files.createDirectories(root);

    Map<Path, Path> staged = new LinkedHashMap<>();
    try {
      // A one-element array lets download add to a running byte count shared across all files of
      // this update.
      long[] done = {0};
      for (Map.Entry<Path, Entry> change : changed.entrySet()) {
        // The temp file is recorded in staged before downloading, so a failed download's partial
        // file is deleted too. Keeping it in the root keeps the later move within one directory
        // tree.
        Path temp = Files.createTempFile(root, ".gap-engine-", ".part");
        staged.put(change.getKey(), temp);
        Entry entry = change.getValue();
        download(resolve(source, entry.url()), temp, entry, done, total, progress);
      }
      // The manifest is staged last, so the move loop places it after every file.
      Path manifestTemp = Files.createTempFile(root, ".gap-engine-", ".part");
      staged.put(root.resolve(MANIFEST), manifestTemp);
      Files.write(manifestTemp, raw);
    } catch (IOException | RuntimeException error) {
      for (Path temp : staged.values()) {
        try {
          Files.deleteIfExists(temp);
        } catch (IOException cleanup) {
          error.addSuppressed(cleanup);
        }
      }
      throw error;
    }

    // All files are verified: only now the installation changes. The old manifest goes first, so
    // an interrupted move leaves "not installed" rather than a mixed installation.
    Files.deleteIfExists(root.resolve(MANIFEST));
    // The moves follow staging order, so the new manifest reappears only once every file is in
    // place.
    for (Map.Entry<Path, Path> move : staged.entrySet()) {
      // Directories for nested paths such as bin/ are created only now, after all files are
      // verified.
      Files.createDirectories(move.getKey().getParent());
      moveIntoPlace(move.getValue(), move.getKey());
    }
    // A failure to set the executable bit is only logged at debug level, and the update still
    // completes.
    if (!executable.toFile().setExecutable(true)) {
      log.debug("Could not mark {} as executable", executable);
    }
    log.info("Gap Engine in {} is up to date ({} files downloaded)", root, changed.size());
  }

  private void download(URI uri, Path temp, Entry entry, long[] done, long total, Progress progress)
      throws IOException {
    HttpResponse<InputStream> response = send(uri, HttpResponse.BodyHandlers.ofInputStream());
    MessageDigest digest = sha256();
    long size = 0;
    try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(temp)) {
      // The status check sits inside the try, so a non-200 response still closes both the body and
      // the temp file's stream.
      if (response.statusCode() != 200) {
        throw new IOException("HTTP " + response.statusCode() + " for " + uri);
      }
      byte[] buffer = new byte[64 * 1024];
      for (int read; (read = in.read(buffer)) >= 0; ) {
        size += read;
        // The size is checked before writing, so a body longer than the manifest says stops at the
        // first chunk that exceeds it.
        if (size > entry.size()) {
          throw new IOException(entry.path() + " is larger than the manifest says");
        }
        out.write(buffer, 0, read);
        digest.update(buffer, 0, read);
        // Progress is reported after each chunk, counting bytes across all files of this update.
        done[0] += read;
        progress.update(done[0], total);
      }
    }
    String checksum = HexFormat.of().formatHex(digest.digest());
    // A short body or a checksum mismatch fails the whole update; the hex comparison ignores case.
    if (size != entry.size() || !checksum.equalsIgnoreCase(entry.sha256())) {
      throw new IOException(entry.path() + " from " + uri + " does not match the manifest");
    }
  }

  private byte[] fetch(URI uri) throws IOException {
    HttpResponse<byte[]> response = send(uri, HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() != 200) {
      throw new IOException("HTTP " + response.statusCode() + " for " + uri);
    }
    return response.body();
  }

  private <T> HttpResponse<T> send(URI uri, HttpResponse.BodyHandler<T> handler)
      throws IOException {
    try {
      return http.send(HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build(), handler);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag before turning the interruption into an IOException, so
      // callers further up can still see it.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Gap Engine download interrupted");
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid address " + uri, invalid);
    }
  }

  private Manifest parse(byte[] raw) throws IOException {
    Manifest manifest = mapper.readValue(raw, Manifest.class);
    // Missing keys leave these components null and are rejected here. A missing size becomes 0 and
    // passes.
    if (manifest.executable() == null || manifest.files() == null) {
      throw new IOException("Gap Engine manifest lacks executable or files");
    }
    List<String> paths = new ArrayList<>();
    for (Entry entry : manifest.files()) {
      if (entry == null || entry.path() == null || entry.sha256() == null || entry.url() == null
          || entry.size() < 0) {
        throw new IOException("Gap Engine manifest has an incomplete file entry");
      }
      paths.add(entry.path());
    }
    // Paths are compared as written: an executable "./bin/game" with an entry "bin/game" is
    // refused. This ensures the executable is always a checked file.
    if (!paths.contains(manifest.executable())) {
      throw new IOException("Gap Engine manifest does not list its executable");
    }
    return manifest;
  }

  /** Resolves a manifest path inside root, refusing paths that escape it or name the manifest. */
  private static Path resolve(Path root, String path) throws IOException {
    Path target;
    try {
      // normalize folds "." and ".." segments before the containment check below.
      target = root.resolve(path).normalize();
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid path in Gap Engine manifest: " + path, invalid);
    }
    // With root /opt/ge, "../x" normalizes to /opt/x and is refused, "." gives the root itself, an
    // absolute "/etc/x" resolves outside the root, and "manifest.json" would replace the stored
    // manifest.
    if (!target.startsWith(root) || target.equals(root) || target.equals(root.resolve(MANIFEST))) {
      throw new IOException("Path outside the Gap Engine installation: " + path);
    }
    return target;
  }

  private static URI resolve(URI manifest, String url) throws IOException {
    try {
      // Relative URLs resolve against the manifest's URI; absolute ones are returned unchanged.
      return manifest.resolve(url);
    } catch (IllegalArgumentException invalid) {
      throw new IOException("Invalid address in Gap Engine manifest: " + url, invalid);
    }
  }

  private static boolean matches(Path file, Entry entry) throws IOException {
    // Checking the size first avoids hashing a file whose length already differs.
    if (!Files.isRegularFile(file) || Files.size(file) != entry.size()) {
      return false;
    }
    MessageDigest digest = sha256();
    try (InputStream in = Files.newInputStream(file)) {
      byte[] buffer = new byte[64 * 1024];
      for (int read; (read = in.read(buffer)) >= 0; ) {
        digest.update(buffer, 0, read);
      }
    }
    return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(entry.sha256());
  }

  private static void moveIntoPlace(Path from, Path to) throws IOException {
    try {
      // Tries an atomic replace first and falls back to a plain replace where the file system
      // refuses atomic moves.
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException notAtomic) {
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException missing) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(missing);
    }
  }
}

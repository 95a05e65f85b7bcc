package com.calritra.client.startup;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/**
 * A file lock on a profile directory, held until the end of the process.
 */
public final class ClientInstanceLock {

  /** Kept so that the lock, and its channel, stay reachable. */
  private final FileLock lock;

  private ClientInstanceLock(FileLock lock) {
    this.lock = lock;
  }

  /**
   * An empty Optional when another holder, in this process or another, has the directory's lock.
   */
  public static Optional<ClientInstanceLock> tryAcquire(Path directory) throws IOException {
    Files.createDirectories(directory);
    FileChannel channel = FileChannel.open(directory.resolve("client.lock"),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    try {
      FileLock lock = channel.tryLock();
      if (lock != null) {
        return Optional.of(new ClientInstanceLock(lock));
      }
    } catch (OverlappingFileLockException alreadyHeld) {
      // Held by this process.
    }
    channel.close();
    return Optional.empty();
  }
}

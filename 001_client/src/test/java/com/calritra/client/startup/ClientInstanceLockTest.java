/*
 * Checks that ClientInstanceLock.tryAcquire refuses a second lock on a path whose lock is still
 * held, while a different path in the same temporary folder can still be locked.
 */
package com.calritra.client.startup;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientInstanceLockTest {

  @Test
  void heldLockRefusesTheSameProfileButNotAnother(@TempDir Path dir) throws Exception {
    Optional<ClientInstanceLock> first = ClientInstanceLock.tryAcquire(dir.resolve("a"));
    assertTrue(first.isPresent());
    assertTrue(ClientInstanceLock.tryAcquire(dir.resolve("a")).isEmpty());

    assertTrue(ClientInstanceLock.tryAcquire(dir.resolve("b")).isPresent());
  }
}

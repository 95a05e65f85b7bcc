/*
 * Bridges a JavaFX Task to a CompletableFuture: the task's outcome is copied to the future, so
 * callers can chain on the future instead of listening on the task.
 */
package com.calritra.client.task;

import java.util.concurrent.CompletableFuture;

import javafx.concurrent.Task;

import lombok.Getter;

/**
 * A background task whose result also completes {@link #getFuture()}.
 */
public abstract class CompletableTask<V> extends Task<V> {

  public enum Priority {
    LOW, MEDIUM, HIGH
  }

  @Getter
  private final Priority priority;
  @Getter
  private final CompletableFuture<V> future = new CompletableFuture<>();

  protected CompletableTask(Priority priority) {
    this.priority = priority;
  }

  /**
   * Task calls these three on the FX thread, so chained stages on the future run there unless they
   * ask for an executor.
   */
  @Override
  protected void succeeded() {
    future.complete(getValue());
  }

  @Override
  protected void failed() {
    future.completeExceptionally(getException());
  }

  @Override
  protected void cancelled() {
    future.cancel(true);
  }
}

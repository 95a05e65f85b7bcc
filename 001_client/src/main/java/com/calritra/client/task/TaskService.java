/*
 * Runs each submitted task on a daemon pool thread and mirrors the running tasks in an FX list,
 * newest first; activeTask is the list's head. Both are changed only on the FX thread, through
 * JavaFxUtil.runLater.
 */
package com.calritra.client.task;

import com.calritra.client.fx.JavaFxUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;

/**
 * Runs background tasks; the running ones are listed for the status bar, the newest first.
 */
@Service
public class TaskService implements DisposableBean {

  /**
   * Daemon threads never keep the JVM alive; shutdownNow in destroy interrupts any tasks still
   * running.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "task");
    thread.setDaemon(true);
    return thread;
  });
  private final ObservableList<CompletableTask<?>> runningTasks = FXCollections.observableArrayList();
  private final ReadOnlyObjectWrapper<CompletableTask<?>> activeTask = new ReadOnlyObjectWrapper<>();

  public <T extends CompletableTask<?>> T submitTask(T task) {
    JavaFxUtil.runLater(() -> {
      runningTasks.add(0, task);
      activeTask.set(task);
    });
    // On completion the task leaves the list and the next newest becomes active; with the tasks A
    // then B submitted and B done, A is active again, and with none left the value is null.
    task.getFuture().whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
      runningTasks.remove(task);
      activeTask.set(runningTasks.isEmpty() ? null : runningTasks.get(0));
    }));
    // Executed after both callbacks are queued, so the future's handler is set before the task can
    // finish.
    executor.execute(task);
    return task;
  }

  public ReadOnlyObjectProperty<CompletableTask<?>> activeTaskProperty() {
    return activeTask.getReadOnlyProperty();
  }

  @Override
  public void destroy() {
    executor.shutdownNow();
  }
}

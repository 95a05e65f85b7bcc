/*
 * Keeps the status bar in step with the task service's active task and the server's connection
 * state. initialize binds the task pane's labels and progress bar to whichever task is active and
 * hides the pane while none is. It also sets the connection label from a translated key built from
 * the state's name.
 */
package com.calritra.client.main;

import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.task.CompletableTask;
import com.calritra.client.task.TaskService;

import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The status bar: the connection state and the running task's title, message and progress.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class StatusBarController implements Controller<HBox> {

  private final TaskService taskService;
  private final FafServerAccessor fafServerAccessor;
  private final I18n i18n;

  public HBox statusBarRoot;
  public Label connectionStatusLabel;
  public HBox taskPane;
  public Label taskTitleLabel;
  public Label taskMessageLabel;
  public ProgressBar taskProgressBar;

  @Override
  public void initialize() {
    // Binding managed to visible means a hidden task pane also gives up its space in the HBox.
    taskPane.managedProperty().bind(taskPane.visibleProperty());
    taskService.activeTaskProperty().addListener((observable, oldTask, task) -> showTask(task));
    // The listener fires only on later changes, so a task already active when the bar is built is
    // shown here once.
    showTask(taskService.activeTaskProperty().get());
    // The key is statusBar. plus the lowercased state name, e.g. CONNECTED looks up
    // statusBar.connected.
    JavaFxUtil.addAndTriggerListener(fafServerAccessor.connectionStateProperty(), (observable, oldState, state) ->
        connectionStatusLabel.setText(i18n.get("statusBar." + state.name().toLowerCase())));
  }

  private void showTask(CompletableTask<?> task) {
    // Unbinding first stops the labels from following an earlier task; with a null task they keep
    // their last text, but the pane is hidden.
    taskTitleLabel.textProperty().unbind();
    taskMessageLabel.textProperty().unbind();
    taskProgressBar.progressProperty().unbind();
    taskPane.setVisible(task != null);
    if (task != null) {
      taskTitleLabel.textProperty().bind(task.titleProperty());
      taskMessageLabel.textProperty().bind(task.messageProperty());
      taskProgressBar.progressProperty().bind(task.progressProperty());
    }
  }

  @Override
  public HBox getRoot() {
    return statusBarRoot;
  }
}

package com.calritra.client.main;

import com.calritra.client.fx.Controller;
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

  public HBox statusBarRoot;
  public Label connectionStatusLabel;
  public HBox taskPane;
  public Label taskTitleLabel;
  public Label taskMessageLabel;
  public ProgressBar taskProgressBar;

  @Override
  public void initialize() {
    taskPane.managedProperty().bind(taskPane.visibleProperty());
    taskService.activeTaskProperty().addListener((observable, oldTask, task) -> showTask(task));
    showTask(taskService.activeTaskProperty().get());
  }

  private void showTask(CompletableTask<?> task) {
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

/*
 * Draws the Play view's queue rows from TeamMatchmakingService's queues and searching set, and
 * redraws them all whenever either changes. Each row's button joins or leaves its queue through
 * the service; the new state shows only after the server's reply changes the searching set and the
 * rows are drawn again.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.fx.AbstractViewController;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;

import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The Play view: the party view beside the matchmaker's queues, each with a join or leave button,
 * and the searching state.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class TeamMatchmakingController extends AbstractViewController<HBox> {

  private final TeamMatchmakingService teamMatchmakingService;
  private final I18n i18n;

  public HBox teamMatchmakingRoot;
  public Label searchingLabel;
  public VBox queueListPane;

  /**
   * One listener instance, so the same reference can be removed from both collections later.
   */
  private final InvalidationListener queuesListener = observable -> JavaFxUtil.runLater(this::renderQueues);

  @Override
  public void initialize() {
    // Triggered once on adding, so the rows are drawn without waiting for a change.
    JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getQueues(), queuesListener);
    teamMatchmakingService.getSearchingQueues().addListener(queuesListener);
    // The view is replaced, never shown again, once it leaves the main window.
    teamMatchmakingRoot.sceneProperty().addListener((observable, oldScene, newScene) -> {
      // Leaving the scene removes both listeners, so the service's collections no longer keep this
      // view reachable.
      if (oldScene != null && newScene == null) {
        teamMatchmakingService.getQueues().removeListener(queuesListener);
        teamMatchmakingService.getSearchingQueues().removeListener(queuesListener);
      }
    });
  }

  private void renderQueues() {
    // The live set, not a copy, so the join below lists the queues searched at the moment of
    // drawing.
    Set<String> searching = teamMatchmakingService.getSearchingQueues();
    searchingLabel.setVisible(!searching.isEmpty());
    // With the queues "1v1" and "2v2" searched, the message gets "1v1, 2v2"; the label is hidden
    // when the set is empty.
    searchingLabel.setText(i18n.get("teammatchmaking.searching", String.join(", ", searching)));
    // All rows are rebuilt on each change instead of being updated in place.
    queueListPane.getChildren().setAll(teamMatchmakingService.getQueues().stream().map(queue -> {
      String name = queue.getQueueName();
      // Fixed when the row is drawn; the button acts on this value until the next redraw.
      boolean inQueue = searching.contains(name);
      Label label = new Label(i18n.get("teammatchmaking.queue", name, queue.getTeamSize()));
      label.setMaxWidth(Double.MAX_VALUE);
      // The label takes all spare width, which pushes the button to the row's right end.
      HBox.setHgrow(label, Priority.ALWAYS);
      Button button = new Button(i18n.get(inQueue ? "teammatchmaking.queue.leave" : "teammatchmaking.queue.join"));
      button.setOnAction(event -> {
        if (inQueue) {
          teamMatchmakingService.leaveQueue(name);
        } else {
          teamMatchmakingService.joinQueue(name);
        }
      });
      HBox row = new HBox(12, label, button);
      row.setAlignment(Pos.CENTER_LEFT);
      row.getStyleClass().add("matchmaking-queue");
      return row;
    }).toList());
  }

  @Override
  public HBox getRoot() {
    return teamMatchmakingRoot;
  }
}

package com.calritra.client.fx;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JavaFxUtil {

  /**
   * Runs the action now when on the FX thread, else queues it there.
   */
  public void runLater(Runnable runnable) {
    if (Platform.isFxApplicationThread()) {
      runnable.run();
    } else {
      Platform.runLater(runnable);
    }
  }

  public <T> void addAndTriggerListener(ObservableValue<T> observable, ChangeListener<? super T> listener) {
    observable.addListener(listener);
    listener.changed(observable, null, observable.getValue());
  }

  public void addAndTriggerListener(Observable observable, InvalidationListener listener) {
    observable.addListener(listener);
    listener.invalidated(observable);
  }

  /**
   * A hidden node takes no room in its parent's layout.
   */
  public void bindManagedToVisible(Node... nodes) {
    for (Node node : nodes) {
      node.managedProperty().bind(node.visibleProperty());
    }
  }
}

/*
 * Creates the status bar in code: an HBox with the connection label on the left, a spacer that
 * grows, and a task box on the right with a title, a message and a progress bar. Each node the
 * controller reads goes into its field right after creation, and initialize runs last. The
 * controller is the caller's, or otherwise one from the factory. getRoot and getController return
 * null until build has run.
 */
package com.calritra.client.fx2j.theme.statusbar;

import com.calritra.client.main.StatusBarController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * Builds the status bar in code: the connection state on the left, the running task on the right.
 */
public class StatusBarEtherealBuilder implements Fx2jBuilder<StatusBarController, HBox> {

    private StatusBarController controller;
    private HBox root;

    @Override
    public StatusBarController getController() {
        return controller;
    }

    /**
     * The caller's controller takes priority, and the factory is used only when it is null. A
     * factory result of another type fails the cast. If neither is given, build fails at its first
     * use of controller.
     */
    private void setController(StatusBarController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (StatusBarController) controllerFactory.apply(StatusBarController.class);
        }
    }

    @Override
    public HBox getRoot() {
        return root;
    }

    private void setRoot(HBox root) {
        this.root = root;
    }

    @Override
    public void build(StatusBarController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        HBox statusBarRoot = new HBox();
        controller.statusBarRoot = statusBarRoot;
        statusBarRoot.setId("statusBarRoot");
        statusBarRoot.setAlignment(Pos.CENTER_LEFT);
        // CENTER_LEFT keeps the children vertically centred and packed from the left, and the
        // spacer below pushes the task box to the right.
        statusBarRoot.setSpacing(10.0);
        statusBarRoot.getStyleClass().add("status-bar");

        Label connectionStatusLabel = new Label();
        controller.connectionStatusLabel = connectionStatusLabel;
        connectionStatusLabel.setId("connectionStatusLabel");
        connectionStatusLabel.getStyleClass().add("status-bar-connection");
        // Starts with the bundle's disconnected text until the controller changes it; a missing
        // key throws MissingResourceException.
        connectionStatusLabel.setText(resources.getString("statusBar.disconnected"));
        statusBarRoot.getChildren().add(connectionStatusLabel);

        Pane statusSpacer = new Pane();
        // Only the spacer has Hgrow ALWAYS, so it takes all spare width and keeps the task box
        // against the right edge at any window width.
        HBox.setHgrow(statusSpacer, Priority.ALWAYS);
        statusBarRoot.getChildren().add(statusSpacer);

        HBox taskPane = new HBox();
        controller.taskPane = taskPane;
        taskPane.setId("taskPane");
        taskPane.setAlignment(Pos.CENTER_RIGHT);
        // The task box lays out its own title, message and bar 8 pixels apart, separate from the
        // outer 10-pixel spacing.
        taskPane.setSpacing(8.0);

        Label taskTitleLabel = new Label();
        controller.taskTitleLabel = taskTitleLabel;
        taskTitleLabel.setId("taskTitleLabel");
        taskTitleLabel.getStyleClass().add("status-bar-task-title");
        taskPane.getChildren().add(taskTitleLabel);

        Label taskMessageLabel = new Label();
        controller.taskMessageLabel = taskMessageLabel;
        taskMessageLabel.setId("taskMessageLabel");
        taskPane.getChildren().add(taskMessageLabel);

        // A ProgressBar made with no argument starts indeterminate, at progress -1, until a value
        // is set.
        ProgressBar taskProgressBar = new ProgressBar();
        controller.taskProgressBar = taskProgressBar;
        taskProgressBar.setId("taskProgressBar");
        // A fixed preferred width keeps the bar from shrinking to nothing when the labels take the
        // space.
        taskProgressBar.setPrefWidth(160.0);
        taskPane.getChildren().add(taskProgressBar);
        statusBarRoot.getChildren().add(taskPane);

        // Insets are top, right, bottom, left: 4 above and below and 12 at each side.
        statusBarRoot.setPadding(new Insets(4.0, 12.0, 4.0, 12.0));
        setRoot(statusBarRoot);
        // Last, so initialize finds all six fields set: statusBarRoot, connectionStatusLabel,
        // taskPane, taskTitleLabel, taskMessageLabel and taskProgressBar.
        controller.initialize();
    }
}

/*
 * Creates the header's counter box in code: two labels, one for players and one for games, each
 * starting at "0" with a tooltip text from the resource bundle. Each node goes into a controller
 * field as soon as it is made, and the controller's initialize runs at the end. The controller is
 * the one the caller passes, or otherwise one made by the factory. getRoot and getController
 * return null until build has run.
 */
package com.calritra.client.fx2j.theme;

import com.calritra.client.main.CountersController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

/**
 * Builds the header counters in code: players online and open games.
 */
public class CountersEtherealBuilder implements Fx2jBuilder<CountersController, HBox> {

    private CountersController controller;
    private HBox root;

    @Override
    public CountersController getController() {
        return controller;
    }

    /**
     * The caller's controller wins, and the factory is asked only when none is given. Its result
     * is cast, so a factory that returns another type fails with ClassCastException. With neither
     * argument given, the field stays null on a fresh builder and build fails when it first uses
     * controller.
     */
    private void setController(CountersController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (CountersController) controllerFactory.apply(CountersController.class);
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
    public void build(CountersController builderProvidedController, HBox builderProvidedRoot, ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        HBox countersRoot = new HBox();
        // Each field is set right after its node is made, so all of them are filled before
        // initialize runs.
        controller.countersRoot = countersRoot;
        countersRoot.setId("countersRoot");
        countersRoot.setAlignment(Pos.CENTER_RIGHT);
        // The labels sit 14 pixels apart and are packed against the right edge by CENTER_RIGHT.
        countersRoot.setSpacing(14.0);
        countersRoot.getStyleClass().add("ethereal-counters");

        Label playersCountLabel = new Label();
        controller.playersCountLabel = playersCountLabel;
        playersCountLabel.setId("playersCountLabel");
        playersCountLabel.getStyleClass().add("ethereal-counter");
        playersCountLabel.setText("0");
        Tooltip playersTooltip = new Tooltip();
        // ResourceBundle.getString throws MissingResourceException if the bundle lacks this key,
        // and that aborts the build.
        playersTooltip.setText(resources.getString("main.counters.players"));
        playersCountLabel.setTooltip(playersTooltip);
        countersRoot.getChildren().add(playersCountLabel);

        Label gamesCountLabel = new Label();
        controller.gamesCountLabel = gamesCountLabel;
        gamesCountLabel.setId("gamesCountLabel");
        gamesCountLabel.getStyleClass().add("ethereal-counter");
        gamesCountLabel.setText("0");
        Tooltip gamesTooltip = new Tooltip();
        gamesTooltip.setText(resources.getString("main.counters.games"));
        gamesCountLabel.setTooltip(gamesTooltip);
        countersRoot.getChildren().add(gamesCountLabel);

        setRoot(countersRoot);
        // Called last, so initialize finds countersRoot, playersCountLabel and gamesCountLabel all
        // set.
        controller.initialize();
    }
}

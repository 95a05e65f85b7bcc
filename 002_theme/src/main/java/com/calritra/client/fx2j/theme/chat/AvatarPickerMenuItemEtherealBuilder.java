/*
 * Creates a menu's avatar picker entry in code: a CustomMenuItem holding a VBox, with a label for
 * the no-avatars case above a wrapping FlowPane for the avatars. Each node the controller needs
 * goes into its fields before its initialize runs. The controller is the caller's, or otherwise
 * one made by the factory. getRoot and getController stay null until build has run.
 */
package com.calritra.client.fx2j.theme.chat;

import com.calritra.client.fx.contextmenu.AvatarPickerCustomMenuItemController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * Builds the profile menu's avatar picker item in code: a pane of the player's avatars.
 */
public class AvatarPickerMenuItemEtherealBuilder implements Fx2jBuilder<AvatarPickerCustomMenuItemController, CustomMenuItem> {

    private AvatarPickerCustomMenuItemController controller;
    private CustomMenuItem root;

    @Override
    public AvatarPickerCustomMenuItemController getController() {
        return controller;
    }

    /**
     * The factory is asked only when the caller passes no controller, and its result is cast, so
     * it must return an AvatarPickerCustomMenuItemController or ClassCastException follows. With
     * neither argument given, build fails when it first uses controller.
     */
    private void setController(AvatarPickerCustomMenuItemController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (AvatarPickerCustomMenuItemController) controllerFactory.apply(AvatarPickerCustomMenuItemController.class);
        }
    }

    @Override
    public CustomMenuItem getRoot() {
        return root;
    }

    private void setRoot(CustomMenuItem root) {
        this.root = root;
    }

    @Override
    public void build(AvatarPickerCustomMenuItemController builderProvidedController, CustomMenuItem builderProvidedRoot,
            ResourceBundle resources, Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        CustomMenuItem avatarPickerRoot = new CustomMenuItem();
        controller.avatarPickerRoot = avatarPickerRoot;
        // Choosing an avatar keeps the menu open.
        avatarPickerRoot.setHideOnClick(false);
        // With mnemonic parsing off, an underscore in the item's text is shown as is and not
        // treated as a keyboard shortcut marker.
        avatarPickerRoot.setMnemonicParsing(false);

        VBox avatarPickerContent = new VBox();
        avatarPickerContent.setSpacing(6.0);

        Label noAvatarsLabel = new Label();
        controller.noAvatarsLabel = noAvatarsLabel;
        noAvatarsLabel.setId("noAvatarsLabel");
        // The text comes from the bundle; a missing key throws MissingResourceException and the
        // build stops.
        noAvatarsLabel.setText(resources.getString("userMenu.avatar.none"));
        avatarPickerContent.getChildren().add(noAvatarsLabel);

        FlowPane avatarsPane = new FlowPane();
        controller.avatarsPane = avatarsPane;
        avatarsPane.setId("avatarsPane");
        avatarsPane.setHgap(4.0);
        avatarsPane.setVgap(4.0);
        // Avatars sit 4 pixels apart both ways and wrap to a new row past a preferred width of
        // 200.
        avatarsPane.setPrefWrapLength(200.0);
        avatarPickerContent.getChildren().add(avatarsPane);
        avatarPickerContent.setPadding(new Insets(4.0));
        // The VBox becomes the item's content only after both children are in it, so the item
        // shows the finished layout.
        avatarPickerRoot.setContent(avatarPickerContent);

        setRoot(avatarPickerRoot);
        // Runs after the tree is built, so the controller finds avatarPickerRoot, noAvatarsLabel
        // and avatarsPane set.
        controller.initialize();
    }
}

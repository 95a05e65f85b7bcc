package com.calritra.client.fx.contextmenu;

import com.calritra.client.fx.Controller;

import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The profile menu's avatar picker: the logged-in player's avatars.
 */
@Component
@Scope("prototype")
public class AvatarPickerCustomMenuItemController implements Controller<CustomMenuItem> {

  public CustomMenuItem avatarPickerRoot;
  public FlowPane avatarsPane;
  public Label noAvatarsLabel;

  @Override
  public CustomMenuItem getRoot() {
    return avatarPickerRoot;
  }
}

package com.calritra.client.player;

import javafx.scene.layout.Region;

/**
 * An icon of the profile: a region styled by the classes {@code icon} and {@code <name>-icon}.
 */
public class ProfileIcon extends Region {

  public ProfileIcon() {
    getStyleClass().add("icon");
  }

  public void setName(String name) {
    getStyleClass().setAll("icon", name + "-icon");
  }
}

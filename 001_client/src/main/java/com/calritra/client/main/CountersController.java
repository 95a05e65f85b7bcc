package com.calritra.client.main;

import com.calritra.client.fx.Controller;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The header counters: players online and open games.
 */
@Component
@Scope("prototype")
public class CountersController implements Controller<HBox> {

  public HBox countersRoot;
  public Label playersCountLabel;
  public Label gamesCountLabel;

  @Override
  public HBox getRoot() {
    return countersRoot;
  }
}

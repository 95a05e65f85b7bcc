/*
 * Binds the two header labels to live counts, the online player count and the number of games
 * whose state is OPEN, so both update as their sources change.
 */
package com.calritra.client.main;

import com.calritra.client.fx.Controller;
import com.calritra.client.game.GameService;
import com.calritra.client.player.PlayerService;
import com.calritra.commons.lobby.GameStatus;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The header counters: players online and open games.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CountersController implements Controller<HBox> {

  private final PlayerService playerService;
  private final GameService gameService;

  public HBox countersRoot;
  public Label playersCountLabel;
  public Label gamesCountLabel;

  @Override
  public void initialize() {
    playersCountLabel.textProperty().bind(playerService.onlineCountProperty().asString());
    // Bindings.size over the filtered list recounts whenever a game is added, removed or moves in
    // or out of OPEN.
    gamesCountLabel.textProperty().bind(Bindings.size(
        gameService.getGames().filtered(game -> game.getState() == GameStatus.OPEN)).asString());
  }

  @Override
  public HBox getRoot() {
    return countersRoot;
  }
}

/*
 * Lists the games from GameService whose state is OPEN, each rendered as one localized line, and
 * enables Join only while a game is selected. Joining goes through the connector's joinAutohost
 * with the game's uid and title, and creating sends the create command through the connector's
 * lobby service. The controller watches the connector's local role and posts OpenClientLobbyEvent
 * when it leaves NONE, which is how the main window learns the user has entered a lobby.
 */
package com.calritra.client.lobby.client;

import com.calritra.client.fx.Controller;
import com.calritra.client.game.GameService;
import com.calritra.client.i18n.I18n;
import com.calritra.client.lobby.client.LobbyState.LocalRole;
import com.calritra.client.lobby.client.event.OpenClientLobbyEvent;
import com.calritra.commons.lobby.GameInfo;
import com.calritra.commons.lobby.GameStatus;
import com.google.common.eventbus.EventBus;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The custom games view: the open lobbies, to join one or create one. A lobby the user entered
 * opens in the client lobby view.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class CustomGamesController implements Controller<VBox> {

  private final GameService gameService;
  private final ClientLobbyConnector clientLobbyConnector;
  private final EventBus eventBus;
  private final I18n i18n;

  public VBox customGamesRoot;
  public ListView<GameInfo> lobbyList;
  public Button joinButton;

  /**
   * Kept in a field because it is registered only through a WeakChangeListener; without this
   * strong reference it could be collected and stop firing, while the weak wrapper lets the shared
   * state drop a discarded controller.
   */
  private final ChangeListener<LocalRole> lobbyEntered = this::onRoleChanged;

  @Override
  public void initialize() {
    // The filtered list is live, so a game that leaves OPEN drops out of the view without a
    // refresh.
    lobbyList.setItems(gameService.getGames().filtered(game -> game.getState() == GameStatus.OPEN));
    lobbyList.setCellFactory(list -> new ListCell<>() {
      @Override
      protected void updateItem(GameInfo game, boolean empty) {
        super.updateItem(game, empty);
        // A game with no host shows the localized autohost label in the host position.
        setText(empty || game == null ? null : i18n.get("customGames.lobby", game.getTitle(), game.getMapName(),
            game.getNumPlayers(), game.getMaxPlayers(),
            game.getHost() == null ? i18n.get("customGames.autohost") : game.getHost()));
      }
    });
    joinButton.disableProperty().bind(lobbyList.getSelectionModel().selectedItemProperty().isNull());
    clientLobbyConnector.getState().localRoleProperty().addListener(new WeakChangeListener<>(lobbyEntered));
  }

  private void onRoleChanged(ObservableValue<? extends LocalRole> observable, LocalRole oldRole, LocalRole role) {
    // Only the step out of NONE posts the event; e.g. MEMBER to HOST posts nothing, and NONE to
    // MEMBER posts once.
    if (oldRole == LocalRole.NONE && role != LocalRole.NONE) {
      eventBus.post(new OpenClientLobbyEvent());
    }
  }

  public void onJoin() {
    GameInfo game = lobbyList.getSelectionModel().getSelectedItem();
    // Guards the null selection even though the button is disabled without one.
    if (game != null) {
      // Every join from this view goes through joinAutohost, whatever the game's host.
      clientLobbyConnector.joinAutohost(game.getUid(), game.getTitle());
    }
  }

  public void onCreate() {
    clientLobbyConnector.getService().createLobby();
  }

  @Override
  public VBox getRoot() {
    return customGamesRoot;
  }
}

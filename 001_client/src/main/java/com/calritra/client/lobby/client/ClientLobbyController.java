/*
 * Binds a lobby view to the connector's LobbyState. The title, map and vote-kick labels follow its
 * properties, and the slot, chat and banned lists show its observable lists. Role-dependent
 * controls appear only when the local role allows them. Handlers called from the view send choices
 * and host actions through the connector's service. The colour, faction and cpu boxes mirror the
 * local player's slot whenever the slots change, and a flag keeps those programmatic updates from
 * being sent back.
 */
package com.calritra.client.lobby.client;

import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.lobby.client.LobbyState.ChatLine;
import com.calritra.client.lobby.client.LobbyState.LocalRole;
import com.calritra.client.lobby.client.event.CloseClientLobbyEvent;
import com.calritra.client.lobby.client.event.LeaveClientLobbyEvent;
import com.calritra.client.player.PlayerService;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.commons.lobby.ClientLobbyInfo;
import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.util.StringConverter;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The client lobby view: title, map, slots, chat, the vote kick, the local player's colour, faction
 * and cpu, Leave, and the start, kick, ban, unban and move that the local role allows.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ClientLobbyController implements Controller<VBox> {

  /**
   * Colour numbers 1 to 8 index this list from one, so colour 2 takes the second entry; swatch
   * draws any other number grey.
   */
  private static final List<String> COLORS =
      List.of("#d93a3a", "#3a6fd9", "#3aa655", "#e0c23a", "#9b4fd0", "#35b8c0", "#e0812f", "#e8e8e8");

  private final ClientLobbyConnector clientLobbyConnector;
  private final PlayerService playerService;
  private final PreferencesService preferencesService;
  private final EventBus eventBus;
  private final I18n i18n;

  public VBox clientLobbyRoot;
  public Label titleLabel;
  public Label mapLabel;
  public Button startButton;
  public ListView<LobbySlot> slotList;
  public Label voteKickLabel;
  public Button kickButton;
  public TextField banReasonField;
  public Button banButton;
  public ComboBox<Integer> teamBox;
  public Button moveButton;
  public HBox bannedBox;
  public ComboBox<ClientLobbyInfo.Ban> bannedList;
  public ComboBox<Integer> colorBox;
  public ComboBox<Integer> factionBox;
  public ComboBox<Integer> cpuBox;
  public ListView<ChatLine> chatList;
  public TextField chatInput;

  /**
   * Kept in a field because the slots list holds it only through a weak wrapper; without this
   * reference it could be collected and stop updating the boxes.
   */
  private final InvalidationListener slotsChanged = observable -> showOwnChoices();
  /**
   * True only while showOwnChoices fills the boxes, so the choice handlers skip sending.
   */
  private boolean showingOwnChoices;

  @Override
  public void initialize() {
    LobbyState state = clientLobbyConnector.getState();
    titleLabel.textProperty().bind(state.lobbyTitleProperty());
    // Shows empty text while no map is known, otherwise the lobby.map text with the map name.
    mapLabel.textProperty().bind(Bindings.createStringBinding(() -> state.mapNameProperty().get() == null
        ? "" : i18n.get("lobby.map", state.mapNameProperty().get()), state.mapNameProperty()));
    voteKickLabel.textProperty().bind(Bindings.createStringBinding(() -> voteText(state.voteKickProperty().get()),
        state.voteKickProperty()));
    // The vote-kick label shows only while a vote kick exists.
    voteKickLabel.visibleProperty().bind(state.voteKickProperty().isNotNull());
    startButton.visibleProperty().bind(roleAllows(LocalRole::canStart));
    kickButton.visibleProperty().bind(roleAllows(LocalRole::canKick));
    // The ban, team, move and banned-list controls all share the canManage condition.
    List.of(banReasonField, banButton, teamBox, moveButton, bannedBox)
        .forEach(node -> node.visibleProperty().bind(roleAllows(LocalRole::canManage)));
    // Hidden controls take no room, so the layout closes up when the role forbids them.
    JavaFxUtil.bindManagedToVisible(voteKickLabel, startButton, kickButton, banReasonField, banButton, teamBox,
        moveButton, bannedBox);

    slotList.setItems(state.getSlots());
    // Observers show only their owner. Players show owner, team, faction name and cpu, with "-"
    // when the cpu is unknown, next to a colour swatch.
    slotList.setCellFactory(list -> cell(slot -> slot.isObserver()
        ? i18n.get("lobby.slot.observer", slot.getOwnerLogin())
        : i18n.get("lobby.slot", slot.getOwnerLogin(), slot.getTeam(), i18n.get("lobby.factionName", slot.getFaction()),
            slot.getCpu() == null ? "-" : slot.getCpu()), slot -> swatch(slot.getColor())));
    chatList.setItems(state.getChatMessages());
    chatList.setCellFactory(list -> new ListCell<>() {
      @Override
      protected void updateItem(ChatLine line, boolean empty) {
        super.updateItem(line, empty);
        setText(empty || line == null ? null : line.sender() + ": " + line.text());
        // A new menu item is built on each update, so it targets the line the cell shows now;
        // empty cells get no context menu.
        MenuItem mute = new MenuItem(empty || line == null ? "" : i18n.get("lobby.chat.mute", line.sender()));
        mute.setOnAction(event -> playerService.muteLocally(line.sender()));
        setContextMenu(empty || line == null ? null : new ContextMenu(mute));
      }
    });
    bannedList.setItems(state.getBanned());
    bannedList.setConverter(converter(ClientLobbyInfo.Ban::getLogin));
    // Team choices are 0 to 4.
    teamBox.getItems().setAll(0, 1, 2, 3, 4);
    teamBox.setConverter(converter(team -> i18n.get("lobby.team", team)));
    colorBox.getItems().setAll(1, 2, 3, 4, 5, 6, 7, 8);
    colorBox.setCellFactory(list -> cell(String::valueOf, this::swatch));
    // The button cell uses the same rendering, so the closed box also shows the swatch.
    colorBox.setButtonCell(cell(String::valueOf, this::swatch));
    factionBox.getItems().setAll(1, 2, 3, 4, 5);
    factionBox.setConverter(converter(faction -> i18n.get("lobby.factionName", faction)));
    cpuBox.getItems().setAll(1, 2, 3, 4, 5);
    // The weak wrapper keeps the state's list from holding this controller reachable.
    state.getSlots().addListener(new WeakInvalidationListener(slotsChanged));
    // The first fill happens here because the listener reacts only to later changes.
    showOwnChoices();
  }

  private BooleanBinding roleAllows(Predicate<LocalRole> allowed) {
    LobbyState state = clientLobbyConnector.getState();
    // Recomputed whenever the local role changes; canStart, canKick and canManage each get their
    // own binding.
    return Bindings.createBooleanBinding(() -> allowed.test(state.getLocalRole()), state.localRoleProperty());
  }

  private String voteText(LobbyState.VoteKick vote) {
    return vote == null ? "" : i18n.get("lobby.voteKick", vote.targetLogin(), vote.initiatorLogin(),
        vote.yesCount(), vote.required());
  }

  private Node swatch(Integer color) {
    // Null or out-of-range numbers, such as 0 or 9, get grey instead of failing the list lookup.
    return new Rectangle(14, 14, color == null || color < 1 || color > COLORS.size()
        ? Color.GRAY : Color.web(COLORS.get(color - 1)));
  }

  /**
   * Cells are reused, so empty or null items must clear both text and graphic.
   */
  private static <T> ListCell<T> cell(Function<T, String> text, Function<T, Node> graphic) {
    return new ListCell<>() {
      @Override
      protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : text.apply(item));
        setGraphic(empty || item == null ? null : graphic.apply(item));
      }
    };
  }

  private static <T> StringConverter<T> converter(Function<T, String> text) {
    return new StringConverter<>() {
      @Override
      public String toString(T item) {
        return item == null ? "" : text.apply(item);
      }

      @Override
      public T fromString(String string) {
        // Typed text maps to no value; these converters only serve display.
        return null;
      }
    };
  }

  /**
   * Shows the local player's slot in the choice boxes, without sending it back.
   */
  private void showOwnChoices() {
    // Looks up the slot owned by the current player id. When the player has none, all three boxes
    // are cleared.
    LobbySlot self = clientLobbyConnector.getState().findSlotByOwner(clientLobbyConnector.getService().getCurrentPlayerId());
    showingOwnChoices = true;
    colorBox.setValue(self == null ? null : self.getColor());
    factionBox.setValue(self == null ? null : self.getFaction());
    cpuBox.setValue(self == null ? null : self.getCpu());
    // The flag is reset right after, so later user choices are sent again.
    showingOwnChoices = false;
  }

  private LobbySlot selectedSlot() {
    return slotList.getSelectionModel().getSelectedItem();
  }

  public void onColorChosen() {
    // Skips changes made by showOwnChoices and boxes cleared to null.
    if (!showingOwnChoices && colorBox.getValue() != null) {
      clientLobbyConnector.getService().setColor(colorBox.getValue());
    }
  }

  public void onFactionChosen() {
    if (!showingOwnChoices && factionBox.getValue() != null) {
      clientLobbyConnector.getService().setFaction(factionBox.getValue());
    }
  }

  public void onCpuChosen() {
    if (!showingOwnChoices && cpuBox.getValue() != null) {
      // The cpu choice is also stored in the preferences, in the background, before it is sent.
      preferencesService.getPreferences().getLastGame().setClientLobbyCpu(cpuBox.getValue());
      preferencesService.storeInBackground();
      clientLobbyConnector.getService().setCpu(cpuBox.getValue());
    }
  }

  public void onStart() {
    clientLobbyConnector.getService().start();
  }

  public void onLeave() {
    // Posts leave before close, in that order.
    eventBus.post(new LeaveClientLobbyEvent());
    eventBus.post(new CloseClientLobbyEvent());
  }

  public void onKick() {
    // Kick, ban and move act on the owner of the selected slot and do nothing without a selection.
    if (selectedSlot() != null) {
      clientLobbyConnector.getService().kick(selectedSlot().getOwnerId());
    }
  }

  public void onBan() {
    if (selectedSlot() != null) {
      clientLobbyConnector.getService().ban(selectedSlot().getOwnerId(), banReasonField.getText());
      // The reason is cleared only after a ban was sent.
      banReasonField.clear();
    }
  }

  public void onMove() {
    if (selectedSlot() != null && teamBox.getValue() != null) {
      clientLobbyConnector.getService().move(selectedSlot().getOwnerId(), teamBox.getValue());
    }
  }

  public void onUnban() {
    if (bannedList.getValue() != null) {
      clientLobbyConnector.getService().unban(bannedList.getValue().getPlayerId());
    }
  }

  public void onSendChat() {
    String text = chatInput.getText();
    // Blank input is not sent and stays in the field.
    if (!text.isBlank()) {
      clientLobbyConnector.getService().sendChat(text);
      chatInput.clear();
    }
  }

  @Override
  public VBox getRoot() {
    return clientLobbyRoot;
  }
}

/*
 * Fills a menu item's flow pane with one toggle button for each of the current player's avatar
 * assignments. The assignments are fetched through the API accessor with the avatar included and
 * mapped to beans. Loads run when the current player changes and each time the surrounding popup
 * is about to show. A result is applied on the FX thread only if the same player is still current.
 * Clicking a button patches that assignment as selected and then reloads, and the selected avatar
 * is exposed as a read-only property.
 */
package com.calritra.client.fx.contextmenu;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.AvatarAssignmentBean;
import com.calritra.client.domain.AvatarBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.mapstruct.AvatarMapper;
import com.calritra.client.mapstruct.CycleAvoidingMappingContext;
import com.calritra.client.player.PlayerService;
import com.calritra.commons.api.dto.AvatarAssignment;
import com.calritra.commons.api.elide.ElideNavigator;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.stage.WindowEvent;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The profile menu's avatar picker: the logged-in player's avatars.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class AvatarPickerCustomMenuItemController implements Controller<CustomMenuItem> {

  private final PlayerService playerService;
  private final FafApiAccessor fafApiAccessor;
  private final AvatarMapper avatarMapper;

  public CustomMenuItem avatarPickerRoot;
  public FlowPane avatarsPane;
  public Label noAvatarsLabel;

  /**
   * Only this class writes it; others receive its read-only view.
   */
  private final ReadOnlyObjectWrapper<AvatarBean> selectedAvatar = new ReadOnlyObjectWrapper<>();

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(noAvatarsLabel);
    // The listener fires once right away, so the pane is filled as soon as the view is built, even
    // when no player is logged in.
    JavaFxUtil.addAndTriggerListener(playerService.currentPlayerProperty(), (observable, old, player) -> loadAvatars());
    // The avatars are fetched anew each time the menu opens.
    avatarPickerRoot.parentPopupProperty().addListener((observable, old, menu) ->
        menu.addEventHandler(WindowEvent.WINDOW_SHOWING, event -> loadAvatars()));
  }

  /**
   * The avatar of the logged-in player's selected assignment, null when none.
   */
  public ReadOnlyObjectProperty<AvatarBean> selectedAvatarProperty() {
    return selectedAvatar.getReadOnlyProperty();
  }

  private void loadAvatars() {
    PlayerBean player = playerService.getCurrentPlayer();
    // With no player, the pane is emptied, the no-avatars label is shown and the selection becomes
    // null.
    if (player == null) {
      showAssignments(List.of());
      return;
    }
    fafApiAccessor.getMany(ElideNavigator.of(AvatarAssignment.class).collection()
            .addInclude("avatar")
            .setFilter(ElideNavigator.qBuilder().string("player.id").eq(String.valueOf(player.getId()))))
        .map(assignment -> avatarMapper.map(assignment, new CycleAvoidingMappingContext()))
        .collectList()
        .toFuture()
        .whenComplete((assignments, error) -> {
          if (error != null) {
            log.warn("Could not load the avatars of {}", player, error);
          } else if (player.equals(playerService.getCurrentPlayer())) {
            JavaFxUtil.runLater(() -> showAssignments(assignments));
          }
        });
  }

  private void showAssignments(List<AvatarAssignmentBean> assignments) {
    // A fresh group for each load lets only one of the new buttons be selected at a time.
    ToggleGroup group = new ToggleGroup();
    avatarsPane.getChildren().setAll(assignments.stream().map(assignment -> avatarButton(assignment, group)).toList());
    noAvatarsLabel.setVisible(assignments.isEmpty());
    // The first selected assignment wins; with none selected the property becomes null.
    selectedAvatar.set(assignments.stream().filter(AvatarAssignmentBean::isSelected)
        .map(AvatarAssignmentBean::getAvatar).findFirst().orElse(null));
  }

  private ToggleButton avatarButton(AvatarAssignmentBean assignment, ToggleGroup group) {
    // The true flag loads the image in the background, so building the buttons does not wait for
    // downloads.
    ImageView image = new ImageView(new Image(assignment.getAvatar().getUrl(), true));
    image.setFitWidth(40);
    image.setFitHeight(20);
    image.setPreserveRatio(true);
    ToggleButton button = new ToggleButton(null, image);
    button.setToggleGroup(group);
    button.getStyleClass().add("avatar-picker-choice");
    button.setSelected(assignment.isSelected());
    button.setTooltip(new Tooltip(assignment.getAvatar().getTooltip()));
    button.setOnAction(event -> select(assignment));
    return button;
  }

  /**
   * Makes the assignment the player's selected one; the server unselects the others.
   */
  private void select(AvatarAssignmentBean assignment) {
    AvatarAssignment change = new AvatarAssignment();
    change.setId(String.valueOf(assignment.getId()));
    change.setSelected(true);
    fafApiAccessor.patch(ElideNavigator.of(AvatarAssignment.class).id(change.getId()), change)
        .toFuture()
        .whenComplete((unused, error) -> {
          if (error != null) {
            log.warn("Could not select avatar assignment {}", assignment.getId(), error);
          }
          // Reloads even when the patch failed, so the buttons show the server's state rather than
          // the toggle that was clicked.
          loadAvatars();
        });
  }

  @Override
  public CustomMenuItem getRoot() {
    return avatarPickerRoot;
  }
}

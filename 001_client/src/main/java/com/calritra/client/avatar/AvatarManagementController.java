/*
 * Drives AvatarManagementService from FXML-injected controls. A search fills the avatar list, and
 * selecting an avatar loads its assignments. Every write goes through afterWrite, which either
 * shows the error or reruns the search with the changed flag set, so the avatar selected again
 * fetches its assignments without the cache. Results arrive on other threads and are applied
 * through JavaFxUtil.runLater.
 */
package com.calritra.client.avatar;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.AvatarAssignmentBean;
import com.calritra.client.domain.AvatarBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.AbstractViewController;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.mapstruct.CycleAvoidingMappingContext;
import com.calritra.client.mapstruct.PlayerMapper;
import com.calritra.commons.api.dto.Player;
import com.calritra.commons.api.elide.ElideNavigator;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * The avatar management view: lists and searches avatars, uploads, renames, re-uploads and deletes
 * them, and assigns the selected one to players.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class AvatarManagementController extends AbstractViewController<VBox> {

  private final AvatarManagementService avatarManagementService;
  private final FafApiAccessor fafApiAccessor;
  private final PlayerMapper playerMapper;
  private final I18n i18n;

  public VBox avatarManagementRoot;
  public RadioButton searchByIdRadio;
  public RadioButton searchByTooltipRadio;
  public RadioButton searchByPlayerRadio;
  public TextField searchField;
  public TextField newAvatarNameField;
  public Label errorLabel;
  public ListView<AvatarBean> avatarListView;
  public VBox avatarDetailsPane;
  public ImageView selectedAvatarImageView;
  public Label selectedAvatarLabel;
  public TextField renameField;
  public ListView<AvatarAssignmentBean> assignmentListView;
  public TextField assignPlayerField;

  /**
   * True only during the re-selection inside search(true), and reset in the same FX task, so only
   * the listener's fetch triggered by that select sees it.
   */
  private boolean changed;

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(errorLabel);
    errorLabel.setVisible(false);
    avatarListView.setCellFactory(list -> new ListCell<>() {
      @Override
      protected void updateItem(AvatarBean avatar, boolean empty) {
        super.updateItem(avatar, empty);
        // An avatar whose assignment list is null shows a count of 0.
        setText(empty ? null : i18n.get("avatarManagement.avatar", avatar.getId(), avatar.getTooltip(),
            avatar.getAssignments() == null ? 0 : avatar.getAssignments().size()));
        // Every cell update builds a new Image that loads in the background.
        setGraphic(empty ? null : avatarImage(avatar));
      }
    });
    assignmentListView.setCellFactory(list -> new ListCell<>() {
      @Override
      protected void updateItem(AvatarAssignmentBean assignment, boolean empty) {
        super.updateItem(assignment, empty);
        PlayerBean player = empty ? null : assignment.getPlayer();
        // A missing player shows an empty name and id; a selected assignment uses its own message
        // key.
        setText(empty ? null : i18n.get(assignment.isSelected() ? "avatarManagement.assignment.selected"
            : "avatarManagement.assignment", player == null ? "" : player.getUsername(), player == null ? "" : player.getId()));
      }
    });
    // The details pane is disabled whenever no avatar is selected.
    avatarDetailsPane.disableProperty().bind(avatarListView.getSelectionModel().selectedItemProperty().isNull());
    avatarListView.getSelectionModel().selectedItemProperty().addListener((observable, old, avatar) -> {
      selectedAvatarImageView.setImage(avatar == null ? null : new Image(avatar.getUrl(), true));
      selectedAvatarLabel.setText(avatar == null ? "" : avatar.getTooltip());
      renameField.setText(avatar == null ? "" : avatar.getTooltip());
      // Cleared at once, so the previous avatar's assignments do not stay visible while the new
      // ones load.
      assignmentListView.getItems().clear();
      if (avatar != null) {
        avatarManagementService.getAvatarAssignments(String.valueOf(avatar.getId()), changed)
            .thenAccept(assignments -> JavaFxUtil.runLater(() -> {
              // The identity check drops late replies: selecting A and then B quickly makes A's
              // answer, if it arrives after the switch, be ignored.
              if (avatar == avatarListView.getSelectionModel().getSelectedItem()) {
                assignmentListView.getItems().setAll(assignments);
              }
            }));
      }
    });
    // The field starts empty, so the first search lists all avatars.
    onSearch();
  }

  private ImageView avatarImage(AvatarBean avatar) {
    ImageView imageView = new ImageView(new Image(avatar.getUrl(), true));
    imageView.setFitWidth(40);
    imageView.setFitHeight(20);
    imageView.setPreserveRatio(true);
    return imageView;
  }

  /**
   * Searches by the chosen way; an empty search lists all avatars.
   */
  public void onSearch() {
    search(false);
  }

  /**
   * After a change the avatar selected again fetches its assignments past the cache.
   */
  private void search(boolean afterChange) {
    // An empty text after trimming lists everything; otherwise the id radio wins, then the tooltip
    // radio, and any other case searches by assigned player.
    String text = searchField.getText().trim();
    CompletableFuture<List<AvatarBean>> avatars = text.isEmpty() ? avatarManagementService.getAllAvatars()
        : searchByIdRadio.isSelected() ? avatarManagementService.findAvatarsById(text)
        : searchByTooltipRadio.isSelected() ? avatarManagementService.findAvatarsByTooltip(text)
        : avatarManagementService.findAvatarsByAssignedUser(text);
    avatars.thenAccept(found -> JavaFxUtil.runLater(() -> {
      // Selection is matched by id, because the fetched list holds new objects; clearing first
      // fires the listener with null, which empties the assignment list.
      AvatarBean selected = avatarListView.getSelectionModel().getSelectedItem();
      avatarListView.getSelectionModel().clearSelection();
      avatarListView.getItems().setAll(found);
      // changed is true only around the select call below, so only the re-selected avatar's
      // assignment fetch skips the cache after a write; a deleted avatar simply stays unselected.
      changed = afterChange;
      found.stream().filter(avatar -> selected != null && avatar.getId().equals(selected.getId())).findFirst()
          .ifPresent(avatar -> avatarListView.getSelectionModel().select(avatar));
      changed = false;
    }));
  }

  public void onUpload() {
    String name = newAvatarNameField.getText().trim();
    // The name is read before the file dialog opens; cancelling the dialog sends nothing.
    chooseImage().ifPresent(file -> afterWrite(avatarManagementService.uploadAvatar(name, file),
        () -> newAvatarNameField.clear()));
  }

  public void onReupload() {
    AvatarBean avatar = avatarListView.getSelectionModel().getSelectedItem();
    // A re-upload keeps the avatar's current tooltip as its name.
    chooseImage().ifPresent(file -> afterWrite(
        avatarManagementService.reuploadAvatar(String.valueOf(avatar.getId()), avatar.getTooltip(), file), () -> {}));
  }

  public void onRename() {
    AvatarBean avatar = avatarListView.getSelectionModel().getSelectedItem();
    afterWrite(avatarManagementService.updateAvatarMetadata(String.valueOf(avatar.getId()), renameField.getText().trim()),
        () -> {});
  }

  public void onDelete() {
    AvatarBean avatar = avatarListView.getSelectionModel().getSelectedItem();
    Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
        i18n.get("avatarManagement.delete.confirm", avatar.getTooltip()), ButtonType.OK, ButtonType.CANCEL);
    confirmation.initOwner(avatarManagementRoot.getScene().getWindow());
    // Only OK deletes; Cancel or closing the dialog leaves the avatar alone.
    if (confirmation.showAndWait().filter(ButtonType.OK::equals).isPresent()) {
      afterWrite(avatarManagementService.deleteAvatar(String.valueOf(avatar.getId())), () -> {});
    }
  }

  /**
   * Assigns the selected avatar to the player named by id (digits only) or login.
   */
  public void onAssign() {
    AvatarBean avatar = avatarListView.getSelectionModel().getSelectedItem();
    String text = assignPlayerField.getText().trim();
    // Digits only are taken as a player id with no lookup and a null username; any other text is
    // looked up by login.
    CompletableFuture<PlayerBean> player = text.matches("[0-9]+")
        ? CompletableFuture.completedFuture(new PlayerBean(Integer.valueOf(text), null))
        : findPlayerByLogin(text);
    // thenCompose makes the assignment wait for the player; a failed lookup skips it and reaches
    // afterWrite as the error.
    afterWrite(player.thenCompose(found -> avatarManagementService.createAvatarAssignment(avatar, found)),
        () -> assignPlayerField.clear());
  }

  private CompletableFuture<PlayerBean> findPlayerByLogin(String login) {
    // Matches the login exactly and keeps the first player found; when none is found, the
    // localized IllegalArgumentException carries the message afterWrite shows. The lookup goes
    // through the accessor's cache.
    return fafApiAccessor.getMany(ElideNavigator.of(Player.class).collection()
            .setFilter(ElideNavigator.qBuilder().string("login").eq(login)))
        .next()
        .map(player -> playerMapper.map(player, new CycleAvoidingMappingContext()))
        .switchIfEmpty(Mono.error(() ->
            new IllegalArgumentException(i18n.get("avatarManagement.playerUnknown", login))))
        .toFuture();
  }

  public void onRemoveAssignment() {
    AvatarAssignmentBean assignment = assignmentListView.getSelectionModel().getSelectedItem();
    // Does nothing when no assignment is selected.
    if (assignment != null) {
      afterWrite(avatarManagementService.removeAvatarAssignment(String.valueOf(assignment.getId())), () -> {});
    }
  }

  private Optional<Path> chooseImage() {
    FileChooser fileChooser = new FileChooser();
    fileChooser.setTitle(i18n.get("avatarManagement.chooseImage"));
    // Only PNG files are offered.
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
    File file = fileChooser.showOpenDialog(avatarManagementRoot.getScene().getWindow());
    return Optional.ofNullable(file).map(File::toPath);
  }

  /**
   * After a write: its error shown, or the avatars and the selected one's assignments fetched anew.
   */
  private void afterWrite(CompletableFuture<?> write, Runnable onSuccess) {
    write.whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
      // Failures of dependent stages, such as the thenCompose in onAssign, arrive wrapped in
      // CompletionException, so the cause is unwrapped to show its own message.
      Throwable cause = error instanceof CompletionException ? error.getCause() : error;
      errorLabel.setVisible(cause != null);
      errorLabel.setText(cause == null ? "" : i18n.get("avatarManagement.error", cause.getMessage()));
      // On success the label is hidden, the input is cleared through onSuccess, and the list is
      // searched again with afterChange set.
      if (cause == null) {
        onSuccess.run();
        search(true);
      }
    }));
  }

  @Override
  public VBox getRoot() {
    return avatarManagementRoot;
  }
}

/*
 * Drives the main window. initialize hides controls that have no feature behind them, ties the
 * profile name, the avatar-management permission and the avatar picker to their properties, shows
 * a transient card for each added notification, and registers on the event bus. Navigation loads
 * an FXML view through UiService into contentPane, replacing whatever was there. The client lobby
 * events switch between the custom games view and the lobby view, and the pending-game events
 * drive an overlay with a countdown updated every second. Bus handlers move to the FX thread
 * through JavaFxUtil.runLater before touching nodes.
 */
package com.calritra.client.main;

import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.AbstractViewController;
import com.calritra.client.fx.Controller;
import com.calritra.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.lobby.client.event.CloseClientLobbyEvent;
import com.calritra.client.lobby.client.event.DeclinePendingGameEvent;
import com.calritra.client.lobby.client.event.HidePendingGameReturnEvent;
import com.calritra.client.lobby.client.event.OpenClientLobbyEvent;
import com.calritra.client.lobby.client.event.PendingGameRetryRequestedEvent;
import com.calritra.client.lobby.client.event.RetryPendingGameEvent;
import com.calritra.client.lobby.client.event.ShowPendingGameReturnEvent;
import com.calritra.client.moderator.ModeratorService;
import com.calritra.client.notification.NotificationService;
import com.calritra.client.notification.TransientNotification;
import com.calritra.client.player.PlayerInfoWindowController;
import com.calritra.client.player.PlayerProfileUpdatedEvent;
import com.calritra.client.player.PlayerService;
import com.calritra.client.theme.UiService;
import com.calritra.client.user.UserService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.util.Duration;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The main window: navigation sidebar, header, content area, status bar and the profile menu.
 */
@Component
@RequiredArgsConstructor
public class MainEtherealController extends AbstractViewController<StackPane> {

  /**
   * Applied as min, pref and max width at once, so the sidebar cannot be stretched or squeezed
   * away from it.
   */
  static final double NARROW_SIDEBAR_WIDTH = 60.0;
  static final double WIDE_SIDEBAR_WIDTH = 220.0;
  static final String AVATAR_MANAGEMENT_VIEW = "theme/avatar/avatar_management.fxml";

  private final UiService uiService;
  private final I18n i18n;
  private final UserService userService;
  private final PlayerService playerService;
  private final NotificationService notificationService;
  private final ModeratorService moderatorService;
  private final EventBus eventBus;

  public StackPane mainRoot;
  public HBox mainHeaderPane;
  public Label brandLabel;
  public HBox rightMenuPane;
  public Button notificationButton;
  public VBox leftMenuPane;
  public Button sidebarToggle;
  public ScrollPane scrollableNavPane;
  public VBox navButtonsContainer;
  public ToggleButton newsButton;
  public ToggleGroup mainNavigation;
  public ToggleButton chatButton;
  public StackPane chatNavIconWrap;
  public Region chatNavPendingMessageIcon;
  public ToggleButton playButton;
  public ToggleButton playCustomButton;
  public ToggleButton playCoopButton;
  public ToggleButton replayButton;
  public ToggleButton replayOnlineButton;
  public ToggleButton replayLiveButton;
  public ToggleButton replayLocalButton;
  public ToggleButton mapButton;
  public ToggleButton modButton;
  public ToggleButton leaderboardsButton;
  public ToggleButton unitsButton;
  public ToggleButton moderationReportsButton;
  public ToggleButton avatarManagementButton;
  public VBox fixedBottomPane;
  public ToggleButton sidePanelButton;
  public HBox profileSidebarContainer;
  public MenuButton navigationDropdown;
  public ContextMenu profileContextMenu;
  public MenuItem moderationReportsMenuItem;
  public MenuItem avatarManagementMenuItem;
  public MenuItem grantBoostyMenuItem;
  public AvatarPickerCustomMenuItemController avatarPickerMenuItemController;
  public CustomMenuItem avatarPickerMenuItem;
  public StackPane profileAvatarContainer;
  public ImageView profileAvatarImageView;
  public StackPane profileAvatarPlaceholder;
  public Region profileAvatarMask;
  public VBox profileInfoContainer;
  public Label profileNameLabel;
  public Label profileStatusLabel;
  public HBox voiceControlsContainer;
  public Button voiceButton;
  public Button voiceMuteButton;
  public Button voiceDeafenButton;
  public Button profileSettingsButton;
  public Region sidebarDragger;
  public StackPane contentWrapperPane;
  public AnchorPane contentPane;
  public Pane subSidebarPane;
  public StackPane pendingGameReturnOverlay;
  public VBox pendingGameReturnCard;
  public Label pendingGameReturnText;
  public Label pendingGameReturnCountdown;
  public Button pendingGameReturnButton;

  /**
   * Both paths are loaded through showView, which replaces the content area each time.
   */
  static final String CUSTOM_GAMES_VIEW = "theme/play/custom_games.fxml";
  static final String CLIENT_LOBBY_VIEW = "theme/play/client_lobby.fxml";

  /**
   * Starts false, so the window opens with the narrow sidebar.
   */
  private boolean sidebarExpanded;
  /**
   * At most one countdown runs; a new show event stops the old one before replacing it.
   */
  private Timeline pendingGameCountdown;

  @Override
  public void initialize() {
    // Controls whose feature has no code in this client stay hidden.
    List.<Node>of(newsButton, chatButton, playCoopButton, replayButton, replayOnlineButton, replayLiveButton,
            replayLocalButton, mapButton, modButton, leaderboardsButton, unitsButton, moderationReportsButton,
            sidePanelButton, voiceButton, voiceMuteButton, voiceDeafenButton, profileSettingsButton)
        .forEach(this::hide);
    moderationReportsMenuItem.setVisible(false);
    grantBoostyMenuItem.setVisible(false);
    // The report item is found by its localized text, so it is hidden only if the menu item's text
    // matches this translation exactly.
    String reportText = i18n.get("userMenu.moderationReport");
    profileContextMenu.getItems().stream()
        .filter(item -> reportText.equals(item.getText()))
        .forEach(item -> item.setVisible(false));

    // Opens the profile menu above the container.
    profileSidebarContainer.setOnMouseClicked(event ->
        profileContextMenu.show(profileSidebarContainer, Side.TOP, 0, 0));
    // Applied once here so the first layout matches the collapsed state.
    applySidebarWidth();

    JavaFxUtil.addAndTriggerListener(playerService.currentPlayerProperty(),
        (observable, oldPlayer, player) -> profileNameLabel.setText(player == null ? "" : player.getUsername()));
    JavaFxUtil.addAndTriggerListener(moderatorService.canManageAvatarsProperty(), (observable, old, allowed) -> {
      avatarManagementButton.setVisible(allowed);
      avatarManagementButton.setManaged(allowed);
      avatarManagementMenuItem.setVisible(allowed);
      // Losing the permission also removes an avatar management view already open, found by its
      // root id.
      if (!allowed) {
        contentPane.getChildren().removeIf(view -> "avatarManagementRoot".equals(view.getId()));
      }
    });
    JavaFxUtil.addAndTriggerListener(avatarPickerMenuItemController.selectedAvatarProperty(), (observable, old, avatar) -> {
      // The image loads in the background; the placeholder is shown and takes layout space only
      // while no avatar is selected.
      profileAvatarImageView.setImage(avatar == null ? null : new Image(avatar.getUrl(), true));
      profileAvatarPlaceholder.setVisible(avatar == null);
      profileAvatarPlaceholder.setManaged(avatar == null);
    });

    // The notifications button's graphic holds the inbox icon and, on top, the unread badge.
    Node badge = ((StackPane) notificationButton.getGraphic()).getChildren().get(1);
    // The badge shows while the unread count is above zero and hides again after markAllRead.
    badge.visibleProperty().bind(notificationService.unreadCountProperty().greaterThan(0));
    // Only added notifications produce cards; removing a notification leaves a card already shown
    // until its own timer ends.
    notificationService.getNotifications().addListener((ListChangeListener<TransientNotification>) change -> {
      while (change.next()) {
        change.getAddedSubList().forEach(this::showTransientNotification);
      }
    });
    JavaFxUtil.bindManagedToVisible(pendingGameReturnOverlay);
    // Registered last, after every node the handlers touch has been wired.
    eventBus.register(this);
  }

  /**
   * Each card sits at the bottom right of the root with the same margin, so cards shown together
   * overlap; each removes itself after 5 seconds.
   */
  private void showTransientNotification(TransientNotification notification) {
    VBox card = notificationCard(notification);
    card.getStyleClass().add("transient-notification");
    card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
    StackPane.setAlignment(card, Pos.BOTTOM_RIGHT);
    StackPane.setMargin(card, new Insets(0, 16, 40, 0));
    mainRoot.getChildren().add(card);
    PauseTransition hide = new PauseTransition(Duration.seconds(5));
    hide.setOnFinished(event -> mainRoot.getChildren().remove(card));
    hide.play();
  }

  private VBox notificationCard(TransientNotification notification) {
    Label title = new Label(notification.title());
    title.getStyleClass().add("notification-title");
    Label text = new Label(notification.text());
    text.setWrapText(true);
    text.setMaxWidth(320);
    HBox actions = new HBox(8);
    notification.actions().forEach(action -> {
      Button button = new Button(action.title());
      button.setOnAction(event -> action.onAction().run());
      actions.getChildren().add(button);
    });
    VBox card = new VBox(4, title, text);
    // The actions row is added only when the notification has actions, so plain cards get no empty
    // row.
    if (!actions.getChildren().isEmpty()) {
      card.getChildren().add(actions);
    }
    card.getStyleClass().add("notification-card");
    return card;
  }

  private void hide(Node node) {
    node.setVisible(false);
    node.setManaged(false);
  }

  /**
   * Called once the main window is on screen.
   */
  public void onWindowShown() {
    // Needs the scene's window as owner, which is why it runs once the window is shown rather than
    // in initialize.
    userService.promptLogin(mainRoot.getScene().getWindow(), null);
  }

  public void onToggleSidebar() {
    sidebarExpanded = !sidebarExpanded;
    applySidebarWidth();
  }

  private void applySidebarWidth() {
    double width = sidebarExpanded ? WIDE_SIDEBAR_WIDTH : NARROW_SIDEBAR_WIDTH;
    leftMenuPane.setMinWidth(width);
    leftMenuPane.setPrefWidth(width);
    leftMenuPane.setMaxWidth(width);
    // When narrow, the brand label is squeezed to zero width and made transparent instead of being
    // removed.
    brandLabel.setMaxWidth(sidebarExpanded ? Region.USE_COMPUTED_SIZE : 0.0);
    brandLabel.setOpacity(sidebarExpanded ? 1.0 : 0.0);
    ContentDisplay display = sidebarExpanded ? ContentDisplay.LEFT : ContentDisplay.GRAPHIC_ONLY;
    // Only ToggleButtons in the container change between icon-only and icon with text; other
    // children are left alone.
    navButtonsContainer.getChildren().stream()
        .filter(ToggleButton.class::isInstance)
        .forEach(button -> ((ToggleButton) button).setContentDisplay(display));
    profileInfoContainer.setVisible(sidebarExpanded);
    profileInfoContainer.setManaged(sidebarExpanded);
  }

  /**
   * Shows the view's root in the content area, anchored to all its sides.
   */
  void showView(String fxmlPath) {
    // Each call loads a new controller and view; setAll drops the previous view, so any state it
    // held is lost.
    Controller<? extends Node> controller = uiService.loadFxml(fxmlPath);
    Node view = controller.getRoot();
    AnchorPane.setTopAnchor(view, 0.0);
    AnchorPane.setRightAnchor(view, 0.0);
    AnchorPane.setBottomAnchor(view, 0.0);
    AnchorPane.setLeftAnchor(view, 0.0);
    contentPane.getChildren().setAll(view);
  }

  public void onNavigateButtonClicked(ActionEvent event) {
    // Only the avatar management button is handled here; other sources do nothing.
    if (event.getSource() == avatarManagementButton) {
      showView(AVATAR_MANAGEMENT_VIEW);
    }
  }

  public void onChat(ActionEvent event) {
  }

  public void onPlay(ActionEvent event) {
    showView("theme/play/team_matchmaking.fxml");
  }

  public void onPlayCustomButtonClicked(ActionEvent event) {
    showView(CUSTOM_GAMES_VIEW);
  }

  private boolean isClientLobbyShown() {
    // Finds the lobby view by its root's node id anywhere below the content area.
    return contentPane.lookup("#clientLobbyRoot") != null;
  }

  @Subscribe
  public void onOpenClientLobby(OpenClientLobbyEvent event) {
    // Bus events may come off the FX thread, so the check and view swap run later on it; the check
    // keeps an already shown lobby view from being reloaded and losing its state.
    JavaFxUtil.runLater(() -> {
      if (!isClientLobbyShown()) {
        // Selects the custom games toggle so the navigation matches the lobby view.
        playCustomButton.setSelected(true);
        showView(CLIENT_LOBBY_VIEW);
      }
    });
  }

  @Subscribe
  public void onCloseClientLobby(CloseClientLobbyEvent event) {
    JavaFxUtil.runLater(() -> {
      // Swaps back only while the lobby view is still shown, so a view the user moved to meanwhile
      // is not replaced.
      if (isClientLobbyShown()) {
        showView(CUSTOM_GAMES_VIEW);
      }
    });
  }

  @Subscribe
  public void onShowPendingGameReturn(ShowPendingGameReturnEvent event) {
    JavaFxUtil.runLater(() -> {
      if (pendingGameCountdown != null) {
        pendingGameCountdown.stop();
      }
      // Seconds left are rounded up and clamped at zero: 1500 ms left gives (1500 + 999) / 1000 =
      // 2, 1 ms gives 1, and any time past the expiry gives 0.
      Runnable tick = () -> pendingGameReturnCountdown.setText(i18n.get("lobby.returnToGame.countdown",
          Math.max(0, (event.expiresAtEpochMillis() - System.currentTimeMillis() + 999) / 1000)));
      // Run once now so the label is right before the first one-second tick.
      tick.run();
      pendingGameCountdown = new Timeline(new KeyFrame(Duration.seconds(1), tickEvent -> tick.run()));
      // The timeline repeats until a hide or a later show stops it; reaching zero alone neither
      // stops it nor hides the overlay.
      pendingGameCountdown.setCycleCount(Animation.INDEFINITE);
      pendingGameCountdown.play();
      // Re-enables the button a previous retry request may have disabled.
      pendingGameReturnButton.setDisable(false);
      pendingGameReturnOverlay.setVisible(true);
    });
  }

  @Subscribe
  public void onHidePendingGameReturn(HidePendingGameReturnEvent event) {
    JavaFxUtil.runLater(() -> {
      if (pendingGameCountdown != null) {
        pendingGameCountdown.stop();
      }
      pendingGameReturnOverlay.setVisible(false);
    });
  }

  @Subscribe
  public void onPendingGameRetryRequested(PendingGameRetryRequestedEvent event) {
    // The button stays disabled until the next show event re-enables it, so one offer yields one
    // retry request.
    JavaFxUtil.runLater(() -> pendingGameReturnButton.setDisable(true));
  }

  public void onPlayCoopButtonClicked(ActionEvent event) {
  }

  public void onReplayButtonClicked(ActionEvent event) {
  }

  public void onReplayOnlineButtonClicked(ActionEvent event) {
  }

  public void onReplayLiveButtonClicked(ActionEvent event) {
  }

  public void onReplayLocalButtonClicked(ActionEvent event) {
  }

  public void onModerationReports(ActionEvent event) {
  }

  public void onAvatarManagement(ActionEvent event) {
    avatarManagementButton.setSelected(true);
    showView(AVATAR_MANAGEMENT_VIEW);
  }

  public void onGrantBoosty(ActionEvent event) {
  }

  public void onReport(ActionEvent event) {
  }

  public void onLogOut(ActionEvent event) {
    userService.logOut();
    // After logging out, the login prompt opens again over the same window.
    userService.promptLogin(mainRoot.getScene().getWindow(), null);
  }

  public void onShowProfile() {
    PlayerBean player = playerService.getCurrentPlayer();
    // Nothing opens while no player is logged in.
    if (player == null) {
      return;
    }
    // Each call loads a fresh profile window controller.
    PlayerInfoWindowController controller = uiService.loadFxml("theme/user_info_window.fxml");
    controller.setPlayer(player);
    controller.setOwnerWindow(mainRoot.getScene().getWindow());
    controller.show();
  }

  /** The own profile was loaded: the name label shows the player's clan tag. */
  @Subscribe
  public void onPlayerProfileUpdated(PlayerProfileUpdatedEvent event) {
    PlayerBean player = event.player();
    JavaFxUtil.runLater(() -> {
      // Profile events for other players are ignored; only the current player's name label is
      // updated.
      if (player.equals(playerService.getCurrentPlayer())) {
        // With a clan the label reads e.g. "[ABC] bob"; without one, just the username.
        profileNameLabel.setText(player.getClan() == null ? player.getUsername() : "[" + player.getClan() + "] " + player.getUsername());
      }
    });
  }

  public void onNotificationsButtonClicked() {
    // Marked read before the list is built, so the unread badge hides as the list opens.
    notificationService.markAllRead();
    ContextMenu list = new ContextMenu();
    // An empty list still shows one disabled placeholder item rather than an empty menu.
    if (notificationService.getNotifications().isEmpty()) {
      MenuItem empty = new MenuItem(i18n.get("notifications.empty"));
      empty.setDisable(true);
      list.getItems().add(empty);
    }
    notificationService.getNotifications().forEach(notification -> {
      // hideOnClick is false, so clicking inside a card, such as one of its action buttons, leaves
      // the list open.
      CustomMenuItem item = new CustomMenuItem(notificationCard(notification), false);
      list.getItems().add(item);
    });
    list.show(notificationButton, Side.BOTTOM, 0, 0);
  }

  public void onPendingGameReturnClicked() {
    // Only posts the request; the retry itself is handled by a bus subscriber.
    eventBus.post(new RetryPendingGameEvent());
  }

  public void onPendingGameDeclineClicked() {
    eventBus.post(new DeclinePendingGameEvent());
  }

  public void onSidePanelButtonClicked() {
  }

  public void onProfileSettingsSelected() {
  }

  public void onVoiceButtonClicked() {
  }

  public void onVoiceMuteClicked() {
  }

  public void onVoiceDeafenClicked() {
  }

  @Override
  public StackPane getRoot() {
    return mainRoot;
  }
}

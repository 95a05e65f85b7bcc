/*
 * Builds the main window's scene graph in code and wires it to a MainEtherealController, with no
 * markup file involved. build first settles which controller to use. It then assembles a StackPane
 * whose bottom layer is a column of header, body row and status bar, with a click-through side
 * pane and a hidden return-to-game overlay stacked above it. Each node the controller needs is
 * written into one of its fields as soon as it is created, and event handlers call straight back
 * into the controller. Three child builders supply the counters pane, the avatar picker menu item
 * and the status bar. The root is stored and controller.initialize() is called only after the
 * whole tree exists, so initialize can rely on every field the builder assigns being set.
 */
package com.calritra.client.fx2j.theme;

import com.calritra.client.fx.contextmenu.AvatarPickerCustomMenuItemController;
import com.calritra.client.fx2j.theme.chat.AvatarPickerMenuItemEtherealBuilder;
import com.calritra.client.fx2j.theme.statusbar.StatusBarEtherealBuilder;
import com.calritra.client.main.MainEtherealController;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

/**
 * Stateful, one-shot builder: controller and root are empty until build runs, and build always
 * replaces the root with a freshly built tree.
 */
public class MainEtherealBuilder implements Fx2jBuilder<MainEtherealController, StackPane> {

    /**
     * Receiver for every event handler wired in build. It stays null until setController finds a
     * controller.
     */
    private MainEtherealController controller;
    /**
     * Holds the finished mainRoot. It is written only by setRoot at the end of build, so it is
     * null before build completes.
     */
    private StackPane root;

    @Override
    public MainEtherealController getController() {
        return controller;
    }

    /**
     * Precedence rule: a controller passed in by the caller wins, and the factory is asked only
     * when none is given. If both are null, the field keeps its old value, which is null on a
     * fresh builder, and build then throws a NullPointerException at its first field write. A
     * factory result that is not a MainEtherealController fails the cast with a
     * ClassCastException.
     */
    private void setController(MainEtherealController builderProvidedController, Function<Class<?>, Object> controllerFactory) {
        if (builderProvidedController != null) {
            controller = builderProvidedController;
        } else if (controllerFactory != null) {
            controller = (MainEtherealController) controllerFactory.apply(MainEtherealController.class);
        }
    }

    @Override
    public StackPane getRoot() {
        return root;
    }

    private void setRoot(StackPane root) {
        this.root = root;
    }

    /**
     * The builderProvidedRoot argument is not read: the root is always the new mainRoot built
     * below. resources must hold every key looked up here, because ResourceBundle.getString throws
     * MissingResourceException for an absent key. controllerFactory is also handed on to the three
     * child builders.
     */
    @Override
    public void build(MainEtherealController builderProvidedController, StackPane builderProvidedRoot, ResourceBundle resources,
            Function<Class<?>, Object> controllerFactory) {
        setController(builderProvidedController, controllerFactory);

        // Outermost node and later the builder's root. Its children are stacked in insertion
        // order, so each later child is drawn above the earlier ones.
        StackPane mainRoot = new StackPane();
        controller.mainRoot = mainRoot;
        mainRoot.setId("mainRoot");

        // Vertical column of header, body row and status bar. The minimum of 1000 by 720 keeps it
        // from being squeezed smaller, and the unbounded maximum lets mainRoot stretch it to fill
        // the window.
        VBox contentColumn = new VBox();
        contentColumn.setMaxHeight(Double.MAX_VALUE);
        contentColumn.setMaxWidth(Double.MAX_VALUE);
        contentColumn.setMinHeight(720.0);
        contentColumn.setMinWidth(1000.0);

        HBox mainHeaderPane = new HBox();
        controller.mainHeaderPane = mainHeaderPane;
        mainHeaderPane.setId("mainHeaderPane");
        mainHeaderPane.setAlignment(Pos.CENTER_LEFT);
        // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE. Using it for both the max
        // and min height pins the header to its preferred height, so extra window height never
        // goes to the header.
        mainHeaderPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        mainHeaderPane.setMaxWidth(Double.MAX_VALUE);
        mainHeaderPane.setMinHeight(Double.NEGATIVE_INFINITY);
        mainHeaderPane.getStyleClass().add("main-navigation-top");

        // Left end of the header: a 28 by 28 icon followed by a label. Hgrow NEVER keeps it from
        // taking spare width. Its 60 minimum width is the same figure as the fixed sidebar width
        // set below.
        HBox brandBox = new HBox();
        brandBox.setAlignment(Pos.CENTER_LEFT);
        brandBox.setMinWidth(60.0);
        brandBox.setSpacing(10.0);
        brandBox.getStyleClass().add("ethereal-brand");

        Region brandIcon = new Region();
        brandIcon.setPrefHeight(28.0);
        brandIcon.setPrefWidth(28.0);
        brandIcon.getStyleClass().add("icon-faf");
        brandIcon.getStyleClass().add("ethereal-brand-icon");
        brandBox.getChildren().add(brandIcon);

        Label brandLabel = new Label();
        controller.brandLabel = brandLabel;
        brandLabel.setId("brandLabel");
        // A max width of 0 plus zero opacity collapse the label: at build time it takes no
        // horizontal space and is not seen. Any widening or fading in is left to code that holds
        // controller.brandLabel.
        brandLabel.setMaxWidth(0.0);
        brandLabel.setOpacity(0.0);
        brandLabel.getStyleClass().add("ethereal-brand-label");
        brandLabel.setText("Gap Forever Client");
        brandBox.getChildren().add(brandLabel);
        // Insets take top, right, bottom, left, so this gives 16 px before the icon and 6 px after
        // the label, with no vertical padding.
        brandBox.setPadding(new Insets(0.0, 6.0, 0.0, 16.0));
        HBox.setHgrow(brandBox, Priority.NEVER);
        mainHeaderPane.getChildren().add(brandBox);

        // The spacer absorbs all spare header width and so pushes rightMenuPane to the right.
        // Example: in a 1200 px header with a 60 px brand box, a 300 px right menu and its 135 px
        // right margin, the spacer gets 1200 - 60 - 300 - 135 = 705 px.
        Pane headerSpacer = new Pane();
        headerSpacer.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        mainHeaderPane.getChildren().add(headerSpacer);

        HBox rightMenuPane = new HBox();
        controller.rightMenuPane = rightMenuPane;
        rightMenuPane.setId("rightMenuPane");
        rightMenuPane.setAlignment(Pos.CENTER_RIGHT);
        // USE_PREF_SIZE for the min width stops the right menu from being squeezed below its
        // preferred width when space runs out; the spacer shrinks to zero first.
        rightMenuPane.setMaxHeight(Double.NEGATIVE_INFINITY);
        rightMenuPane.setMinHeight(Double.NEGATIVE_INFINITY);
        rightMenuPane.setMinWidth(Double.NEGATIVE_INFINITY);
        rightMenuPane.getStyleClass().add("right-menu");

        // Wraps the notification button so it can be aligned to the top right corner and given its
        // own 10 px right margin inside the right menu.
        StackPane notificationHolder = new StackPane();
        notificationHolder.setAlignment(Pos.TOP_RIGHT);
        notificationHolder.setMaxHeight(Double.NEGATIVE_INFINITY);

        Button notificationButton = new Button();
        controller.notificationButton = notificationButton;
        notificationButton.setId("notificationButton");
        notificationButton.setContentDisplay(ContentDisplay.CENTER);
        notificationButton.getStyleClass().add("inbox-button");

        // The button graphic stacks the inbox icon and the badge. StackPane paints later children
        // on top, so the badge is drawn over the icon. Both are plain Regions whose look comes
        // only from their style classes.
        StackPane notificationGraphic = new StackPane();
        Region inboxIcon = new Region();
        inboxIcon.getStyleClass().add("inbox-icon");
        notificationGraphic.getChildren().add(inboxIcon);

        Region badgeIcon = new Region();
        badgeIcon.getStyleClass().add("badge");
        notificationGraphic.getChildren().add(badgeIcon);
        notificationButton.setGraphic(notificationGraphic);
        // The lambda reads the controller field when the click happens. The method references used
        // on other controls instead capture the controller instance at the moment they are
        // created. Both point to the same object, because setController has already run.
        notificationButton.setOnAction(event -> controller.onNotificationsButtonClicked());
        notificationHolder.getChildren().add(notificationButton);
        HBox.setMargin(notificationHolder, new Insets(0.0, 10.0, 0.0, 0.0));
        rightMenuPane.getChildren().add(notificationHolder);

        // Null controller and root are passed, so the child builder resolves its own controller.
        // It gets the same resources and factory, and its root is placed after the notification
        // holder.
        CountersEtherealBuilder countersBuilder = new CountersEtherealBuilder();
        countersBuilder.build(null, null, resources, controllerFactory);
        HBox countersPane = countersBuilder.getRoot();
        rightMenuPane.getChildren().add(countersPane);
        // Keeps a fixed 135 px gap between the right menu and the header's right edge. The margin
        // belongs to the rightMenuPane node inside mainHeaderPane, not to the counters pane.
        HBox.setMargin(rightMenuPane, new Insets(0.0, 135.0, 0.0, 0.0));
        mainHeaderPane.getChildren().add(rightMenuPane);
        contentColumn.getChildren().add(mainHeaderPane);

        // Middle band of the window: sidebar, then a 1 px dragger, then the content area, from
        // left to right.
        HBox bodyRow = new HBox();
        VBox leftMenuPane = new VBox();
        controller.leftMenuPane = leftMenuPane;
        leftMenuPane.setId("leftMenuPane");
        leftMenuPane.setMaxHeight(Double.MAX_VALUE);
        // Min, pref and max width are all 60, which locks the sidebar at 60 px whatever the row's
        // width. The width-locked style class is added alongside.
        leftMenuPane.setMaxWidth(60.0);
        leftMenuPane.setMinWidth(60.0);
        leftMenuPane.setPrefWidth(60.0);
        leftMenuPane.getStyleClass().add("ethereal-sidebar");
        leftMenuPane.getStyleClass().add("width-locked");

        // Button at the top of the sidebar with a hamburger icon and a localized tooltip. Clicks
        // go to onToggleSidebar; it carries no text.
        Button sidebarToggle = new Button();
        controller.sidebarToggle = sidebarToggle;
        sidebarToggle.setId("sidebarToggle");
        sidebarToggle.getStyleClass().add("ethereal-menu-button");

        Region hamburgerIcon = new Region();
        hamburgerIcon.getStyleClass().add("icon");
        hamburgerIcon.getStyleClass().add("icon-hamburger");
        sidebarToggle.setGraphic(hamburgerIcon);
        Tooltip sidebarToggleTooltip = new Tooltip();
        sidebarToggleTooltip.setText(resources.getString("main.sidebar.toggle"));
        sidebarToggle.setTooltip(sidebarToggleTooltip);
        sidebarToggle.setOnAction(event -> controller.onToggleSidebar());
        leftMenuPane.getChildren().add(sidebarToggle);

        // Holds the navigation buttons so they can overflow vertically. Both scroll bar policies
        // are NEVER, so no bars are drawn. fitToWidth makes the content as wide as the viewport,
        // and a min height of 0 lets the pane shrink below its content so fixedBottomPane keeps
        // its full height.
        ScrollPane scrollableNavPane = new ScrollPane();
        controller.scrollableNavPane = scrollableNavPane;
        scrollableNavPane.setId("scrollableNavPane");
        scrollableNavPane.setFitToWidth(true);
        scrollableNavPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollableNavPane.setMinHeight(0.0);
        // Both the control background and the -fx-background viewport colour are made transparent,
        // so the sidebar's own styling shows through behind the buttons.
        scrollableNavPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");
        scrollableNavPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        VBox navButtonsContainer = new VBox();
        controller.navButtonsContainer = navButtonsContainer;
        navButtonsContainer.setId("navButtonsContainer");

        // Navigation entries all follow one pattern. The graphic sits left of the text. Mnemonic
        // parsing is off, so an underscore in a translated label is shown as it is. The tooltip
        // repeats the label, and the order in which buttons are added is their top-to-bottom
        // order.
        ToggleButton newsButton = new ToggleButton();
        controller.newsButton = newsButton;
        newsButton.setId("newsButton");
        newsButton.setContentDisplay(ContentDisplay.LEFT);
        newsButton.setMnemonicParsing(false);
        newsButton.getStyleClass().add("ethereal-nav-button");
        newsButton.setText(resources.getString("main.news"));

        Region newsIcon = new Region();
        newsIcon.getStyleClass().add("icon");
        newsIcon.getStyleClass().add("ethereal-news-icon");
        newsButton.setGraphic(newsIcon);

        // One ToggleGroup is shared by 15 buttons, so selecting one deselects the rest. Because
        // these are ToggleButtons, clicking the selected one again leaves the group with nothing
        // selected.
        ToggleGroup mainNavigation = new ToggleGroup();
        controller.mainNavigation = mainNavigation;
        newsButton.setToggleGroup(mainNavigation);
        Tooltip newsTooltip = new Tooltip();
        newsTooltip.setText(resources.getString("main.news"));
        newsButton.setTooltip(newsTooltip);
        // News, maps, mods, leaderboards, units, moderation reports and avatar management, seven
        // buttons in all, share onNavigateButtonClicked. The handler receives the ActionEvent,
        // whose source is the button that fired.
        newsButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(newsButton);

        ToggleButton chatButton = new ToggleButton();
        controller.chatButton = chatButton;
        chatButton.setId("chatButton");
        chatButton.setContentDisplay(ContentDisplay.LEFT);
        chatButton.setMnemonicParsing(false);
        chatButton.getStyleClass().add("ethereal-nav-button");
        chatButton.setText(resources.getString("main.chat"));
        chatButton.setToggleGroup(mainNavigation);

        // The chat button's graphic is a small stack of the chat icon and a pending-message
        // marker, both stored so the marker can be toggled.
        StackPane chatNavIconWrap = new StackPane();
        controller.chatNavIconWrap = chatNavIconWrap;
        chatNavIconWrap.setId("chatNavIconWrap");

        Region chatIcon = new Region();
        chatIcon.getStyleClass().add("icon");
        chatIcon.getStyleClass().add("ethereal-chat-icon");
        chatNavIconWrap.getChildren().add(chatIcon);

        Region chatNavPendingMessageIcon = new Region();
        controller.chatNavPendingMessageIcon = chatNavPendingMessageIcon;
        chatNavPendingMessageIcon.setId("chatNavPendingMessageIcon");
        // Unmanaged, so the marker does not count toward the wrap's size and showing it cannot
        // shift the button's label. It is at most 12 wide and 10 high, translated 7 px right and 7
        // px up, and starts invisible.
        chatNavPendingMessageIcon.setManaged(false);
        chatNavPendingMessageIcon.setMaxHeight(10.0);
        chatNavPendingMessageIcon.setMaxWidth(12.0);
        chatNavPendingMessageIcon.getStyleClass().add("ethereal-nav-message-pending-icon");
        chatNavPendingMessageIcon.setTranslateX(7.0);
        chatNavPendingMessageIcon.setTranslateY(-7.0);
        chatNavPendingMessageIcon.setVisible(false);
        StackPane.setAlignment(chatNavPendingMessageIcon, Pos.TOP_RIGHT);
        chatNavIconWrap.getChildren().add(chatNavPendingMessageIcon);
        chatNavIconWrap.getStyleClass().add("ethereal-nav-chat-icon-wrap");
        chatButton.setGraphic(chatNavIconWrap);
        Tooltip chatTooltip = new Tooltip();
        chatTooltip.setText(resources.getString("main.chat"));
        chatButton.setTooltip(chatTooltip);
        chatButton.setOnAction(controller::onChat);
        navButtonsContainer.getChildren().add(chatButton);

        ToggleButton playButton = new ToggleButton();
        controller.playButton = playButton;
        playButton.setId("playButton");
        playButton.setContentDisplay(ContentDisplay.LEFT);
        playButton.setMnemonicParsing(false);
        playButton.getStyleClass().add("ethereal-nav-button");
        playButton.setText(resources.getString("main.play"));
        playButton.setToggleGroup(mainNavigation);

        Region playIcon = new Region();
        playIcon.getStyleClass().add("icon");
        playIcon.getStyleClass().add("ethereal-play-icon");
        playButton.setGraphic(playIcon);
        Tooltip playTooltip = new Tooltip();
        playTooltip.setText(resources.getString("main.play"));
        playButton.setTooltip(playTooltip);
        playButton.setOnAction(controller::onPlay);
        navButtonsContainer.getChildren().add(playButton);

        ToggleButton playCustomButton = new ToggleButton();
        controller.playCustomButton = playCustomButton;
        playCustomButton.setId("playCustomButton");
        playCustomButton.setContentDisplay(ContentDisplay.LEFT);
        playCustomButton.setMnemonicParsing(false);
        // Styled with ethereal-sub-nav-button instead of ethereal-nav-button, as are the coop
        // entry and the online, live and local replay entries. Each sub entry is added directly
        // after its parent entry.
        playCustomButton.getStyleClass().add("ethereal-sub-nav-button");
        playCustomButton.setText(resources.getString("play.custom"));
        playCustomButton.setToggleGroup(mainNavigation);

        Region customGameIcon = new Region();
        customGameIcon.getStyleClass().add("icon");
        customGameIcon.getStyleClass().add("ethereal-custom-game-icon");
        playCustomButton.setGraphic(customGameIcon);
        Tooltip playCustomTooltip = new Tooltip();
        playCustomTooltip.setText(resources.getString("play.custom"));
        playCustomButton.setTooltip(playCustomTooltip);
        playCustomButton.setOnAction(controller::onPlayCustomButtonClicked);
        navButtonsContainer.getChildren().add(playCustomButton);

        ToggleButton playCoopButton = new ToggleButton();
        controller.playCoopButton = playCoopButton;
        playCoopButton.setId("playCoopButton");
        playCoopButton.setContentDisplay(ContentDisplay.LEFT);
        playCoopButton.setMnemonicParsing(false);
        playCoopButton.getStyleClass().add("ethereal-sub-nav-button");
        playCoopButton.setText(resources.getString("play.coop"));
        playCoopButton.setToggleGroup(mainNavigation);

        Region coopIcon = new Region();
        coopIcon.getStyleClass().add("icon");
        coopIcon.getStyleClass().add("ethereal-coop-icon");
        playCoopButton.setGraphic(coopIcon);
        Tooltip playCoopTooltip = new Tooltip();
        playCoopTooltip.setText(resources.getString("play.coop"));
        playCoopButton.setTooltip(playCoopTooltip);
        playCoopButton.setOnAction(controller::onPlayCoopButtonClicked);
        navButtonsContainer.getChildren().add(playCoopButton);

        ToggleButton replayButton = new ToggleButton();
        controller.replayButton = replayButton;
        replayButton.setId("replayButton");
        replayButton.setContentDisplay(ContentDisplay.LEFT);
        replayButton.setMnemonicParsing(false);
        replayButton.getStyleClass().add("ethereal-nav-button");
        replayButton.setText(resources.getString("main.replay"));
        replayButton.setToggleGroup(mainNavigation);

        Region replaysIcon = new Region();
        replaysIcon.getStyleClass().add("icon");
        replaysIcon.getStyleClass().add("ethereal-replays-section-icon");
        replayButton.setGraphic(replaysIcon);
        Tooltip replayTooltip = new Tooltip();
        replayTooltip.setText(resources.getString("main.replay"));
        replayButton.setTooltip(replayTooltip);
        replayButton.setOnAction(controller::onReplayButtonClicked);
        navButtonsContainer.getChildren().add(replayButton);

        ToggleButton replayOnlineButton = new ToggleButton();
        controller.replayOnlineButton = replayOnlineButton;
        replayOnlineButton.setId("replayOnlineButton");
        replayOnlineButton.setContentDisplay(ContentDisplay.LEFT);
        replayOnlineButton.setMnemonicParsing(false);
        replayOnlineButton.getStyleClass().add("ethereal-sub-nav-button");
        replayOnlineButton.setText(resources.getString("vault.onlineReplays"));
        replayOnlineButton.setToggleGroup(mainNavigation);

        Region onlineReplaysIcon = new Region();
        onlineReplaysIcon.getStyleClass().add("icon");
        onlineReplaysIcon.getStyleClass().add("ethereal-search-icon");
        replayOnlineButton.setGraphic(onlineReplaysIcon);
        Tooltip replayOnlineTooltip = new Tooltip();
        replayOnlineTooltip.setText(resources.getString("vault.onlineReplays"));
        replayOnlineButton.setTooltip(replayOnlineTooltip);
        replayOnlineButton.setOnAction(controller::onReplayOnlineButtonClicked);
        navButtonsContainer.getChildren().add(replayOnlineButton);

        ToggleButton replayLiveButton = new ToggleButton();
        controller.replayLiveButton = replayLiveButton;
        replayLiveButton.setId("replayLiveButton");
        replayLiveButton.setContentDisplay(ContentDisplay.LEFT);
        replayLiveButton.setMnemonicParsing(false);
        replayLiveButton.getStyleClass().add("ethereal-sub-nav-button");
        replayLiveButton.setText(resources.getString("vault.liveReplays"));
        replayLiveButton.setToggleGroup(mainNavigation);

        Region liveReplaysIcon = new Region();
        liveReplaysIcon.getStyleClass().add("icon");
        liveReplaysIcon.getStyleClass().add("ethereal-play-circle-icon");
        replayLiveButton.setGraphic(liveReplaysIcon);
        Tooltip replayLiveTooltip = new Tooltip();
        replayLiveTooltip.setText(resources.getString("vault.liveReplays"));
        replayLiveButton.setTooltip(replayLiveTooltip);
        replayLiveButton.setOnAction(controller::onReplayLiveButtonClicked);
        navButtonsContainer.getChildren().add(replayLiveButton);

        ToggleButton replayLocalButton = new ToggleButton();
        controller.replayLocalButton = replayLocalButton;
        replayLocalButton.setId("replayLocalButton");
        replayLocalButton.setContentDisplay(ContentDisplay.LEFT);
        replayLocalButton.setMnemonicParsing(false);
        replayLocalButton.getStyleClass().add("ethereal-sub-nav-button");
        replayLocalButton.setText(resources.getString("vault.localReplays"));
        replayLocalButton.setToggleGroup(mainNavigation);

        Region localReplaysIcon = new Region();
        localReplaysIcon.getStyleClass().add("icon");
        localReplaysIcon.getStyleClass().add("ethereal-replay-folder-icon");
        replayLocalButton.setGraphic(localReplaysIcon);
        Tooltip replayLocalTooltip = new Tooltip();
        replayLocalTooltip.setText(resources.getString("vault.localReplays"));
        replayLocalButton.setTooltip(replayLocalTooltip);
        replayLocalButton.setOnAction(controller::onReplayLocalButtonClicked);
        navButtonsContainer.getChildren().add(replayLocalButton);

        ToggleButton mapButton = new ToggleButton();
        controller.mapButton = mapButton;
        mapButton.setId("mapButton");
        mapButton.setContentDisplay(ContentDisplay.LEFT);
        mapButton.setMnemonicParsing(false);
        mapButton.getStyleClass().add("ethereal-nav-button");
        mapButton.setText(resources.getString("main.maps"));
        mapButton.setToggleGroup(mainNavigation);

        Region mapsIcon = new Region();
        mapsIcon.getStyleClass().add("icon");
        mapsIcon.getStyleClass().add("ethereal-maps-nav-icon");
        mapButton.setGraphic(mapsIcon);
        Tooltip mapTooltip = new Tooltip();
        mapTooltip.setText(resources.getString("main.maps"));
        mapButton.setTooltip(mapTooltip);
        mapButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(mapButton);

        ToggleButton modButton = new ToggleButton();
        controller.modButton = modButton;
        modButton.setId("modButton");
        modButton.setContentDisplay(ContentDisplay.LEFT);
        modButton.setMnemonicParsing(false);
        modButton.getStyleClass().add("ethereal-nav-button");
        modButton.setText(resources.getString("main.mods"));
        modButton.setToggleGroup(mainNavigation);

        Region modsIcon = new Region();
        modsIcon.getStyleClass().add("icon");
        modsIcon.getStyleClass().add("ethereal-mods-icon");
        modButton.setGraphic(modsIcon);
        Tooltip modTooltip = new Tooltip();
        modTooltip.setText(resources.getString("main.mods"));
        modButton.setTooltip(modTooltip);
        modButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(modButton);

        ToggleButton leaderboardsButton = new ToggleButton();
        controller.leaderboardsButton = leaderboardsButton;
        leaderboardsButton.setId("leaderboardsButton");
        leaderboardsButton.setContentDisplay(ContentDisplay.LEFT);
        leaderboardsButton.setMnemonicParsing(false);
        leaderboardsButton.getStyleClass().add("ethereal-nav-button");
        leaderboardsButton.setText(resources.getString("main.leaderboards"));
        leaderboardsButton.setToggleGroup(mainNavigation);

        Region trophyIcon = new Region();
        trophyIcon.getStyleClass().add("icon");
        trophyIcon.getStyleClass().add("ethereal-trophy-icon");
        leaderboardsButton.setGraphic(trophyIcon);
        Tooltip leaderboardsTooltip = new Tooltip();
        leaderboardsTooltip.setText(resources.getString("main.leaderboards"));
        leaderboardsButton.setTooltip(leaderboardsTooltip);
        leaderboardsButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(leaderboardsButton);

        ToggleButton unitsButton = new ToggleButton();
        controller.unitsButton = unitsButton;
        unitsButton.setId("unitsButton");
        unitsButton.setContentDisplay(ContentDisplay.LEFT);
        unitsButton.setMnemonicParsing(false);
        unitsButton.getStyleClass().add("ethereal-nav-button");
        unitsButton.setText(resources.getString("main.units"));
        unitsButton.setToggleGroup(mainNavigation);

        Region unitsIcon = new Region();
        unitsIcon.getStyleClass().add("icon");
        unitsIcon.getStyleClass().add("ethereal-units-icon");
        unitsButton.setGraphic(unitsIcon);
        Tooltip unitsTooltip = new Tooltip();
        unitsTooltip.setText(resources.getString("main.units"));
        unitsButton.setTooltip(unitsTooltip);
        unitsButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(unitsButton);

        ToggleButton moderationReportsButton = new ToggleButton();
        controller.moderationReportsButton = moderationReportsButton;
        moderationReportsButton.setId("moderationReportsButton");
        moderationReportsButton.setContentDisplay(ContentDisplay.LEFT);
        // Starts both unmanaged and invisible, so it leaves no gap in the list. Showing it needs
        // both flags flipped: a node that is visible but unmanaged is drawn without being laid
        // out.
        moderationReportsButton.setManaged(false);
        moderationReportsButton.setMnemonicParsing(false);
        moderationReportsButton.getStyleClass().add("ethereal-nav-button");
        moderationReportsButton.setText(resources.getString("main.moderationReports"));
        moderationReportsButton.setToggleGroup(mainNavigation);
        moderationReportsButton.setVisible(false);

        Region moderationIcon = new Region();
        moderationIcon.getStyleClass().add("icon");
        moderationIcon.getStyleClass().add("ethereal-moderation-reports-icon");
        moderationReportsButton.setGraphic(moderationIcon);
        Tooltip moderationReportsTooltip = new Tooltip();
        moderationReportsTooltip.setText(resources.getString("main.moderationReports"));
        moderationReportsButton.setTooltip(moderationReportsTooltip);
        moderationReportsButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(moderationReportsButton);

        ToggleButton avatarManagementButton = new ToggleButton();
        controller.avatarManagementButton = avatarManagementButton;
        avatarManagementButton.setId("avatarManagementButton");
        avatarManagementButton.setContentDisplay(ContentDisplay.LEFT);
        // Same hidden-and-unmanaged start as the moderation reports button, with the same need to
        // flip both flags together.
        avatarManagementButton.setManaged(false);
        avatarManagementButton.setMnemonicParsing(false);
        avatarManagementButton.getStyleClass().add("ethereal-nav-button");
        avatarManagementButton.setText(resources.getString("main.avatarManagement"));
        avatarManagementButton.setToggleGroup(mainNavigation);
        avatarManagementButton.setVisible(false);

        Region avatarManagementIcon = new Region();
        avatarManagementIcon.getStyleClass().add("icon");
        avatarManagementIcon.getStyleClass().add("ethereal-avatar-management-icon");
        avatarManagementButton.setGraphic(avatarManagementIcon);
        Tooltip avatarManagementTooltip = new Tooltip();
        avatarManagementTooltip.setText(resources.getString("main.avatarManagement"));
        avatarManagementButton.setTooltip(avatarManagementTooltip);
        avatarManagementButton.setOnAction(controller::onNavigateButtonClicked);
        navButtonsContainer.getChildren().add(avatarManagementButton);
        // The container is attached only after all 15 buttons are in it, so the scroll pane sees
        // the finished list.
        scrollableNavPane.setContent(navButtonsContainer);
        // The scroll pane takes every spare pixel of sidebar height. That pushes fixedBottomPane,
        // which has Vgrow NEVER, down to the bottom edge.
        VBox.setVgrow(scrollableNavPane, Priority.ALWAYS);
        leftMenuPane.getChildren().add(scrollableNavPane);

        VBox fixedBottomPane = new VBox();
        controller.fixedBottomPane = fixedBottomPane;
        fixedBottomPane.setId("fixedBottomPane");
        fixedBottomPane.setAlignment(Pos.BOTTOM_CENTER);

        // Not added to mainNavigation, so it toggles on its own and does not clear or change the
        // selected navigation entry. Its tooltip uses a different bundle key from its text.
        ToggleButton sidePanelButton = new ToggleButton();
        controller.sidePanelButton = sidePanelButton;
        sidePanelButton.setId("sidePanelButton");
        sidePanelButton.setContentDisplay(ContentDisplay.LEFT);
        sidePanelButton.setMnemonicParsing(false);
        sidePanelButton.getStyleClass().add("ethereal-nav-button");
        sidePanelButton.setText(resources.getString("main.sidePanel.options"));

        Region settingsIcon = new Region();
        settingsIcon.getStyleClass().add("icon");
        settingsIcon.getStyleClass().add("settings-icon");
        sidePanelButton.setGraphic(settingsIcon);
        Tooltip sidePanelTooltip = new Tooltip();
        sidePanelTooltip.setText(resources.getString("main.sidePanel.tooltip"));
        sidePanelButton.setTooltip(sidePanelTooltip);
        sidePanelButton.setOnAction(event -> controller.onSidePanelButtonClicked());
        fixedBottomPane.getChildren().add(sidePanelButton);

        // Row holding the avatar stack, then the name and status column, then the voice and
        // settings buttons.
        HBox profileSidebarContainer = new HBox();
        controller.profileSidebarContainer = profileSidebarContainer;
        profileSidebarContainer.setId("profileSidebarContainer");

        // Created hidden and unmanaged and reachable only through controller.navigationDropdown;
        // no items are added to it here.
        MenuButton navigationDropdown = new MenuButton();
        controller.navigationDropdown = navigationDropdown;
        navigationDropdown.setId("navigationDropdown");
        navigationDropdown.setManaged(false);
        navigationDropdown.setVisible(false);

        // The profile menu lists, in order: show profile; three items that start hidden; report; a
        // separator; an avatar caption; the avatar picker; and log out. It is held through
        // controller.profileContextMenu.
        ContextMenu profileContextMenu = new ContextMenu();
        controller.profileContextMenu = profileContextMenu;
        profileContextMenu.setId("profileContextMenu");

        MenuItem showProfileMenuItem = new MenuItem();
        showProfileMenuItem.setMnemonicParsing(false);
        showProfileMenuItem.setText(resources.getString("userMenu.showProfile"));
        showProfileMenuItem.setOnAction(event -> controller.onShowProfile());
        profileContextMenu.getItems().add(showProfileMenuItem);

        MenuItem moderationReportsMenuItem = new MenuItem();
        controller.moderationReportsMenuItem = moderationReportsMenuItem;
        moderationReportsMenuItem.setId("moderationReportsMenuItem");
        moderationReportsMenuItem.setMnemonicParsing(false);
        moderationReportsMenuItem.setText(resources.getString("userMenu.moderationReports"));
        // A MenuItem with visible set to false is left out of the shown menu. This item and the
        // next two stay out until something makes them visible.
        moderationReportsMenuItem.setVisible(false);
        moderationReportsMenuItem.setOnAction(controller::onModerationReports);
        profileContextMenu.getItems().add(moderationReportsMenuItem);

        MenuItem avatarManagementMenuItem = new MenuItem();
        controller.avatarManagementMenuItem = avatarManagementMenuItem;
        avatarManagementMenuItem.setId("avatarManagementMenuItem");
        avatarManagementMenuItem.setMnemonicParsing(false);
        avatarManagementMenuItem.setText(resources.getString("userMenu.avatarManagement"));
        avatarManagementMenuItem.setVisible(false);
        avatarManagementMenuItem.setOnAction(controller::onAvatarManagement);
        profileContextMenu.getItems().add(avatarManagementMenuItem);

        MenuItem grantBoostyMenuItem = new MenuItem();
        controller.grantBoostyMenuItem = grantBoostyMenuItem;
        grantBoostyMenuItem.setId("grantBoostyMenuItem");
        grantBoostyMenuItem.setMnemonicParsing(false);
        grantBoostyMenuItem.setText(resources.getString("userMenu.grantBoosty"));
        grantBoostyMenuItem.setVisible(false);
        grantBoostyMenuItem.setOnAction(controller::onGrantBoosty);
        profileContextMenu.getItems().add(grantBoostyMenuItem);

        MenuItem reportMenuItem = new MenuItem();
        reportMenuItem.setMnemonicParsing(false);
        reportMenuItem.setText(resources.getString("userMenu.moderationReport"));
        reportMenuItem.setOnAction(controller::onReport);
        profileContextMenu.getItems().add(reportMenuItem);

        SeparatorMenuItem separator = new SeparatorMenuItem();
        separator.setMnemonicParsing(false);
        profileContextMenu.getItems().add(separator);

        // Disabled and given no handler, so it reads as a caption above the avatar picker and
        // cannot be clicked.
        MenuItem avatarLabelMenuItem = new MenuItem();
        avatarLabelMenuItem.setDisable(true);
        avatarLabelMenuItem.setMnemonicParsing(false);
        avatarLabelMenuItem.setText(resources.getString("userMenu.avatar"));
        profileContextMenu.getItems().add(avatarLabelMenuItem);
        // The child builder resolves its own controller through controllerFactory. Both the
        // resulting CustomMenuItem and its controller are stored on the main controller, which can
        // then drive the picker directly.
        AvatarPickerMenuItemEtherealBuilder avatarPickerMenuItemBuilder = new AvatarPickerMenuItemEtherealBuilder();
        avatarPickerMenuItemBuilder.build(null, null, resources, controllerFactory);
        CustomMenuItem avatarPickerMenuItem = avatarPickerMenuItemBuilder.getRoot();
        AvatarPickerCustomMenuItemController avatarPickerMenuItemController = avatarPickerMenuItemBuilder.getController();
        controller.avatarPickerMenuItemController = avatarPickerMenuItemController;
        controller.avatarPickerMenuItem = avatarPickerMenuItem;
        // The id is set after the child build, so whatever id the child gave its root is replaced
        // and lookups by this id find this item.
        avatarPickerMenuItem.setId("avatarPickerMenuItem");
        profileContextMenu.getItems().add(avatarPickerMenuItem);

        MenuItem logOutMenuItem = new MenuItem();
        logOutMenuItem.setMnemonicParsing(false);
        logOutMenuItem.setText(resources.getString("userMenu.logOut"));
        logOutMenuItem.setOnAction(controller::onLogOut);
        profileContextMenu.getItems().add(logOutMenuItem);
        profileSidebarContainer.getStyleClass().add("ethereal-profile-container");

        // Avatar layers from bottom to top: background, image, hidden placeholder, then the mask,
        // which is drawn over everything else in the stack.
        StackPane profileAvatarContainer = new StackPane();
        controller.profileAvatarContainer = profileAvatarContainer;
        profileAvatarContainer.setId("profileAvatarContainer");
        profileAvatarContainer.getStyleClass().add("ethereal-avatar-container");

        Region avatarBgIcon = new Region();
        avatarBgIcon.getStyleClass().add("ethereal-profile-avatar-bg");
        profileAvatarContainer.getChildren().add(avatarBgIcon);

        ImageView profileAvatarImageView = new ImageView();
        controller.profileAvatarImageView = profileAvatarImageView;
        profileAvatarImageView.setId("profileAvatarImageView");
        // Fits the image inside a 32 by 32 box while keeping its aspect ratio; for example, a 64
        // by 48 image is shown at 32 by 24. pickOnBounds lets clicks on transparent pixels still
        // hit the view.
        profileAvatarImageView.setFitHeight(32.0);
        profileAvatarImageView.setFitWidth(32.0);
        profileAvatarImageView.setPickOnBounds(true);
        profileAvatarImageView.setPreserveRatio(true);
        profileAvatarContainer.getChildren().add(profileAvatarImageView);

        // A person icon on its own background. It starts hidden and unmanaged, so it neither shows
        // nor takes space at build time.
        StackPane profileAvatarPlaceholder = new StackPane();
        controller.profileAvatarPlaceholder = profileAvatarPlaceholder;
        profileAvatarPlaceholder.setId("profileAvatarPlaceholder");
        profileAvatarPlaceholder.setManaged(false);
        profileAvatarPlaceholder.setVisible(false);

        Region placeholderBg = new Region();
        placeholderBg.getStyleClass().add("ethereal-profile-avatar-placeholder-bg");
        profileAvatarPlaceholder.getChildren().add(placeholderBg);

        Region personIcon = new Region();
        personIcon.getStyleClass().add("ethereal-profile-person-icon");
        profileAvatarPlaceholder.getChildren().add(personIcon);
        profileAvatarContainer.getChildren().add(profileAvatarPlaceholder);

        Region profileAvatarMask = new Region();
        controller.profileAvatarMask = profileAvatarMask;
        profileAvatarMask.setId("profileAvatarMask");
        profileAvatarMask.getStyleClass().add("ethereal-avatar-mask");
        profileAvatarContainer.getChildren().add(profileAvatarMask);
        profileSidebarContainer.getChildren().add(profileAvatarContainer);

        VBox profileInfoContainer = new VBox();
        controller.profileInfoContainer = profileInfoContainer;
        profileInfoContainer.setId("profileInfoContainer");
        profileInfoContainer.setAlignment(Pos.CENTER_LEFT);

        Label profileNameLabel = new Label();
        controller.profileNameLabel = profileNameLabel;
        profileNameLabel.setId("profileNameLabel");
        profileNameLabel.getStyleClass().add("ethereal-profile-name");
        // Literal text that stays in place until something sets the label through
        // controller.profileNameLabel; the status label below works the same way.
        profileNameLabel.setText("<Username>");
        profileInfoContainer.getChildren().add(profileNameLabel);

        Label profileStatusLabel = new Label();
        controller.profileStatusLabel = profileStatusLabel;
        profileStatusLabel.setId("profileStatusLabel");
        profileStatusLabel.getStyleClass().add("ethereal-profile-status");
        profileStatusLabel.setText("Online");
        profileInfoContainer.getChildren().add(profileStatusLabel);
        // An 8 px left gap separates the text from the avatar. Hgrow ALWAYS lets the column take
        // the row's spare width, which pushes the voice controls to the right end.
        profileInfoContainer.setPadding(new Insets(0.0, 0.0, 0.0, 8.0));
        HBox.setHgrow(profileInfoContainer, Priority.ALWAYS);
        profileSidebarContainer.getChildren().add(profileInfoContainer);

        // Right-aligned cluster with 2 px spacing: dropdown, mute, deafen and settings buttons in
        // that order.
        HBox voiceControlsContainer = new HBox();
        controller.voiceControlsContainer = voiceControlsContainer;
        voiceControlsContainer.setId("voiceControlsContainer");
        voiceControlsContainer.setAlignment(Pos.CENTER_RIGHT);
        voiceControlsContainer.setSpacing(2.0);

        Button voiceButton = new Button();
        controller.voiceButton = voiceButton;
        voiceButton.setId("voiceButton");
        voiceButton.setContentDisplay(ContentDisplay.CENTER);
        voiceButton.setPrefHeight(32.0);
        voiceButton.setPrefWidth(24.0);
        // The inline style sets a 14 px font and removes padding. The pref size is 24 wide and 32
        // high, narrower than the 32 px mute and deafen buttons.
        voiceButton.setStyle("-fx-font-size: 14px; -fx-padding: 0;");
        voiceButton.getStyleClass().add("inbox-button");
        voiceButton.getStyleClass().add("ethereal-voice-button");
        voiceButton.setText("▾");
        Tooltip voiceButtonTooltip = new Tooltip();
        // These tooltip texts are literals rather than bundle lookups, so they do not change with
        // resources.
        voiceButtonTooltip.setText("Voice Chat Settings");
        voiceButton.setTooltip(voiceButtonTooltip);
        voiceButton.setOnAction(event -> controller.onVoiceButtonClicked());
        voiceControlsContainer.getChildren().add(voiceButton);

        Button voiceMuteButton = new Button();
        controller.voiceMuteButton = voiceMuteButton;
        voiceMuteButton.setId("voiceMuteButton");
        // Mute and deafen both start unmanaged and invisible, so the row shows only the dropdown
        // and settings buttons until both flags are flipped on each.
        voiceMuteButton.setManaged(false);
        voiceMuteButton.setPrefHeight(32.0);
        voiceMuteButton.setPrefWidth(32.0);
        voiceMuteButton.getStyleClass().add("inbox-button");
        voiceMuteButton.getStyleClass().add("ethereal-voice-button");
        voiceMuteButton.setVisible(false);
        Tooltip voiceMuteTooltip = new Tooltip();
        voiceMuteTooltip.setText("Mute/unmute microphone");
        voiceMuteButton.setTooltip(voiceMuteTooltip);
        voiceMuteButton.setOnAction(event -> controller.onVoiceMuteClicked());
        voiceControlsContainer.getChildren().add(voiceMuteButton);

        Button voiceDeafenButton = new Button();
        controller.voiceDeafenButton = voiceDeafenButton;
        voiceDeafenButton.setId("voiceDeafenButton");
        voiceDeafenButton.setManaged(false);
        voiceDeafenButton.setPrefHeight(32.0);
        voiceDeafenButton.setPrefWidth(32.0);
        voiceDeafenButton.getStyleClass().add("inbox-button");
        voiceDeafenButton.getStyleClass().add("ethereal-voice-button");
        voiceDeafenButton.setVisible(false);
        Tooltip voiceDeafenTooltip = new Tooltip();
        voiceDeafenTooltip.setText("Deafen/undeafen (mute all audio)");
        voiceDeafenButton.setTooltip(voiceDeafenTooltip);
        voiceDeafenButton.setOnAction(event -> controller.onVoiceDeafenClicked());
        voiceControlsContainer.getChildren().add(voiceDeafenButton);

        // Settings button with a sound icon graphic. Its tooltip comes from the menu.settings key,
        // and clicks go to onProfileSettingsSelected with no event argument.
        Button profileSettingsButton = new Button();
        controller.profileSettingsButton = profileSettingsButton;
        profileSettingsButton.setId("profileSettingsButton");
        profileSettingsButton.getStyleClass().add("ethereal-profile-settings-button");

        Region sfxIcon = new Region();
        sfxIcon.getStyleClass().add("icon");
        sfxIcon.getStyleClass().add("ethereal-sfx-icon");
        profileSettingsButton.setGraphic(sfxIcon);
        Tooltip profileSettingsTooltip = new Tooltip();
        profileSettingsTooltip.setText(resources.getString("menu.settings"));
        profileSettingsButton.setTooltip(profileSettingsTooltip);
        profileSettingsButton.setOnAction(event -> controller.onProfileSettingsSelected());
        voiceControlsContainer.getChildren().add(profileSettingsButton);
        profileSidebarContainer.getChildren().add(voiceControlsContainer);
        // Padding of 10 on the top, right and bottom and 14 on the left around the whole profile
        // row.
        profileSidebarContainer.setPadding(new Insets(10.0, 10.0, 10.0, 14.0));
        fixedBottomPane.getChildren().add(profileSidebarContainer);
        VBox.setVgrow(fixedBottomPane, Priority.NEVER);
        leftMenuPane.getChildren().add(fixedBottomPane);
        bodyRow.getChildren().add(leftMenuPane);

        // Min, pref and max width are all 1, so the divider between the sidebar and the content
        // stays exactly 1 px wide.
        Region sidebarDragger = new Region();
        controller.sidebarDragger = sidebarDragger;
        sidebarDragger.setId("sidebarDragger");
        sidebarDragger.setMaxWidth(1.0);
        sidebarDragger.setMinWidth(1.0);
        sidebarDragger.setPrefWidth(1.0);
        sidebarDragger.getStyleClass().add("sidebar-dragger");
        bodyRow.getChildren().add(sidebarDragger);

        // Hgrow ALWAYS gives the wrapper all the row width left after the 60 px sidebar and 1 px
        // dragger. Its AnchorPane has an unbounded max size, so the StackPane stretches it to fill
        // the wrapper.
        StackPane contentWrapperPane = new StackPane();
        controller.contentWrapperPane = contentWrapperPane;
        contentWrapperPane.setId("contentWrapperPane");

        AnchorPane contentPane = new AnchorPane();
        controller.contentPane = contentPane;
        contentPane.setId("contentPane");
        contentPane.setMaxHeight(Double.MAX_VALUE);
        contentPane.setMaxWidth(Double.MAX_VALUE);
        contentWrapperPane.getChildren().add(contentPane);
        HBox.setHgrow(contentWrapperPane, Priority.ALWAYS);
        bodyRow.getChildren().add(contentWrapperPane);
        // Gives the body row every pixel of column height not used by the header and status bar,
        // both of which keep their own heights.
        VBox.setVgrow(bodyRow, Priority.ALWAYS);
        contentColumn.getChildren().add(bodyRow);

        // Built like the other children, with null controller and root. Its HBox is the last child
        // of the column, so it sits below the body row.
        StatusBarEtherealBuilder statusBarBuilder = new StatusBarEtherealBuilder();
        statusBarBuilder.build(null, null, resources, controllerFactory);
        HBox statusBar = statusBarBuilder.getRoot();
        contentColumn.getChildren().add(statusBar);
        VBox.setVgrow(contentColumn, Priority.ALWAYS);
        // Added first, so the content column is the bottom layer of mainRoot, under the side pane
        // and the overlay.
        mainRoot.getChildren().add(contentColumn);

        // A plain Pane does not lay out its children. With pickOnBounds false, clicks on its empty
        // area fall through to the column below, and because it is not mouse-transparent its
        // children still receive events.
        Pane subSidebarPane = new Pane();
        controller.subSidebarPane = subSidebarPane;
        subSidebarPane.setId("subSidebarPane");
        subSidebarPane.setMouseTransparent(false);
        subSidebarPane.setPickOnBounds(false);
        mainRoot.getChildren().add(subSidebarPane);

        StackPane pendingGameReturnOverlay = new StackPane();
        controller.pendingGameReturnOverlay = pendingGameReturnOverlay;
        pendingGameReturnOverlay.setId("pendingGameReturnOverlay");

        VBox pendingGameReturnCard = new VBox();
        controller.pendingGameReturnCard = pendingGameReturnCard;
        pendingGameReturnCard.setId("pendingGameReturnCard");

        Label returnTitleLabel = new Label();
        returnTitleLabel.getStyleClass().add("h2");
        returnTitleLabel.setText(resources.getString("lobby.notification.returnToGame.title"));
        pendingGameReturnCard.getChildren().add(returnTitleLabel);

        Label pendingGameReturnText = new Label();
        controller.pendingGameReturnText = pendingGameReturnText;
        pendingGameReturnText.setId("pendingGameReturnText");
        pendingGameReturnText.setAlignment(Pos.CENTER);
        pendingGameReturnText.setText(resources.getString("lobby.notification.returnToGame.text"));
        pendingGameReturnText.setTextAlignment(TextAlignment.CENTER);
        pendingGameReturnText.setWrapText(true);
        pendingGameReturnCard.getChildren().add(pendingGameReturnText);

        Label pendingGameReturnCountdown = new Label();
        controller.pendingGameReturnCountdown = pendingGameReturnCountdown;
        pendingGameReturnCountdown.setId("pendingGameReturnCountdown");
        pendingGameReturnCountdown.getStyleClass().add("pending-game-return-countdown");
        pendingGameReturnCard.getChildren().add(pendingGameReturnCountdown);

        HBox returnButtonRow = new HBox();
        Button pendingGameReturnButton = new Button();
        controller.pendingGameReturnButton = pendingGameReturnButton;
        pendingGameReturnButton.setId("pendingGameReturnButton");
        // As the default button, Enter fires the return action; the decline button below is the
        // cancel button, so Escape fires its handler.
        pendingGameReturnButton.setDefaultButton(true);
        pendingGameReturnButton.getStyleClass().add("primary-button");
        pendingGameReturnButton.setText(resources.getString("lobby.notification.returnToGame.action"));
        pendingGameReturnButton.setOnAction(event -> controller.onPendingGameReturnClicked());
        returnButtonRow.getChildren().add(pendingGameReturnButton);

        Button declineButton = new Button();
        declineButton.setCancelButton(true);
        declineButton.setText(resources.getString("lobby.notification.returnToGame.decline"));
        declineButton.setOnAction(event -> controller.onPendingGameDeclineClicked());
        returnButtonRow.getChildren().add(declineButton);
        returnButtonRow.setAlignment(Pos.CENTER);
        returnButtonRow.setSpacing(12.0);
        pendingGameReturnCard.getChildren().add(returnButtonRow);

        // The max width caps the card at 540 px. A max height of USE_PREF_SIZE keeps the card at
        // its preferred height instead of letting it fill the overlay, and padding is 18 vertical
        // and 24 horizontal.
        pendingGameReturnCard.setAlignment(Pos.CENTER);
        pendingGameReturnCard.setMaxHeight(Double.NEGATIVE_INFINITY);
        pendingGameReturnCard.setMaxWidth(540.0);
        pendingGameReturnCard.setSpacing(10.0);
        pendingGameReturnCard.getStyleClass().add("pending-game-return-card");
        pendingGameReturnCard.setPadding(new Insets(18.0, 24.0, 18.0, 24.0));
        pendingGameReturnOverlay.getChildren().add(pendingGameReturnCard);
        pendingGameReturnOverlay.setAlignment(Pos.TOP_CENTER);
        // Unmanaged and invisible at build time. With pickOnBounds false, only the card and other
        // painted parts take clicks. Top-centre alignment plus the 52 px top padding places the
        // card 52 px below the overlay's top edge.
        pendingGameReturnOverlay.setManaged(false);
        pendingGameReturnOverlay.setMaxHeight(Double.MAX_VALUE);
        pendingGameReturnOverlay.setMaxWidth(Double.MAX_VALUE);
        pendingGameReturnOverlay.setPickOnBounds(false);
        pendingGameReturnOverlay.getStyleClass().add("pending-game-return-overlay");
        pendingGameReturnOverlay.setVisible(false);
        pendingGameReturnOverlay.setPadding(new Insets(52.0, 0.0, 0.0, 0.0));
        mainRoot.getChildren().add(pendingGameReturnOverlay);
        // Children that do not fill the StackPane are pinned to its top left. The root's 1000 by
        // 750 minimum sits above the content column's 1000 by 720.
        mainRoot.setAlignment(Pos.TOP_LEFT);
        mainRoot.setMinHeight(750.0);
        mainRoot.setMinWidth(1000.0);

        // Order matters: the root is stored before initialize runs, and initialize comes last so
        // every field assigned above is already set when it executes.
        setRoot(mainRoot);
        controller.initialize();
    }
}

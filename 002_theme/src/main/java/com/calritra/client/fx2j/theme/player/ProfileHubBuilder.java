/*
 * Builds the player profile window entirely in code as a TabPane with five tabs: overview, EXP,
 * matches, clan and statistics. It implements the Fx2jBuilder contract rather than loading a
 * layout file. build first resolves the PlayerProfileController. It then creates every node,
 * styles it, and hands the data-bearing or interactive nodes to the controller through its public
 * fields, wiring buttons and links to controller methods. Only after the whole tree exists does it
 * publish the root and call controller.initialize(), so that call finds every injected field
 * already assigned. All translated texts come from the ResourceBundle passed to build.
 */
package com.calritra.client.fx2j.theme.player;

import com.calritra.client.player.PlayerProfileController;
import com.calritra.client.player.ProfileIcon;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;

import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Holds the controller and root produced by one build call. Both getters return null until build
 * has run, and root also stays null if build throws before its last steps.
 */
public class ProfileHubBuilder implements Fx2jBuilder<PlayerProfileController, TabPane> {

  /**
   * Resolved by setController at the start of build. Every event-handler lambda in build reads
   * this field when the event fires, not when the handler is created. If build runs again on the
   * same builder with another controller, handlers from the earlier tree call the newer
   * controller.
   */
  private PlayerProfileController controller;

  /**
   * Written only by setRoot near the end of build, after every tab has been added.
   */
  private TabPane root;

  @Override
  public PlayerProfileController getController() {
    return controller;
  }

  /**
   * A controller passed in by the caller wins over the factory, and the factory is asked only when
   * none was passed. If both are null the field keeps its previous value. On a fresh builder that
   * value is null, so the first field write in build throws a NullPointerException. A factory that
   * returns an object of another type makes the cast throw a ClassCastException.
   */
  private void setController(PlayerProfileController builderProvidedController, Function<Class<?>, Object> controllerFactory) {

    if (builderProvidedController != null) {
        controller = builderProvidedController;
    } else if (controllerFactory != null) {
        controller = (PlayerProfileController) controllerFactory.apply(PlayerProfileController.class);
    }
  }

  @Override
  public TabPane getRoot() {
    return root;
  }

  private void setRoot(TabPane root) {
    this.root = root;
  }

  @Override
  public void build(
    PlayerProfileController builderProvidedController,
    TabPane builderProvidedRoot,
    ResourceBundle resources,
    Function<Class<?>, Object> controllerFactory
  ) {
    // Must come first, because nearly every later step stores a node into the controller or wires
    // a handler to it.
    setController(builderProvidedController, controllerFactory);

    // The outer TabPane becomes both the controller's profileHub and, through setRoot, the
    // builder's root.
    TabPane profileHub = new TabPane();
    controller.profileHub = profileHub;
    profileHub.setId("profileHub");

    // In the overview tab a ScrollPane wraps one VBox. Children appear top to bottom in the order
    // of the getChildren().add calls below: status, ratings title, rating tiles, unplayed toggle,
    // statistics status, then the two-column grid.
    Tab overviewTab = new Tab();
    controller.overviewTab = overviewTab;
    overviewTab.setId("overviewTab");
    ScrollPane overviewScroll = new ScrollPane();
    VBox overviewContent = new VBox();

    // Starts with no text. Wrapping lets a long message break across lines inside the width that
    // the scroll pane fits to.
    Label profileStatus = new Label();
    controller.profileStatus = profileStatus;
    profileStatus.setId("profileStatus");
    profileStatus.getStyleClass().add("profile-notice");
    profileStatus.setWrapText(true);
    overviewContent.getChildren().add(profileStatus);

    Label ratingsTitle = new Label();
    ratingsTitle.getStyleClass().add("profile-card-title");
    // getString throws MissingResourceException when a key is absent. That aborts build before
    // setRoot and initialize run, so every key used in this method must exist in the bundle or its
    // fallbacks.
    ratingsTitle.setText(resources.getString("profile.ratings"));
    overviewContent.getChildren().add(ratingsTitle);

    // Holds three card buttons that all share the profile-card and profile-rating-tile style
    // classes. Its gaps and wrapping are set after the cards are added.
    FlowPane ratingTiles = new FlowPane();
    controller.ratingTiles = ratingTiles;
    ratingTiles.setId("ratingTiles");

    // A Button serves as a clickable card. No text is set on it, so it shows only its VBox graphic
    // with several labels, and a click anywhere on the card fires the one action wired below.
    Button trueSkillCard = new Button();
    controller.trueSkillCard = trueSkillCard;
    trueSkillCard.setId("trueSkillCard");
    trueSkillCard.getStyleClass().add("profile-card");
    trueSkillCard.getStyleClass().add("profile-rating-tile");
    VBox trueSkillContent = new VBox();

    Label queueGlobalTitle = new Label();
    queueGlobalTitle.getStyleClass().add("profile-card-title");
    queueGlobalTitle.setText(resources.getString("profile.queue.global"));
    trueSkillContent.getChildren().add(queueGlobalTitle);

    Label trueSkillLabel = new Label();
    controller.trueSkillLabel = trueSkillLabel;
    trueSkillLabel.setId("trueSkillLabel");
    trueSkillLabel.getStyleClass().add("profile-stat-value");
    // The stat labels in this builder start with the same escaped dash character as their text.
    // Any code that writes real values replaces it.
    trueSkillLabel.setText("\u2014");
    trueSkillContent.getChildren().add(trueSkillLabel);

    Label trueSkillSpreadLabel = new Label();
    controller.trueSkillSpreadLabel = trueSkillSpreadLabel;
    trueSkillSpreadLabel.setId("trueSkillSpreadLabel");
    trueSkillSpreadLabel.getStyleClass().add("profile-caption");
    trueSkillSpreadLabel.setText("\u2014");
    trueSkillContent.getChildren().add(trueSkillSpreadLabel);

    // Puts the games count and the queue-history caption side by side, 14 px apart, vertically
    // centered and packed to the left.
    HBox trueSkillFooter = new HBox();

    Label trueSkillGamesLabel = new Label();
    controller.trueSkillGamesLabel = trueSkillGamesLabel;
    trueSkillGamesLabel.setId("trueSkillGamesLabel");
    trueSkillGamesLabel.getStyleClass().add("profile-caption");
    trueSkillGamesLabel.setText("\u2014");
    trueSkillFooter.getChildren().add(trueSkillGamesLabel);

    Label queueHistoryCaption = new Label();
    queueHistoryCaption.getStyleClass().add("profile-caption");
    queueHistoryCaption.setText(resources.getString("profile.queue.history"));
    trueSkillFooter.getChildren().add(queueHistoryCaption);

    trueSkillFooter.setAlignment(Pos.CENTER_LEFT);
    trueSkillFooter.setSpacing(14);
    trueSkillContent.getChildren().add(trueSkillFooter);

    trueSkillContent.setSpacing(6);
    trueSkillCard.setGraphic(trueSkillContent);
    // The lambda reads the controller field when the card is clicked, so the controller must still
    // be set at that moment.
    trueSkillCard.setOnAction(event -> controller.openRatings());
    ratingTiles.getChildren().add(trueSkillCard);

    Button expCard = new Button();
    controller.expCard = expCard;
    expCard.setId("expCard");
    expCard.getStyleClass().add("profile-card");
    expCard.getStyleClass().add("profile-rating-tile");
    VBox expCardContent = new VBox();

    Label expTitle = new Label();
    expTitle.getStyleClass().add("profile-card-title");
    // A literal rather than a bundle string, so this title reads the same in every locale. The
    // same literal is used for the EXP tab title, page title and chart axis.
    expTitle.setText("EXP");
    expCardContent.getChildren().add(expTitle);

    Label expLabel = new Label();
    controller.expLabel = expLabel;
    expLabel.setId("expLabel");
    expLabel.getStyleClass().add("profile-stat-value");
    expLabel.setText("\u2014");
    expCardContent.getChildren().add(expLabel);

    Label expHint = new Label();
    expHint.getStyleClass().add("profile-caption");
    expHint.setText(resources.getString("profile.expHint"));
    expCardContent.getChildren().add(expHint);

    Label expGamesLabel = new Label();
    controller.expGamesLabel = expGamesLabel;
    expGamesLabel.setId("expGamesLabel");
    expGamesLabel.getStyleClass().add("profile-caption");
    expGamesLabel.setText("\u2014");
    expCardContent.getChildren().add(expGamesLabel);

    expCardContent.setSpacing(6);
    expCard.setGraphic(expCardContent);
    // The EXP card opens the EXP history through the controller rather than switching tabs here.
    // No tab selection is wired anywhere in this builder.
    expCard.setOnAction(event -> controller.openExpHistory());
    ratingTiles.getChildren().add(expCard);

    Button gamesCard = new Button();
    controller.gamesCard = gamesCard;
    gamesCard.setId("gamesCard");
    gamesCard.getStyleClass().add("profile-card");
    gamesCard.getStyleClass().add("profile-rating-tile");
    VBox gamesContent = new VBox();

    Label ratedGamesTitle = new Label();
    ratedGamesTitle.getStyleClass().add("profile-card-title");
    ratedGamesTitle.setText(resources.getString("profile.ratedGames"));
    gamesContent.getChildren().add(ratedGamesTitle);

    Label gamesLabel = new Label();
    controller.gamesLabel = gamesLabel;
    gamesLabel.setId("gamesLabel");
    gamesLabel.getStyleClass().add("profile-stat-value");
    gamesLabel.setText("\u2014");
    gamesContent.getChildren().add(gamesLabel);

    Label ratedGamesHint = new Label();
    ratedGamesHint.getStyleClass().add("profile-caption");
    ratedGamesHint.setText(resources.getString("profile.ratedGamesHint"));
    gamesContent.getChildren().add(ratedGamesHint);

    Label viewMatchesCaption = new Label();
    viewMatchesCaption.getStyleClass().add("profile-caption");
    viewMatchesCaption.setText(resources.getString("profile.viewMatches"));
    gamesContent.getChildren().add(viewMatchesCaption);

    gamesContent.setSpacing(6);
    gamesCard.setGraphic(gamesContent);
    gamesCard.setOnAction(event -> controller.openMatches());
    ratingTiles.getChildren().add(gamesCard);

    // Cards are laid out left to right, 12 px apart both ways, and wrap to a new row when the pane
    // is narrower than they need. prefWrapLength of 960 sets only the width the pane reports when
    // its preferred size is computed.
    ratingTiles.setHgap(12);
    ratingTiles.setPrefWrapLength(960);
    ratingTiles.setVgap(12);
    overviewContent.getChildren().add(ratingTiles);

    // Both managed and visible are false, so the toggle is neither drawn nor given space in the
    // VBox. Showing it needs both flags set back to true. Making it visible alone would draw it
    // without the VBox positioning it.
    ToggleButton showUnplayed = new ToggleButton();
    controller.showUnplayed = showUnplayed;
    showUnplayed.setId("showUnplayed");
    showUnplayed.setManaged(false);
    showUnplayed.getStyleClass().add("profile-unplayed-toggle");
    showUnplayed.setText(resources.getString("profile.queue.showUnplayed"));
    showUnplayed.setVisible(false);
    overviewContent.getChildren().add(showUnplayed);

    Label overviewStatisticsStatus = new Label();
    controller.overviewStatisticsStatus = overviewStatisticsStatus;
    overviewStatisticsStatus.setId("overviewStatisticsStatus");
    overviewStatisticsStatus.getStyleClass().add("profile-caption");
    overviewStatisticsStatus.setWrapText(true);
    overviewContent.getChildren().add(overviewStatisticsStatus);

    // Two-column grid with the factions card in column 0 and a stacked right column in column 1,
    // both in row 0.
    GridPane overviewGrid = new GridPane();

    VBox factionsCard = new VBox();

    HBox factionsHeader = new HBox();

    Label factionsTitle = new Label();
    factionsTitle.getStyleClass().add("profile-card-title");
    factionsTitle.setText(resources.getString("profile.factions"));
    factionsHeader.getChildren().add(factionsTitle);

    // A Region that grows with Priority.ALWAYS takes all spare width, pushing the link that
    // follows it to the right edge of the header. The same spacer pattern is used in every header
    // row of this builder.
    Region factionsSpacer = new Region();
    HBox.setHgrow(factionsSpacer, Priority.ALWAYS);
    factionsHeader.getChildren().add(factionsSpacer);

    Hyperlink allStatisticsLink = new Hyperlink();
    allStatisticsLink.setText(resources.getString("profile.allStatistics"));
    allStatisticsLink.setOnAction(event -> controller.openStatistics());
    factionsHeader.getChildren().add(allStatisticsLink);

    factionsHeader.setAlignment(Pos.CENTER_LEFT);
    factionsCard.getChildren().add(factionsHeader);

    // Setting min, pref and max height all to 8 pins the bar at exactly 8 px, whatever its
    // children ask for.
    HBox factionBar = new HBox();
    controller.factionBar = factionBar;
    factionBar.setId("factionBar");
    factionBar.setMaxHeight(8);
    factionBar.setMinHeight(8);
    factionBar.setPrefHeight(8);
    factionsCard.getChildren().add(factionBar);

    // Both the rows box and the empty-state label below are added to the card, and this builder
    // hides neither of them.
    VBox factionRows = new VBox();
    controller.factionRows = factionRows;
    factionRows.setId("factionRows");
    factionRows.setSpacing(16);
    factionsCard.getChildren().add(factionRows);

    Label factionsEmpty = new Label();
    controller.factionsEmpty = factionsEmpty;
    factionsEmpty.setId("factionsEmpty");
    factionsEmpty.getStyleClass().add("profile-caption");
    factionsEmpty.setText(resources.getString("profile.statistics.empty"));
    factionsEmpty.setWrapText(true);
    factionsCard.getChildren().add(factionsEmpty);

    // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so the card's maximum height
    // equals its preferred height. It does not stretch when the right column makes the row taller,
    // and VPos.TOP keeps it at the top of its cell.
    factionsCard.setMaxHeight(Double.NEGATIVE_INFINITY);
    factionsCard.setSpacing(16);
    factionsCard.getStyleClass().add("profile-card");
    GridPane.setColumnIndex(factionsCard, 0);
    GridPane.setRowIndex(factionsCard, 0);
    GridPane.setValignment(factionsCard, VPos.TOP);
    overviewGrid.getChildren().add(factionsCard);

    // Stacks the clan card, the hidden former-names card and the account card with 16 px between
    // them.
    VBox rightColumn = new VBox();

    VBox clanCard = new VBox();

    Label clanCardTitle = new Label();
    clanCardTitle.getStyleClass().add("profile-card-title");
    clanCardTitle.setText(resources.getString("profile.clan"));
    clanCard.getChildren().add(clanCardTitle);

    Label clanSummary = new Label();
    controller.clanSummary = clanSummary;
    clanSummary.setId("clanSummary");
    clanSummary.getStyleClass().add("profile-card-value");
    clanSummary.setText("\u2014");
    clanSummary.setWrapText(true);
    clanCard.getChildren().add(clanSummary);

    Label clanSummaryMeta = new Label();
    controller.clanSummaryMeta = clanSummaryMeta;
    clanSummaryMeta.setId("clanSummaryMeta");
    clanSummaryMeta.getStyleClass().add("profile-caption");
    clanSummaryMeta.setText("\u2014");
    clanSummaryMeta.setWrapText(true);
    clanCard.getChildren().add(clanSummaryMeta);

    Hyperlink viewClanLink = new Hyperlink();
    viewClanLink.setText(resources.getString("profile.viewClan"));
    viewClanLink.setOnAction(event -> controller.openClan());
    clanCard.getChildren().add(viewClanLink);

    clanCard.setSpacing(12);
    clanCard.getStyleClass().add("profile-card");
    rightColumn.getChildren().add(clanCard);

    // Starts hidden and unmanaged. VBox spacing applies only between managed children, so while it
    // is hidden the clan and account cards stay 16 px apart, not 32.
    VBox formerNamesCard = new VBox();
    controller.formerNamesCard = formerNamesCard;
    formerNamesCard.setId("formerNamesCard");

    HBox nameHistoryHeader = new HBox();

    Label nameHistoryTitle = new Label();
    nameHistoryTitle.getStyleClass().add("profile-card-title");
    nameHistoryTitle.setText(resources.getString("userInfo.nameHistory"));
    nameHistoryHeader.getChildren().add(nameHistoryTitle);

    // Has no initial text. It sits in the header between the title and the spacer, so the
    // all-names link stays at the right edge.
    Label formerNamesCount = new Label();
    controller.formerNamesCount = formerNamesCount;
    formerNamesCount.setId("formerNamesCount");
    formerNamesCount.getStyleClass().add("profile-caption");
    nameHistoryHeader.getChildren().add(formerNamesCount);

    Region nameHistorySpacer = new Region();
    HBox.setHgrow(nameHistorySpacer, Priority.ALWAYS);
    nameHistoryHeader.getChildren().add(nameHistorySpacer);

    Hyperlink allNamesLink = new Hyperlink();
    allNamesLink.setText(resources.getString("profile.names.all"));
    allNamesLink.setOnAction(event -> controller.openNames());
    nameHistoryHeader.getChildren().add(allNamesLink);

    nameHistoryHeader.setAlignment(Pos.CENTER_LEFT);
    formerNamesCard.getChildren().add(nameHistoryHeader);

    VBox formerNamesRows = new VBox();
    controller.formerNamesRows = formerNamesRows;
    formerNamesRows.setId("formerNamesRows");
    formerNamesRows.setSpacing(6);
    formerNamesCard.getChildren().add(formerNamesRows);

    formerNamesCard.setManaged(false);
    formerNamesCard.setSpacing(8);
    formerNamesCard.getStyleClass().add("profile-card");
    formerNamesCard.setVisible(false);
    rightColumn.getChildren().add(formerNamesCard);

    VBox accountCard = new VBox();

    Label accountTitle = new Label();
    accountTitle.getStyleClass().add("profile-card-title");
    accountTitle.setText(resources.getString("profile.account"));
    accountCard.getChildren().add(accountTitle);

    // A 2×2 grid with captions in row 0 and their values in row 1. Column 0 holds the created date
    // and column 1 the last match.
    GridPane accountGrid = new GridPane();

    Label createdCaption = new Label();
    createdCaption.getStyleClass().add("profile-caption");
    createdCaption.setText(resources.getString("profile.created"));
    createdCaption.setWrapText(true);
    GridPane.setColumnIndex(createdCaption, 0);
    GridPane.setRowIndex(createdCaption, 0);
    accountGrid.getChildren().add(createdCaption);

    Label lastMatchCaption = new Label();
    lastMatchCaption.getStyleClass().add("profile-caption");
    lastMatchCaption.setText(resources.getString("profile.lastMatchShort"));
    lastMatchCaption.setWrapText(true);
    GridPane.setColumnIndex(lastMatchCaption, 1);
    GridPane.setRowIndex(lastMatchCaption, 0);
    accountGrid.getChildren().add(lastMatchCaption);

    Label createdLabel = new Label();
    controller.createdLabel = createdLabel;
    createdLabel.setId("createdLabel");
    createdLabel.setText("\u2014");
    GridPane.setColumnIndex(createdLabel, 0);
    GridPane.setRowIndex(createdLabel, 1);
    accountGrid.getChildren().add(createdLabel);

    Label lastGameLabel = new Label();
    controller.lastGameLabel = lastGameLabel;
    lastGameLabel.setId("lastGameLabel");
    lastGameLabel.setText("\u2014");
    GridPane.setColumnIndex(lastGameLabel, 1);
    GridPane.setRowIndex(lastGameLabel, 1);
    accountGrid.getChildren().add(lastGameLabel);

    accountGrid.setHgap(20);
    accountGrid.setVgap(6);

    // Two 50 percent constraints split the width evenly, so long captions wrap inside their half
    // instead of pushing the other column.
    ColumnConstraints accountColumnLeft = new ColumnConstraints();
    accountColumnLeft.setPercentWidth(50);
    accountGrid.getColumnConstraints().add(accountColumnLeft);

    ColumnConstraints accountColumnRight = new ColumnConstraints();
    accountColumnRight.setPercentWidth(50);
    accountGrid.getColumnConstraints().add(accountColumnRight);
    accountCard.getChildren().add(accountGrid);

    // Hidden and unmanaged like the other optional sections, so the account card shows no gap for
    // it until both flags are set true. It holds only the rename link, whose tooltip carries the
    // longer hint.
    VBox ownActions = new VBox();
    controller.ownActions = ownActions;
    ownActions.setId("ownActions");

    Hyperlink renameLink = new Hyperlink();
    renameLink.setText(resources.getString("profile.rename"));

    Tooltip renameTooltip = new Tooltip();
    renameTooltip.setText(resources.getString("profile.renameHint"));
    renameLink.setTooltip(renameTooltip);
    renameLink.setOnAction(event -> controller.rename());
    ownActions.getChildren().add(renameLink);

    ownActions.setManaged(false);
    ownActions.setVisible(false);
    accountCard.getChildren().add(ownActions);

    accountCard.setSpacing(12);
    accountCard.getStyleClass().add("profile-card");
    rightColumn.getChildren().add(accountCard);

    rightColumn.setSpacing(16);
    // Column 1 of overviewGrid; together with the factions card in column 0 this fills the single
    // row.
    GridPane.setColumnIndex(rightColumn, 1);
    GridPane.setRowIndex(rightColumn, 0);
    overviewGrid.getChildren().add(rightColumn);

    overviewGrid.setHgap(16);
    overviewGrid.setVgap(16);

    // Percent constraints split the grid's width 60 to 40. For example, with about 1000 px to
    // share, the factions card gets about 600 px and the right column about 400 px, and the 16 px
    // hgap separates them.
    ColumnConstraints overviewColumnLeft = new ColumnConstraints();
    overviewColumnLeft.setPercentWidth(60);
    overviewGrid.getColumnConstraints().add(overviewColumnLeft);

    ColumnConstraints overviewColumnRight = new ColumnConstraints();
    overviewColumnRight.setPercentWidth(40);
    overviewGrid.getColumnConstraints().add(overviewColumnRight);
    overviewContent.getChildren().add(overviewGrid);

    overviewContent.setSpacing(18);
    overviewContent.getStyleClass().add("profile-hub-page");
    overviewContent.getStyleClass().add("profile-overview-page");
    // fitToWidth makes the content track the viewport width, and the NEVER policy removes the
    // horizontal bar, so this page scrolls only vertically.
    overviewScroll.setContent(overviewContent);
    overviewScroll.setFitToWidth(true);
    overviewScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    overviewTab.setContent(overviewScroll);
    overviewTab.setText(resources.getString("profile.overview"));
    profileHub.getTabs().add(overviewTab);

    // The EXP tab has a header with the page title and refresh button, an empty-state label, a
    // score toggle, a line chart, a hint, a table and a footer. It is wrapped in a scroll pane
    // that fits to width but keeps the default horizontal bar policy.
    Tab expTab = new Tab();
    controller.expTab = expTab;
    expTab.setId("expTab");
    ScrollPane expScroll = new ScrollPane();
    VBox expTabContent = new VBox();

    HBox expHeader = new HBox();

    Label expSummary = new Label();
    controller.expSummary = expSummary;
    expSummary.setId("expSummary");
    expSummary.getStyleClass().add("profile-page-title");
    expSummary.setText("EXP");
    expHeader.getChildren().add(expSummary);

    Region expHeaderSpacer = new Region();
    HBox.setHgrow(expHeaderSpacer, Priority.ALWAYS);
    expHeader.getChildren().add(expHeaderSpacer);

    // Calls refreshProfile, the same method as the clan tab's refresh button. The matches and
    // statistics tabs call their own loaders instead.
    Button expRefreshButton = new Button();
    expRefreshButton.setText(resources.getString("profile.refresh"));
    expRefreshButton.setOnAction(event -> controller.refreshProfile());
    expHeader.getChildren().add(expRefreshButton);

    expHeader.setAlignment(Pos.CENTER_LEFT);
    expHeader.setSpacing(12);
    expTabContent.getChildren().add(expHeader);

    // Kept separate from the table placeholder below, which uses the same bundle key. A JavaFX
    // node can have only one parent, so the two places need two Labels.
    Label expEmpty = new Label();
    controller.expEmpty = expEmpty;
    expEmpty.setId("expEmpty");
    expEmpty.setText(resources.getString("profile.exp.empty"));
    expEmpty.setWrapText(true);
    expTabContent.getChildren().add(expEmpty);

    // Each click on the check box calls plotExp. The box's selected state is left for the
    // controller to read through the injected field.
    CheckBox matchScores = new CheckBox();
    controller.matchScores = matchScores;
    matchScores.setId("matchScores");
    matchScores.setText(resources.getString("profile.exp.showScores"));
    matchScores.setOnAction(event -> controller.plotExp());
    expTabContent.getChildren().add(matchScores);

    // forceZeroInRange false lets an auto-ranging axis fit the data bounds instead of stretching
    // down to 0. For example, EXP values from 1200 to 1450 get an axis near that span rather than
    // one from 0 to 1450. Minor ticks are hidden on the game-number axis.
    NumberAxis gameNumberAxis = new NumberAxis();
    gameNumberAxis.setForceZeroInRange(false);
    gameNumberAxis.setLabel(resources.getString("profile.exp.gameNumber"));
    gameNumberAxis.setMinorTickVisible(false);

    NumberAxis expAxis = new NumberAxis();
    expAxis.setForceZeroInRange(false);
    expAxis.setLabel("EXP");

    // Raw LineChart built from the two axes. Animation is off, so a replot draws at once, and
    // symbols are off, so only the line is drawn. Height is at least 220 px and prefers 260.
    LineChart expChart = new LineChart(gameNumberAxis, expAxis);
    controller.expChart = expChart;
    expChart.setId("expChart");
    expChart.setAnimated(false);
    expChart.setCreateSymbols(false);
    expChart.setMinHeight(220);
    expChart.setPrefHeight(260);
    expTabContent.getChildren().add(expChart);

    Label expHistoryHint = new Label();
    expHistoryHint.getStyleClass().add("profile-caption");
    expHistoryHint.setText(resources.getString("profile.exp.historyHint"));
    expHistoryHint.setWrapText(true);
    expTabContent.getChildren().add(expHistoryHint);

    // A raw TableView whose columns get no cell value factories in this builder. Only sizes, ids
    // and header texts are set here.
    TableView expTable = new TableView();
    controller.expTable = expTable;
    expTable.setId("expTable");
    expTable.setPrefHeight(220);

    Label expEmptyLabel = new Label();
    expEmptyLabel.setText(resources.getString("profile.exp.empty"));
    expEmptyLabel.setWrapText(true);
    // The placeholder label appears in the table body whenever the table has no items.
    expTable.setPlaceholder(expEmptyLabel);

    TableColumn expGameColumn = new TableColumn();
    controller.expGameColumn = expGameColumn;
    expGameColumn.setId("expGameColumn");
    expGameColumn.setPrefWidth(100);
    expGameColumn.setText(resources.getString("profile.match"));
    expTable.getColumns().add(expGameColumn);

    TableColumn expScoreColumn = new TableColumn();
    controller.expScoreColumn = expScoreColumn;
    expScoreColumn.setId("expScoreColumn");
    expScoreColumn.setPrefWidth(150);
    expScoreColumn.setText(resources.getString("profile.exp.score"));
    expTable.getColumns().add(expScoreColumn);

    TableColumn expRatingColumn = new TableColumn();
    controller.expRatingColumn = expRatingColumn;
    expRatingColumn.setId("expRatingColumn");
    expRatingColumn.setPrefWidth(150);
    expRatingColumn.setText(resources.getString("profile.exp.average"));
    expTable.getColumns().add(expRatingColumn);

    TableColumn expDateColumn = new TableColumn();
    controller.expDateColumn = expDateColumn;
    expDateColumn.setId("expDateColumn");
    expDateColumn.setPrefWidth(150);
    expDateColumn.setText(resources.getString("profile.date"));
    expTable.getColumns().add(expDateColumn);

    // The constrained policy resizes the columns so they always fill the table width exactly, with
    // no horizontal scroll bar. The preferred widths 100, 150, 150 and 150 (550 px in total) serve
    // only as the starting sizes.
    expTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    expTabContent.getChildren().add(expTable);

    HBox expFooter = new HBox();

    Button expOpenReplayButton = new Button();
    expOpenReplayButton.setText(resources.getString("profile.openReplay"));
    // Calls openExpMatch, while the matches tab's replay button calls openMatch. Each tab thus
    // keeps its own selection source.
    expOpenReplayButton.setOnAction(event -> controller.openExpMatch());
    expFooter.getChildren().add(expOpenReplayButton);

    expTabContent.getChildren().add(expFooter);

    expTabContent.setSpacing(18);
    expTabContent.getStyleClass().add("profile-hub-page");
    expScroll.setContent(expTabContent);
    expScroll.setFitToWidth(true);
    expTab.setContent(expScroll);
    expTab.setText("EXP");
    profileHub.getTabs().add(expTab);

    // The matches tab is not wrapped in a ScrollPane. Instead the table grows vertically to fill
    // whatever height the header and footer leave.
    Tab matchesTab = new Tab();
    controller.matchesTab = matchesTab;
    matchesTab.setId("matchesTab");
    VBox matchesContent = new VBox();

    HBox matchesHeader = new HBox();

    VBox matchesTitleBox = new VBox();

    Label matchesTitle = new Label();
    matchesTitle.getStyleClass().add("profile-page-title");
    matchesTitle.setText(resources.getString("profile.ratedGames"));
    matchesTitleBox.getChildren().add(matchesTitle);

    Label matchesHint = new Label();
    matchesHint.getStyleClass().add("profile-caption");
    matchesHint.setText(resources.getString("profile.matches.hint"));
    matchesHint.setWrapText(true);
    matchesTitleBox.getChildren().add(matchesHint);

    matchesTitleBox.setSpacing(5);
    matchesHeader.getChildren().add(matchesTitleBox);

    Region matchesSpacer = new Region();
    HBox.setHgrow(matchesSpacer, Priority.ALWAYS);
    matchesHeader.getChildren().add(matchesSpacer);

    Button matchesRefreshButton = new Button();
    matchesRefreshButton.setText(resources.getString("profile.refresh"));
    // Reloads through loadMatches rather than refreshProfile, so only the match list is refreshed
    // from this tab.
    matchesRefreshButton.setOnAction(event -> controller.loadMatches());
    matchesHeader.getChildren().add(matchesRefreshButton);

    matchesHeader.setAlignment(Pos.CENTER_LEFT);
    matchesContent.getChildren().add(matchesHeader);

    TableView matchTable = new TableView();
    controller.matchTable = matchTable;
    matchTable.setId("matchTable");
    matchTable.setPrefHeight(380);
    matchTable.getStyleClass().add("profile-match-table");

    Label matchesEmptyLabel = new Label();
    matchesEmptyLabel.setText(resources.getString("profile.matches.empty"));
    matchesEmptyLabel.setWrapText(true);
    matchTable.setPlaceholder(matchesEmptyLabel);

    TableColumn matchTitleColumn = new TableColumn();
    controller.matchTitleColumn = matchTitleColumn;
    matchTitleColumn.setId("matchTitleColumn");
    matchTitleColumn.setPrefWidth(300);
    matchTitleColumn.setText(resources.getString("profile.matches.map"));
    matchTable.getColumns().add(matchTitleColumn);

    TableColumn matchDateColumn = new TableColumn();
    controller.matchDateColumn = matchDateColumn;
    matchDateColumn.setId("matchDateColumn");
    matchDateColumn.setPrefWidth(150);
    matchDateColumn.setText(resources.getString("profile.date"));
    matchTable.getColumns().add(matchDateColumn);

    TableColumn matchQueueColumn = new TableColumn();
    controller.matchQueueColumn = matchQueueColumn;
    matchQueueColumn.setId("matchQueueColumn");
    matchQueueColumn.setPrefWidth(110);
    matchQueueColumn.setText(resources.getString("profile.queue"));
    matchTable.getColumns().add(matchQueueColumn);

    TableColumn matchResultColumn = new TableColumn();
    controller.matchResultColumn = matchResultColumn;
    matchResultColumn.setId("matchResultColumn");
    matchResultColumn.setPrefWidth(125);
    matchResultColumn.setText(resources.getString("profile.result"));
    matchTable.getColumns().add(matchResultColumn);

    TableColumn matchRatingColumn = new TableColumn();
    controller.matchRatingColumn = matchRatingColumn;
    matchRatingColumn.setId("matchRatingColumn");
    matchRatingColumn.setPrefWidth(145);
    matchRatingColumn.setText(resources.getString("profile.matches.ratingChange"));
    matchTable.getColumns().add(matchRatingColumn);

    TableColumn matchIdColumn = new TableColumn();
    controller.matchIdColumn = matchIdColumn;
    matchIdColumn.setId("matchIdColumn");
    matchIdColumn.setPrefWidth(120);
    matchIdColumn.setText(resources.getString("profile.match"));
    matchTable.getColumns().add(matchIdColumn);

    // This policy also keeps the columns filling the table width, and width changes are absorbed
    // mainly by the last column, the match id. The preferred widths add up to 950 px.
    matchTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    VBox.setVgrow(matchTable, Priority.ALWAYS);
    matchesContent.getChildren().add(matchTable);

    // Footer order is previous button, status label, next button, a growing spacer, then the
    // replay button. This keeps the paging controls on the left and the replay button on the
    // right.
    HBox matchesFooter = new HBox();

    Button previousPageButton = new Button();
    controller.previousPageButton = previousPageButton;
    previousPageButton.setId("previousPageButton");
    previousPageButton.setText(resources.getString("profile.previous"));
    previousPageButton.setOnAction(event -> controller.previousPage());
    matchesFooter.getChildren().add(previousPageButton);

    Label matchesStatus = new Label();
    controller.matchesStatus = matchesStatus;
    matchesStatus.setId("matchesStatus");
    matchesStatus.setWrapText(true);
    matchesFooter.getChildren().add(matchesStatus);

    Button nextPageButton = new Button();
    controller.nextPageButton = nextPageButton;
    nextPageButton.setId("nextPageButton");
    nextPageButton.setText(resources.getString("profile.next"));
    nextPageButton.setOnAction(event -> controller.nextPage());
    matchesFooter.getChildren().add(nextPageButton);

    Region matchesFooterSpacer = new Region();
    HBox.setHgrow(matchesFooterSpacer, Priority.ALWAYS);
    matchesFooter.getChildren().add(matchesFooterSpacer);

    Button matchesOpenReplayButton = new Button();
    matchesOpenReplayButton.setText(resources.getString("profile.openReplay"));
    matchesOpenReplayButton.setOnAction(event -> controller.openMatch());
    matchesFooter.getChildren().add(matchesOpenReplayButton);

    matchesFooter.setAlignment(Pos.CENTER_LEFT);
    matchesFooter.setSpacing(12);
    matchesContent.getChildren().add(matchesFooter);

    matchesContent.setSpacing(12);
    matchesContent.getStyleClass().add("profile-hub-page");
    matchesTab.setContent(matchesContent);
    matchesTab.setText(resources.getString("profile.matches"));
    profileHub.getTabs().add(matchesTab);

    // The clan tab has a header, a status notice and a two-column grid. Public clan cards go on
    // the left and clan-editing cards on the right, all inside a width-fitting vertical scroll
    // pane.
    Tab clanTab = new Tab();
    controller.clanTab = clanTab;
    clanTab.setId("clanTab");
    ScrollPane clanScroll = new ScrollPane();
    VBox clanTabContent = new VBox();

    HBox clanHeader = new HBox();

    VBox clanHeaderText = new VBox();

    Label clanPageTitle = new Label();
    clanPageTitle.getStyleClass().add("profile-page-title");
    clanPageTitle.setText(resources.getString("profile.clan"));
    clanHeaderText.getChildren().add(clanPageTitle);

    Label clanHint = new Label();
    clanHint.getStyleClass().add("profile-caption");
    clanHint.setText(resources.getString("profile.clanHint"));
    clanHeaderText.getChildren().add(clanHint);

    clanHeaderText.setSpacing(5);
    clanHeader.getChildren().add(clanHeaderText);

    Region clanHeaderSpacer = new Region();
    HBox.setHgrow(clanHeaderSpacer, Priority.ALWAYS);
    clanHeader.getChildren().add(clanHeaderSpacer);

    Button clanRefreshButton = new Button();
    clanRefreshButton.setText(resources.getString("profile.refresh"));
    clanRefreshButton.setOnAction(event -> controller.refreshProfile());
    clanHeader.getChildren().add(clanRefreshButton);

    clanHeader.setAlignment(Pos.CENTER_LEFT);
    clanTabContent.getChildren().add(clanHeader);

    Label clanStatus = new Label();
    controller.clanStatus = clanStatus;
    clanStatus.setId("clanStatus");
    clanStatus.getStyleClass().add("profile-notice");
    clanStatus.setWrapText(true);
    clanTabContent.getChildren().add(clanStatus);

    // Wraps the whole grid, so the controller can treat the clan columns as one block through this
    // field.
    VBox clanContent = new VBox();
    controller.clanContent = clanContent;
    clanContent.setId("clanContent");

    GridPane clanGrid = new GridPane();

    VBox clanPublicColumn = new VBox();
    controller.clanPublicColumn = clanPublicColumn;
    clanPublicColumn.setId("clanPublicColumn");

    // Card for a player without a clan: an icon and title row, a hint, and an invite button that
    // starts hidden.
    VBox clanEmpty = new VBox();
    controller.clanEmpty = clanEmpty;
    clanEmpty.setId("clanEmpty");

    HBox clanNoneHeader = new HBox();

    Region clanIcon = new Region();
    clanIcon.getStyleClass().add("icon");
    clanIcon.getStyleClass().add("players-icon");
    clanNoneHeader.getChildren().add(clanIcon);

    Label clanNoneTitle = new Label();
    clanNoneTitle.getStyleClass().add("profile-card-title");
    clanNoneTitle.setText(resources.getString("profile.clan.none"));
    clanNoneHeader.getChildren().add(clanNoneTitle);

    clanNoneHeader.setAlignment(Pos.CENTER_LEFT);
    clanNoneHeader.setSpacing(8);
    clanEmpty.getChildren().add(clanNoneHeader);

    Label clanEmptyHint = new Label();
    clanEmptyHint.getStyleClass().add("profile-caption");
    clanEmptyHint.setText(resources.getString("profile.clan.emptyHint"));
    clanEmptyHint.setWrapText(true);
    clanEmpty.getChildren().add(clanEmptyHint);

    // Hidden and unmanaged at build time, so the card takes no space for it until both flags are
    // set true.
    Button inviteViewedPlayerButton = new Button();
    controller.inviteViewedPlayerButton = inviteViewedPlayerButton;
    inviteViewedPlayerButton.setId("inviteViewedPlayerButton");
    inviteViewedPlayerButton.setManaged(false);
    inviteViewedPlayerButton.setText(resources.getString("profile.invites.send"));
    inviteViewedPlayerButton.setVisible(false);

    // A ProfileIcon named "users" becomes the button's graphic and is shown beside the bundle
    // text.
    ProfileIcon usersIcon = new ProfileIcon();
    usersIcon.setName("users");
    inviteViewedPlayerButton.setGraphic(usersIcon);
    inviteViewedPlayerButton.setOnAction(event -> controller.inviteViewedPlayer());
    clanEmpty.getChildren().add(inviteViewedPlayerButton);

    clanEmpty.setSpacing(12);
    clanEmpty.getStyleClass().add("profile-card");
    clanPublicColumn.getChildren().add(clanEmpty);

    // Details card: title, description, leader, a separator, the member search field and list, the
    // action buttons and the member-management actions.
    VBox clanDetails = new VBox();
    controller.clanDetails = clanDetails;
    clanDetails.setId("clanDetails");

    Label clanTitle = new Label();
    controller.clanTitle = clanTitle;
    clanTitle.setId("clanTitle");
    clanTitle.getStyleClass().add("profile-page-title");
    clanTitle.setWrapText(true);
    clanDetails.getChildren().add(clanTitle);

    Label clanDescriptionLabel = new Label();
    controller.clanDescriptionLabel = clanDescriptionLabel;
    clanDescriptionLabel.setId("clanDescriptionLabel");
    clanDescriptionLabel.setWrapText(true);
    clanDetails.getChildren().add(clanDescriptionLabel);

    Label clanLeaderLabel = new Label();
    controller.clanLeaderLabel = clanLeaderLabel;
    clanLeaderLabel.setId("clanLeaderLabel");
    clanLeaderLabel.getStyleClass().add("profile-caption");
    clanLeaderLabel.setWrapText(true);
    clanDetails.getChildren().add(clanLeaderLabel);

    Separator clanSeparator = new Separator();
    clanDetails.getChildren().add(clanSeparator);

    Label membersTitle = new Label();
    membersTitle.getStyleClass().add("profile-card-title");
    membersTitle.setText(resources.getString("profile.clan.members"));
    clanDetails.getChildren().add(membersTitle);

    TextField memberSearch = new TextField();
    controller.memberSearch = memberSearch;
    memberSearch.setId("memberSearch");
    memberSearch.setPromptText(resources.getString("profile.clan.search"));
    clanDetails.getChildren().add(memberSearch);

    // Raw ListView with a preferred height of 200 px. No cell factory or items are set in this
    // builder.
    ListView memberList = new ListView();
    controller.memberList = memberList;
    memberList.setId("memberList");
    memberList.setPrefHeight(200);
    clanDetails.getChildren().add(memberList);

    HBox clanButtons = new HBox();

    Button openProfileButton = new Button();
    openProfileButton.setText(resources.getString("profile.openProfile"));
    openProfileButton.setOnAction(event -> controller.openMember());
    clanButtons.getChildren().add(openProfileButton);

    Button leaveClanButton = new Button();
    controller.leaveClanButton = leaveClanButton;
    leaveClanButton.setId("leaveClanButton");
    leaveClanButton.setText(resources.getString("profile.clan.leave"));
    leaveClanButton.setOnAction(event -> controller.leaveClan());
    clanButtons.getChildren().add(leaveClanButton);

    clanButtons.setSpacing(10);
    clanDetails.getChildren().add(clanButtons);

    // The FlowPane's only child is the whole memberActions HBox. The remove and transfer buttons
    // therefore always move together and never wrap apart from each other.
    FlowPane memberActionsFlow = new FlowPane();
    memberActionsFlow.setId("memberActionsFlow");

    HBox memberActions = new HBox();
    controller.memberActions = memberActions;
    memberActions.setId("memberActions");

    Button removeMemberButton = new Button();
    controller.removeMemberButton = removeMemberButton;
    removeMemberButton.setId("removeMemberButton");
    // Starts disabled, as does the transfer button below. Both stay unusable until code holding
    // the injected fields enables them.
    removeMemberButton.setDisable(true);
    removeMemberButton.setText(resources.getString("profile.clan.remove"));
    removeMemberButton.setOnAction(event -> controller.removeMember());
    memberActions.getChildren().add(removeMemberButton);

    Button transferLeaderButton = new Button();
    controller.transferLeaderButton = transferLeaderButton;
    transferLeaderButton.setId("transferLeaderButton");
    transferLeaderButton.setDisable(true);
    transferLeaderButton.setText(resources.getString("profile.clan.transfer"));
    transferLeaderButton.setOnAction(event -> controller.transferLeader());
    memberActions.getChildren().add(transferLeaderButton);

    memberActions.setSpacing(8);
    memberActionsFlow.getChildren().add(memberActions);

    memberActionsFlow.setHgap(8);
    memberActionsFlow.setVgap(8);
    clanDetails.getChildren().add(memberActionsFlow);

    clanDetails.setSpacing(14);
    clanDetails.getStyleClass().add("profile-card");
    clanPublicColumn.getChildren().add(clanDetails);

    // Starts as an empty styled card. Only its spacing and style class are set here.
    VBox incomingInvitations = new VBox();
    controller.incomingInvitations = incomingInvitations;
    incomingInvitations.setId("incomingInvitations");
    incomingInvitations.setSpacing(10);
    incomingInvitations.getStyleClass().add("profile-card");
    clanPublicColumn.getChildren().add(incomingInvitations);

    clanPublicColumn.setSpacing(16);
    // No row index is set, so the column sits in GridPane's default row 0, like the private column
    // in column 1.
    GridPane.setColumnIndex(clanPublicColumn, 0);
    clanGrid.getChildren().add(clanPublicColumn);

    // Right-hand column: the create/edit form, invitation management, outgoing invitations and the
    // disband row, 16 px apart.
    VBox clanPrivateColumn = new VBox();
    controller.clanPrivateColumn = clanPrivateColumn;
    clanPrivateColumn.setId("clanPrivateColumn");

    VBox clanForm = new VBox();
    controller.clanForm = clanForm;
    clanForm.setId("clanForm");

    Label clanFormTitle = new Label();
    clanFormTitle.getStyleClass().add("profile-card-title");
    clanFormTitle.setText(resources.getString("profile.clan.form"));
    clanForm.getChildren().add(clanFormTitle);

    Label clanNameCaption = new Label();
    clanNameCaption.getStyleClass().add("profile-caption");
    clanNameCaption.setText(resources.getString("profile.clan.name"));
    clanForm.getChildren().add(clanNameCaption);

    TextField clanName = new TextField();
    controller.clanName = clanName;
    clanName.setId("clanName");
    clanName.setPromptText(resources.getString("profile.clan.name"));
    clanForm.getChildren().add(clanName);

    Label clanTagCaption = new Label();
    clanTagCaption.getStyleClass().add("profile-caption");
    clanTagCaption.setText(resources.getString("profile.clan.tag"));
    clanForm.getChildren().add(clanTagCaption);

    TextField clanTag = new TextField();
    controller.clanTag = clanTag;
    clanTag.setId("clanTag");
    clanTag.setPromptText(resources.getString("profile.clan.tag"));
    clanForm.getChildren().add(clanTag);

    Label clanDescriptionCaption = new Label();
    clanDescriptionCaption.getStyleClass().add("profile-caption");
    clanDescriptionCaption.setText(resources.getString("profile.clan.description"));
    clanForm.getChildren().add(clanDescriptionCaption);

    // A three-row preferred height with wrapping keeps the description box compact while long text
    // still fits within its width.
    TextArea clanDescription = new TextArea();
    controller.clanDescription = clanDescription;
    clanDescription.setId("clanDescription");
    clanDescription.setPrefRowCount(3);
    clanDescription.setPromptText(resources.getString("profile.clan.description"));
    clanDescription.setWrapText(true);
    clanForm.getChildren().add(clanDescription);

    HBox clanFormButtons = new HBox();

    // Create and save sit side by side, and both are injected. This builder shows both and
    // disables neither.
    Button createClanButton = new Button();
    controller.createClanButton = createClanButton;
    createClanButton.setId("createClanButton");
    createClanButton.setText(resources.getString("profile.clan.create"));
    createClanButton.setOnAction(event -> controller.createClan());
    clanFormButtons.getChildren().add(createClanButton);

    Button saveClanButton = new Button();
    controller.saveClanButton = saveClanButton;
    saveClanButton.setId("saveClanButton");
    saveClanButton.setText(resources.getString("profile.clan.save"));
    saveClanButton.setOnAction(event -> controller.saveClan());
    clanFormButtons.getChildren().add(saveClanButton);

    clanFormButtons.setSpacing(12);
    clanForm.getChildren().add(clanFormButtons);

    clanForm.setSpacing(10);
    clanForm.getStyleClass().add("profile-card");
    clanPrivateColumn.getChildren().add(clanForm);

    VBox clanManagement = new VBox();
    controller.clanManagement = clanManagement;
    clanManagement.setId("clanManagement");

    Label invitesTitle = new Label();
    invitesTitle.getStyleClass().add("profile-card-title");
    invitesTitle.setText(resources.getString("profile.invites.title"));
    clanManagement.getChildren().add(invitesTitle);

    TextField inviteName = new TextField();
    controller.inviteName = inviteName;
    inviteName.setId("inviteName");
    inviteName.setPromptText(resources.getString("profile.invites.login"));
    clanManagement.getChildren().add(inviteName);

    HBox inviteRow = new HBox();

    Button inviteButton = new Button();
    controller.inviteButton = inviteButton;
    inviteButton.setId("inviteButton");
    inviteButton.setText(resources.getString("profile.invites.send"));
    inviteButton.setOnAction(event -> controller.invite());
    inviteRow.getChildren().add(inviteButton);

    clanManagement.getChildren().add(inviteRow);

    clanManagement.setSpacing(10);
    clanManagement.getStyleClass().add("profile-card");
    clanPrivateColumn.getChildren().add(clanManagement);

    // Starts as an empty styled card, like incomingInvitations.
    VBox outgoingInvitations = new VBox();
    controller.outgoingInvitations = outgoingInvitations;
    outgoingInvitations.setId("outgoingInvitations");
    outgoingInvitations.setSpacing(10);
    outgoingInvitations.getStyleClass().add("profile-card");
    clanPrivateColumn.getChildren().add(outgoingInvitations);

    HBox disbandRow = new HBox();

    Button disbandClanButton = new Button();
    controller.disbandClanButton = disbandClanButton;
    disbandClanButton.setId("disbandClanButton");
    // Reuses the uninstall-button style class, so the disband action gets that existing style
    // instead of a new one.
    disbandClanButton.getStyleClass().add("uninstall-button");
    disbandClanButton.setText(resources.getString("profile.clan.disband"));
    disbandClanButton.setOnAction(event -> controller.disbandClan());
    disbandRow.getChildren().add(disbandClanButton);

    clanPrivateColumn.getChildren().add(disbandRow);

    clanPrivateColumn.setSpacing(16);
    GridPane.setColumnIndex(clanPrivateColumn, 1);
    clanGrid.getChildren().add(clanPrivateColumn);

    clanGrid.setHgap(16);
    clanGrid.setVgap(16);

    // Splits the clan grid 55 to 45. For example, about 1000 px of width gives roughly 550 px to
    // the public column and 450 px to the private one, with a 16 px hgap between them.
    ColumnConstraints clanColumnLeft = new ColumnConstraints();
    clanColumnLeft.setPercentWidth(55);
    clanGrid.getColumnConstraints().add(clanColumnLeft);

    ColumnConstraints clanColumnRight = new ColumnConstraints();
    clanColumnRight.setPercentWidth(45);
    clanGrid.getColumnConstraints().add(clanColumnRight);
    clanContent.getChildren().add(clanGrid);

    clanContent.setSpacing(16);
    clanTabContent.getChildren().add(clanContent);

    clanTabContent.setSpacing(18);
    clanTabContent.getStyleClass().add("profile-hub-page");
    clanScroll.setContent(clanTabContent);
    clanScroll.setFitToWidth(true);
    clanScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    clanTab.setContent(clanScroll);
    clanTab.setText(resources.getString("profile.clan"));
    profileHub.getTabs().add(clanTab);

    // The statistics tab has no outer ScrollPane. Both reportContent and the inner
    // legacyStatisticsScroll grow vertically with Priority.ALWAYS, so they share any spare height.
    Tab statisticsTab = new Tab();
    controller.statisticsTab = statisticsTab;
    statisticsTab.setId("statisticsTab");
    VBox statisticsContent = new VBox();

    HBox statisticsHeader = new HBox();

    VBox statisticsTitleBox = new VBox();

    Label statisticsTitle = new Label();
    statisticsTitle.getStyleClass().add("profile-page-title");
    statisticsTitle.setText(resources.getString("userInfo.statistics"));
    statisticsTitleBox.getChildren().add(statisticsTitle);

    Label statisticsHint = new Label();
    statisticsHint.getStyleClass().add("profile-caption");
    statisticsHint.setText(resources.getString("profile.statisticsHint"));
    statisticsHint.setWrapText(true);
    statisticsTitleBox.getChildren().add(statisticsHint);

    statisticsTitleBox.setSpacing(5);
    statisticsHeader.getChildren().add(statisticsTitleBox);

    Region statisticsSpacer = new Region();
    HBox.setHgrow(statisticsSpacer, Priority.ALWAYS);
    statisticsHeader.getChildren().add(statisticsSpacer);

    Button statisticsRefreshButton = new Button();
    statisticsRefreshButton.setText(resources.getString("profile.refresh"));
    // Calls refreshDetailedStatistics, a loader separate from the profile and match refreshes.
    statisticsRefreshButton.setOnAction(event -> controller.refreshDetailedStatistics());
    statisticsHeader.getChildren().add(statisticsRefreshButton);

    statisticsHeader.setAlignment(Pos.CENTER_LEFT);
    statisticsContent.getChildren().add(statisticsHeader);

    Label statisticsStatus = new Label();
    controller.statisticsStatus = statisticsStatus;
    statisticsStatus.setId("statisticsStatus");
    statisticsStatus.getStyleClass().add("profile-notice");
    statisticsStatus.setWrapText(true);
    statisticsContent.getChildren().add(statisticsStatus);

    Label reportStatus = new Label();
    controller.reportStatus = reportStatus;
    reportStatus.setId("reportStatus");
    reportStatus.getStyleClass().add("profile-caption");
    reportStatus.setWrapText(true);
    statisticsContent.getChildren().add(reportStatus);

    VBox reportContent = new VBox();
    controller.reportContent = reportContent;
    reportContent.setId("reportContent");

    reportContent.setSpacing(16);
    VBox.setVgrow(reportContent, Priority.ALWAYS);
    statisticsContent.getChildren().add(reportContent);

    // Inner scroll pane around the summary cards, captions and the faction and map tables. Like
    // the other pages, it fits to width and never shows a horizontal bar.
    ScrollPane legacyStatisticsScroll = new ScrollPane();
    controller.legacyStatisticsScroll = legacyStatisticsScroll;
    legacyStatisticsScroll.setId("legacyStatisticsScroll");

    VBox legacyStatistics = new VBox();
    controller.legacyStatistics = legacyStatistics;
    legacyStatistics.setId("legacyStatistics");

    // Three summary cards, each set to grow horizontally with Priority.ALWAYS, so they split any
    // spare row width among them, 14 px apart.
    HBox summaryRow = new HBox();

    VBox gamesSummary = new VBox();

    Label gamesSummaryTitle = new Label();
    gamesSummaryTitle.getStyleClass().add("profile-card-title");
    gamesSummaryTitle.setText(resources.getString("profile.ratedGames"));
    gamesSummary.getChildren().add(gamesSummaryTitle);

    Label statisticsGamesLabel = new Label();
    controller.statisticsGamesLabel = statisticsGamesLabel;
    statisticsGamesLabel.setId("statisticsGamesLabel");
    statisticsGamesLabel.getStyleClass().add("profile-stat-value");
    statisticsGamesLabel.setText("\u2014");
    gamesSummary.getChildren().add(statisticsGamesLabel);

    gamesSummary.setSpacing(6);
    gamesSummary.getStyleClass().add("profile-card");
    HBox.setHgrow(gamesSummary, Priority.ALWAYS);
    summaryRow.getChildren().add(gamesSummary);

    VBox winsSummary = new VBox();

    Label winsSummaryTitle = new Label();
    winsSummaryTitle.getStyleClass().add("profile-card-title");
    winsSummaryTitle.setText(resources.getString("profile.wins"));
    winsSummary.getChildren().add(winsSummaryTitle);

    Label statisticsWinsLabel = new Label();
    controller.statisticsWinsLabel = statisticsWinsLabel;
    statisticsWinsLabel.setId("statisticsWinsLabel");
    statisticsWinsLabel.getStyleClass().add("profile-stat-value");
    statisticsWinsLabel.setText("\u2014");
    winsSummary.getChildren().add(statisticsWinsLabel);

    winsSummary.setSpacing(6);
    winsSummary.getStyleClass().add("profile-card");
    HBox.setHgrow(winsSummary, Priority.ALWAYS);
    summaryRow.getChildren().add(winsSummary);

    VBox winRateSummary = new VBox();

    Label winRateSummaryTitle = new Label();
    winRateSummaryTitle.getStyleClass().add("profile-card-title");
    winRateSummaryTitle.setText(resources.getString("profile.winRate"));
    winRateSummary.getChildren().add(winRateSummaryTitle);

    Label statisticsWinRateLabel = new Label();
    controller.statisticsWinRateLabel = statisticsWinRateLabel;
    statisticsWinRateLabel.setId("statisticsWinRateLabel");
    statisticsWinRateLabel.getStyleClass().add("profile-stat-value");
    statisticsWinRateLabel.setText("\u2014");
    winRateSummary.getChildren().add(statisticsWinRateLabel);

    winRateSummary.setSpacing(6);
    winRateSummary.getStyleClass().add("profile-card");
    HBox.setHgrow(winRateSummary, Priority.ALWAYS);
    summaryRow.getChildren().add(winRateSummary);

    summaryRow.setSpacing(14);
    legacyStatistics.getChildren().add(summaryRow);

    Label coverageLabel = new Label();
    controller.coverageLabel = coverageLabel;
    coverageLabel.setId("coverageLabel");
    coverageLabel.getStyleClass().add("profile-caption");
    coverageLabel.setWrapText(true);
    legacyStatistics.getChildren().add(coverageLabel);

    Label outcomesLabel = new Label();
    controller.outcomesLabel = outcomesLabel;
    outcomesLabel.setId("outcomesLabel");
    outcomesLabel.getStyleClass().add("profile-caption");
    outcomesLabel.setWrapText(true);
    legacyStatistics.getChildren().add(outcomesLabel);

    Label legacyFactionsTitle = new Label();
    legacyFactionsTitle.getStyleClass().add("profile-card-title");
    legacyFactionsTitle.setText(resources.getString("profile.factions"));
    legacyStatistics.getChildren().add(legacyFactionsTitle);

    TableView factionTable = new TableView();
    controller.factionTable = factionTable;
    factionTable.setId("factionTable");
    // A fixed 36 px row height lets the table skip measuring each row. At a preferred 230 px,
    // about six rows of 36 px fit before the header height is subtracted.
    factionTable.setFixedCellSize(36);
    factionTable.setPrefHeight(230);

    Label factionEmptyLabel = new Label();
    factionEmptyLabel.setText(resources.getString("profile.statistics.empty"));
    factionTable.setPlaceholder(factionEmptyLabel);

    TableColumn factionNameColumn = new TableColumn();
    controller.factionNameColumn = factionNameColumn;
    factionNameColumn.setId("factionNameColumn");
    factionNameColumn.setPrefWidth(180);
    factionNameColumn.setText(resources.getString("profile.faction"));
    factionTable.getColumns().add(factionNameColumn);

    TableColumn factionGamesColumn = new TableColumn();
    controller.factionGamesColumn = factionGamesColumn;
    factionGamesColumn.setId("factionGamesColumn");
    factionGamesColumn.setPrefWidth(100);
    factionGamesColumn.setText(resources.getString("profile.matches"));
    factionTable.getColumns().add(factionGamesColumn);

    TableColumn factionWinsColumn = new TableColumn();
    controller.factionWinsColumn = factionWinsColumn;
    factionWinsColumn.setId("factionWinsColumn");
    factionWinsColumn.setPrefWidth(100);
    factionWinsColumn.setText(resources.getString("profile.wins"));
    factionTable.getColumns().add(factionWinsColumn);

    TableColumn factionLossesColumn = new TableColumn();
    controller.factionLossesColumn = factionLossesColumn;
    factionLossesColumn.setId("factionLossesColumn");
    factionLossesColumn.setPrefWidth(100);
    factionLossesColumn.setText(resources.getString("profile.losses"));
    factionTable.getColumns().add(factionLossesColumn);

    TableColumn factionDrawsColumn = new TableColumn();
    controller.factionDrawsColumn = factionDrawsColumn;
    factionDrawsColumn.setId("factionDrawsColumn");
    factionDrawsColumn.setPrefWidth(100);
    factionDrawsColumn.setText(resources.getString("profile.draws"));
    factionTable.getColumns().add(factionDrawsColumn);

    TableColumn factionRateColumn = new TableColumn();
    controller.factionRateColumn = factionRateColumn;
    factionRateColumn.setId("factionRateColumn");
    factionRateColumn.setPrefWidth(110);
    factionRateColumn.setText(resources.getString("profile.winRate"));
    factionTable.getColumns().add(factionRateColumn);

    factionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    legacyStatistics.getChildren().add(factionTable);

    Label mapsTitle = new Label();
    mapsTitle.getStyleClass().add("profile-card-title");
    mapsTitle.setText(resources.getString("profile.maps"));
    legacyStatistics.getChildren().add(mapsTitle);

    // Rows are again fixed at 36 px. A preferred height of 285 px gives room for about seven rows
    // below the header. The preferred column widths add up to 760 px, and the constrained policy
    // fits them to the table width.
    TableView mapTable = new TableView();
    controller.mapTable = mapTable;
    mapTable.setId("mapTable");
    mapTable.setFixedCellSize(36);
    mapTable.setPrefHeight(285);

    Label mapEmptyLabel = new Label();
    mapEmptyLabel.setText(resources.getString("profile.statistics.empty"));
    mapTable.setPlaceholder(mapEmptyLabel);

    TableColumn mapNameColumn = new TableColumn();
    controller.mapNameColumn = mapNameColumn;
    mapNameColumn.setId("mapNameColumn");
    mapNameColumn.setPrefWidth(430);
    mapNameColumn.setText(resources.getString("profile.map"));
    mapTable.getColumns().add(mapNameColumn);

    TableColumn mapGamesColumn = new TableColumn();
    controller.mapGamesColumn = mapGamesColumn;
    mapGamesColumn.setId("mapGamesColumn");
    mapGamesColumn.setPrefWidth(110);
    mapGamesColumn.setText(resources.getString("profile.matches"));
    mapTable.getColumns().add(mapGamesColumn);

    TableColumn mapWinsColumn = new TableColumn();
    controller.mapWinsColumn = mapWinsColumn;
    mapWinsColumn.setId("mapWinsColumn");
    mapWinsColumn.setPrefWidth(110);
    mapWinsColumn.setText(resources.getString("profile.wins"));
    mapTable.getColumns().add(mapWinsColumn);

    TableColumn mapRateColumn = new TableColumn();
    controller.mapRateColumn = mapRateColumn;
    mapRateColumn.setId("mapRateColumn");
    mapRateColumn.setPrefWidth(110);
    mapRateColumn.setText(resources.getString("profile.winRate"));
    mapTable.getColumns().add(mapRateColumn);

    mapTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    legacyStatistics.getChildren().add(mapTable);

    legacyStatistics.setSpacing(16);
    legacyStatisticsScroll.setContent(legacyStatistics);
    legacyStatisticsScroll.setFitToWidth(true);
    legacyStatisticsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    VBox.setVgrow(legacyStatisticsScroll, Priority.ALWAYS);
    statisticsContent.getChildren().add(legacyStatisticsScroll);

    statisticsContent.setSpacing(16);
    statisticsContent.getStyleClass().add("profile-hub-page");
    statisticsTab.setContent(statisticsContent);
    statisticsTab.setText(resources.getString("userInfo.statistics"));
    profileHub.getTabs().add(statisticsTab);

    // All three style classes go on the root, so stylesheets can target the whole profile window
    // through any of them.
    profileHub.getStyleClass().add("user-info-window");
    profileHub.getStyleClass().add("profile-window");
    profileHub.getStyleClass().add("profile-navigation");
    // UNAVAILABLE removes close buttons from every tab. The tab list therefore stays fixed at the
    // five tabs added above, in order: overview, EXP, matches, clan, statistics.
    profileHub.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

    // The root is published before initialize, so getRoot already returns the hub if anything
    // queries the builder during that call.
    setRoot(profileHub);
    // Runs last, after every controller field has been assigned. If it throws, the exception
    // propagates out of build while root is already set.
    controller.initialize();
  }
}

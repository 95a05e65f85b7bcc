/*
 * Drives a player profile screen whose tabs show an overview, EXP history, paged match history,
 * statistics and clan management, all filled from asynchronous API calls. setPlayer resets every
 * control and bumps a generation counter. loadProfile or refreshProfile then start the profile and
 * statistics requests, while the matches and the detailed report load only when their tabs are
 * first selected. Each response is applied inside JavaFxUtil.runLater, and only if current(ticket)
 * still holds: the generation matches, the instance is not disposed and the session is unchanged.
 * Statistics, report and matches also check their own request counter or page. Clan changes go
 * through mutate, which allows one at a time with a busy flag and reloads the profile on success,
 * and every future is registered through track so setPlayer, logout and dispose can cancel it.
 */
package com.calritra.client.player;

import com.calritra.client.api.ClanInvitation;
import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.config.ClientProperties;
import com.calritra.client.domain.LeaderboardRatingBean;
import com.calritra.client.domain.NameRecordBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.fx.PlatformService;
import com.calritra.client.i18n.I18n;
import com.calritra.client.main.event.ShowReplayEvent;
import com.calritra.client.map.MapService;
import com.calritra.client.replay.ReplayService;
import com.calritra.client.theme.UiService;
import com.calritra.client.user.UserService;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.client.util.RatingUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

/**
 * Player profile page with overview, EXP history, match history, statistics and clan management tabs.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PlayerProfileController implements Controller<Node> {
  /**
   * Highest faction id with its own key and icon class; factionKey also uses it as the switch
   * label for the fourth faction.
   */
  private static final int FACTION_COUNT = 4;
  /**
   * Faction id that gets the unknown-faction hint tooltip; factionKey maps it, like any id outside
   * 1 to 4, to "unknown".
   */
  private static final int RANDOM_FACTION = 0;
  private final FafApiAccessor api;
  private final I18n i18n;
  private final PlayerService players;
  private final ReplayService replays;
  private final MapService maps;
  private final UiService ui;
  private final PlatformService platform;
  private final ClientProperties properties;
  private final UserService users;
  private final EventBus bus;

  public TabPane profileHub;
  public Tab overviewTab;
  public Tab expTab;
  public Tab matchesTab;
  public Tab clanTab;
  public Tab statisticsTab;
  public Label profileStatus;
  public Label createdLabel;
  public Label gamesLabel;
  public Label lastGameLabel;
  public Label trueSkillLabel;
  public Label expLabel;
  public Label clanSummary;
  public Label expSummary;
  public Label expEmpty;
  public Label matchesStatus;
  public Label clanStatus;
  public VBox formerNamesCard;
  public VBox formerNamesRows;
  public Label formerNamesCount;
  public VBox ownActions;
  public VBox clanContent;
  public VBox clanDetails;
  public VBox clanForm;
  public VBox clanManagement;
  public VBox incomingInvitations;
  public VBox outgoingInvitations;
  public VBox clanPublicColumn;
  public VBox clanPrivateColumn;
  public VBox clanEmpty;
  public HBox memberActions;
  public FlowPane ratingTiles;
  public Button trueSkillCard;
  public Button expCard;
  public Button gamesCard;
  public ToggleButton showUnplayed;
  public HBox factionBar;
  public VBox factionRows;
  public Label trueSkillGamesLabel;
  public Label trueSkillSpreadLabel;
  public Label expGamesLabel;
  public Label overviewStatisticsStatus;
  public Label clanSummaryMeta;
  public Label statisticsStatus;
  public Label coverageLabel;
  public Label statisticsGamesLabel;
  public Label statisticsWinsLabel;
  public Label statisticsWinRateLabel;
  public Label outcomesLabel;
  public Label factionsEmpty;
  public Label reportStatus;
  public VBox reportContent;
  public VBox legacyStatistics;
  public ScrollPane legacyStatisticsScroll;
  /**
   * Set once a report request has started; cleared again on failure or by refreshReport so that
   * loadReport can fetch again.
   */
  private boolean reportLoaded;
  /**
   * Last report received for the current player; while it is non-null, loadReport only re-renders
   * it instead of fetching.
   */
  private PlayerProfileData.Report detailedReport;
  /**
   * Incremented for each report request and by setPlayer; a report response is applied only while
   * its captured value still equals this field.
   */
  private long reportRequest;
  public TableView<PlayerProfileData.Faction> factionTable;
  public TableColumn<PlayerProfileData.Faction, String> factionNameColumn;
  public TableColumn<PlayerProfileData.Faction, String> factionGamesColumn;
  public TableColumn<PlayerProfileData.Faction, String> factionWinsColumn;
  public TableColumn<PlayerProfileData.Faction, String> factionLossesColumn;
  public TableColumn<PlayerProfileData.Faction, String> factionDrawsColumn;
  public TableColumn<PlayerProfileData.Faction, String> factionRateColumn;
  public TableView<PlayerProfileData.MapStats> mapTable;
  public TableColumn<PlayerProfileData.MapStats, String> mapNameColumn;
  public TableColumn<PlayerProfileData.MapStats, String> mapGamesColumn;
  public TableColumn<PlayerProfileData.MapStats, String> mapWinsColumn;
  public TableColumn<PlayerProfileData.MapStats, String> mapRateColumn;
  public TextField clanName;
  public TextField clanTag;
  public TextField inviteName;
  public TextField memberSearch;
  public TextArea clanDescription;
  public Label clanTitle;
  public Label clanDescriptionLabel;
  public Label clanLeaderLabel;
  public ListView<PlayerProfileData.Member> memberList;
  public Button inviteViewedPlayerButton;
  public Button createClanButton;
  public Button saveClanButton;
  public Button leaveClanButton;
  public Button disbandClanButton;
  public Button previousPageButton;
  public Button nextPageButton;
  public Button removeMemberButton;
  public Button transferLeaderButton;
  public Button inviteButton;
  public LineChart<Number, Number> expChart;
  public CheckBox matchScores;
  public TableView<PlayerProfileData.Point> expTable;
  public TableColumn<PlayerProfileData.Point, String> expGameColumn;
  public TableColumn<PlayerProfileData.Point, String> expScoreColumn;
  public TableColumn<PlayerProfileData.Point, String> expRatingColumn;
  public TableColumn<PlayerProfileData.Point, String> expDateColumn;
  public TableView<PlayerProfileData.Match> matchTable;
  public TableColumn<PlayerProfileData.Match, String> matchIdColumn;
  public TableColumn<PlayerProfileData.Match, String> matchTitleColumn;
  public TableColumn<PlayerProfileData.Match, String> matchDateColumn;
  public TableColumn<PlayerProfileData.Match, String> matchResultColumn;
  public TableColumn<PlayerProfileData.Match, String> matchQueueColumn;
  public TableColumn<PlayerProfileData.Match, String> matchRatingColumn;
  private PlayerBean player;
  private PlayerProfileData data;
  private PlayerProfileData.Statistics statistics;
  /**
   * Clan id of the signed-in user when that user may invite the viewed clanless player; null keeps
   * the invite action hidden.
   */
  private Integer invitingClanId;
  /**
   * Works like reportRequest for statistics, so an older refreshStatistics response cannot
   * overwrite a newer one.
   */
  private long statisticsRequest;
  /**
   * Session captured in setPlayer; sameSession compares it with the live session, so a login
   * change makes every later response stale.
   */
  private UserService.AuthenticatedSession session;
  /**
   * Incremented by setPlayer, onLogout and dispose; each async callback captures it as a ticket
   * and drops its result once the value has moved on.
   */
  private long generation;
  /**
   * One-based match page being requested; pages holds the total from the last matches response and
   * is never below 1.
   */
  private int page = 1;
  private int pages = 1;
  /**
   * True once refreshProfile starts a request; loadProfile skips while it is set, and a failed
   * load clears it again.
   */
  private boolean loaded;
  /**
   * Lets the matches tab load only on its first selection; reset on error so the next selection
   * retries.
   */
  private boolean matchesLoaded;
  /**
   * Set while a clan change or a viewed-player invite is in flight; it blocks a second one and
   * keeps clanContent disabled if render runs in the meantime.
   */
  private boolean busy;
  private boolean disposed;
  /**
   * Receives section keys such as "exp" or "rating:<queue>"; the default ignores them, so the open
   * methods do nothing until setNavigator is called.
   */
  private Consumer<String> navigator = section -> {
  };
  /**
   * In-flight futures added by track; a concurrent set because the completion callbacks may remove
   * entries from whichever thread completes the future.
   */
  private final Set<CompletableFuture<?>> requests = ConcurrentHashMap.newKeySet();

  public void setNavigator(Consumer<String> navigator) {
    this.navigator = navigator;
  }

  /**
   * Each open method only forwards a fixed section key to the navigator; the receiver decides what
   * the key shows.
   */
  public void openRatings() {
    navigator.accept("rating:global");
  }

  public void openExpHistory() {
    navigator.accept("exp");
  }

  public void openClan() {
    navigator.accept("clan");
  }

  public void openMatches() {
    navigator.accept("matches");
  }

  public void openStatistics() {
    navigator.accept("statistics");
  }

  public void openNames() {
    navigator.accept("names");
  }

  /**
   * Lists up to three most recently replaced usernames, each on its own row with the date it
   * became inactive. Hidden entirely when the player has no name history.
   */
  public void showFormerNames(List<NameRecordBean> names) {
    // Rows are rebuilt on every call, but the count label shows the full list size, so five
    // records display "5" above three rows.
    formerNamesRows.getChildren().clear();
    formerNamesCount.setText(Integer.toString(names.size()));
    // Newest change comes first; records without a change time sort after all dated ones, so they
    // appear only when there are fewer than three dated records.
    names.stream()
      .sorted(Comparator.comparing(NameRecordBean::getChangeTime,
        Comparator.nullsLast(Comparator.reverseOrder())))
      .limit(3)
      .forEach(record -> {
        Label name = new Label(record.getName());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // A null change time leaves the date caption blank instead of failing on toLocalDate.
        Label until = new Label(record.getChangeTime() == null
          ? ""
          : i18n.get("profile.names.until", record.getChangeTime().toLocalDate().toString()));
        until.getStyleClass().add("profile-caption");
        formerNamesRows.getChildren().add(new HBox(8, name, spacer, until));
      });
    // The card's managed state follows its visibility from initialize, so an empty history takes
    // no layout space.
    formerNamesCard.setVisible(!names.isEmpty());
  }

  @Override
  public void initialize() {
    // Adds the hub's own stylesheet from the classpath on top of whatever the scene supplies.
    profileHub.getStylesheets().add(getClass().getResource("/theme/player/profile_hub.css")
                                        .toExternalForm());
    // Registers the Subscribe handlers such as onLogout; dispose unregisters them.
    bus.register(this);
    // Cell value factories wrap each computed string in a new read-only property, so a cell shows
    // a snapshot of its row and does not follow later changes.
    expGameColumn.setCellValueFactory(
      c -> text("#" + c.getValue().gameId()));
    expScoreColumn.setCellValueFactory(
      c -> text(number(c.getValue().score())));
    expRatingColumn.setCellValueFactory(
      c -> text(number(c.getValue().rating())));
    expDateColumn.setCellValueFactory(
      c -> text(date(c.getValue().recordedAt())));
    matchIdColumn.setCellValueFactory(
      c -> text("#" + c.getValue().gameId()));
    // The game id cell shows a link; one Hyperlink per cell is reused for every row the cell
    // displays.
    matchIdColumn.setCellFactory(col -> new TableCell<>() {
      private final Hyperlink link = new Hyperlink();

      {
        link.setOnAction(event -> {
          // Reads the row item when the link is clicked rather than capturing it, because a reused
          // cell may now show a different match.
          PlayerProfileData.Match row = getTableRow() == null
            ? null
            : getTableRow().getItem();
          if (row != null) {
            openReplay(row.gameId());
          }
        });
      }

      @Override
      protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        // Text is always cleared so only the link shows; empty rows drop the graphic so a recycled
        // cell does not keep a stale link.
        setText(null);
        link.setText(value);
        setGraphic(empty
                     ? null
                     : link);
      }
    });
    matchTitleColumn.setCellValueFactory(
      c -> text(c.getValue().mapName() == null
                  ? i18n.get("profile.matches.unknownMap")
                  : c.getValue().mapName()));
    // Title cell adds a small map preview when the row names a map folder.
    matchTitleColumn.setCellFactory(col -> new TableCell<>() {
      private final ImageView preview = new ImageView();

      {
        preview.setFitWidth(26);
        preview.setFitHeight(26);
        preview.setPreserveRatio(true);
      }

      @Override
      protected void updateItem(String name, boolean empty) {
        super.updateItem(name, empty);
        setText(empty
                  ? null
                  : name);
        // The graphic is reset first so a reused cell never keeps the previous row's preview; a
        // failed preview load leaves just the map name.
        setGraphic(null);
        PlayerProfileData.Match row = getTableRow() == null
          ? null
          : getTableRow().getItem();
        // A blank or missing folder skips the preview lookup entirely.
        if (!empty && row != null && row.mapFolder() != null && !row.mapFolder().isBlank()) {
          try {
            preview.setImage(maps.loadPreview(row.mapFolder(), MapService.PreviewSize.SMALL));
            setGraphic(preview);
          } catch (Exception ignored) {
            preview.setImage(null);
          }
        }
      }
    });
    matchDateColumn.setCellValueFactory(
      c -> text(matchDate(c.getValue().endedAt())));
    matchQueueColumn.setCellValueFactory(
      c -> text(queueName(c.getValue().queue(), c.getValue().queue())));
    matchResultColumn.setCellValueFactory(
      c -> text(i18n.getOrDefault(i18n.get("profile.result.UNKNOWN"),
        "profile.result." + c.getValue().result())));
    matchResultColumn.setCellFactory(col -> new TableCell<>() {
      @Override
      protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        setText(empty
                  ? null
                  : value);
        // Win and loss classes are removed before any is added again because cells are reused
        // across rows; only VICTORY and DEFEAT results add a class.
        getStyleClass().removeAll("match-win", "match-loss");
        PlayerProfileData.Match row = getTableRow() == null
          ? null
          : getTableRow().getItem();
        if (!empty && row != null) {
          if ("VICTORY".equals(row.result())) {
            getStyleClass().add("match-win");
          }
          else if ("DEFEAT".equals(row.result())) {
            getStyleClass().add("match-loss");
          }
        }
      }
    });
    // A missing rating change shows a localised placeholder; otherwise number gives a signed value
    // with two decimals, such as +12.50.
    matchRatingColumn.setCellValueFactory(
      c -> text(c.getValue().ratingChange() == null
                  ? i18n.get("profile.matches.noRating")
                  : number(c.getValue().ratingChange())));
    matchRatingColumn.setCellFactory(col -> new TableCell<>() {
      @Override
      protected void updateItem(String value, boolean empty) {
        super.updateItem(value, empty);
        setText(empty
                  ? null
                  : value);
        // Same reuse rule as the result cell, coloured by the sign of the rating change: positive
        // adds match-win, negative adds match-loss, zero adds neither.
        getStyleClass().removeAll("match-win", "match-loss");
        PlayerProfileData.Match row = getTableRow() == null
          ? null
          : getTableRow().getItem();
        if (!empty && row != null && row.ratingChange() != null) {
          if (row.ratingChange() > 0) {
            getStyleClass().add("match-win");
          }
          else if (row.ratingChange() < 0) {
            getStyleClass().add("match-loss");
          }
        }
      }
    });
    factionNameColumn.setCellValueFactory(c -> text(factionName(c.getValue().id())));
    factionGamesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().games())));
    factionWinsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().wins())));
    factionLossesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().losses())));
    factionDrawsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().draws())));
    // The win rate uses rate, so a faction with 0 games shows a dash instead of dividing by zero.
    factionRateColumn.setCellValueFactory(
      c -> text(rate(c.getValue().wins(), c.getValue().games())));
    mapNameColumn.setCellValueFactory(c -> text(c.getValue().name()));
    mapGamesColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().games())));
    mapWinsColumn.setCellValueFactory(c -> text(Long.toString(c.getValue().wins())));
    mapRateColumn.setCellValueFactory(c -> text(rate(c.getValue().wins(), c.getValue().games())));
    // A double-click on the match, EXP or member list acts on the current selection; with nothing
    // selected it does nothing.
    matchTable.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2) {
        openMatch();
      }
    });
    expTable.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2) {
        openExpMatch();
      }
    });
    memberList.setOnMouseClicked(e -> {
      if (e.getClickCount() == 2) {
        openMember();
      }
    });
    // Typing in the search box filters the member list again, and selection changes decide again
    // whether remove and transfer are enabled.
    memberSearch.textProperty().addListener((obs, old, value) -> filterMembers());
    memberList.getSelectionModel()
      .selectedItemProperty()
      .addListener((obs, old, value) -> updateMemberActions());
    // Invite stays disabled while the name field is empty or only whitespace.
    inviteButton.disableProperty().bind(Bindings.createBooleanBinding(
      () -> inviteName.getText().isBlank(), inviteName.textProperty()));
    memberList.setCellFactory(view -> new ListCell<>() {
      @Override
      protected void updateItem(PlayerProfileData.Member member, boolean empty) {
        super.updateItem(member, empty);
        // Marks the clan leader by comparing leaderId with each member's playerId; Objects.equals
        // copes with a missing leader id.
        setText(empty || member == null
                  ? null
                  : member.login() + (data != null && data.clan() != null && Objects.equals(data.clan()
                                                                                              .leaderId(), member.playerId())
                    ? " · " + i18n.get("profile.clan.leader")
                    : ""));
      }
    });
    // The report loads lazily: it starts only when the statistics tab becomes selected, and
    // loadReport itself skips repeated requests.
    statisticsTab.setOnSelectionChanged(e -> {
      if (statisticsTab.isSelected()) {
        loadReport();
      }
    });
    // The legacy scroll pane follows legacyStatistics visibility, and both it and reportContent
    // give up layout space when hidden, so only one statistics view fills the tab.
    legacyStatisticsScroll.visibleProperty().bind(legacyStatistics.visibleProperty());
    legacyStatisticsScroll.managedProperty().bind(legacyStatisticsScroll.visibleProperty());
    reportContent.managedProperty().bind(reportContent.visibleProperty());
    reportContent.setVisible(false);
    // Matches load on the tab's first selection; later selections keep the current page until
    // setPlayer resets matchesLoaded.
    matchesTab.setOnSelectionChanged(e -> {
      if (matchesTab.isSelected() && !matchesLoaded) {
        loadMatches();
      }
    });
    // Each of these nodes is passed to JavaFxUtil.bindManagedToVisible, and the rest of the class
    // then toggles only their visibility.
    JavaFxUtil.bindManagedToVisible(ownActions, clanDetails, clanForm, clanManagement, memberActions,
      incomingInvitations, outgoingInvitations, createClanButton, saveClanButton, leaveClanButton,
      disbandClanButton, expEmpty, expChart);
    // Status labels appear only while they hold text, so setting an empty string hides them.
    profileStatus.visibleProperty().bind(profileStatus.textProperty().isNotEmpty());
    clanStatus.visibleProperty().bind(clanStatus.textProperty().isNotEmpty());
    JavaFxUtil.bindManagedToVisible(profileStatus, clanStatus, clanPrivateColumn, clanEmpty,
      showUnplayed, factionsEmpty, inviteViewedPlayerButton, formerNamesCard);
    // The overview mirrors the statistics status text, so a single setText on statisticsStatus
    // updates both places.
    overviewStatisticsStatus.textProperty().bind(statisticsStatus.textProperty());
    overviewStatisticsStatus.visibleProperty()
      .bind(statisticsStatus.textProperty().isNotEmpty());
    statisticsStatus.visibleProperty().bind(statisticsStatus.textProperty().isNotEmpty());
    JavaFxUtil.bindManagedToVisible(overviewStatisticsStatus, statisticsStatus);
    // Toggling unplayed queues rebuilds the rating tiles from the statistics already loaded,
    // without a new request.
    showUnplayed.setOnAction(event -> renderRatings());
  }

  /**
   * Removes the tabs from the hub and returns them so they can be hosted elsewhere.
   */
  public List<Tab> takeTabs() {
    // The snapshot is taken before clearing; List.copyOf is unmodifiable, and clearing the live
    // tab list would otherwise empty it as well.
    List<Tab> tabs = List.copyOf(profileHub.getTabs());
    profileHub.getTabs().clear();
    return tabs;
  }

  public void setPlayer(PlayerBean player) {
    // Cancels outstanding work and invalidates it before the player is swapped, so no response for
    // the previous player renders into the reset controls.
    cancelRequests();
    generation += 1;
    this.player = player;
    // The session is captured here; later requests run, and responses apply, only while it still
    // equals the live session.
    session = users.getAuthenticatedSession();
    loaded = false;
    matchesLoaded = false;
    reportLoaded = false;
    detailedReport = null;
    // Incrementing both request counters, as well as generation, discards any statistics or report
    // response still in flight.
    reportRequest += 1;
    reportContent.getChildren().clear();
    reportContent.setVisible(false);
    reportStatus.setText("");
    legacyStatistics.setVisible(true);
    legacyStatistics.setManaged(true);
    formerNamesRows.getChildren().clear();
    formerNamesCard.setVisible(false);
    data = null;
    statistics = null;
    invitingClanId = null;
    inviteViewedPlayerButton.setVisible(false);
    inviteViewedPlayerButton.setDisable(false);
    statisticsRequest += 1;
    page = 1;
    pages = 1;
    busy = false;
    showUnplayed.setSelected(false);
    showUnplayed.setVisible(false);
    // Rating tiles go back to the three fixed cards; renderRatings inserts one tile per queue
    // between them once statistics arrive.
    ratingTiles.getChildren().setAll(trueSkillCard, expCard, gamesCard);
    factionBar.getChildren().clear();
    factionRows.getChildren().clear();
    factionTable.getItems().clear();
    mapTable.getItems().clear();
    factionsEmpty.setVisible(false);
    outcomesLabel.setText("");
    statisticsStatus.setText(i18n.get("profile.statistics.loading"));
    coverageLabel.setText("");
    profileStatus.setText(i18n.get("profile.loading"));
    clanStatus.setText("");
    matchesStatus.setText("");
    ownActions.setVisible(false);
    clanDetails.setVisible(false);
    clanForm.setVisible(false);
    clanManagement.setVisible(false);
    clanPrivateColumn.setVisible(false);
    clanEmpty.setVisible(false);
    incomingInvitations.setVisible(false);
    outgoingInvitations.setVisible(false);
    memberActions.setVisible(false);
    createClanButton.setVisible(false);
    saveClanButton.setVisible(false);
    leaveClanButton.setVisible(false);
    disbandClanButton.setVisible(false);
    // Every value label shows a dash until data loads.
    for (Label label : List.of(createdLabel, gamesLabel, lastGameLabel, expLabel, expGamesLabel,
      clanSummary, clanSummaryMeta, trueSkillGamesLabel, trueSkillSpreadLabel, statisticsGamesLabel,
      statisticsWinsLabel, statisticsWinRateLabel)) {
      label.setText("—");
    }
    expSummary.setText(i18n.get("profile.loading"));
    expEmpty.setText(i18n.get("profile.loading"));
    expEmpty.setVisible(true);
    expChart.setVisible(false);
    expTable.getItems().clear();
    expChart.getData().clear();
    matchTable.getItems().clear();
    memberList.getItems().clear();
    // Shows the global rating from the player bean at once; once statistics arrive they replace it
    // through renderRatings.
    updateTrueSkill();
  }

  /**
   * Fetches the profile only once per player; refreshProfile forces a reload.
   */
  public void loadProfile() {
    if (!loaded) {
      refreshProfile();
    }
  }

  public void refreshProfile() {
    // Nothing is requested without a player, after dispose, or once the session has changed since
    // setPlayer.
    if (player == null || disposed || !sameSession()) {
      return;
    }
    // Marked loaded before the request so repeated loadProfile calls start no duplicates; a
    // failure clears the flag.
    loaded = true;
    long ticket = generation;
    refreshStatistics();
    // The report is refreshed along with the profile only while its tab is shown; otherwise it
    // loads on the next selection of the tab.
    if (statisticsTab.isSelected()) {
      refreshReport();
    }
    profileStatus.setText(i18n.get("profile.loading"));
    track(api.getPlayerProfile(player.getId()).timeout(Duration.ofSeconds(15)).toFuture())
      .whenComplete((profile, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket)) {
          return;
        }
        // Besides the ticket, this checks that the response is for the displayed player; anything
        // else, null included, is treated as a load error.
        if (error == null && profile != null && profile.playerId() == player.getId()) {
          data = profile;
          profileStatus.setText("");
          render();
          loadInvitations(ticket);
          // When another clanless player is shown, a second request checks whether the signed-in
          // user can invite them.
          if (!profile.ownProfile() && profile.clan() == null && session != null) {
            loadInvitationPermission(ticket);
          }
          // On the user's own profile the clan tag is copied onto the shared player bean and
          // announced on the event bus.
          if (profile.ownProfile()) {
            player.setClan(profile.clan() == null
                             ? null
                             : profile.clan().tag());
            bus.post(new PlayerProfileUpdatedEvent(player));
          }
        }
        else {
          // Clearing loaded lets the next loadProfile retry.
          loaded = false;
          profileStatus.setText(i18n.get("profile.loadError"));
          clanStatus.setText(i18n.get("profile.loadError"));
          expEmpty.setText(i18n.get("profile.loadError"));
          expEmpty.setVisible(true);
        }
      }));
  }

  public void updateTrueSkill() {
    if (player == null) {
      return;
    }
    // The global leaderboard entry from the bean goes through RatingUtil.getRating; a missing
    // entry shows a dash.
    LeaderboardRatingBean rating = player.getLeaderboardRatings().get("global");
    trueSkillLabel.setText(rating == null
                             ? "—"
                             : String.valueOf(RatingUtil.getRating(rating.getMean(), rating.getDeviation())));
    // When statistics are present, renderRatings runs afterwards, so the statistics-based rating
    // replaces the bean's.
    if (statistics != null) {
      renderRatings();
    }
  }

  public void refreshStatistics() {
    if (player == null || disposed || !sameSession()) {
      return;
    }
    long ticket = generation;
    // The counter is incremented and captured, so if refreshStatistics runs twice only the second
    // response is applied.
    long request = ++statisticsRequest;
    statisticsStatus.setText(i18n.get("profile.statistics.loading"));
    track(api.getPlayerProfileStatistics(player.getId())
            .timeout(Duration.ofSeconds(20))
            .toFuture())
      .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket) || request != statisticsRequest) {
          return;
        }
        if (error == null && result != null) {
          statistics = result;
          statisticsStatus.setText("");
          renderStatistics();
        }
        else {
          statisticsStatus.setText(i18n.get("profile.statistics.error"));
        }
      }));
  }

  public void refreshDetailedStatistics() {
    refreshStatistics();
    refreshReport();
  }

  /**
   * Forgets the cached report and the in-progress flag so that loadReport fetches again; an older
   * request still running is then dropped by the reportRequest check.
   */
  public void refreshReport() {
    reportLoaded = false;
    detailedReport = null;
    loadReport();
  }

  /**
   * Three states: a cached report is re-rendered, a request already in flight is left alone, and
   * otherwise a new request starts.
   */
  public void loadReport() {
    if (player == null || disposed || !sameSession()) {
      return;
    }
    if (detailedReport != null) {
      renderReportPage();
      return;
    }
    if (reportLoaded) {
      return;
    }
    reportLoaded = true;
    long ticket = generation;
    long request = ++reportRequest;
    reportStatus.setText(i18n.get("profile.report.loading"));
    track(api.getPlayerProfileReport(player.getId())
            .timeout(Duration.ofSeconds(45))
            .toFuture())
      .whenComplete((report, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket) || request != reportRequest) {
          return;
        }
        if (error == null && report != null) {
          // The coverage text uses the number of games the report loaded.
          reportStatus.setText(i18n.get("profile.report.coverage", report.loadedGames()));
          detailedReport = report;
          // Existing content is cleared first because renderReportPage does nothing while
          // reportContent has children.
          reportContent.getChildren().clear();
          renderReportPage();
        }
        else {
          // Clearing reportLoaded lets the next tab selection retry.
          reportLoaded = false;
          reportStatus.setText(i18n.get("profile.report.loadError"));
        }
      }));
  }

  private void renderReportPage() {
    // Builds the view only while the statistics tab is shown and no view is present, so a report
    // that arrives in the background waits for the tab.
    if (!statisticsTab.isSelected() || !reportContent.getChildren().isEmpty()) {
      return;
    }
    // The view receives openPlayerById as its callback for opening players from the report.
    ProfileStatisticsView view = new ProfileStatisticsView(i18n, maps, this::openPlayerById);
    view.showReport(detailedReport);
    VBox.setVgrow(view, Priority.ALWAYS);
    reportContent.getChildren().setAll(view);
    reportContent.setVisible(true);
    // Once the report view is in place, the legacy statistics panel is hidden and takes no layout
    // space.
    legacyStatistics.setVisible(false);
    legacyStatistics.setManaged(false);
  }

  private void renderStatistics() {
    // These rated-game figures overwrite the totals render set from the profile, whichever of the
    // two responses arrives first.
    gamesLabel.setText(Long.toString(statistics.ratedGames()));
    lastGameLabel.setText(date(statistics.lastRatedGameAt()));
    statisticsGamesLabel.setText(Long.toString(statistics.ratedGames()));
    statisticsWinsLabel.setText(Long.toString(statistics.ratedWins()));
    // Example: 45 rated wins in 60 rated games gives Math.round(75.0), shown as 75%.
    statisticsWinRateLabel.setText(rate(statistics.ratedWins(), statistics.ratedGames()));
    coverageLabel.setText(i18n.get("profile.statistics.coverage",
      statistics.recordedGames(),
      statistics.ratedGames()));
    outcomesLabel.setText(i18n.get("profile.statistics.outcomes", statistics.wins(), statistics.losses(),
      statistics.draws(), statistics.unknownResults()));
    factionTable.setItems(FXCollections.observableArrayList(statistics.factions()));
    mapTable.setItems(FXCollections.observableArrayList(statistics.maps()));
    factionTable.setFixedCellSize(38);
    mapTable.setFixedCellSize(38);
    // Heights fit the row count using fixed 38-pixel rows plus 40 for the header: factions clamp
    // to 1 to 5 rows (0 factions give 78, 7 give 230), maps to 1 to 10 rows (12 maps give 420).
    factionTable.setPrefHeight(40 + 38 * Math.max(1, Math.min(5, statistics.factions().size())));
    mapTable.setPrefHeight(40 + 38 * Math.max(1, Math.min(10, statistics.maps().size())));
    renderRatings();
    factionBar.getChildren().clear();
    factionRows.getChildren().clear();
    // The empty hint depends on the recorded game count, not on the length of the faction list.
    factionsEmpty.setVisible(statistics.recordedGames() == 0);
    for (PlayerProfileData.Faction faction : statistics.factions()) {
      Region segment = new Region();
      segment.getStyleClass().add("profile-faction-" + factionKey(faction.id()));
      segment.setMinWidth(0);
      // Each segment's width is bound to its share of recorded games, so 30 of 120 games gives a
      // quarter of the bar; Math.max avoids dividing by zero when nothing is recorded.
      segment.prefWidthProperty().bind(factionBar.widthProperty()
                                              .multiply((double) faction.games() / Math.max(1,
                                                statistics.recordedGames())));
      factionBar.getChildren().add(segment);
      Region icon = new Region();
      // Ids 1 to 4 get a faction icon class; any other id gets the random icon.
      icon.getStyleClass().addAll("icon", faction.id() >= 1 && faction.id() <= FACTION_COUNT
        ? factionKey(faction.id()) + "-icon"
        : "random-icon");
      Label name = new Label(factionName(faction.id()));
      name.getStyleClass().add("profile-card-title");
      if (faction.id() == RANDOM_FACTION) {
        name.setTooltip(new Tooltip(i18n.get("profile.faction.unknownHint")));
      }
      // The share also uses rate, so 30 of 120 recorded games shows 25%.
      Label share = new Label(rate(faction.games(), statistics.recordedGames()));
      Label detail = new Label(
        i18n.get("profile.faction.detail", faction.games(), rate(faction.wins(), faction.games())));
      detail.getStyleClass().add("profile-caption");
      Region spacer = new Region();
      HBox.setHgrow(spacer, Priority.ALWAYS);
      icon.setMinSize(16, 16);
      icon.setPrefSize(16, 16);
      icon.setMaxSize(16, 16);
      HBox row = new HBox(9, icon, name, share, spacer, detail);
      row.getStyleClass().add("profile-faction-row");
      row.setAlignment(Pos.CENTER_LEFT);
      factionRows.getChildren().add(row);
    }
  }

  /**
   * Rebuilds the tiles in a fixed order: the TrueSkill card, a tile for each other queue, then the
   * EXP and games cards.
   */
  private void renderRatings() {
    if (statistics == null) {
      return;
    }
    ratingTiles.getChildren().setAll(trueSkillCard);
    // The global queue feeds the fixed TrueSkill card instead of getting a tile of its own.
    PlayerProfileData.Queue global = statistics.queues().stream()
      .filter(q -> "global".equals(q.technicalName()))
      .findFirst()
      .orElse(null);
    // A queue with no games or no mean shows a dash and the unplayed caption instead of a computed
    // rating.
    trueSkillLabel.setText(global == null || global.games() == 0 || global.mean() == null
                             ? "—"
                             : Integer.toString(RatingUtil.getRating(global.mean(), global.deviation())));
    trueSkillGamesLabel.setText(
      i18n.get("profile.queue.games", global == null
        ? 0
        : global.games()));
    trueSkillSpreadLabel.setText(global == null || global.games() == 0 || global.mean() == null
                                   ? i18n.get("profile.queue.unplayed")
                                   : i18n.get("profile.queue.distribution", Math.round(global.mean()),
                                     Math.round(global.deviation())));
    // Counts unplayed queues other than global for the toggle; with ladder_1v1 at 12 games and one
    // other queue at 0, the toggle reads 1 and, while unselected, only the 1v1 tile is added.
    long unplayed = statistics.queues()
      .stream()
      .filter(q -> !"global".equals(q.technicalName()) && q.games() == 0)
      .count();
    showUnplayed.setVisible(unplayed > 0);
    showUnplayed.setText(i18n.get("profile.queue.showUnplayed", unplayed));
    for (PlayerProfileData.Queue queue : statistics.queues()) {
      if ("global".equals(queue.technicalName())) {
        continue;
      }
      if (queue.games() == 0 && !showUnplayed.isSelected()) {
        continue;
      }
      Label title = new Label(queueName(queue.technicalName(), queue.nameKey()));
      title.getStyleClass().add("profile-card-title");
      Label value = new Label(queue.games() == 0 || queue.mean() == null
                                ? "—"
                                : Integer.toString(RatingUtil.getRating(queue.mean(), queue.deviation())));
      value.getStyleClass().add("profile-stat-value");
      Label spread = new Label(queue.games() == 0 || queue.mean() == null
                                 ? i18n.get("profile.queue.unplayed")
                                 : i18n.get("profile.queue.distribution", Math.round(queue.mean()),
                                   Math.round(queue.deviation())));
      spread.getStyleClass().add("profile-caption");
      Label count = new Label(i18n.get("profile.queue.games", queue.games()));
      count.getStyleClass().add("profile-caption");
      Button card = new Button();
      card.getStyleClass().addAll("profile-card", "profile-rating-tile");
      card.setGraphic(new VBox(6, title, value, spread, count));
      // Each tile navigates to rating:<technical name> for its queue.
      card.setOnAction(event -> navigator.accept("rating:" + queue.technicalName()));
      ratingTiles.getChildren().add(card);
    }
    ratingTiles.getChildren().addAll(expCard, gamesCard);
  }

  private String factionKey(int id) {
    // Ids 1 to 4 map to fixed keys used in style classes and i18n keys; every other id, 0
    // included, becomes "unknown".
    return switch (id) {
      case 1 -> "uef";
      case 2 -> "aeon";
      case 3 -> "cybran";
      case FACTION_COUNT -> "seraphim";
      default -> "unknown";
    };
  }

  private String factionName(int id) {
    return i18n.get("profile.faction." + factionKey(id));
  }

  private String queueName(String key, String fallback) {
    // global and ladder_1v1 have fixed labels; other keys go through i18n.getOrDefault, with a
    // null key replaced by a dash and a null fallback by an empty string.
    if ("global".equals(key)) {
      return i18n.get("profile.queue.global");
    }
    if ("ladder_1v1".equals(key)) {
      return "1v1";
    }
    return i18n.getOrDefault(key == null
      ? "—"
      : key, fallback == null
      ? ""
      : fallback);
  }

  private String rate(long wins, long games) {
    // Rounds to a whole percent: 2 of 3 gives 66.67, shown as 67%; zero games gives a dash.
    return games == 0
      ? "—"
      : Math.round(100d * wins / games) + "%";
  }

  private void render() {
    // Relies on data being set; only refreshProfile calls render, after a successful load.
    createdLabel.setText(date(data.createdAt()));
    gamesLabel.setText(Long.toString(data.totalGames()));
    lastGameLabel.setText(date(data.lastGameAt()));
    ownActions.setVisible(own());
    updateTrueSkill();
    // Statistics may arrive before the profile; rendering them again here keeps their rated
    // figures over the profile totals just set.
    if (statistics != null) {
      renderStatistics();
    }
    PlayerProfileData.Performance performance = data.performance();
    expEmpty.setText(i18n.get("profile.exp.empty"));
    expLabel.setText(performance.rating() == null
                       ? "—"
                       : number(performance.rating()));
    expGamesLabel.setText(i18n.get("profile.queue.games", performance.games()));
    expSummary.setText(i18n.get("profile.exp.summary",
      performance.rating() == null
        ? "—"
        : number(performance.rating()),
      performance.games()));
    // The chart and the empty hint are mutually exclusive, decided by the game count.
    expEmpty.setVisible(performance.games() == 0);
    expChart.setVisible(performance.games() > 0);
    expTable.setItems(FXCollections.observableArrayList(performance.history()));
    plotExp();
    PlayerProfileData.Clan clan = data.clan();
    boolean absent = clan == null;
    clanEmpty.setVisible(absent);
    // The private column holds the create or manage controls, so it shows only on the user's own
    // profile when there is no clan or the clan can be managed; otherwise the public column spans
    // both grid columns.
    boolean privateColumn = own() && (absent || clan.canManage());
    clanPrivateColumn.setVisible(privateColumn);
    GridPane.setColumnSpan(clanPublicColumn, privateColumn
      ? 1
      : 2);
    clanSummary.setText(absent
                          ? i18n.get("profile.clan.none")
                          : "[" + clan.tag() + "] " + clan.name());
    clanSummaryMeta.setText(absent
                              ? i18n.get("profile.clan.emptyHint")
                              : i18n.get("profile.clan.memberCount", clan.members().size()));
    clanDetails.setVisible(!absent);
    // Example: an own profile in a clan that allows leaving but not managing shows only the leave
    // button, while another player's profile shows none of these controls.
    clanForm.setVisible(own() && (absent || clan.canManage()));
    clanManagement.setVisible(own() && !absent && clan.canManage());
    memberActions.setVisible(own() && !absent && clan.canManage());
    createClanButton.setVisible(own() && absent);
    saveClanButton.setVisible(own() && !absent && clan.canManage());
    leaveClanButton.setVisible(own() && !absent && clan.canLeave());
    disbandClanButton.setVisible(own() && !absent && clan.canManage());
    clanName.setText(absent
                       ? ""
                       : clan.name());
    clanTag.setText(absent
                      ? ""
                      : clan.tag());
    clanDescription.setText(absent
                              ? ""
                              : clan.description());
    if (!absent) {
      clanTitle.setText("[" + clan.tag() + "] " + clan.name());
      clanDescriptionLabel.setText(clan.description() == null
                                     ? ""
                                     : clan.description());
      // The leader name is looked up among the members; a leader missing from the list shows a
      // dash.
      String leader = clan.members().stream()
        .filter(m -> Objects.equals(clan.leaderId(), m.playerId()))
        .map(PlayerProfileData.Member::login)
        .findFirst()
        .orElse("—");
      clanLeaderLabel.setText(i18n.get("profile.clan.details", leader, clan.members().size()));
      filterMembers();
    }
    // Keeps the clan area disabled if a change is still running when the profile re-renders.
    clanContent.setDisable(busy);
  }

  public void plotExp() {
    // Cleared first so repeated calls do not stack series; the average series is always plotted
    // and per-game scores only while matchScores is checked, both against the game number.
    expChart.getData().clear();
    if (data == null) {
      return;
    }
    XYChart.Series<Number, Number> average = new XYChart.Series<>();
    average.setName(i18n.get("profile.exp.average"));
    XYChart.Series<Number, Number> scores = new XYChart.Series<>();
    scores.setName(i18n.get("profile.exp.score"));
    for (PlayerProfileData.Point point : data.performance().history()) {
      average.getData().add(new XYChart.Data<>(point.gameNumber(), point.rating()));
      scores.getData().add(new XYChart.Data<>(point.gameNumber(), point.score()));
    }
    expChart.getData().add(average);
    if (matchScores.isSelected()) {
      expChart.getData().add(scores);
    }
  }

  private void filterMembers() {
    if (data == null || data.clan() == null) {
      return;
    }
    // Matching is case-insensitive in the user's locale, and an empty query keeps all members.
    String query = memberSearch.getText() == null
      ? ""
      : memberSearch.getText().strip().toLowerCase(i18n.getUserSpecificLocale());
    memberList.setItems(FXCollections.observableArrayList(
      data.clan()
        .members()
        .stream()
        .filter(m -> m.login().toLowerCase(i18n.getUserSpecificLocale()).contains(query))
        .toList()));
    // The selection may have changed with the new items, so the buttons are checked again.
    updateMemberActions();
  }

  private void updateMemberActions() {
    PlayerProfileData.Member m = memberList.getSelectionModel().getSelectedItem();
    // Only clan managers on their own profile may act, and never on themselves.
    boolean allowed = manage() && m != null && m.playerId() != player.getId();
    removeMemberButton.setDisable(!allowed);
    transferLeaderButton.setDisable(!allowed);
  }

  private void loadInvitations(long ticket) {
    // Invitation lists start empty and hidden; only the signed-in user's own profile loads any.
    incomingInvitations.getChildren().clear();
    outgoingInvitations.getChildren().clear();
    incomingInvitations.setVisible(false);
    outgoingInvitations.setVisible(false);
    if (!own()) {
      return;
    }
    // Without a clan the user sees incoming invitations to accept or decline; a managing member
    // sees the clan's outgoing invitations with revoke; other members see neither.
    if (data.clan() == null) {
      track(api.getClanInvitations().timeout(Duration.ofSeconds(15)).toFuture())
        .whenComplete((inbox, error) -> JavaFxUtil.runLater(() -> {
          if (!current(ticket)) {
            return;
          }
          if (error != null) {
            clanStatus.setText(i18n.get("profile.invites.error"));
            return;
          }
          for (ClanInvitation invitation : inbox.invitations()) {
            Button accept = new Button(i18n.get("profile.invites.accept"));
            Button decline = new Button(i18n.get("profile.invites.decline"));
            // Each answer goes through mutate, whose success calls refreshProfile and so rebuilds
            // these lists.
            accept.setOnAction(event -> mutate(api.respondToClanInvitation(invitation.id(), true)));
            decline.setOnAction(event -> mutate(api.respondToClanInvitation(invitation.id(), false)));
            incomingInvitations.getChildren()
              .add(new HBox(10, new Label(
                "[" + invitation.clan().tag() + "] " + invitation.clan().name()), accept, decline));
          }
          incomingInvitations.setVisible(!inbox.invitations().isEmpty());
        }));
    }
    else if (data.clan().canManage()) {
      track(api.getOutgoingClanInvitations(data.clan().id()).timeout(Duration.ofSeconds(15)).toFuture())
        .whenComplete((inbox, error) -> JavaFxUtil.runLater(() -> {
          if (!current(ticket)) {
            return;
          }
          if (error != null) {
            clanStatus.setText(i18n.get("profile.invites.error"));
            return;
          }
          for (ClanInvitation invitation : inbox.invitations()) {
            Button revoke = new Button(i18n.get("profile.invites.revoke"));
            revoke.setOnAction(event -> mutate(api.revokeProfileClanInvitation(invitation.id())));
            outgoingInvitations.getChildren()
              .add(new HBox(10, new Label(invitation.recipient()
                .login()), revoke));
          }
          outgoingInvitations.setVisible(!inbox.invitations().isEmpty());
        }));
    }
  }

  private void loadInvitationPermission(long ticket) {
    // Looks up the signed-in user's own profile to learn whether they manage a clan; the invite
    // button appears only then, and only if the viewed player still has no clan.
    invitingClanId = null;
    inviteViewedPlayerButton.setVisible(false);
    track(api.getPlayerProfile(session.playerId()).timeout(Duration.ofSeconds(15)).toFuture())
      .whenComplete((own, error) -> JavaFxUtil.runLater(() -> {
        // Checks the viewed data again as well, because the viewed profile may have been reloaded
        // while this request ran.
        if (current(ticket) && error == null && own != null && own.ownProfile() && own.playerId() == session.playerId()
          && data != null && data.clan() == null) {
          if (own.clan() != null && own.clan().canManage()) {
            invitingClanId = own.clan().id();
            inviteViewedPlayerButton.setVisible(true);
          }
        }
      }));
  }

  /**
   * Sends the invite directly instead of through mutate, because mutate requires own(), which is
   * false on another player's profile.
   */
  public void inviteViewedPlayer() {
    if (invitingClanId == null || busy || !sameSession() || player == null || data == null || data.clan() != null) {
      return;
    }
    busy = true;
    inviteViewedPlayerButton.setDisable(true);
    clanStatus.setText(i18n.get("profile.saving"));
    long ticket = generation;
    track(api.inviteProfileClanMember(invitingClanId, player.getUsername())
            .timeout(Duration.ofSeconds(20))
            .toFuture())
      .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket)) {
          return;
        }
        // busy is cleared only for a current ticket; otherwise setPlayer clears it.
        busy = false;
        inviteViewedPlayerButton.setDisable(false);
        if (error != null) {
          clanStatus.setText(errorMessage(error));
          return;
        }
        clanStatus.setText(i18n.get("profile.invites.sent"));
        // The button is hidden after a successful invite so this view cannot send it twice.
        inviteViewedPlayerButton.setVisible(false);
      }));
  }

  public void createClan() {
    // Sends the form fields as a draft; allowed only on the user's own profile while they have no
    // clan.
    if (own() && data.clan() == null) {
      mutate(api.createProfileClan(draft()));
    }
  }

  public void saveClan() {
    if (manage()) {
      mutate(api.profileClanAction(data.clan().id(), "edit", draft()));
    }
  }

  private PlayerProfileData.Draft draft() {
    // Values are taken as typed, without trimming.
    return new PlayerProfileData.Draft(clanName.getText(), clanTag.getText(), clanDescription.getText());
  }

  public void invite() {
    if (manage() && !inviteName.getText().isBlank()) {
      // The invitee name is trimmed, unlike the clan draft fields.
      mutate(api.inviteProfileClanMember(data.clan().id(), inviteName.getText().trim()));
    }
  }

  public void leaveClan() {
    // Leaving requires canLeave and a confirmation; the remaining actions require manage() and a
    // confirmation before anything is sent.
    if (own() && data.clan() != null && data.clan().canLeave()
      && confirm(i18n.get("profile.clan.confirmLeave", data.clan().name()))) {
      mutate(api.profileClanAction(data.clan().id(), "leave", Map.of()));
    }
  }

  public void removeMember() {
    PlayerProfileData.Member m = memberList.getSelectionModel().getSelectedItem();
    // Removing or promoting oneself is refused even if the buttons were enabled.
    if (manage() && m != null && m.playerId() != player.getId()
      && confirm(i18n.get("profile.clan.confirmRemove", m.login()))) {
      mutate(api.profileClanAction(data.clan().id(), "remove", Map.of("playerId", m.playerId())));
    }
  }

  public void transferLeader() {
    PlayerProfileData.Member m = memberList.getSelectionModel().getSelectedItem();
    if (manage() && m != null && m.playerId() != player.getId()
      && confirm(i18n.get("profile.clan.confirmTransfer", m.login()))) {
      mutate(api.profileClanAction(data.clan().id(), "transfer", Map.of("playerId", m.playerId())));
    }
  }

  public void disbandClan() {
    if (manage() && confirm(i18n.get("profile.clan.confirmDisband", data.clan().name()))) {
      mutate(api.profileClanAction(data.clan().id(), "disband", Map.of()));
    }
  }

  private boolean confirm(String message) {
    // Blocks until the user answers, and closing the dialog counts as cancel; when the label is in
    // a scene, the dialog is owned by its window and copies its stylesheets.
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
    alert.setHeaderText(i18n.get("profile.clan.confirmTitle"));
    if (clanStatus.getScene() != null) {
      alert.initOwner(clanStatus.getScene().getWindow());
      alert.getDialogPane().getStylesheets().setAll(clanStatus.getScene().getStylesheets());
    }
    return alert.showAndWait().orElse(ButtonType.CANCEL) == ButtonType.OK;
  }

  private void mutate(Mono<?> operation) {
    // Requires ownership, an unchanged session and no change already running, so only one clan
    // change is in flight; success reloads the whole profile, which re-renders clan controls and
    // invitations.
    if (!own() || busy || !sameSession()) {
      return;
    }
    busy = true;
    clanContent.setDisable(true);
    clanStatus.setText(i18n.get("profile.saving"));
    long ticket = generation;
    track(operation.timeout(Duration.ofSeconds(20)).toFuture())
      .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket)) {
          return;
        }
        busy = false;
        clanContent.setDisable(false);
        if (error != null) {
          clanStatus.setText(errorMessage(error));
          return;
        }
        clanStatus.setText(i18n.get("profile.saved"));
        // The reload also refreshes statistics and sets loaded again.
        refreshProfile();
      }));
  }

  String errorMessage(Throwable error) {
    // Walks the cause chain for a web client response; a JSON body such as {"error":"x"} gives the
    // key profile.error.x for i18n.getOrDefault together with the generic save error. Unparsable
    // bodies or a missing or blank error field move on to the next cause and end in the generic
    // message.
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      if (cause instanceof WebClientResponseException response) {
        try {
          // path and asText give an empty string for a missing field, so no null check is needed.
          String code = new ObjectMapper().readTree(response.getResponseBodyAsString()).path("error").asText();
          if (!code.isBlank()) {
            return i18n.getOrDefault(i18n.get("profile.saveError"), "profile.error." + code);
          }
        }
        catch (Exception ignored) {
        }
      }
    }
    return i18n.get("profile.saveError");
  }

  public void rename() {
    if (own()) {
      // Hands the website's username change page to platform.showDocument, only on the user's own
      // profile.
      platform.showDocument(properties.getWebsite().getBaseUrl() + "/account/username/change");
    }
  }

  public void loadMatches() {
    if (player == null || !sameSession()) {
      return;
    }
    // Both paging buttons stay disabled until the response arrives, and a response whose page no
    // longer matches is ignored, so after two quick clicks on next only the last requested page is
    // shown.
    matchesLoaded = true;
    long ticket = generation;
    int requestedPage = page;
    matchesStatus.setText(i18n.get("profile.loading"));
    previousPageButton.setDisable(true);
    nextPageButton.setDisable(true);
    track(api.getPlayerProfileMatches(player.getId(), page).timeout(Duration.ofSeconds(20)).toFuture())
      .whenComplete((result, error) -> JavaFxUtil.runLater(() -> {
        if (!current(ticket) || page != requestedPage) {
          return;
        }
        // On error the buttons stay disabled and matchesLoaded is cleared, so selecting the tab
        // again retries.
        if (error != null) {
          matchesLoaded = false;
          matchesStatus.setText(i18n.get("profile.matches.error"));
          return;
        }
        // A reported page count of 0 is treated as 1; page 1 disables previous, and page 3 of 3
        // disables next.
        pages = Math.max(1, result.pages());
        matchTable.setItems(FXCollections.observableArrayList(result.matches()));
        matchesStatus.setText(i18n.get("profile.matches.page", page, pages));
        previousPageButton.setDisable(page <= 1);
        nextPageButton.setDisable(page >= pages);
      }));
  }

  public void previousPage() {
    // The page changes before loading so that the page check in loadMatches accepts the new
    // response.
    if (page > 1) {
      page--;
      loadMatches();
    }
  }

  public void nextPage() {
    if (page < pages) {
      page++;
      loadMatches();
    }
  }

  public void openMatch() {
    PlayerProfileData.Match replay = matchTable.getSelectionModel().getSelectedItem();
    if (replay != null) {
      openReplay(replay.gameId());
    }
  }

  public void openExpMatch() {
    PlayerProfileData.Point point = expTable.getSelectionModel().getSelectedItem();
    if (point != null) {
      openReplay(point.gameId());
    }
  }

  private void openReplay(int id) {
    // If the profile sits in a Stage window, that window is closed before the replay event is
    // posted.
    if (profileStatus.getScene() != null && profileStatus.getScene().getWindow() instanceof Stage stage) {
      stage.close();
    }
    bus.post(new ShowReplayEvent(id));
  }

  public void openMember() {
    PlayerProfileData.Member member = memberList.getSelectionModel().getSelectedItem();
    if (member != null) {
      openPlayerById(member.playerId());
    }
  }

  public void openPlayerById(int id) {
    // Needs a scene because the info window is owned by this view's window; a failed or timed-out
    // lookup opens nothing, since thenAccept does not run on error, and an empty result likewise
    // does nothing.
    if (profileStatus.getScene() == null) {
      return;
    }
    long ticket = generation;
    track(players.getPlayersByIds(List.of(id)).orTimeout(15, TimeUnit.SECONDS)).thenAccept(found -> JavaFxUtil.runLater(
      () -> {
        if (!current(ticket) || found.isEmpty()) {
          return;
        }
        PlayerInfoWindowController controller = ui.loadFxml(
          "theme/user_info_window.fxml");
        controller.setPlayer(found.get(0));
        controller.setOwnerWindow(profileStatus.getScene().getWindow());
        controller.show();
      }));
  }

  private boolean own() {
    // All must hold: data loaded, marked as own, the same session, and a session player id equal
    // to the profile's player id.
    return data != null && data.ownProfile() && sameSession() && session != null && session.playerId() == data.playerId();
  }

  private boolean manage() {
    return own() && data.clan() != null && data.clan().canManage();
  }

  private boolean sameSession() {
    // Null equals null, so a signed-out state captured in setPlayer still counts as the same
    // session until someone logs in.
    return Objects.equals(session, users.getAuthenticatedSession());
  }

  /**
   * Whether a response still belongs to the displayed player and the session it was requested in.
   */
  private boolean current(long ticket) {
    return !disposed && ticket == generation && sameSession();
  }

  @Subscribe
  public void onLogout(LoggedOutEvent event) {
    // Invalidates and cancels all work and disables the own-profile actions; the loaded data stays
    // on screen under a session-ended status.
    JavaFxUtil.runLater(() -> {
      generation += 1;
      cancelRequests();
      ownActions.setVisible(false);
      clanContent.setDisable(true);
      profileStatus.setText(i18n.get("profile.sessionEnded"));
    });
  }

  public void dispose() {
    // Runs once; afterwards current() is false for every callback and the bus no longer delivers
    // onLogout.
    if (!disposed) {
      disposed = true;
      generation += 1;
      cancelRequests();
      bus.unregister(this);
    }
  }

  private void cancelRequests() {
    // Cancelled futures still complete, so their completion handlers run and rely on the ticket
    // checks to do nothing.
    requests.forEach(f -> f.cancel(true));
    requests.clear();
  }

  private <T> CompletableFuture<T> track(CompletableFuture<T> future) {
    // The future is added before removal is attached, so an already completed future is added and
    // at once removed again.
    requests.add(future);
    future.whenComplete((v, e) -> requests.remove(future));
    return future;
  }

  private ReadOnlyStringWrapper text(String value) {
    return new ReadOnlyStringWrapper(value);
  }

  private String number(double value) {
    // Two fixed decimals in the user's locale, with a plus sign for positive values: in an English
    // locale 12.5 becomes +12.50, -3 becomes -3.00 and 0 becomes 0.00.
    NumberFormat format = NumberFormat.getNumberInstance(i18n.getUserSpecificLocale());
    format.setMinimumFractionDigits(2);
    format.setMaximumFractionDigits(2);
    return (value > 0
      ? "+"
      : "") + format.format(value);
  }

  private String matchDate(String value) {
    // Parses an ISO-8601 instant and shows it with minutes in the system time zone; null or
    // unparsable input shows a dash.
    if (value == null) {
      return "—";
    }
    try {
      return DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", i18n.getUserSpecificLocale())
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value));
    }
    catch (Exception ignored) {
      return "—";
    }
  }

  private String date(String value) {
    // Same as matchDate but without the time of day.
    if (value == null) {
      return "—";
    }
    try {
      return DateTimeFormatter.ofPattern("dd.MM.yyyy", i18n.getUserSpecificLocale())
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value));
    }
    catch (Exception ignored) {
      return "—";
    }
  }

  @Override
  public Node getRoot() {
    return profileHub;
  }
}

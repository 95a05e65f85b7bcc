/*
 * Builds a JavaFX page set for one player profile report, chosen through a combo box. showReport
 * clears earlier state and registers one page per report part. Each page is built lazily the first
 * time it is selected and then reused. Table pages come from the table, col and signed helpers.
 * Each column keeps a raw cell value for sorting, separate from the formatted text it displays.
 * Teammate and opponent pages keep their search text and row limit in relationStates, keyed by
 * section title. Map cells load previews through MapService, and player cells pass a row's id to
 * the openPlayer callback.
 */
package com.calritra.client.player;

import com.calritra.client.i18n.I18n;
import com.calritra.client.map.MapService;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** JavaFX-native representation of {@link PlayerProfileData.Report}. */
public final class ProfileStatisticsView extends VBox {

	private final I18n i18n;
	private final MapService maps;
	private final IntConsumer openPlayer;
	/**
	 * Holds per-title state for the "teammates" and "opponents" pages. showReport clears it, and
	 * relations() recreates an entry on demand.
	 */
	private final Map<String, RelationState> relationStates = new HashMap<>();
	private static final class RelationState {
		/**
		 * The limit caps how many matching rows render shows; it starts at 10.
		 */
		String query = ""; int limit = 10;
	}

	public ProfileStatisticsView(I18n i18n, MapService maps, IntConsumer openPlayer) {
		// Uses 16 px spacing between children. A min height of 0 lets a parent shrink this view
		// below its content's preferred height.
		super(16);
		this.i18n = i18n; this.maps = maps; this.openPlayer = openPlayer;
		setMinHeight(0);
	}

	public void showReport(PlayerProfileData.Report r) {
		// Clears both the pages and the relation states so nothing from the previous report
		// survives.
		getChildren().clear(); relationStates.clear();
		var sections = new ArrayList<ReportSection>();
		// The overview bypasses addSection, so it gets no section title and is wrapped in a
		// ScrollPane instead. Teammates and opponents also bypass it because relations() calls
		// section() itself.
		sections.add(new ReportSection("overview", () -> scrollable(summary(r))));
		// The average is ratingChange divided by games, with 0 games giving 0.0; for example, 30.0
		// over 4 games shows +7.5.
		addSection(sections, "queues", () -> table(r.queues(),
				col("queue", q -> q.queue(), q -> queueName(q.queue())), col("games", q -> q.games()),
				col("record", q -> q.wins(), q -> record(q.wins(), q.losses(), q.draws())),
				col("winRate", q -> decided(q.wins(), q.losses()), q -> percent(q.wins(), q.wins() + q.losses())),
				signed("ratingChange", q -> q.ratingChange()),
				signed("average", q -> q.games() == 0 ? 0.0 : q.ratingChange() / q.games())));
		addSection(sections, "months", () -> periodTable(r.months()));
		addSection(sections, "factions", () -> table(r.factions(),
				col("faction", q -> q.faction(), q -> i18n.get("profile.faction." + faction(q.faction()))), col("games", q -> q.games()),
				col("record", q -> q.wins(), q -> record(q.wins(), q.losses(), q.draws())),
				col("winRate", q -> decided(q.wins(), q.losses()), q -> percent(q.wins(), q.wins() + q.losses()))));
		sections.add(new ReportSection("teammates", () -> relations("teammates", r.teammates())));
		sections.add(new ReportSection("opponents", () -> relations("opponents", r.opponents())));
		addSection(sections, "bestMonths", () -> periodTable(r.bestMonths()));
		addSection(sections, "worstMonths", () -> new VBox(8, caption(i18n.get("profile.report.worstRun", r.worstLossStreak())), periodTable(r.worstMonths())));
		addSection(sections, "bestDays", () -> periodTable(r.bestDays()));
		addSection(sections, "worstDays", () -> periodTable(r.worstDays()));
		addSection(sections, "mapsGaining", () -> new VBox(16, caption(i18n.get("profile.report.recentPeriod", r.recentFrom(), r.recentTo())), mapTable(r.mapsGaining())));
		addSection(sections, "mapsLosing", () -> new VBox(16, caption(i18n.get("profile.report.recentPeriod", r.recentFrom(), r.recentTo())), mapTable(r.mapsLosing())));
		addSection(sections, "maps", () -> mapsSection(r));
		addSection(sections, "runbacks", () -> new VBox(16, caption(i18n.get("profile.report.runbackRules")), table(r.runbacks(),
				playerColumn(PlayerProfileData.Runback::playerId, PlayerProfileData.Runback::login),
				col("earlyGames", PlayerProfileData.Runback::earlyGames),
				col("earlyRate", q -> ratio(q.earlyWins(), q.earlyGames()), q -> percent(q.earlyWins(), q.earlyGames())),
				col("lateGames", PlayerProfileData.Runback::lateGames),
				col("lateRate", q -> ratio(q.lateWins(), q.lateGames()), q -> percent(q.lateWins(), q.lateGames())))));
		// The combo box labels each entry through ReportSection.toString, which gives the
		// localized section name.
		var selector = new ComboBox<ReportSection>(FXCollections.observableArrayList(sections)); selector.setId("profile-report-selector");
		selector.setMaxWidth(Double.MAX_VALUE);
		var label = new Label(i18n.get("profile.report.section")); label.setLabelFor(selector);
		var content = new StackPane(); content.setId("profile-report-page"); content.setMinHeight(0);
		// Swaps in the selected section's node; content() builds it only on first selection, and
		// later selections reuse the cached node.
		selector.valueProperty().addListener((o, old, section) -> { if (section != null) content.getChildren().setAll(section.content()); });
		// selectFirst runs after the listener is attached, so the change fires and the overview
		// page is built and shown at once.
		VBox.setVgrow(content, Priority.ALWAYS); getChildren().setAll(new VBox(6, label, selector), content); selector.getSelectionModel().selectFirst();
	}
	/**
	 * Wraps the factory so the page gets a title through section(); nothing is built until
	 * content() is first called.
	 */
	private void addSection(List<ReportSection> sections, String key, Supplier<Node> factory) {
		sections.add(new ReportSection(key, () -> section(key, factory.get())));
	}
	private final class ReportSection {
		private final String key; private Supplier<Node> factory; private Node content;
		ReportSection(String key, Supplier<Node> factory) { this.key = key; this.factory = factory; }
		/**
		 * Builds the node once, then drops the factory so its captured closures can be released;
		 * later calls return the same node.
		 */
		Node content() { if (content == null) { content = factory.get(); factory = null; } return content; }
		@Override public String toString() { return i18n.get("profile.report." + key); }
	}
	/**
	 * Fitting to width with no horizontal bar makes the card FlowPane wrap to the available width.
	 */
	private ScrollPane scrollable(Node content) { var scroll = new ScrollPane(content); scroll.setFitToWidth(true); scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER); return scroll; }

	private Node summary(PlayerProfileData.Report r) {
		var cards = new FlowPane(12, 12);
		// Average minutes shows an em dash when no games loaded. The recent rate is recentWins
		// over recentDecided. Streak cards show the streak length with a first → last date detail.
		cards.getChildren().addAll(
				card("loadedGames", integer(r.loadedGames())), card("rankedGames", integer(r.rankedGames())),
				card("unrankedGames", integer(r.unrankedGames())), card("unknownResults", integer(r.unknownResults())),
				card("draws", integer(r.draws())), card("recordFull", record(r.wins(), r.losses(), r.draws())),
				card("recentRate", percent(r.recentWins(), r.recentDecided())), card("averageMinutes", r.loadedGames() == 0 ? "—" : decimal(r.averageMinutes()) + " " + i18n.get("profile.report.minutes")),
				card("winStreak", Integer.toString(r.maxWinStreak().size()), streakDates(r.maxWinStreak())),
				card("lossStreak", Integer.toString(r.maxLossStreak().size()), streakDates(r.maxLossStreak())));
		return new VBox(16, cards, caption(i18n.get("profile.report.rules")));
	}

	private Node mapsSection(PlayerProfileData.Report report) {
		var search = new TextField(); search.setPromptText(i18n.get("profile.report.mapSearch"));
		var table = mapTable(report.maps());
		search.textProperty().addListener((o, old, query) -> {
			// A null query counts as empty. Both sides are lowercased in the user's locale, so
			// matching is a case-insensitive substring test.
			var lower = query == null ? "" : query.strip().toLowerCase(i18n.getUserSpecificLocale());
			// Rows without a map name match only the empty query, so clearing the search shows them
			// again.
			var rows = report.maps().stream().filter(m -> lower.isEmpty() || m.map() != null && m.map().toLowerCase(i18n.getUserSpecificLocale()).contains(lower)).toList();
			// Resizes the table to the filtered row count, so a short result does not leave a tall
			// empty table.
			table.getItems().setAll(rows); height(table, rows.size());
		});
		return new VBox(16, caption(i18n.get("profile.report.mapRules")), search, table);
	}

	private VBox card(String key, String value) { return card(key, value, ""); }
	private VBox card(String key, String value, String detail) {
		// The title wraps within 176 px. Its min height of USE_PREF_SIZE keeps wrapped lines from
		// being clipped.
		var title = new Label(i18n.get("profile.report." + key)); title.getStyleClass().add("profile-caption"); title.setWrapText(true); title.setMaxWidth(176); title.setMinHeight(Region.USE_PREF_SIZE);
		var stat = new Label(value); stat.getStyleClass().add("profile-card-value");
		// The detail caption is added only when non-empty; the two-argument overload passes "".
		var box = new VBox(7, title, stat); if (!detail.isEmpty()) box.getChildren().add(caption(detail));
		box.getStyleClass().add("profile-card"); box.setPrefWidth(210); return box;
	}

	/**
	 * A zero-length streak yields "", so its card shows no date caption.
	 */
	private String streakDates(PlayerProfileData.Streak s) { return s.size() == 0 ? "" : s.first() + " → " + s.last(); }

	private Label caption(String value) { var label = new Label(value); label.setWrapText(true); label.getStyleClass().add("profile-caption"); return label; }
	private VBox section(String key, Node content) {
		var title = new Label(i18n.get("profile.report." + key)); title.getStyleClass().add("profile-card-title");
		// Lets the content take any extra vertical space under the title.
		VBox.setVgrow(content, Priority.ALWAYS);
		return new VBox(10, title, content);
	}

	private TableView<PlayerProfileData.Period> periodTable(List<PlayerProfileData.Period> rows) {
		return table(rows, col("period", PlayerProfileData.Period::period), col("games", PlayerProfileData.Period::games),
				col("record", PlayerProfileData.Period::wins, p -> record(p.wins(), p.losses(), p.draws())),
				col("winRate", p -> decided(p.wins(), p.losses()), p -> percent(p.wins(), p.wins() + p.losses())),
				signed("ratingChange", PlayerProfileData.Period::ratingChange));
	}

	private TableView<PlayerProfileData.MapTrend> mapTable(List<PlayerProfileData.MapTrend> rows) {
		// The sort value is the raw map name, which may be null. The custom cell below replaces
		// col's default cell and its display function.
		var name = col("map", PlayerProfileData.MapTrend::map, q -> q.map() == null || q.map().isEmpty() ? i18n.get("profile.matches.unknownMap") : q.map());
		name.setCellFactory(column -> new TableCell<>() {
			private final javafx.scene.image.ImageView image = new javafx.scene.image.ImageView();
			private String folder;
			{ image.setFitWidth(24); image.setFitHeight(24); image.setPreserveRatio(true); }
			@Override protected void updateItem(Object value, boolean empty) {
				super.updateItem(value, empty);
				// Text comes from the cell item itself, because this cell ignores col's display
				// function; null or empty names are replaced again here.
				setText(empty ? null : value == null || value.toString().isEmpty() ? i18n.get("profile.matches.unknownMap") : value.toString());
				var row = getTableRow() == null ? null : getTableRow().getItem();
				// Cells are reused, so empty cells or rows without a folder must clear both the
				// image and the graphic.
				if (empty || row == null || row.folder() == null) { folder = null; image.setImage(null); setGraphic(null); return; }
				// Remembering the folder means a preview is loaded only when the cell shows a
				// different map folder.
				if (!Objects.equals(folder, row.folder())) { folder = row.folder(); image.setImage(maps.loadPreview(folder, MapService.PreviewSize.SMALL)); }
				setGraphic(image);
			}
		});
		name.setPrefWidth(300);
		return table(rows, name, col("games", PlayerProfileData.MapTrend::games),
				col("record", PlayerProfileData.MapTrend::wins, q -> record(q.wins(), q.losses(), q.draws())),
				col("winRate", q -> decided(q.wins(), q.losses()), q -> percent(q.wins(), q.wins() + q.losses())),
				signed("ratingChange", PlayerProfileData.MapTrend::ratingChange));
	}

	private VBox relations(String title, List<PlayerProfileData.Relation> all) {
		// computeIfAbsent creates one state per title after showReport clears the map.
		var state = relationStates.computeIfAbsent(title, ignored -> new RelationState());
		var search = new TextField(); search.setPromptText(i18n.get("profile.report.search")); search.setText(state.query);
		// The table starts empty; render fills it from all.
		var table = table(List.of(), playerColumn(PlayerProfileData.Relation::playerId, PlayerProfileData.Relation::login),
				col("games", PlayerProfileData.Relation::games), col("winRate", q -> ratio(q.wins(), q.games()), q -> percent(q.wins(), q.games())),
				signed("net", PlayerProfileData.Relation::net), signed("gained", PlayerProfileData.Relation::gained),
				signed("lost", q -> -q.lost()));
		var more = new Button(i18n.get("profile.report.more"));
		Runnable render = () -> {
			// A null search text counts as empty, and logins are matched case-insensitively in the
			// user's locale.
			String query = search.getText() == null ? "" : search.getText().strip().toLowerCase(i18n.getUserSpecificLocale());
			var matching = all.stream().filter(p -> p.login().toLowerCase(i18n.getUserSpecificLocale()).contains(query)).toList();
			// Stores the unstripped text, so it can be put back into the search field when
			// relations() rebuilds this page.
			state.query = search.getText();
			// For example, with 45 matches and limit 10, 10 rows show. Clicking once raises the
			// limit to 30, and clicking again to 50, which shows all 45.
			var rows = matching.subList(0, Math.min(state.limit, matching.size()));
			table.getItems().setAll(rows); height(table, rows.size());
			// Managed follows visibility, so a hidden button takes no layout space.
			more.setVisible(matching.size() > rows.size()); more.setManaged(more.isVisible());
		};
		// Typing resets the limit to 10 before filtering, so each new search starts with a short
		// list.
		search.textProperty().addListener((o, old, v) -> { state.limit = 10; render.run(); });
		more.setOnAction(e -> { state.limit += 20; render.run(); });
		// The first render applies any stored query and limit.
		render.run();
		return section(title, new VBox(8, caption(i18n.get("profile.report.relationRules")), search, table, more));
	}
	private <T> TableColumn<T, Object> playerColumn(java.util.function.Function<T, Integer> id, java.util.function.Function<T, String> login) {
		// The player column sorts by login; its cell is replaced with a hyperlink.
		var column = col("player", login);
		column.setCellFactory(c -> new TableCell<>() {
			final Hyperlink link = new Hyperlink();
			{ link.setOnAction(e -> { var row = getTableRow() == null ? null : getTableRow().getItem(); if (row != null) openPlayer.accept(id.apply(row)); }); }
			// Text is cleared so only the link graphic shows; empty cells get no graphic.
			@Override protected void updateItem(Object value, boolean empty) { super.updateItem(value, empty); setText(null); link.setText(value == null ? "" : value.toString()); setGraphic(empty ? null : link); }
		});
		return column;
	}

	private <T> TableColumn<T, Object> col(String key, java.util.function.Function<T, ?> value) {
		// Default display formats Doubles with decimal, shows an em dash for null, and otherwise
		// uses toString.
		return col(key, value, row -> { var v = value.apply(row); return v instanceof Double d ? decimal(d) : v == null ? "—" : v.toString(); });
	}
	private <T> TableColumn<T, Object> col(String key, java.util.function.Function<T, ?> value, java.util.function.Function<T, String> display) {
		TableColumn<T, Object> column = new TableColumn<>(i18n.get("profile.report." + key));
		// The cell value is the raw sort value, so sorting compares numbers or keys rather than
		// formatted text.
		column.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(value.apply(c.getValue())));
		column.setCellFactory(c -> new TableCell<>() {
			@Override protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				var row = getTableRow() == null ? null : getTableRow().getItem();
				// Text comes from display applied to the whole row, so it can combine fields; for
				// example, record gives "5–3–1".
				setText(empty || row == null ? null : display.apply(row));
			}
		});
		return column;
	}

	private <T> TableColumn<T, Object> signed(String key, java.util.function.Function<T, Double> value) {
		// Reuses col's cell value factory but replaces its cell factory.
		TableColumn<T, Object> column = col(key, value);
		column.setCellFactory(c -> new TableCell<>() {
			@Override protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				// Empty or non-number items count as 0, so both colour styles are removed.
				double number = !empty && item instanceof Number n ? n.doubleValue() : 0.0;
				updateStyle("match-win", number > 0.0); updateStyle("match-loss", number < 0.0);
				// A positive value gets a leading plus; for example, 12.5 shows as "+12.5" and
				// red/green styles follow the sign, while 0 shows "0" with no style.
				setText(empty || !(item instanceof Number) ? null : (number > 0.0 ? "+" : "") + decimal(number));
			}
			private void updateStyle(String style, boolean active) {
				// The check avoids duplicate style entries when a reused cell stays positive.
				if (active) { if (!getStyleClass().contains(style)) getStyleClass().add(style); }
				else getStyleClass().remove(style);
			}
		});
		return column;
	}

	@SafeVarargs
	private <T> TableView<T> table(List<T> rows, TableColumn<T, Object>... columns) {
		TableView<T> table = new TableView<>(FXCollections.observableArrayList(rows));
		table.getStyleClass().add("profile-report-table");
		table.getColumns().setAll(columns);
		table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		// The fixed 38 px row height matches the per-row term in height().
		table.setFixedCellSize(38);
		VBox.setVgrow(table, Priority.ALWAYS);
		table.setPlaceholder(caption(i18n.get("profile.report.empty")));
		height(table, rows.size());
		return table;
	}

	private static void height(TableView<?> table, int rows) {
		// Allows 42 px for the header plus 38 px per row, with the row count clamped to 1..12. For
		// example, 0 rows gives 80, 5 gives 232, and 30 gives 498.
		table.setPrefHeight(42 + 38 * Math.max(1, Math.min(12, rows)));
		table.setMinHeight(80);
	}

	/**
	 * No games gives -1, which sorts below any real rate from 0 to 1; the display uses percent,
	 * which shows an em dash instead.
	 */
	private double ratio(long wins, long games) { return games == 0 ? -1.0 : (double) wins / games; }
	/**
	 * Draws are excluded; for example, 3 wins, 1 loss and 2 draws gives 0.75.
	 */
	private double decided(long wins, long losses) { return ratio(wins, wins + losses); }
	/**
	 * Formats with at most two decimals; for example, 3 of 4 gives "75%" and 1 of 3 gives
	 * "33.33%".
	 */
	private String percent(long wins, long games) { return games == 0 ? "—" : decimal(100.0 * wins / games) + "%"; }
	private String record(long wins, long losses, long draws) { return wins + "–" + losses + "–" + draws; }
	/**
	 * Formats with the user's locale grouping separators.
	 */
	private String integer(long n) { return NumberFormat.getIntegerInstance(i18n.getUserSpecificLocale()).format(n); }
	private String decimal(double n) { NumberFormat f = NumberFormat.getNumberInstance(i18n.getUserSpecificLocale()); f.setMaximumFractionDigits(2); return f.format(n); }
	/**
	 * Known queue keys get fixed labels; any other key is shown as is.
	 */
	private String queueName(String key) { return "global".equals(key) ? i18n.get("profile.queue.global") : "ladder_1v1".equals(key) ? "1v1" : key; }
	/**
	 * Maps an id to an i18n key suffix, with any unlisted id becoming "unknown".
	 */
	private String faction(int id) { return switch (id) { case 1 -> "uef"; case 2 -> "aeon"; case 3 -> "cybran"; case 4 -> "seraphim"; default -> "unknown"; }; }
}

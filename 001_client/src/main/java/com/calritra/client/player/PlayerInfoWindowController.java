/*
 * Builds a player's profile window. initialize loads the profile hub, adds the names tab to its
 * tabs and sends the hub's navigation requests to select. Callers set the player and owner window
 * before show, which creates an owned stage titled with the username, starts the profile and name
 * loads, and disposes the profile when the stage hides. The name history comes from the API,
 * filtered by player id; it goes to the profile and is listed here, most recent change first.
 */
package com.calritra.client.player;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.NameRecordBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.theme.UiService;
import com.calritra.commons.api.dto.NameRecord;
import com.calritra.commons.api.elide.ElideNavigator;

import java.util.Comparator;

import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A player's profile in a window of its own, owned by the given window: the profile hub and a tab
 * with all former names. Closing the window disposes the profile.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PlayerInfoWindowController implements Controller<StackPane> {

  private final UiService uiService;
  private final FafApiAccessor fafApiAccessor;
  private final I18n i18n;

  public StackPane userInfoRoot;
  public Tab namesTab;
  public ListView<String> namesList;

  private PlayerProfileController profile;
  private PlayerBean player;
  private Window ownerWindow;

  @Override
  public void initialize() {
    profile = uiService.loadFxml("theme/player/profile_hub.fxml");
    // namesTab, declared in this controller's FXML, joins the hub's tabs so that select can pick
    // it for the "names" section.
    profile.profileHub.getTabs().add(namesTab);
    profile.setNavigator(this::select);
    userInfoRoot.getChildren().setAll(profile.getRoot());
  }

  public void setPlayer(PlayerBean player) {
    // show reads the player for the title and loadNames reads its id, so setPlayer must be called
    // before show.
    this.player = player;
    profile.setPlayer(player);
  }

  public void setOwnerWindow(Window ownerWindow) {
    this.ownerWindow = ownerWindow;
  }

  public void show() {
    Stage stage = new Stage();
    // JavaFX requires initOwner before the stage is first shown; a null owner leaves the window
    // unowned.
    stage.initOwner(ownerWindow);
    stage.setTitle(player.getUsername());
    stage.setScene(uiService.createScene(userInfoRoot));
    // Disposal is tied to hiding, so the profile is released however the window is closed.
    stage.setOnHidden(event -> profile.dispose());
    profile.loadProfile();
    loadNames();
    stage.show();
  }

  private void loadNames() {
    // The result arrives off the FX thread and is applied with runLater; on an error only a
    // warning is logged and the names list stays empty.
    fafApiAccessor.getMany(ElideNavigator.of(NameRecord.class).collection()
            .setFilter(ElideNavigator.qBuilder().intNum("player.id").eq(player.getId())))
        .map(record -> new NameRecordBean(record.getName(), record.getChangeTime()))
        .collectList()
        .subscribe(names -> JavaFxUtil.runLater(() -> {
          profile.showFormerNames(names);
          // Sorted by change time descending with null times last, so a later change lists above
          // an earlier one; a name without a change time shows no until suffix.
          namesList.getItems().setAll(names.stream()
              .sorted(Comparator.comparing(NameRecordBean::getChangeTime, Comparator.nullsLast(Comparator.reverseOrder())))
              .map(name -> name.getChangeTime() == null ? name.getName()
                  : name.getName() + "  ·  " + i18n.get("profile.names.until", name.getChangeTime().toLocalDate().toString()))
              .toList());
        }), error -> log.warn("The name history of {} could not be loaded", player, error));
  }

  /** Selects the tab of a section that the profile names: "rating:…", "exp", "matches", … */
  private void select(String section) {
    // Unnamed sections fall to the overview, except "statistics" and any section starting with
    // "rating:", which open the statistics tab.
    TabPane hub = profile.profileHub;
    hub.getSelectionModel().select(switch (section) {
      case "exp" -> profile.expTab;
      case "matches" -> profile.matchesTab;
      case "clan" -> profile.clanTab;
      case "names" -> namesTab;
      default -> section.equals("statistics") || section.startsWith("rating:") ? profile.statisticsTab : profile.overviewTab;
    });
  }

  @Override
  public StackPane getRoot() {
    return userInfoRoot;
  }
}

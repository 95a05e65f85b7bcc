/*
 * Fills one party member's card from the party held by TeamMatchmakingService and the current
 * player, and sends a kick for that member. setMember must run before the kick button can be used,
 * since it sets the player the kick targets.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.domain.PartyBean.PartyMember;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.player.PlayerService;

import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A party member's card: the name, whether it owns the party, and for the owner a kick button.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PartyMemberItemController implements Controller<Node> {

  private final TeamMatchmakingService teamMatchmakingService;
  private final PlayerService playerService;

  public VBox memberCardRoot;
  public Label usernameLabel;
  public Label ownerLabel;
  public Button kickButton;

  private PlayerBean player;

  @Override
  public void initialize() {
    // Hidden label and button then take no space in the card's layout.
    JavaFxUtil.bindManagedToVisible(ownerLabel, kickButton);
  }

  public void setMember(PartyMember member) {
    player = member.player();
    // Read once, so a later owner change does not update this card until setMember runs again.
    PlayerBean owner = teamMatchmakingService.getParty().getOwner();
    PlayerBean self = playerService.getCurrentPlayer();
    usernameLabel.setText(player.getUsername());
    ownerLabel.setVisible(Objects.equals(owner, player));
    // Shown only when the logged-in player owns the party and the card is someone else's; a null
    // current player hides it.
    kickButton.setVisible(self != null && self.equals(owner) && !self.equals(player));
  }

  public void onKickButtonClicked() {
    teamMatchmakingService.kickPlayer(player);
  }

  @Override
  public Node getRoot() {
    return memberCardRoot;
  }
}

/*
 * Handles the invite dialog's button: the typed login is trimmed and passed to
 * TeamMatchmakingService, and the result sets the status text.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.fx.Controller;
import com.calritra.client.i18n.I18n;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The invite dialog: invites the online player whose login is typed.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class InvitePlayerController implements Controller<VBox> {

  private final TeamMatchmakingService teamMatchmakingService;
  private final I18n i18n;

  public VBox invitePlayerRoot;
  public TextField playerTextField;
  public Label inviteStatusLabel;

  public void onInviteButtonClicked() {
    String login = playerTextField.getText().trim();
    // False when no online player has this login, or when it is the logged-in player's own.
    boolean sent = teamMatchmakingService.invitePlayer(login);
    inviteStatusLabel.setText(i18n.get(sent ? "teammatchmaking.invite.sent" : "teammatchmaking.invite.unknown", login));
    // Cleared only on success, so a mistyped login stays in the field to be corrected.
    if (sent) {
      playerTextField.clear();
    }
  }

  @Override
  public VBox getRoot() {
    return invitePlayerRoot;
  }
}

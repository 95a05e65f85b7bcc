/*
 * Drives the party panel of the team matchmaking view. Its inputs are the party held by
 * TeamMatchmakingService and chat events from the EventBus. Weakly held listeners re-render member
 * cards when the roster changes. They also react to owner changes, which set the invite and leave
 * buttons and open or close a single chat tab named after the owner. A scene listener ties
 * EventBus registration and the chat tab to whether the root is attached to a scene. Incoming
 * ChatMessageEvents go only to the currently open chat controller.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.chat.ChatMessage;
import com.calritra.client.chat.MatchmakingChatController;
import com.calritra.client.chat.event.ChatMessageEvent;
import com.calritra.client.domain.PartyBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.AbstractViewController;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.player.PlayerService;
import com.calritra.client.preferences.PreferencesService;
import com.calritra.client.theme.UiService;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each load of the view its own controller with its own listeners and
 * registration state.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class PartyController extends AbstractViewController<StackPane> {

    private final EventBus eventBus;
    private final I18n i18n;
    private final PlayerService playerService;
    private final PreferencesService preferencesService;
    private final TeamMatchmakingService teamMatchmakingService;
    private final UiService uiService;

    public StackPane partyRoot;
    public Label partyHeadingLabel;
    public Label partyMemberCountLabel;
    public Label partyEmptyLabel;
    public FlowPane partyMemberPane;
    public Button invitePlayerButton;
    public Button leavePartyButton;
    public TabPane chatTabPane;

    /**
     * Null whenever no party chat tab is open; onChatMessage and createPartyChat both depend on
     * that.
     */
    private MatchmakingChatController matchmakingChatController;
    /**
     * Kept in fields because only weak wrappers are added to the service's properties; these
     * references keep the listeners alive exactly as long as this controller.
     */
    private InvalidationListener partyMembersInvalidationListener;
    private ChangeListener<PlayerBean> partyOwnerChangeListener;
    /**
     * Guava's EventBus throws when unregistering an object that is not registered, so this flag
     * guards both unregister and re-register.
     */
    private boolean eventBusRegistered;

    @Override
    public void initialize() {
        partyHeadingLabel.setText(i18n.get("teammatchmaking.partyTitle").toUpperCase());
        invitePlayerButton.setText(i18n.get("teammatchmaking.invitePlayer").toUpperCase());
        leavePartyButton.setText(i18n.get("teammatchmaking.leaveParty").toUpperCase());

        eventBus.register(this);
        eventBusRegistered = true;

        // Detaching from a scene closes the chat and unregisters; attaching again re-registers
        // only if the flag shows it was dropped, which avoids double delivery.
        partyRoot.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (oldScene != null && newScene == null) {
                closePartyChat();
                unregisterFromEventBus();
            } else if (oldScene == null && newScene != null && !eventBusRegistered) {
                eventBus.register(this);
                eventBusRegistered = true;
            }
        });

        // Rendering is deferred through runLater, so the member list is read later on that path,
        // not inside the change notification.
        partyMembersInvalidationListener = observable -> JavaFxUtil.runLater(this::renderPartyMembers);
        JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().getMembers(),
                new WeakInvalidationListener(partyMembersInvalidationListener));

        partyOwnerChangeListener = (observable, oldOwner, newOwner) -> JavaFxUtil.runLater(() -> updatePartyOwner(newOwner));
        JavaFxUtil.addAndTriggerListener(teamMatchmakingService.getParty().ownerProperty(),
                new WeakChangeListener<>(partyOwnerChangeListener));
    }

    private void renderPartyMembers() {
        // Copies the members into a local list, so the count, the empty label and the cards all
        // come from one snapshot.
        List<PartyBean.PartyMember> members = new ArrayList<>(teamMatchmakingService.getParty().getMembers());
        partyEmptyLabel.setVisible(members.isEmpty());
        // Unmanaged as well as hidden, so the empty label takes no layout space when members
        // exist.
        partyEmptyLabel.setManaged(members.isEmpty());
        partyMemberCountLabel.setText(i18n.get("teammatchmaking.party.members", members.size()));

        List<Node> memberCards = members.stream().map(member -> {
            // Each render loads a fresh card per member; setAll below swaps out all previous cards
            // in one change.
            PartyMemberItemController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_member_card.fxml");
            controller.setMember(member);
            return controller.getRoot();
        }).toList();
        partyMemberPane.getChildren().setAll(memberCards);
    }

    private void updatePartyOwner(PlayerBean owner) {
        PlayerBean currentPlayer = playerService.getCurrentPlayer();
        // Requires a known current player, so a null owner with no current player does not count
        // as ownership.
        boolean isOwner = currentPlayer != null && Objects.equals(owner, currentPlayer);
        invitePlayerButton.setDisable(!isOwner);
        // Example: owner is self, so invite is enabled and leave is disabled; owner is another
        // player, so the reverse; owner is null, so both are disabled.
        leavePartyButton.setDisable(isOwner || owner == null);
        if (owner == null) {
            closePartyChat();
        } else {
            createPartyChat(owner);
        }
    }

    private void createPartyChat(PlayerBean owner) {
        // Example: an owner named player1 gives "#player1'sParty".
        String channelName = "#" + owner.getUsername() + "'sParty";
        // Repeated owner notifications for the same owner keep the existing chat, so its history
        // is not reloaded or lost.
        if (matchmakingChatController != null &&
                Objects.equals(matchmakingChatController.getReceiver(), channelName)) {
            return;
        }
        // The previous channel is closed before the new controller loads, so only one chat
        // controller is ever live.
        closePartyChat();
        String fxml = preferencesService.getPreferences().getChat().isUseVirtualChat()
                ? "theme/play/teammatchmaking/matchmaking_chat_virtual.fxml"
                : "theme/play/teammatchmaking/matchmaking_chat.fxml";
        matchmakingChatController = uiService.loadFxml(fxml);
        matchmakingChatController.setChannel(channelName);
        // The chat is always the only tab.
        chatTabPane.getTabs().setAll(matchmakingChatController.getRoot());
    }

    private void closePartyChat() {
        if (matchmakingChatController != null) {
            matchmakingChatController.closeChannel();
            matchmakingChatController = null;
        }
        // Guarded so closing works even when the tab pane is absent.
        if (chatTabPane != null) {
            chatTabPane.getTabs().clear();
        }
    }

    private void unregisterFromEventBus() {
        if (eventBusRegistered) {
            eventBus.unregister(this);
            eventBusRegistered = false;
        }
    }

    public void onInvitePlayerButtonClicked() {
        InvitePlayerController controller = uiService.loadFxml("theme/play/teammatchmaking/matchmaking_invite_player.fxml");
        uiService.showInDialog(partyRoot, controller.getRoot(), i18n.get("teammatchmaking.invitePlayer"));
    }

    public void onLeavePartyButtonClicked() {
        teamMatchmakingService.leaveParty();
    }

    @Subscribe
    public void onChatMessage(ChatMessageEvent event) {
        ChatMessage message = event.getMessage();
        // Copied into a local because the field can be set to null by closePartyChat before the
        // deferred call runs; the lambda keeps the controller that matched.
        MatchmakingChatController chat = matchmakingChatController;
        // Only messages whose source equals the open chat's receiver, the channel name set in
        // createPartyChat, are forwarded.
        if (chat != null && Objects.equals(message.getSource(), chat.getReceiver())) {
            JavaFxUtil.runLater(() -> chat.onChatMessage(message));
        }
    }

    @Override
    public StackPane getRoot() {
        return partyRoot;
    }
}

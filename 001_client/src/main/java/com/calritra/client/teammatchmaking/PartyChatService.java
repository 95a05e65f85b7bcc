/*
 * Tracks which party the current player belongs to and keeps a capped list of chat lines for that
 * party. Server PartyInfo and PartyChat pushes are handed to JavaFxUtil.runLater, and so are
 * disconnects and logouts, so onInfo, onMessage and clear all run through that same path. onInfo
 * decides whether a party is active by setting partyId and the member roster. onMessage drops
 * every line until that has happened, then appends only lines that match both. send needs an
 * accepted party and a live connection.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.AlwaysActiveService;
import com.calritra.client.chat.ChatMessage;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.net.ConnectionState;
import com.calritra.client.player.PlayerService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.lobby.PartyChat;
import com.calritra.commons.lobby.PartyInfo;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Party chat for the team-matchmaking lobby.
 * <p>
 * Listens to the server's {@code PartyChat} push and posts via
 * {@code FafServerAccessor.sendPartyChat}. Keeps a bounded rolling window
 * of party line messages for the view.
 */
@Service
@RequiredArgsConstructor
public class PartyChatService implements InitializingBean, AlwaysActiveService {

    /** Bound on the in-memory line history to keep the view light. */
    private static final int MAX_MESSAGES = 200;

    private final FafServerAccessor server;
    private final PlayerService players;
    private final EventBus eventBus;

    /**
     * A null value means no accepted party; send then throws, and onMessage drops everything
     * because members is also empty at that point.
     */
    private final ReadOnlyStringWrapper partyId = new ReadOnlyStringWrapper();
    private final ObservableList<ChatMessage> messages = FXCollections.observableArrayList();
    /**
     * Unmodifiable view over messages: callers see every add, trim and clear, but cannot change
     * the list.
     */
    private final ObservableList<ChatMessage> readonlyMessages = FXCollections.unmodifiableObservableList(messages);

    /** Current party member set, to filter PartyChat to actual members only. */
    private Set<Integer> members = Set.of();

    @Override
    public void afterPropertiesSet() {
        // Registers onLogout with the EventBus.
        eventBus.register(this);
        server.addEventListener(PartyInfo.class, info -> JavaFxUtil.runLater(() -> onInfo(info)));
        server.addEventListener(PartyChat.class, message -> JavaFxUtil.runLater(() -> onMessage(message)));
        // Any state other than CONNECTED wipes the party, so after a reconnect a fresh PartyInfo
        // must arrive before chat lines are accepted again.
        server.connectionStateProperty().addListener((observable, oldValue, state) -> {
            if (state != ConnectionState.CONNECTED) {
                JavaFxUtil.runLater(this::clear);
            }
        });
    }

    void onInfo(PartyInfo info) {
        PlayerBean self = players.getCurrentPlayer();
        Set<Integer> roster = info.getMembers().stream()
                .map(PartyInfo.PartyMember::getPlayerId)
                .collect(Collectors.toSet());
        String id = info.getPartyId();
        // Example: current player id 7, roster {3, 7} and a 32-character lowercase hex id are
        // accepted; a null player, an id with an uppercase letter, or 31 characters all lead to
        // clear().
        if (self == null || !roster.contains(self.getId()) || id == null || !id.matches("[a-f0-9]{32}")) {
            clear();
            return;
        }
        // History survives a PartyInfo that repeats the same id, such as a roster change; a
        // different id empties messages before it becomes the active party.
        if (!Objects.equals(id, partyId.get())) {
            messages.clear();
            partyId.set(id);
        }
        // Replaced on every accepted PartyInfo, so players who joined or left change the sender
        // filter from then on.
        members = roster;
    }

    void onMessage(PartyChat message) {
        // Drops lines for another party, lines from non-members by id, and lines from senders
        // muted locally, checked in that order.
        if (!Objects.equals(partyId.get(), message.getPartyId())
                || !members.contains(message.getSenderId())
                || players.isMutedLocally(message.getSender())) {
            return;
        }

        // The source is "#party:" plus the active id, and the timestamp is the local receive time,
        // not a server time.
        messages.add(new ChatMessage(
                "#party:" + partyId.get(),
                Instant.now(),
                message.getSender(),
                message.getText()
        ));

        // Lines arrive one at a time, so this usually removes exactly one: at 201 entries,
        // remove(0, 1) drops the oldest and leaves 200.
        if (messages.size() > MAX_MESSAGES) {
            messages.remove(0, messages.size() - MAX_MESSAGES);
        }
    }

    /**
     * Posts a party-chat message. Throws if no party is active or the server
     * is not connected; blank text is ignored.
     */
    public void send(String text) {
        // This check comes before the blank-text check, so sending empty text while disconnected
        // still throws instead of returning quietly.
        if (partyId.get() == null || server.getConnectionState() != ConnectionState.CONNECTED) {
            throw new IllegalStateException("Party chat is not connected");
        }
        if (text == null || text.isBlank()) {
            return;
        }
        // A limit on String length in UTF-16 units: 500 is sent, 501 throws.
        if (text.length() > 500) {
            throw new IllegalArgumentException("Party chat message is too long");
        }
        server.sendPartyChat(partyId.get(), text);
    }

    public ReadOnlyStringProperty partyIdProperty() {
        return partyId.getReadOnlyProperty();
    }

    public ObservableList<ChatMessage> getMessages() {
        return readonlyMessages;
    }

    @Subscribe
    public void onLogout(LoggedOutEvent event) {
        JavaFxUtil.runLater(this::clear);
    }

    /**
     * Emptying members and nulling partyId together means onMessage and send reject everything
     * until the next accepted PartyInfo.
     */
    void clear() {
        members = Set.of();
        messages.clear();
        partyId.set(null);
    }
}

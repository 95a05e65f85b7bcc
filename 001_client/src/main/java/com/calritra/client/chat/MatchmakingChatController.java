/*
 * Mirrors PartyChatService's observable message list into the tab: setChannel draws the existing
 * lines, then listens for changes until closeChannel removes the listener. The FXML decides the
 * layout, because lines go to messageListView when it is injected and to label children of
 * messagesContainer otherwise. Sending goes through the service, whose exceptions become localized
 * errors.
 */
package com.calritra.client.chat;

import com.calritra.client.fx.Controller;
import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.teammatchmaking.PartyChatService;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The party chat tab: shows the party's lines that PartyChatService keeps and sends the typed ones.
 * Its view holds the lines either in a box of labels or, in the virtual variant, in a list view.
 */
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class MatchmakingChatController implements Controller<Tab> {

  /**
   * Local time as 24-hour hours and minutes, e.g. "14:05".
   */
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

  private final PartyChatService partyChatService;
  private final I18n i18n;

  public Tab matchmakingChatTabRoot;
  public ScrollPane messagesScrollPane;
  public VBox messagesContainer;
  public ListView<String> messageListView;
  public TextField messageTextField;
  public Label chatErrorLabel;

  /**
   * Kept only for getReceiver; sending does not use it.
   */
  private String receiver;
  // The view's lines follow the service's list one to one: lines are only appended, and removed by range.
  private final ListChangeListener<ChatMessage> partyLines = change -> {
    while (change.next()) {
      if (change.wasRemoved()) {
        // Works only while lines() holds exactly one entry per message: removing two messages from
        // index 0 drops the first two lines.
        lines().subList(change.getFrom(), change.getFrom() + change.getRemovedSize()).clear();
      }
      if (change.wasAdded()) {
        // onChatMessage appends at the end and ignores the change's index.
        change.getAddedSubList().forEach(this::onChatMessage);
      }
    }
  };

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(chatErrorLabel);
    chatErrorLabel.setVisible(false);
    if (messagesContainer != null) {
      // In the label layout, the pane scrolls to the bottom whenever the content grows; the list
      // layout scrolls in onChatMessage instead.
      messagesContainer.heightProperty().addListener(observable -> messagesScrollPane.setVvalue(1.0));
    }
  }

  public void setChannel(String channel) {
    receiver = channel;
    // Existing lines are drawn before the listener is added, so none are shown twice; each
    // setChannel needs a matching closeChannel.
    partyChatService.getMessages().forEach(this::onChatMessage);
    partyChatService.getMessages().addListener(partyLines);
  }

  public String getReceiver() {
    return receiver;
  }

  public void closeChannel() {
    partyChatService.getMessages().removeListener(partyLines);
  }

  public void onChatMessage(ChatMessage message) {
    String line = TIME.format(message.getTime()) + "  " + message.getSender() + ": " + message.getText();
    if (messageListView != null) {
      messageListView.getItems().add(line);
      // Keeps the newest line in view.
      messageListView.scrollTo(messageListView.getItems().size() - 1);
    } else {
      Label label = new Label(line);
      label.setWrapText(true);
      messagesContainer.getChildren().add(label);
    }
  }

  private List<?> lines() {
    // The wildcard type lets the listener call subList().clear() on either kind of list.
    return messageListView != null ? messageListView.getItems() : messagesContainer.getChildren();
  }

  public void onSendMessage() {
    try {
      // The field is cleared and the error hidden only when send returns normally; on an error the
      // typed text stays.
      partyChatService.send(messageTextField.getText());
      messageTextField.clear();
      chatErrorLabel.setVisible(false);
    } catch (IllegalStateException notInParty) {
      showError("teammatchmaking.chat.notInParty");
    } catch (IllegalArgumentException tooLong) {
      showError("teammatchmaking.chat.tooLong");
    }
  }

  private void showError(String key) {
    chatErrorLabel.setText(i18n.get(key));
    chatErrorLabel.setVisible(true);
  }

  @Override
  public Tab getRoot() {
    return matchmakingChatTabRoot;
  }
}

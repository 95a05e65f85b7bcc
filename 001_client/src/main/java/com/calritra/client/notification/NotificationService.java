/*
 * Keeps an observable list of notifications, newest at index 0, and a counter of unread ones.
 * afterPropertiesSet subscribes to the server's Notice messages and turns each into a notification
 * titled by the notifications.notice key. Additions are applied on the FX thread, so a notice
 * arriving on another thread still changes the list and counter there.
 */
package com.calritra.client.notification;

import com.calritra.client.fx.JavaFxUtil;
import com.calritra.client.i18n.I18n;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.commons.lobby.Notice;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Holds the notifications, newest first, and how many of them are unread. The server's notices
 * become notifications too.
 */
@Service
@RequiredArgsConstructor
public class NotificationService implements InitializingBean {

  private final FafServerAccessor fafServerAccessor;
  private final I18n i18n;

  private final ObservableList<TransientNotification> notifications = FXCollections.observableArrayList();
  private final IntegerProperty unreadCount = new SimpleIntegerProperty();

  @Override
  public void afterPropertiesSet() {
    fafServerAccessor.addEventListener(Notice.class, notice ->
        addNotification(new TransientNotification(i18n.get("notifications.notice"), notice.getText())));
  }

  public void addNotification(TransientNotification notification) {
    JavaFxUtil.runLater(() -> {
      // Inserting at 0 keeps the newest first; each call adds one to the count, so adding the same
      // notification twice counts twice.
      notifications.add(0, notification);
      unreadCount.set(unreadCount.get() + 1);
    });
  }

  public ObservableList<TransientNotification> getNotifications() {
    return notifications;
  }

  public ReadOnlyIntegerProperty unreadCountProperty() {
    return unreadCount;
  }

  public void markAllRead() {
    // Only the counter resets and the notifications stay listed; an addition still queued for the
    // FX thread counts once it runs, so the count can be 1 right after this.
    unreadCount.set(0);
  }
}

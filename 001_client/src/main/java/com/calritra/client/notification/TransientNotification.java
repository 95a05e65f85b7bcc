package com.calritra.client.notification;

import java.util.List;

/**
 * A notification that shows briefly in the main window and stays listed under its notifications
 * button, with optional actions.
 */
public record TransientNotification(String title, String text, List<Action> actions) {

  public TransientNotification(String title, String text) {
    this(title, text, List.of());
  }

  public record Action(String title, Runnable onAction) {
  }
}

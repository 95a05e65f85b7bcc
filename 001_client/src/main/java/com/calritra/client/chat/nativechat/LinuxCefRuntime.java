package com.calritra.client.chat.nativechat;

/**
 * Process settings that must be in place before JavaFX starts on Linux.
 */
public final class LinuxCefRuntime {

  private LinuxCefRuntime() {
  }

  public static void prepareBeforeJavaFx() {
    // JavaFX picks its GTK version when the toolkit starts; the client needs GTK 3.
    System.getProperties().putIfAbsent("jdk.gtk.version", "3");
  }
}

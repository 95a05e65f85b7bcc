/*
 * Loads the i18n.messages bundle once, for the JVM's default locale, and formats its texts with
 * MessageFormat in that locale.
 */
package com.calritra.client.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Service;

/**
 * The client's texts, from {@code i18n/messages.properties}. A missing key throws
 * {@link MissingResourceException}, except through {@link #getOrDefault}.
 */
@Service
public class I18n {

  private final Locale locale = Locale.getDefault();
  private final ResourceBundle resources = ResourceBundle.getBundle("i18n.messages", locale);

  public ResourceBundle getBundle() {
    return resources;
  }

  public String get(String key, Object... args) {
    return format(resources.getString(key), args);
  }

  public String getOrDefault(String defaultValue, String key, Object... args) {
    // The key is checked first, so a missing key returns the default instead of throwing.
    return resources.containsKey(key) ? get(key, args) : defaultValue;
  }

  public Locale getUserSpecificLocale() {
    return locale;
  }

  private String format(String pattern, Object... args) {
    // Without arguments the pattern is returned raw. Quotes and braces are then not parsed, so
    // "it's" stays intact, whereas formatting would drop the apostrophe.
    return args.length == 0 ? pattern : new MessageFormat(pattern, locale).format(args);
  }
}

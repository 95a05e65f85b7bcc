package com.calritra.client.game.error;

import com.calritra.client.exception.NotifiableException;

/**
 * A game or replay launch that failed; its i18n key tells the user why.
 */
public class GameLaunchException extends NotifiableException {

  public GameLaunchException(String message, Throwable cause, String i18nKey, Object... i18nArgs) {
    super(message, cause, i18nKey, i18nArgs);
  }
}

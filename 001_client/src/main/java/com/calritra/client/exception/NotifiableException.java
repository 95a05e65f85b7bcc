/*
 * Abstract unchecked exception pairing a message and cause with an i18n key and format arguments;
 * Lombok generates accessors, and the setters return this for chaining.
 */
package com.calritra.client.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public abstract class NotifiableException extends RuntimeException {
  String i18nKey;
  Object[] i18nArgs;

  public NotifiableException(String message, Throwable cause, String i18nKey, Object... i18nArgs) {
    super(message, cause);
    this.i18nKey = i18nKey;
    this.i18nArgs = i18nArgs;
  }
}

/*
 * Unchecked exception carrying a message and an underlying cause.
 */
package com.calritra.client.exception;

public class ConfigurationException extends RuntimeException {
  public ConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}

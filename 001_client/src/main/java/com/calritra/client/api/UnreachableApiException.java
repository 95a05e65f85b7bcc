package com.calritra.client.api;

import java.io.IOException;

/**
 * Signals that the FAF API could not be reached. A subtype of {@link IOException}.
 */
public class UnreachableApiException extends IOException {

  /**
   * Keeps the underlying failure as the cause for callers and logs.
   */
  public UnreachableApiException(String message, Throwable cause) {
    super(message, cause);
  }
}

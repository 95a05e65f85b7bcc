/*
 * Unchecked exception built from a message only, with no cause.
 */
package com.calritra.client.exception;

public class ProgrammingError extends RuntimeException {

  public ProgrammingError(String message) {
    super(message);
  }
}

package com.calritra.client.fx;

/**
 * A view's controller: the loader sets its fields, then calls {@link #initialize()}.
 */
public interface Controller<ROOT> {

  ROOT getRoot();

  default void initialize() {
  }
}

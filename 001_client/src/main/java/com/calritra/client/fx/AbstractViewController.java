package com.calritra.client.fx;

import javafx.scene.Node;

/**
 * A controller whose root is a node shown in the main window's content area.
 */
public abstract class AbstractViewController<ROOT extends Node> implements Controller<ROOT> {
}

/*
 * Holds one member's slot as the latest snapshot gives it. Colour and faction are JavaFX
 * properties that views can bind to. Login, team, cpu and observer are plain fields, so their
 * changes reach views only when the slot is replaced in its observable list.
 */
package com.calritra.client.lobby.client;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * A member's slot in a client lobby: its owner, team, colour, faction, cpu and whether it observes.
 */
public class LobbySlot {
  /**
   * Identity of the slot: snapshots are matched to existing slots by this id.
   */
  @Getter
  private final int ownerId;
  @Getter @Setter
  private String ownerLogin;
  @Getter @Setter
  private int team;
  /**
   * Boxed, so it may be null.
   */
  @Getter @Setter
  private Integer cpu;
  @Getter @Setter
  private boolean observer;
  private final IntegerProperty color = new SimpleIntegerProperty();
  private final IntegerProperty faction = new SimpleIntegerProperty();

  public LobbySlot(int ownerId) {
    this.ownerId = ownerId;
  }

  public int getColor() {
    return color.get();
  }

  public void setColor(int value) {
    color.set(value);
  }

  public IntegerProperty colorProperty() {
    return color;
  }

  public int getFaction() {
    return faction.get();
  }

  public void setFaction(int value) {
    faction.set(value);
  }

  public IntegerProperty factionProperty() {
    return faction;
  }
}

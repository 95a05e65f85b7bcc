/*
 * Holds a party's owner in an observable property and its members in an observable list, so views
 * can bind to or listen on either of them.
 */
package com.calritra.client.domain;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The player's party: its owner and members. Changed on the FX thread only.
 */
public class PartyBean {

  private final ObjectProperty<PlayerBean> owner = new SimpleObjectProperty<>();
  private final ObservableList<PartyMember> members = FXCollections.observableArrayList();

  public ObjectProperty<PlayerBean> ownerProperty() {
    return owner;
  }

  public PlayerBean getOwner() {
    return owner.get();
  }

  public ObservableList<PartyMember> getMembers() {
    return members;
  }

  /**
   * Records compare by their player, and players compare by id, so two members of the same player
   * are equal.
   */
  public record PartyMember(PlayerBean player) {
  }
}

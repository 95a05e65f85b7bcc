package com.calritra.client.player;

import com.calritra.client.domain.PlayerBean;

/**
 * The logged-in player's own profile was loaded; the player carries its current clan tag.
 */
public record PlayerProfileUpdatedEvent(PlayerBean player) {
}

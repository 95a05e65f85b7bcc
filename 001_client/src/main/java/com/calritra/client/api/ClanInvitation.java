/*
 * Immutable API data for clan invitations: an invitation with its clan, inviter, recipient and
 * validity window, plus nested records for a response, an inbox, a decision and its
 * acknowledgement.
 */
package com.calritra.client.api;

import java.time.Instant;
import java.util.List;

public record ClanInvitation(
    String id,
    Clan clan,
    Player inviter,
    Player recipient,
    Instant createdAt,
    Instant expiresAt) {
  public record Clan(int id, String tag, String name) {
  }

  public record Player(int id, String login) {
  }

  public record Response(String id, Clan clan, Player inviter, Player recipient, String status, Instant respondedAt) {
  }

  public record Inbox(int schema, List<ClanInvitation> invitations, List<Response> responses) {
    /**
     * Replaces a null responses list with an empty one; invitations is stored exactly as given.
     */
    public Inbox {
      responses = responses == null ? List.of() : responses;
    }

    /**
     * For an inbox without responses, which are stored as an empty list.
     */
    public Inbox(int schema, List<ClanInvitation> invitations) {
      this(schema, invitations, List.of());
    }
  }

  public record Decision(String status, int clanId) {
  }

  public record ResponseAcknowledgement(String id, String status) {
  }
}

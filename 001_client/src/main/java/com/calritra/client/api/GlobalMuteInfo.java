/*
 * Whether the user is globally muted, with a reason and expiry.
 */
package com.calritra.client.api;

import java.time.OffsetDateTime;

public record GlobalMuteInfo(boolean muted, String reason, OffsetDateTime expiresAt) {
}

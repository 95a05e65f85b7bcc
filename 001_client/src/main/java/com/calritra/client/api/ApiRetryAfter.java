/*
 * Turns a failed API call's Retry-After header into a wait that a reactive retry can chain on.
 * waitFor walks the failure's cause chain to the first WebClientResponseException that isRetried
 * accepts. It reads that exception's header through parse and returns a Mono that completes after
 * the delay, or at once when nothing applies. parse accepts either a number of seconds or an RFC
 * 1123 date and clamps the result to between zero and MAX_DELAY.
 */
package com.calritra.client.api;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.springframework.http.HttpHeaders;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

final class ApiRetryAfter {

  private static final Duration MAX_DELAY = Duration.ofSeconds(60);

  private ApiRetryAfter() {
  }

  static Mono<Void> waitFor(Throwable failure) {
    // Deferred so Instant.now() is read when the retry subscribes, not when waitFor is called.
    return Mono.defer(() -> {
      Throwable current = failure;
      // A wrapping exception with another status does not hide a retried cause further down the
      // chain.
      while (current != null) {
        if (current instanceof WebClientResponseException response && isRetried(response)) {
          Duration delay = parse(response.getHeaders().getFirst(HttpHeaders.RETRY_AFTER), Instant.now());
          return delay.isZero() ? Mono.empty() : Mono.delay(delay).then();
        }
        current = current.getCause();
      }
      return Mono.empty();
    });
  }

  /** 429 and 503 responses are retried after their Retry-After wait. */
  static boolean isRetried(WebClientResponseException response) {
    return response.getRawStatusCode() == 429 || response.getRawStatusCode() == 503;
  }

  static Duration parse(String value, Instant now) {
    if (value == null || value.isBlank()) {
      return Duration.ZERO;
    }
    try {
      String trimmed = value.trim();
      // An all-digits value is read as seconds; anything else must be an RFC 1123 date. "120"
      // gives 120 s, capped to 60 s, and a date 30 s ahead of now gives 30 s. "-5" fails the digit
      // test and the date parse, so it gives zero, and an all-digits value too long for a long
      // also gives zero.
      Duration delay = trimmed.chars().allMatch(Character::isDigit)
          ? Duration.ofSeconds(Long.parseLong(trimmed))
          : Duration.between(now, ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
      if (delay.isNegative()) {
        return Duration.ZERO;
      }
      return delay.compareTo(MAX_DELAY) > 0 ? MAX_DELAY : delay;
    } catch (NumberFormatException | DateTimeParseException | ArithmeticException ignored) {
      // Malformed values result in no delay
      return Duration.ZERO;
    }
  }
}

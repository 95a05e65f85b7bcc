package com.calritra.client.chat;

import java.time.Instant;

import lombok.Value;

/**
 * A chat line: the channel it belongs to ({@code source}), when it arrived, who wrote it and its text.
 */
@Value
public class ChatMessage {
  String source;
  Instant time;
  String sender;
  String text;
}

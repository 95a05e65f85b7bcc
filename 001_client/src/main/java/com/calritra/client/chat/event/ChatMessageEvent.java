package com.calritra.client.chat.event;

import com.calritra.client.chat.ChatMessage;

import lombok.Value;

/**
 * A chat line for the view whose channel is the message's source.
 */
@Value
public class ChatMessageEvent {
  ChatMessage message;
}

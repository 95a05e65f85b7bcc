package com.calritra.client.chat.event;

/**
 * Posted after a player was muted or unmuted locally.
 */
public class LocalMuteListChangedEvent {
}

package com.calritra.client.user.event;

/**
 * Posted after the user logged out.
 */
public class LoggedOutEvent {
}

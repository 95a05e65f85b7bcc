package com.calritra.client.api;

/**
 * An event that informs about the expiration of the session
 */
public class SessionExpiredEvent {

}

/*
 * Empty marker interface; implementing it adds no members, only a type tag.
 */
package com.calritra.client.event;

public interface IgnorableIfUnhandledEvent {
}

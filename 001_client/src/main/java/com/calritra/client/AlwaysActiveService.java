package com.calritra.client;

/**
 * Marker interface for services that should always be active.
 */
public interface AlwaysActiveService {}

package com.beldarex.loveeditor.event;

/**
 * Base type of the app's events.
 */
public class BaseEvent {
}

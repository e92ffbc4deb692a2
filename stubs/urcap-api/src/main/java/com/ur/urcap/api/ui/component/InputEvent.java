// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.ui.component;

/**
 * What the user did to an element.
 */
public final class InputEvent {

    public enum EventType {
        ON_CHANGE, ON_PRESSED, ON_RELEASED
    }

    private final EventType eventType;

    public InputEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}

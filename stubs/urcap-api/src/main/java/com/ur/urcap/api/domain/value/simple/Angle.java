// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.value.simple;

/**
 * Units of angle.
 */
public final class Angle {

    private Angle() {
    }

    public enum Unit {
        RAD
    }
}

// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.domain.value.simple;

/**
 * Units of length.
 */
public final class Length {

    private Length() {
    }

    public enum Unit {
        M(1), MM(1000);

        private final double perMetre;

        Unit(double perMetre) {
            this.perMetre = perMetre;
        }

        public double toMetres(double value) {
            return value / perMetre;
        }

        public double fromMetres(double metres) {
            return metres * perMetre;
        }
    }
}

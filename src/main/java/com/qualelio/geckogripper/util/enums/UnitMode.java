package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different unit modes.
 * </p>
 *
 *
 */
public enum UnitMode {

    /**
     * Metric unit mode.
     */
    METRIC(0, "metric"),
    /**
     * Imperial unit mode.
     */
    IMPERIAL(1, "imperial"),
    /**
     * Percentage mode.
     */
    PERCENTAGE(2, "percentage");

    /**
     * Constructor of the unit mode.
     *
     * @param value the value.
     * @param name  the name.
     */
    private UnitMode(int value, String name) {
        this.value = value;
        // PropertyUnit puts this lowercase name into property keys: "preload.force" with METRIC
        // becomes "preload.force.metric". Renaming it breaks those lookups.
        this.name = name;
    }

    /**
     * Gets the unit mode from the value.
     *
     * @param value the value.
     * @return the unit mode.
     */
    public static UnitMode fromValue(int value) {
        for (UnitMode each : values()) {
            if (each.getValue() == value) {
                return each;
            }
        }
        // Only 0, 1 and 2 map to a mode; any other value throws.
        throw new IllegalStateException("Unsupported Unit Mode: " + value);
    }

    /**
     * Gets the unit mode value.
     *
     * @return the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Gets the unit mode name.
     *
     * @return the name.
     */
    public String getName() {
        // This is the lowercase key part, which differs from Enum.name() ("METRIC").
        return name;
    }

    /**
     * The private value.
     */
    private final int value;
    /**
     * The private name.
     */
    private final String name;
}

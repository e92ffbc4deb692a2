package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different gripper modes.
 * </p>
 *
 *
 */
public enum GripperMode {
    /**
     * The gripper is connected through the ethernet net line.
     */
    ETHERNET(0),
    /**
     * The gripper is connected through the IO port.
     */
    IO(1);

    /**
     * Private constructor of GripperMode.
     *
     * @param value the value of the gripper mode.
     */
    private GripperMode(int value) {
        this.value = value;
    }

    /**
     * Gets the GripperMode enumerator from the real gripper mode value.
     *
     * @param value the value of the gripper mode.
     * @return the GripperMode enumerator.
     */
    public static GripperMode fromValue(int value) {
        // The int is the real mode value, so each constant's value must stay unique; the scan
        // returns the first constant that matches.
        for (GripperMode each : GripperMode.values()) {
            if (each.getValue() == value) {
                return each;
            }
        }
        // An unknown value throws instead of returning null, so callers never get a null mode.
        throw new IllegalStateException("Unsupported GripperMode: " + value);
    }

    /**
     * Gets the real gripper mode value.
     *
     * @return the real gripper mode value.
     */
    public int getValue() {
        return value;
    }

    /**
     * The value of the gripper mode.
     */
    private final int value;
}

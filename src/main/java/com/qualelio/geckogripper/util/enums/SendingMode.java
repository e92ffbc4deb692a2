package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the modes for streaming packets on Ethernet, SD card, or disables streaming.
 * </p>
 *
 *
 */
public enum SendingMode {
    /**
     * Ignored.
     */
    IGNORED(-1),
    /**
     * Streaming packets is normal disabled.
     */
    OFF(0),
    /**
     * Streaming packets is normal enabled.
     */
    ON(1);

    /**
     * Constructor of SendingMode.
     *
     * @param value the value.
     */
    private SendingMode(int value) {
        this.value = value;
    }

    /**
     * Gets the SendingMode from the int value.
     *
     * @param value the int value.
     * @return the SendingMode.
     */
    public static SendingMode fromValue(int value) {
        // fromValue(-1) yields IGNORED, so -1 is a valid input here, not an error marker.
        for (SendingMode each : SendingMode.values()) {
            if (each.getValue() == value) {
                return each;
            }
        }
        // Anything outside -1, 0 and 1 throws IllegalStateException.
        throw new IllegalStateException("Unsupported SendingMode: " + value);
    }

    /**
     * Gets the value.
     *
     * @return the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * The value of the sending mode.
     */
    private final int value;
}

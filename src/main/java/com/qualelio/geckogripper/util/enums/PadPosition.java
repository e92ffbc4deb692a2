package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different gripper pad positions.
 * </p>
 *
 *
 */
public enum PadPosition {
    /**
     * Disengage.
     */
    DISENGAGE(0),
    /**
     * Engage
     */
    ENGAGE(1);

    /**
     * Constructor of PadPosition
     *
     * @param value the value.
     */
    private PadPosition(int value) {
        // getValue exposes this int. There is no fromValue here, so an int cannot be mapped back.
        this.value = value;
    }

    /**
     * Gets the pad position value.
     *
     * @return the value.
     */
    public int getValue() {
        return value;
    }

    /**
     * The value.
     */
    private final int value;
}

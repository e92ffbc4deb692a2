package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different message formats.
 * </p>
 *
 *
 */
public enum MessageFormat {
    /**
     * Regular message format.
     */
    REGULAR(0),
    /**
     * Short message format.
     */
    SHORT(1);

    /**
     * Private constructor of MessageFormat.
     *
     * @param value the value of the message format.
     */
    private MessageFormat(int value) {
        this.value = value;
    }

    /**
     * Gets the MessageFormat enumerator from the real message format value.
     *
     * @param value the value of the message format.
     * @return the MessageFormat enumerator.
     */
    public static MessageFormat fromValue(int value) {
        // This is a linear scan on the stored int. Values must stay unique, or the first declared
        // constant wins.
        for (MessageFormat each : MessageFormat.values()) {
            if (each.getValue() == value) {
                return each;
            }
        }
        // Any value other than 0 or 1 throws IllegalStateException, so this method never returns
        // null.
        throw new IllegalStateException("Unsupported GripperMode: " + value);
    }

    /**
     * Gets the real message format value.
     *
     * @return the real message format value.
     */
    public int getValue() {
        return value;
    }

    /**
     * The value of the message format.
     */
    private final int value;
}

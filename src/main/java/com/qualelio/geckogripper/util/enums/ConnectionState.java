package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different states of gripper connection.
 * </p>
 *
 *
 */
public enum ConnectionState {
    /**
     * Connected.
     */
    CONNECTED,
    /**
     * Connecting.
     */
    CONNECTING,
    /**
     * Disconnected.
     */
    DISCONNECTED
}

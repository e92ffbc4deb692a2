package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different communication result.
 * </p>
 *
 *
 */
public enum OperationResult {
    /**
     * Successful result.
     */
    SUCCESS,
    /**
     * Error result.
     */
    ERROR,
    /**
     * Warning.
     */
    WARN,
    /**
     * No result.
     */
    NONE
}

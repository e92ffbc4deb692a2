package com.qualelio.geckogripper.util.enums;

/**
 * <p>
 * This enumeration provides the different long-lived command states.
 * </p>
 *
 *
 */
public enum LoadingState {
    /**
     * Not requested.
     */
    NOT_REQUESTED,
    /**
     * Loading.
     */
    LOADING,
    /**
     * Successful request.
     */
    SUCCESS,
    /**
     * Failed request.
     */
    FAILED
}

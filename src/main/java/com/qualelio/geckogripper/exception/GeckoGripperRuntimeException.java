/*
 * Unchecked counterpart of the checked gripper exception, thrown here when an image resource fails
 * to load, so callers need no throws clause.
 */
package com.qualelio.geckogripper.exception;

public class GeckoGripperRuntimeException extends RuntimeException {

    public GeckoGripperRuntimeException() {
        super();
    }

    public GeckoGripperRuntimeException(String message) {
        super(message);
    }

    public GeckoGripperRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public GeckoGripperRuntimeException(Throwable cause) {
        super(cause);
    }

}

/*
 * Checked exception for gripper errors; callers must catch or declare it, and each constructor
 * passes its arguments unchanged to Exception.
 */
package com.qualelio.geckogripper.exception;

public class GeckoGripperException extends Exception {

	public GeckoGripperException() {
        super();
    }

    public GeckoGripperException(String message) {
        super(message);
    }

    public GeckoGripperException(String message, Throwable cause) {
        super(message, cause);
    }

    public GeckoGripperException(Throwable cause) {
        super(cause);
    }
	
}

/*
 * Maps integer program-state codes to constants, finding the match by scanning values() in order.
 */
package com.qualelio.geckogripper.util.robot;

public enum ProgramMode {
  STOPPED(1),
  RUNNING(2),
  PAUSED(4);
  private final int value;

  ProgramMode(int value) {
    this.value = value;
  }

  public static ProgramMode fromValue(int value) {
    for (ProgramMode mode : values()) {
      if (mode.value == value) {
        return mode;
      }
    }

    // Any code not listed, such as 0 or 3, yields null rather than an exception.
    return null;
  }
}

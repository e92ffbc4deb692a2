package com.qualelio.geckogripper.util.robot;

public enum RobotMode {
  NO_CONTROLLER(-1),
  DISCONNECTED(0),
  CONFIRM_SAFETY(1),
  BOOTING(2),
  POWER_OFF(3),
  POWER_ON(4),
  IDLE(5),
  BACKDRIVE(6),
  RUNNING(7),
  UPDATING_FIRMWARE(8);
  private final int value;

  RobotMode(int value) {
    this.value = value;
  }

  /**
   * Matches the numeric code of the realtime interface (-1 to 8); returns null for any other value.
   */
  public static RobotMode fromValue(int value) {
    for (RobotMode mode : values()) {
      if (mode.value == value) {
        return mode;
      }
    }

    return null;
  }
}

/*
 * Takes one snapshot of the robot's realtime data on localhost port 30003 with each readNow call,
 * opening and closing its own connection. The getters read fixed slots of that snapshot, so they
 * reflect only the latest completed read.
 */
package com.qualelio.geckogripper.util.robot;

import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class RobotRealtimeData {
  private static final String IP = "127.0.0.1";
  private static final int PORT = 30003;
  /**
   * Slot 0 holds the frame length and slot i holds the i-th double, so a frame may carry at most
   * 1107 doubles.
   */
  private double[] realtimeMessage = new double[1108];

  public void readNow() {
    try {
      readSocket();
    } catch (IOException e) {
      throw new GeckoGripperRuntimeException(e);
    }
  }

  private void readSocket() throws IOException {
    Socket socket = null;
    DataInputStream in = null;

    try {
      socket = new Socket(IP, PORT);
      in = new DataInputStream(socket.getInputStream());

      int length = in.readInt(); // Length (4 bytes)
      realtimeMessage[0] = length;
      // Number of doubles following the length field
      int count = (length - 4) / 8;
      for (int i = 1; i <= count; i++) {
        realtimeMessage[i] = in.readDouble();
      }

    } finally {
      // The stream is closed before the socket, and this runs even when a read fails part way.
      if (in != null) {
        in.close();
      }
      if (socket != null) {
        socket.close();
      }
    }
  }
  /**
   * Each index is a slot in realtimeMessage, already offset by one for the length in slot 0.
   */
  private enum RealTimeInfo {
    ROBOT_MODE(95, 1),
    PROGRAM_STATE(132, 1);

    private final int index;
    private final int count;

    RealTimeInfo(int index, int count) {
      this.index = index;
      this.count = count;
    }

    private int index() {
      return index;
    }

    private int count() {
      return count;
    }
  }

  public RobotMode getRobotMode() {
    // The cast truncates the stored double, so 7.0 becomes code 7.
    return RobotMode.fromValue((int) realtimeMessage[RealTimeInfo.ROBOT_MODE.index()]);
  }

  public ProgramMode getProgramState() {
    return ProgramMode.fromValue((int) realtimeMessage[RealTimeInfo.PROGRAM_STATE.index()]);
  }
}

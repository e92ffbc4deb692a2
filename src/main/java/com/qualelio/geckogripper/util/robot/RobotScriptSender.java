/*
 * Sends short scripts to localhost port 30002, opening a new connection per script.
 * updateOutVariable formats a gripper message into a global string assignment, and
 * terminateProgram sends halt. Both pass their text through sendScript, which wraps it in a def
 * custom() block, and both rethrow I/O failures as GeckoGripperRuntimeException.
 */
package com.qualelio.geckogripper.util.robot;

import com.qualelio.geckogripper.client.message.GeckoGripperOutMessage;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

public class RobotScriptSender {
  private static final String TCP_IP = "127.0.0.1";
  private static final int TCP_PORT = 30002;

  /**
   * Argument order is fixed: presence, wear, force, force derivative, range; %.1f rounds to one
   * decimal, so 12.34 becomes "12.3" in any locale.
   */
  private static final String SHORT_OUTPUT = "global gecko_output=\"%d,%d,%.1f,%.1f,%.1f\"";
  /**
   * Carries the same five values in the same order as SHORT_OUTPUT, but labels each one, as in
   * "gecko_force=12.3".
   */
  private static final String LONG_OUTPUT =
      "global gecko_output=\""
          + "gecko_grip_detected=%d,"
          + "gecko_lost_grip=%d,"
          + "gecko_force=%.1f,"
          + "gecko_force_deriv=%.1f,"
          + "gecko_height_detected=%.1f\"";

    public void updateOutVariable(GeckoGripperOutMessage message, boolean longOutput) {
      try {
      String output = longOutput ? LONG_OUTPUT : SHORT_OUTPUT;
      // Locale.ROOT keeps '.' as the decimal separator. The %d arguments must be integral, or
      // format throws an unchecked exception that the catch below does not handle.
      String command = String
          .format(
              Locale.ROOT,
              output,
              message.getPartPresence(),
              message.getWear(),
              message.getPreloadForce(),
              message.getPreloadForceDeriv(),
              message.getUltrasonicRangeSensor());
          sendScript(command);
      } catch (IOException e) {
          throw new GeckoGripperRuntimeException(e);
      }
    }

  public void terminateProgram() {
    try {
      sendScript("halt");
    } catch (IOException e) {
      throw new GeckoGripperRuntimeException(e);
    }
  }

  public void sendScript(String command) throws IOException {
      Socket socket = null;
      DataOutputStream out = null;
      try {
        socket = new Socket(TCP_IP, TCP_PORT);

        if (socket.isConnected()) {
          out = new DataOutputStream(socket.getOutputStream());
          // For example, "halt" is sent as "def custom():\n halt\n end\n".
          String scriptCommand = "def custom():\n " + command + "\n end\n";

          // writeUTF sends a two-byte length before the modified UTF-8 text. A script over 65535
          // encoded bytes throws UTFDataFormatException, which is an IOException.
          out.writeUTF(scriptCommand);
          out.flush();
        }
      } finally {
        // The finally block closes the stream and then the socket, even when the write fails.
        if (out != null) {
          out.close();
        }
        if (socket != null) {
          socket.close();
        }
      }
  }
}

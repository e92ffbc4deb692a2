/*
 * Checks the robot side through Bench.robot(): RobotRealtimeData reads program state and robot
 * mode from one realtime packet, and RobotScriptSender sends gecko_output as a one-line script
 * definition. The robot is set back to not running in a finally block so that later tests see it
 * stopped.
 */
package com.qualelio.geckogripper.util.robot;

import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertEquals;

import com.qualelio.geckogripper.Bench;
import com.qualelio.geckogripper.client.message.GeckoGripperOutMessage;

import org.junit.Test;

import stubs.host.RobotController;

/**
 * The robot controller's ports (job 30): realtime data and the gecko_output variable.
 */
public class RobotTest {

    @Test
    public void programStateAndRobotModeComeFromOneRealtimePacket() {
        RobotController robot = Bench.robot();
        RobotRealtimeData data = new RobotRealtimeData();
        try {
            robot.setRunning(true);
            // Each readNow call takes a fresh packet, so the second call sees the stopped robot.
            data.readNow();
            assertEquals(ProgramMode.RUNNING, data.getProgramState());
            assertEquals(RobotMode.RUNNING, data.getRobotMode());
        } finally {
            robot.setRunning(false);
        }
        data.readNow();
        assertEquals(ProgramMode.STOPPED, data.getProgramState());
    }

    @Test
    public void geckoOutputIsSentInShortAndLongForm() {
        GeckoGripperOutMessage message = new GeckoGripperOutMessage();
        message.setPartPresence(1);
        message.setWear(0);
        message.setPreloadForce(12.34);
        message.setPreloadForceDeriv(-0.5);
        message.setUltrasonicRangeSensor(48.25);
        RobotController robot = Bench.robot();
        // false sends the values alone, and true sends each one with its gecko_ variable name.
        new RobotScriptSender().updateOutVariable(message, false);
        new RobotScriptSender().updateOutVariable(message, true);
        // Values are sent with one decimal: 12.34 becomes 12.3 and 48.25 becomes 48.3. The check
        // is awaited because the scripts reach the controller asynchronously.
        await("both forms", () -> robot.scripts().contains("def custom():\n global gecko_output=\"1,0,12.3,-0.5,48.3\"\n end\n")
                && robot.scripts().contains("def custom():\n global gecko_output=\"gecko_grip_detected=1,gecko_lost_grip=0,"
                        + "gecko_force=12.3,gecko_force_deriv=-0.5,gecko_height_detected=48.3\"\n end\n"));
    }
}

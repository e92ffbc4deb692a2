/*
 * Drives the shared client straight against scripted gripper ports and the bench. The tests check
 * which frame of a stream it keeps, that a refused handshake or a lost link resets it, how a log
 * burst ends, and that an error reply makes Perform fail. Each test waits for the disconnected
 * state at its end because the client is one shared instance.
 */
package com.qualelio.geckogripper.client;

import static com.qualelio.geckogripper.Bench.CLIENT;
import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.qualelio.geckogripper.Bench;
import com.qualelio.geckogripper.ScriptedGripper;
import com.qualelio.geckogripper.util.CRC8;
import com.qualelio.geckogripper.util.enums.ConnectionState;

import org.junit.Test;

import java.util.Arrays;

/**
 * The client: its handshake, its state stream, a log burst and a gripper's error reply.
 */
public class GeckoGripperClientTest {

    private static String state(double force) {
        // A short frame of 22 values with the force in slot 15 and part presence 1 in slot 11;
        // force is a double, so state(12) puts 12.0 there.
        return "(-1,-1,-1,1,-1,50,20,-1,-1,1,1,0,0,0," + force + ",0,1,50,-1,0,-1,-1)";
    }

    @Test
    public void theStreamReaderKeepsTheNewestWholeMessage() throws Exception {
        // Two whole frames then the first 20 characters of a third: the reader must settle on 12,
        // not on 11 and not on the cut frame.
        String stream = state(11) + state(12) + state(13).substring(0, 20);
        try (ScriptedGripper gripper = new ScriptedGripper("GRIPPER_CONNECTED", message -> stream)) {
            CLIENT.setHost("127.0.0.1");
            CLIENT.setPort(gripper.port());
            CLIENT.openConnection();
            await("the second message", () -> CLIENT.getForceState() == 12);
        }
        await("disconnected", () -> CLIENT.getConnectionState() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void aFailedHandshakeOrALostConnectionLeavesDisconnectedWithNoReadings() throws Exception {
        try (ScriptedGripper gripper = new ScriptedGripper("SOMEONE_ELSE_CONNECTED", message -> null)) {
            CLIENT.setHost("127.0.0.1");
            CLIENT.setPort(gripper.port());
            assertFalse(CLIENT.openConnection());
            assertEquals(ConnectionState.DISCONNECTED, CLIENT.getConnectionState());
        }
        try (Bench bench = Bench.withGripper()) {
            bench.connect();
            await("readings", () -> CLIENT.getForceState() == 20 && CLIENT.getPartGrippedState() == 1);
        }
        // Bench.close waits for the disconnect, so these checks run after it: each reading has
        // fallen back to -1.
        assertEquals(-1, CLIENT.getForceState(), 0);
        assertEquals(-1, CLIENT.getHeightDetectionState(), 0);
        assertEquals(-1, CLIENT.getPartGrippedState());
    }

    @Test
    public void aLogBurstThatEndsWithALineBreakIsDone() throws Exception {
        try (ScriptedGripper gripper = new ScriptedGripper("GRIPPER_CONNECTED",
                message -> "LOAD_ERROR".equals(message) ? "E1\nE2\nLOAD_ERROR_LOGS_DONE\n" : null)) {
            CLIENT.setHost("127.0.0.1");
            CLIENT.setPort(gripper.port());
            CLIENT.openConnection();
            CLIENT.sendLoadErrorLogs();
            // Checked right after the call, so the lines must be in place on return, without the
            // done marker.
            assertEquals(Arrays.asList("E1", "E2"), CLIENT.getErrorLogs());
        }
        await("disconnected", () -> CLIENT.getConnectionState() == ConnectionState.DISCONNECTED);
    }

    @Test
    public void anErrorReplyFailsPerform() throws Exception {
        String values = "-1,-1,-1,1,-1,50,20,-1,-1,0,0,0,1,5,0,0,1,50,-1,0,-1,-1";
        String error = "GG," + values + "," + String.format("%02X", new CRC8().getChecksum(values.replace(",", ""))) + ",ZZ";
        // Only messages whose fourth comma field is 0 get the error frame; all others get nothing.
        // The bench closes this gripper itself.
        ScriptedGripper gripper = new ScriptedGripper("GRIPPER_CONNECTED", message -> "0".equals(message.split(",")[3]) ? error : null);
        try (Bench bench = Bench.with(gripper)) {
            bench.connect();
            bench.pendant.add("pick");
            bench.awaitText("messageLabel", "Connected to the gripper.");
            await("Perform enabled", () -> bench.label("performButton").isEnabled());
            bench.view().press("performButton");
            assertEquals("The action failed.", bench.text("messageLabel"));
        }
    }
}

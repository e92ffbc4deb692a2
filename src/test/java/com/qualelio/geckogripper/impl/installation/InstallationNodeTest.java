/*
 * Drives the installation node through the bench's pendant, against the stub gripper or a scripted
 * one. The tests check its view, what it stores in the model, what it hands to the shared client
 * and what the gripper receives. Each test builds its own bench and closes it, which waits for the
 * client to disconnect. A test that changes client state, such as the unit mode, puts it back
 * before closing. LOG is the error log the stub gripper starts with for the log-page tests.
 */
package com.qualelio.geckogripper.impl.installation;

import static com.qualelio.geckogripper.Bench.CLIENT;
import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualelio.geckogripper.Bench;
import com.qualelio.geckogripper.ScriptedGripper;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.qualelio.geckogripper.util.enums.LoadingState;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputRadioButton;

import org.junit.Test;

import java.util.List;

/**
 * Installation node, jobs 1 to 10: settings, connect, apply, error logs and the script preamble.
 */
public class InstallationNodeTest {

    /**
     * Twenty-five lines make three pages of ten, the last holding five.
     */
    private static final String[] LOG = new String[25];

    static {
        // 31 characters and a line break: the first 128-character read ends right after a line.
        for (int i = 0; i < LOG.length; i++) {
            LOG[i] = String.format("2026-12-01 10:00:%02d error %5d", i + 1, i + 1);
        }
        // Six more here, so the second read ends on the space after "error" in line 8.
        LOG[4] += " pad 5";
    }

    @Test
    public void opensWithLogosLabelsButtonImagesAndTheStoredSettings() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            assertEquals("127.0.0.1", bench.text("ipValue"));
            assertEquals(String.valueOf(bench.port), bench.text("portValue"));
            assertTrue(((InputRadioButton) bench.view().component("radioUnitMetric")).isSelected());
            assertEquals("Gripper IP address", bench.text("ipLabel"));
            assertEquals("Percentage", bench.text("unitsPercentageLabel"));
            assertNotNull(bench.label("geckoGripperLogo").getImage());
            assertNotNull(bench.label("btnConnect").getImage());
            assertNotNull(bench.label("labelImgButtonClearAllLogsPopupConfirm").getImage());
            // The error log panel stays hidden until its button is pressed.
            assertFalse(((DivComponent) bench.view().component("divErrorLogs")).isVisible());
        }
    }

    @Test
    public void aValidAddressIsStoredAndAnInvalidOneRevertsWithItsError() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            for (String valid : new String[] {"127.0.0.255", "127.255.255.255", "127.0.0.1"}) {
                bench.view().set("ipValue", valid);
                assertEquals(valid, bench.pendant.model().get("ip", ""));
            }
            // An octet over 255, three octets, five octets and a letter; each leaves the text box
            // at the last stored address and names the bad text in the message.
            for (String invalid : new String[] {"127.0.0.256", "127.0.0", "127.0.0.1.1", "127.0.0.a"}) {
                bench.view().set("ipValue", invalid);
                assertEquals("127.0.0.1", bench.text("ipValue"));
                assertEquals("Invalid IP address: " + invalid, bench.text("messageLabel"));
            }
            assertEquals("127.0.0.1", bench.pendant.model().get("ip", ""));
        }
    }

    @Test
    public void aPortNumberIsStoredAndOtherTextReverts() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            bench.view().set("portValue", "5001");
            assertEquals(5001, bench.pendant.model().get("port", 0));
            // Text that is not a whole number puts the last stored port back in the box and leaves
            // the model alone.
            bench.view().set("portValue", "50a");
            assertEquals("5001", bench.text("portValue"));
            assertEquals(5001, bench.pendant.model().get("port", 0));
        }
    }

    @Test
    public void theUnitModeIsStoredAndHandedToTheClient() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            try {
                bench.view().check("radioUnitImperial");
                // Imperial is stored as 1 under unitModeInstallation and is also pushed to the
                // client at once; checking one radio clears the other.
                assertEquals(1, bench.pendant.model().get("unitModeInstallation", -1));
                assertEquals(UnitMode.IMPERIAL, CLIENT.getUnitMode());
                assertFalse(((InputRadioButton) bench.view().component("radioUnitMetric")).isSelected());
                bench.view().check("radioUnitPercentage");
                assertEquals(UnitMode.PERCENTAGE, CLIENT.getUnitMode());
            } finally {
                // The client is shared, so metric is restored even when an assertion fails, and
                // the check after it shows the restore reached the client.
                bench.view().check("radioUnitMetric");
            }
            assertEquals(UnitMode.METRIC, CLIENT.getUnitMode());
        }
    }

    @Test
    public void connectOpensTwoConnectionsWithTheStateStreamAndEnablesApply() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            bench.connect();
            await("Apply enabled", () -> bench.label("btnApply").isEnabled() && !bench.label("btnConnect").isEnabled());
            await("streamed force", () -> CLIENT.getForceState() == 20);
            String gripper = bench.gripperOutput();
            // Splitting on the token counts how often it occurs: ROBOT_CONNECTED received twice
            // means two sockets were opened.
            assertEquals(2, gripper.split("<- ROBOT_CONNECTED").length - 1);
            // The first state frame the gripper gets, down to its checksum 59; any change of field
            // order or format breaks this exact match.
            assertTrue(gripper.contains("<- EE,-1,0,1,1,0,50,20,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,1,0,-1,-1,59,ZZ"));
        }
    }

    @Test
    public void aFailedConnectShowsTheConnectionError() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            // A free port has no listener, so the connect fails.
            bench.view().set("portValue", String.valueOf(Bench.freePort()));
            bench.view().press("btnConnect");
            bench.awaitText("messageLabel", "Failed to connect to the gripper.");
            assertTrue(bench.label("btnConnect").isEnabled());
            assertFalse(bench.label("btnApply").isEnabled());
        }
    }

    @Test
    public void applySendsTheNewAddressAndTheNextConnectUsesIt() throws Exception {
        // Nothing listens here until Apply moves the stub gripper to it.
        int newPort = Bench.freePort();
        try (Bench bench = Bench.withGripper()) {
            bench.connect();
            bench.view().set("portValue", String.valueOf(newPort));
            bench.view().press("btnApply");
            // The gripper confirms with CHANGE_IP_DONE and the new host and port, after which the
            // client is disconnected and Connect is available again.
            assertTrue(bench.gripperOutput().contains("-> CHANGE_IP_DONE,127.0.0.1," + newPort));
            assertEquals(ConnectionState.DISCONNECTED, CLIENT.getConnectionState());
            assertTrue(bench.label("btnConnect").isEnabled());
            // Waits a while to see that no failed connect shows up on its own after Apply.
            Thread.sleep(700);
            assertNotEquals("Failed to connect to the gripper.", bench.text("messageLabel"));
            bench.connect();
            // The stub prints its port with each connection, so this shows the second connect
            // reached the new port.
            assertTrue(bench.gripperOutput().contains("[gripper " + newPort + " #"));
        }
    }

    @Test
    public void errorLogsShowTenLinesAPage() throws Exception {
        try (Bench bench = Bench.withGripper(LOG)) {
            bench.connect();
            bench.view().press("labelImgButtonErrorLogs");
            // 25 lines at ten a page give a total of 3 once the load finishes.
            bench.awaitText("labelErrorLogsTotalPageCount", "3");
            assertFalse(((DivComponent) bench.view().component("divMain")).isVisible());
            assertPage(bench, "1", 0, false, true);
            bench.view().press("labelErrorLogsPageNext");
            assertPage(bench, "2", 10, true, true);
            bench.view().press("labelErrorLogsPageNext");
            assertPage(bench, "3", 20, true, false);
            assertEquals("", bench.text("labelErrorLogsMessageLine6"));
            bench.view().press("labelErrorLogsPagePrev");
            assertPage(bench, "2", 10, true, true);

            bench.view().press("labelImgButtonErrorLogsLoad");
            // Two LOAD_ERROR messages received, the first load and the reload, split the output
            // into three parts.
            await("loaded again", () -> bench.gripperOutput().split("<- LOAD_ERROR").length == 3);
            await("reloaded", () -> "1".equals(bench.text("labelErrorLogsPageNumber"))
                    && bench.label("labelImgButtonErrorLogsLoad").isEnabled());
            assertPage(bench, "1", 0, false, true);

            bench.view().press("labelImgButtonErrorLogsCancel");
            assertTrue(((DivComponent) bench.view().component("divMain")).isVisible());
            assertFalse(((DivComponent) bench.view().component("divErrorLogs")).isVisible());
        }
    }

    private static void assertPage(Bench bench, String page, int first, boolean prev, boolean next) {
        assertEquals(page, bench.text("labelErrorLogsPageNumber"));
        // Stops at the end of LOG, so the last page checks only its five lines.
        for (int i = 0; i < 10 && first + i < LOG.length; i++) {
            assertEquals(LOG[first + i], bench.text("labelErrorLogsMessageLine" + (i + 1)));
        }
        assertEquals(prev, bench.label("labelErrorLogsPagePrev").isEnabled());
        assertEquals(next, bench.label("labelErrorLogsPageNext").isEnabled());
    }

    @Test
    public void clearAllAsksFirstThenClearsTheLogs() throws Exception {
        try (Bench bench = Bench.withGripper(LOG)) {
            bench.connect();
            bench.view().press("labelImgButtonErrorLogs");
            bench.awaitText("labelErrorLogsTotalPageCount", "3");
            DivComponent popup = (DivComponent) bench.view().component("divClearAllLogsPopup");
            DivComponent logs = (DivComponent) bench.view().component("divErrorLogs");
            bench.view().press("labelImgButtonErrorLogsClear");
            // The confirm popup replaces the log panel, and cancelling swaps them back without
            // sending CLEAR_ERROR.
            assertTrue(popup.isVisible() && !logs.isVisible());
            bench.view().press("labelImgButtonClearAllLogsPopupCancel");
            assertTrue(!popup.isVisible() && logs.isVisible());
            assertFalse(bench.gripperOutput().contains("CLEAR_ERROR"));

            bench.view().press("labelImgButtonErrorLogsClear");
            bench.view().press("labelImgButtonClearAllLogsPopupConfirm");
            bench.awaitText("labelErrorLogsMessageLine1", "No errors have been logged.");
            assertTrue(bench.gripperOutput().contains("<- CLEAR_ERROR"));
            // An empty log still counts as one page.
            assertEquals("1", bench.text("labelErrorLogsTotalPageCount"));
        }
    }

    @Test
    public void whileLogsLoadApplyAndPerformOnlyWarn() throws Exception {
        // Answers nothing after the greeting, so a LOAD_ERROR request never finishes and loading
        // stays in progress.
        ScriptedGripper holding = new ScriptedGripper("GRIPPER_CONNECTED", message -> null);
        try (Bench bench = Bench.with(holding)) {
            bench.connect();
            bench.view().press("labelImgButtonErrorLogs");
            await("loading", () -> CLIENT.getLoadingState() == LoadingState.LOADING);
            bench.awaitText("messageLabel", "Loading the error logs...");
            assertFalse(bench.label("labelImgButtonErrorLogsLoad").isEnabled());

            bench.view().press("labelImgButtonErrorLogsCancel");
            bench.view().press("btnApply");
            assertEquals("Please wait until the error logs are processed.", bench.text("messageLabel"));
            // Apply only warned, and the connection stayed up.
            assertEquals(ConnectionState.CONNECTED, CLIENT.getConnectionState());
            bench.pendant.add("pick");
            bench.awaitText("messageLabel", "Connected to the gripper.");
            bench.view().press("performButton");
            assertEquals("Please wait until the error logs are processed.", bench.text("messageLabel"));
        }
        // The bench's close drops the connection while loading is still going, which leaves the
        // loading state FAILED.
        assertEquals(LoadingState.FAILED, CLIENT.getLoadingState());
    }

    @Test
    public void thePreambleReadsTheGrippersValuesAtTheProtocolIndices() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            // play returns the generated script as lines.
            List<String> script = bench.pendant.play();
            // URScript's socket_read_ascii_float puts the count at index 0, so the 22 values sit
            // at 1 to 22 and the indices below match the reply slots: 15 force, 16 its derivative,
            // 18 height, 11 and 12 the part and wear flags.
            assertTrue(script.contains("         gecko_gripper_server_message = socket_read_ascii_float(22,\"gecko_gripper_script_socket\")"));
            assertTrue(script.contains("         gecko_force = gecko_gripper_server_message[15]"));
            assertTrue(script.contains("         gecko_force_deriv = gecko_gripper_server_message[16]"));
            assertTrue(script.contains("         gecko_height_detected = gecko_gripper_server_message[18]"));
            assertTrue(script.contains("         if(gecko_gripper_server_message[11] == 1.0):"));
            assertTrue(script.contains("         if(gecko_gripper_server_message[12] == 1.0):"));
            assertTrue(script.contains("         movel(pose_add(get_actual_tcp_pose(),p[0,0,0.005,0,0,0]), a=0.5, v=gecko_pick_speed)"));
            assertTrue(script.contains("thread geckoPickMoveToWayPointThread():"));
            assertTrue(script.contains("thread geckoPlaceSendDisengageThread():"));
            assertTrue(script.contains("     gecko_gripper_connected = socket_send_string(gecko_place_message, \"gecko_gripper_script_socket\")"));
        }
    }

    @Test
    public void definedOnlyWithAnAddress() throws Exception {
        try (Bench bench = Bench.withGripper()) {
            bench.pendant.play();
            // Clearing the stored address makes the next play throw IllegalStateException with
            // this message.
            bench.pendant.model().set("ip", "");
            try {
                bench.pendant.play();
                fail("played without an address");
            } catch (IllegalStateException e) {
                assertEquals("cannot play: the installation is not defined", e.getMessage());
            }
        }
    }
}

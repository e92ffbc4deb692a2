/*
 * Drives a pick node through a Bench with a connected gripper. Each test adds the node, then sets
 * fields, presses buttons, gives the pendant a pose, switches units or plays the program, and
 * checks the labels, the model keys, the frames the gripper received and the generated script.
 * lastFrame reads the gripper's output log, and PlaceNodeTest also uses it. Unit switches are
 * undone in finally blocks so that the installation is left in metric.
 */
package com.qualelio.geckogripper.impl.program;

import static com.qualelio.geckogripper.Bench.CLIENT;
import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualelio.geckogripper.Bench;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Pick node, jobs 11 to 21, against the gripper stand-in and the robot controller's ports.
 */
public class PickNodeTest {

    private Bench bench;

    @Before
    public void addPickNode() throws Exception {
        bench = Bench.withGripper();
        bench.add("pick");
    }

    @After
    public void close() throws Exception {
        bench.close();
    }

    /**
     * The values of the last frame the gripper got, from slot 1.
     */
    static String[] lastFrame(Bench bench) {
        String output = bench.gripperOutput();
        // lastIndexOf finds the latest frame in the log, and +3 skips "<- ", so the result starts
        // at "EE". After the split, index 0 is the header and index i is value i, so [4] is the
        // pad position and [7] the force.
        String frame = output.substring(output.lastIndexOf("<- EE,") + 3);
        // Cuts at the end of the log line, so the split sees only this frame's tokens.
        return frame.substring(0, frame.indexOf('\n')).split(",");
    }

    @Test
    public void opensWithItsFieldsAndUnitsAndConnects() {
        // The client is connected as soon as the node has been added.
        assertEquals(ConnectionState.CONNECTED, CLIENT.getConnectionState());
        assertEquals("20", bench.text("preloadForceInput"));
        assertEquals("(0-40 N)", bench.text("preloadForceUnitLabel"));
        assertEquals("50", bench.text("pickSpeedInput"));
        assertEquals("(5-255 mm/s)", bench.text("pickSpeedUnitLabel"));
        assertEquals("Preload", bench.text("preloadForceParamLabel1"));
        // Travel in Z is off by default.
        assertFalse(((InputCheckBox) bench.view().component("travelInZDirectionCheckbox")).isSelected());
        assertNotNull(bench.label("preloadForcePlus").getImage());
        assertNotNull(bench.label("performButton").getImage());
        // The connection label is awaited because it follows the client's state, not the node's
        // opening.
        bench.awaitText("connectionState", "Connected");
        assertNotNull(bench.label("connectionState").getImage());
    }

    @Test
    public void liveStateLabelsFollowTheGripper() {
        bench.awaitText("forceState", "Force: 20 N");
        bench.awaitText("partGrippedState", "Part gripped: Yes");
        bench.awaitText("heightDetectedState", "Height detected: 50 mm");
    }

    @Test
    public void preloadForceIsCheckedAgainstItsBoundsAndSteppedWithinThem() {
        // An in-range value is stored straight into the model under preloadForce.
        bench.view().set("preloadForceInput", "30");
        assertEquals(30.0, bench.pendant.model().get("preloadForce", 0.0), 0);
        // An out-of-range value is refused. The field goes back to the last accepted 30, and
        // messageLabel names the bound that was broken.
        bench.view().set("preloadForceInput", "40.5");
        assertEquals("30", bench.text("preloadForceInput"));
        assertEquals("The value must be at most 40.0.", bench.text("messageLabel"));
        bench.view().set("preloadForceInput", "-1");
        assertEquals("30", bench.text("preloadForceInput"));
        assertEquals("The value must be at least 0.0.", bench.text("messageLabel"));

        // From 38, holding plus steps 39 and then 40 and stops at the bound. The half-second hold
        // before release checks that it never passes 40.
        bench.view().set("preloadForceInput", "38");
        bench.view().press("preloadForcePlus");
        bench.awaitText("preloadForceInput", "40");
        sleep(500);
        bench.view().release("preloadForcePlus");
        assertEquals("40", bench.text("preloadForceInput"));
        assertEquals(40.0, bench.pendant.model().get("preloadForce", 0.0), 0);

        bench.view().set("preloadForceInput", "1");
        bench.view().press("preloadForceMinus");
        bench.awaitText("preloadForceInput", "0");
        bench.view().release("preloadForceMinus");
        // The default of -1 makes sure that a missing key could not pass as 0.
        assertEquals(0.0, bench.pendant.model().get("preloadForce", -1.0), 0);
    }

    @Test
    public void pickSpeedKeepsItsOwnKeyAndUnitInTravelInZ() {
        // pickSpeed is stored before travel in Z is switched on, so the last assertion can show
        // that it was left alone.
        bench.view().set("pickSpeedInput", "60");
        assertEquals(60.0, bench.pendant.model().get("pickSpeed", 0.0), 0);
        // Travel in Z has its own speed, zPickSpeed: it shows its own default of 20 and its own
        // 5-105 mm/s range.
        bench.view().check("travelInZDirectionCheckbox");
        assertEquals("20", bench.text("pickSpeedInput"));
        assertEquals("(5-105 mm/s)", bench.text("pickSpeedUnitLabel"));
        bench.view().set("pickSpeedInput", "106");
        assertEquals("The value must be at most 105.0.", bench.text("messageLabel"));
        // From 30, one step of plus gives 31, which goes to zPickSpeed while pickSpeed keeps 60.
        bench.view().set("pickSpeedInput", "30");
        bench.view().press("pickSpeedPlus");
        bench.awaitText("pickSpeedInput", "31");
        bench.view().release("pickSpeedPlus");
        assertEquals(31.0, bench.pendant.model().get("zPickSpeed", 0.0), 0);
        assertEquals(60.0, bench.pendant.model().get("pickSpeed", 0.0), 0);
    }

    @Test
    public void theTaughtPointShowsInMillimetresAndRadians() {
        assertEquals("(none selected)", bench.text("pickPointSelectedLabel1"));
        // A press before the pendant is given a pose leaves the point unselected.
        bench.view().press("pickPointInput");
        assertEquals("(none selected)", bench.text("pickPointSelectedLabel1"));
        // The pose is in millimetres and radians. The labels round positions to three decimals
        // (100.12345 shows as 100.123) and angles to two (3.14159 shows as 3.14), without trailing
        // zeros.
        bench.pendant.pose(100.12345, 200, 300, 0, 3.14159, -1.5);
        bench.view().press("pickPointInput");
        assertEquals("100.123, 200, 300", bench.text("pickPointSelectedLabel1"));
        assertEquals("0, 3.14, -1.5", bench.text("pickPointSelectedLabel2"));
    }

    @Test
    public void travelInZDisablesAndClearsThePointSection() {
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("pickPointInput");
        // Checking travel in Z disables the point section and blanks its label, and the view then
        // refuses presses there with an IllegalStateException.
        bench.view().check("travelInZDirectionCheckbox");
        assertTrue(bench.pendant.model().get("travelZ", false));
        assertFalse(((DivComponent) bench.view().component("pickPointDiv")).isEnabled());
        assertEquals("", bench.text("pickPointSelectedLabel1"));
        try {
            bench.view().press("pickPointInput");
            fail("pressed a point button in a disabled section");
        } catch (IllegalStateException e) {
            assertEquals("'pickPointInput' is disabled", e.getMessage());
        }
        // Unchecking shows the point taught before again, so the pose is kept while the section is
        // hidden.
        bench.view().check("travelInZDirectionCheckbox");
        assertTrue(((DivComponent) bench.view().component("pickPointDiv")).isEnabled());
        assertEquals("100, 200, 300", bench.text("pickPointSelectedLabel1"));
    }

    @Test
    public void performEngagesWithTheEnteredForceAndSendsTheRobotVariable() throws Exception {
        bench.view().set("preloadForceInput", "30");
        // Perform is awaited because it becomes enabled only once the live state allows it.
        await("Perform enabled", () -> bench.label("performButton").isEnabled());
        bench.view().press("performButton");
        assertEquals("Action completed successfully.", bench.text("messageLabel"));
        // In the frame sent, value 3 = 0 is a single answer (not streaming), value 4 = 1 engages
        // the pads, value 7 = 30 is the force and value 19 = 0 asks for the full reply.
        String[] frame = lastFrame(bench);
        assertEquals("0", frame[3]);
        assertEquals("1", frame[4]);
        assertEquals("30", frame[7]);
        assertEquals("0", frame[19]);
        // gecko_output lists part presence, wear, force, force derivative and height, so
        // "1,0,30.0,0.0,50.0" is a gripped part at 30 N and 50 mm.
        await("gecko_output", () -> Bench.robot().scripts().contains("def custom():\n global gecko_output=\"1,0,30.0,0.0,50.0\"\n end\n"));
        bench.awaitText("forceState", "Force: 30 N");
    }

    @Test
    public void aChangedInstallationUnitConvertsTheStoredForce() {
        bench.view().set("preloadForceInput", "30");
        // Switching to imperial converts the stored force in the model as well as in the field.
        bench.pendant.openInstallation();
        bench.view().check("radioUnitImperial");
        try {
            bench.pendant.open(1);
            // 30 N becomes 6.8 lbf, which matches scaling 0-40 N onto 0-9 lbf: 30 / 40 × 9 = 6.75,
            // shown as 6.8. The model holds the rounded 6.8, not 6.75.
            assertEquals("6.8", bench.text("preloadForceInput"));
            assertEquals("(0-9 lbf)", bench.text("preloadForceUnitLabel"));
            assertEquals(6.8, bench.pendant.model().get("preloadForce", 0.0), 0);
        } finally {
            bench.pendant.openInstallation();
            bench.view().check("radioUnitMetric");
        }
    }

    @Test
    public void scriptMovesToThePointOrTravelsInZUntilTheForce() {
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("pickPointInput");
        bench.view().set("preloadForceInput", "30");
        bench.view().set("pickSpeedInput", "60");
        List<String> script = bench.pendant.play();
        // The engage frame is the first line that sends a frame over the gripper socket.
        String engage = script.stream().filter(line -> line.startsWith("gecko_gripper_connected = socket_send_string(\"EE,"))
                .findFirst().get();
        // The frame is cut from "EE," to the quote that closes the string argument, so its indexes
        // match lastFrame.
        String[] frame = engage.substring(engage.indexOf("EE,"), engage.indexOf("\", ")).split(",");
        // In the script's frame, value 3 = 1 turns on streaming, value 4 = 1 engages, value 6 = 50
        // is the ultrasonic range and value 7 = 30 is the force, and value 19 = 1 asks for the
        // brief reply.
        assertArrayEquals(new String[] {"1", "1", "50", "30"}, new String[] {frame[3], frame[4], frame[6], frame[7]});
        assertEquals("1", frame[19]);
        // Millimetres become metres in the script: 60 mm/s gives 0.06 and the point (100, 200,
        // 300) gives p[0.1, 0.2, 0.3, ...].
        assertTrue(script.contains("gecko_pick_speed = 0.06"));
        assertTrue(script.contains("gecko_pick_pose_dest = p[0.1, 0.2, 0.3, 0.0, 3.14, 0.0]"));
        assertTrue(script.contains("if (gecko_force <= 30.0):"));
        assertTrue(script.contains("     gecko_pick_moving_thread = run geckoPickMoveToWayPointThread()"));
        // Moving to the point stops either once the force passes 30 or once the pose is within
        // 0.001 m of the destination.
        assertTrue(script.contains("     while(gecko_force <= 30.0 and pose_dist(gecko_pick_pose_actual, "
                + "p[0.1, 0.2, 0.3, 0.0, 3.14, 0.0]) > 0.001):"));
        assertTrue(script.contains("sleep(0.5)"));

        // With travel in Z, the loop waits on the force alone, the Z thread moves the robot, and
        // no destination pose is written. The speed is 30 mm/s, so 0.03.
        bench.view().check("travelInZDirectionCheckbox");
        bench.view().set("pickSpeedInput", "30");
        script = bench.pendant.play();
        assertTrue(script.contains("gecko_pick_speed = 0.03"));
        assertTrue(script.contains("     while(gecko_force <= 30.0):"));
        assertTrue(script.contains("     gecko_pick_moving_thread = run geckoPickTravelInZDirectionThread()"));
        assertFalse(script.contains("gecko_pick_pose_dest = p[0.1, 0.2, 0.3, 0.0, 3.14, 0.0]"));
    }

    @Test
    public void whileTheProgramRunsTheViewModePlotsTheForceAndStopHalts() throws Exception {
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("pickPointInput");
        // The force label is awaited first, so the gripper's state is already flowing before the
        // program starts.
        bench.awaitText("forceState", "Force: 20 N");
        DivComponent training = (DivComponent) bench.view().component("trainingScreen");
        DivComponent viewMode = (DivComponent) bench.view().component("viewModeScreen");
        bench.pendant.play();
        await("view mode", () -> viewMode.isVisible() && !training.isVisible());
        BufferedImage plot = bench.label("plot").getImage();
        // Pixel (60, 190) turns blue once the 20 N line is drawn.
        await("the force line at 20", () -> plot.getRGB(60, 190) == Color.BLUE.getRGB());

        // Stop in the view-mode screen halts the robot, and the training screen comes back.
        bench.view().press("btnStopViewMode");
        await("halt", () -> !Bench.robot().isRunning());
        await("training screen", () -> training.isVisible() && !viewMode.isVisible());
    }

    @Test
    public void definedWithTheInstallationAndAPointOrTravelInZ() {
        // A new pick node has neither a point nor travel in Z, so it is not defined.
        assertEquals("1  Gecko Gripper - Pick  not defined", bench.pendant.program().get(0));
        bench.view().check("travelInZDirectionCheckbox");
        assertEquals("1  Gecko Gripper - Pick  defined", bench.pendant.program().get(0));
        // Unchecking travel in Z again means that only the taught point keeps the node defined.
        bench.view().check("travelInZDirectionCheckbox");
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("pickPointInput");
        assertEquals("1  Gecko Gripper - Pick  defined", bench.pendant.program().get(0));
        bench.pendant.openInstallation();
        // Clearing the installation's ip makes the node not defined even with a point.
        bench.pendant.model().set("ip", "");
        assertEquals("1  Gecko Gripper - Pick  not defined", bench.pendant.program().get(0));
    }

    /**
     * Wraps InterruptedException in an IllegalStateException, so the tests need not declare it.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

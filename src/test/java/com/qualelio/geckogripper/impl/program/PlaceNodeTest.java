/*
 * Drives a place node through a Bench with a connected gripper: its speed field and point,
 * Perform, the script with and without smooth placement, and the rule that it can play only with a
 * point. The frames are read with PickNodeTest.lastFrame, and the view-mode screen is stopped from
 * btnStopViewMode.
 */
package com.qualelio.geckogripper.impl.program;

import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualelio.geckogripper.Bench;
import com.ur.urcap.api.ui.component.DivComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/**
 * Place node, jobs 22 to 25.
 */
public class PlaceNodeTest {

    private Bench bench;

    @Before
    public void addPlaceNode() throws Exception {
        bench = Bench.withGripper();
        bench.add("place");
    }

    @After
    public void close() throws Exception {
        bench.close();
    }

    @Test
    public void opensWithLiveStateSpeedPointAndSmoothPlacement() {
        assertEquals("50", bench.text("placeSpeedInput"));
        assertEquals("(5-255 mm/s)", bench.text("placeSpeedUnitLabel"));
        assertEquals("(none selected)", bench.text("placePointSelectedLabel1"));
        bench.awaitText("forceState", "Force: 20 N");
        // From 80, one step of plus gives 85, so the place speed steps by 5.
        bench.view().set("placeSpeedInput", "80");
        bench.view().press("placeSpeedPlus");
        bench.awaitText("placeSpeedInput", "85");
        bench.view().release("placeSpeedPlus");
        assertEquals(85.0, bench.pendant.model().get("placeSpeed", 0.0), 0);
        // 4 is below the 5 mm/s bound, so it is refused and the field keeps 85.
        bench.view().set("placeSpeedInput", "4");
        assertEquals("The value must be at least 5.0.", bench.text("messageLabel"));
        assertEquals("85", bench.text("placeSpeedInput"));
        bench.pendant.pose(-50, 0, 12.5, 3.14, 0, 0);
        bench.view().press("placePointInput");
        // Positions are shown without trailing zeros: -50.0 shows as -50 and 12.5 stays 12.5.
        assertEquals("-50, 0, 12.5", bench.text("placePointSelectedLabel1"));
        bench.view().check("smoothPlacementCheckbox");
        assertTrue(bench.pendant.model().get("smoothPlacement", false));
    }

    @Test
    public void performDisengagesAndUpdatesTheRobotVariable() {
        // Perform is pressed only after the gripper reports a gripped part and the button is
        // enabled.
        bench.awaitText("partGrippedState", "Part gripped: Yes");
        await("Perform enabled", () -> bench.label("performButton").isEnabled());
        bench.view().press("performButton");
        assertEquals("Action completed successfully.", bench.text("messageLabel"));
        // Value 4 = 0 in the last frame disengages the pads.
        assertEquals("0", PickNodeTest.lastFrame(bench)[4]);
        // Once released, gecko_output reads presence 0, wear 0, force 0.0 and derivative 0.0,
        // while the height stays at 50.0.
        await("gecko_output", () -> Bench.robot().scripts().contains("def custom():\n global gecko_output=\"0,0,0.0,0.0,50.0\"\n end\n"));
        bench.awaitText("partGrippedState", "Part gripped: No");
        bench.awaitText("forceState", "Force: 0 N");
    }

    @Test
    public void scriptMovesThenDisengagesOrDisengagesOnTheApproach() {
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("placePointInput");
        bench.view().set("placeSpeedInput", "80");
        List<String> script = bench.pendant.play();
        // 80 mm/s becomes v=0.08 in movel, and the line before it sets the destination in metres.
        int move = script.indexOf("movel(gecko_place_pose_spec, a=0.5, v=0.08)");
        assertEquals("gecko_place_pose_spec = p[0.1, 0.2, 0.3, 0.0, 3.14, 0.0]", script.get(move - 1));
        // Without smooth placement, the disengage frame is sent straight after the move. Splitting
        // the whole script line on commas puts the "EE" header at index 0, so [4] is the pad
        // position.
        String disengage = script.get(move + 1);
        assertTrue(disengage.startsWith("gecko_gripper_connected = socket_send_string(\"EE,"));
        assertEquals("0", disengage.split(",")[4]);

        // Smooth placement drops the movel. It raises the destination by 0.01 m in z, takes the
        // moving time as distance / 0.08, and sends the disengage from a thread.
        bench.view().check("smoothPlacementCheckbox");
        script = bench.pendant.play();
        assertFalse(script.contains("movel(gecko_place_pose_spec, a=0.5, v=0.08)"));
        assertTrue(script.contains("gecko_place_pose_spec_adj = pose_add(gecko_place_pose_spec, p[0, 0, 0.01, 0, 0, 0])"));
        assertTrue(script.contains("gecko_place_moving_time = gecko_place_moving_distance/0.08"));
        assertTrue(script.contains("     run geckoPlaceSendDisengageThread()"));
        // The thread's message starts EE,-1,0,1,0: value 3 = 1 streams and value 4 = 0 disengages.
        assertTrue(script.stream().anyMatch(line -> line.startsWith("     gecko_place_message = \"EE,-1,0,1,0,")));
    }

    @Test
    public void definedOnlyWithAPointAndShowsTheViewModeWhileRunning() {
        // Without a place point, the node is not defined, and play refuses with an
        // IllegalStateException that names node 1.
        try {
            bench.pendant.play();
            fail("played without a place point");
        } catch (IllegalStateException e) {
            assertEquals("cannot play: node 1 (Gecko Gripper - Place) is not defined", e.getMessage());
        }
        bench.pendant.pose(100, 200, 300, 0, 3.14, 0);
        bench.view().press("placePointInput");
        // The view-mode screen shows while the program runs, and its stop button halts the robot
        // and brings back the training screen.
        DivComponent viewMode = (DivComponent) bench.view().component("viewModeScreen");
        bench.pendant.play();
        await("view mode", () -> viewMode.isVisible());
        bench.view().press("btnStopViewMode");
        await("halt", () -> !Bench.robot().isRunning());
        await("training screen", () -> !viewMode.isVisible());
    }
}

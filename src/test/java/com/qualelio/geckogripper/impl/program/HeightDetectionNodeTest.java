/*
 * Drives a height detection node through a Bench with a connected gripper: each test adds the
 * node, reads labels by their ids, switches the installation's unit mode or clears its ip, and
 * plays the program and stops it from the view-mode screen. A unit switch is undone in a finally
 * block, so the installation is back in metric even when an assertion fails.
 */
package com.qualelio.geckogripper.impl.program;

import static com.qualelio.geckogripper.Bench.await;
import static org.junit.Assert.assertEquals;

import com.qualelio.geckogripper.Bench;
import com.ur.urcap.api.ui.component.DivComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/**
 * Height detection node, jobs 26 and 27.
 */
public class HeightDetectionNodeTest {

    private Bench bench;

    @Before
    public void addHeightDetectionNode() throws Exception {
        bench = Bench.withGripper();
        bench.add("hd");
    }

    @After
    public void close() throws Exception {
        bench.close();
    }

    @Test
    public void opensWithItsUnitRangeAndTheLiveHeight() {
        assertEquals("Detected", bench.text("ultrasonicDetectedParamLabel1"));
        assertEquals("(0-200 mm)", bench.text("ultrasonicDetectedSpeedUnitLabel"));
        // Waits instead of reading once, because the live height shows up only after the node has
        // opened.
        bench.awaitText("ultrasonicDetectedValue", "50 mm");
        bench.awaitText("heightDetectedState", "Height detected: 50 mm");
        bench.pendant.openInstallation();
        bench.view().check("radioUnitImperial");
        try {
            // Reopening node 1 makes the node take up the imperial mode: the 0-200 mm range shows
            // as 0-8 in, since 200 / 25.4 ≈ 7.87 and it is shown rounded to 8.
            bench.pendant.open(1);
            assertEquals("(0-8 in)", bench.text("ultrasonicDetectedSpeedUnitLabel"));
        } finally {
            bench.pendant.openInstallation();
            bench.view().check("radioUnitMetric");
        }
    }

    @Test
    public void scriptWaitsDefinedWithTheInstallationAndStopHalts() {
        assertEquals("1  Gecko Gripper - Height Detection  defined", bench.pendant.program().get(0));
        List<String> script = bench.pendant.play();
        // The last two script lines are the node's one-second wait and the end of the program.
        assertEquals("sleep(1.0)", script.get(script.size() - 2));
        assertEquals("end", script.get(script.size() - 1));
        DivComponent viewMode = (DivComponent) bench.view().component("viewModeScreen");
        await("view mode", () -> viewMode.isVisible());
        bench.view().press("btnStopViewMode");
        await("halt", () -> !Bench.robot().isRunning());
        await("training screen", () -> !viewMode.isVisible());

        bench.pendant.openInstallation();
        // Clearing the installation's ip is enough to turn the node back to not defined in the
        // program tree.
        bench.pendant.model().set("ip", "");
        assertEquals("1  Gecko Gripper - Height Detection  not defined", bench.pendant.program().get(0));
    }
}

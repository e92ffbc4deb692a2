/*
 * Starts the activator against the proxy BundleContext of Bench.register, which keeps, in order,
 * each object registered as an instance of its declared class. Index 0 must be the installation
 * service and indices 1 to 3 the pick, place and height detection program services. Each has a
 * fixed id and title, allows no children, is not deprecated, and has HTML holding an element id of
 * its own.
 */
package com.qualelio.geckogripper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualelio.geckogripper.Bench;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Start: the activator registers one installation node and three program nodes, each giving its
 * title, id and HTML from the bundle's resources.
 */
public class ActivatorTest {

    @Test
    public void startRegistersTheFourServicesWithTheirTitlesAndHtml() throws Exception {
        List<Object> registered = Bench.register();

        assertEquals(4, registered.size());
        InstallationNodeService installation = (InstallationNodeService) registered.get(0);
        assertEquals("Gecko Gripper", installation.getTitle());
        assertTrue(read(installation.getHTML()).contains("id=\"ipValue\""));
        String[][] expected = {
            {"GeckoGripperPick", "Gecko Gripper - Pick", "id=\"pickPointInput\""},
            {"GeckoGripperPlace", "Gecko Gripper - Place", "id=\"placePointInput\""},
            {"GeckoGripperHeightDetection", "Gecko Gripper - Height Detection", "id=\"ultrasonicDetectedValue\""}};
        for (int i = 0; i < expected.length; i++) {
            ProgramNodeService service = (ProgramNodeService) registered.get(i + 1);
            assertEquals(expected[i][0], service.getId());
            assertEquals(expected[i][1], service.getTitle());
            assertFalse(service.isChildrenAllowed() || service.isDeprecated());
            assertTrue(read(service.getHTML()).contains(expected[i][2]));
        }
    }

    /**
     * Reads to the end of the stream one byte at a time and decodes only at the end, so a UTF-8
     * character spread over several bytes is never cut.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }
}

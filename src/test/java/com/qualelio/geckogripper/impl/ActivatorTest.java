package com.qualelio.geckogripper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.junit.Test;
import org.osgi.framework.BundleContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Start: the activator registers one installation node and three program nodes, each giving its
 * title, id and HTML from the bundle's resources.
 */
public class ActivatorTest {

    @Test
    public void startRegistersTheFourServicesWithTheirTitlesAndHtml() throws Exception {
        final List<Object> registered = new ArrayList<>();
        BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                    if ("registerService".equals(method.getName())) {
                        assertTrue(((Class<?>) args[0]).isInstance(args[1]));
                        registered.add(args[1]);
                    }
                    return null;
                });

        new Activator().start(context);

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

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toString("UTF-8");
    }
}

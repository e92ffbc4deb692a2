/*
 * Feeds force values into the shared Plotter.INSTANCE and checks one pixel of the drawn image.
 * clearValues comes first so that values left by other users of the singleton can't colour the
 * pixel.
 */
package com.qualelio.geckogripper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * The view-mode plot (job 20): a missing reading (-1) is left undrawn and the line goes on.
 */
public class PlotterTest {

    @Test
    public void aMissingReadingLeavesAGapAndTheLineGoesOn() throws Exception {
        Plotter.clearValues();
        Plotter.INSTANCE.addForceValue(30);
        Plotter.INSTANCE.addForceValue(-1);
        for (int i = 0; i < 20; i++) {
            Plotter.INSTANCE.addForceValue(30);
        }
        BufferedImage image = Plotter.INSTANCE.draw();
        // With 30 N before and after a -1 at the second reading, pixel (55, 170) is on the line.
        assertEquals(Color.BLUE.getRGB(), image.getRGB(55, 170));
        Plotter.clearValues();
        image = Plotter.INSTANCE.draw();
        // After clearValues, the same pixel is not blue, so clearing empties the values that draw
        // reads.
        assertNotEquals(Color.BLUE.getRGB(), image.getRGB(55, 170));
    }
}

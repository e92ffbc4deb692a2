/*
 * Checks PropertyUnit objects from DefaultValuesHolder: range labels per unit mode, rounding by
 * pattern, clamped percentage conversions and metric/imperial conversions of force and ultrasonic
 * range.
 */
package com.qualelio.geckogripper.util.properties;

import static org.junit.Assert.assertEquals;

import com.qualelio.geckogripper.util.enums.UnitMode;

import org.junit.Test;

/**
 * Units (job 29): labels, rounding, percentages and conversions between unit modes.
 */
public class UnitsTest {

    private final DefaultValuesHolder holder = new DefaultValuesHolder();
    private final PropertyUnit force = holder.getPreloadForceUnit(UnitMode.METRIC);
    private final PropertyUnit percent = holder.getPreloadForceUnit(UnitMode.PERCENTAGE);

    @Test
    public void aUnitGivesItsRangeLabelAndRoundsToItsPattern() {
        assertEquals("(0-40 N)", force.getLabelText());
        assertEquals("(0-9 lbf)", holder.getPreloadForceUnit(UnitMode.IMPERIAL).getLabelText());
        assertEquals("(0-100 %)", holder.getUltrasonicRangeUnit(UnitMode.PERCENTAGE).getLabelText());
        // Metric force rounds to one decimal and drops a trailing .0 (12.04 shows as 12), while a
        // percentage rounds to a whole number (12.6 shows as 13).
        assertEquals("12.3", force.formatValue(12.34));
        assertEquals("12", force.formatValue(12.04));
        assertEquals("13", percent.formatValue(12.6));
    }

    @Test
    public void percentagesAreClampedToTheirRanges() {
        // 20 of 0-40 N is 50 %. 50 N is clamped to 100 % and -4 N to 0 %.
        assertEquals(50, force.convertToPercentage(20, percent), 1e-9);
        assertEquals(100, force.convertToPercentage(50, percent), 1e-9);
        assertEquals(0, force.convertToPercentage(-4, percent), 1e-9);
        // 75 % of 40 N is 30 N, and values outside 0-100 % are clamped to 0 or 40 N.
        assertEquals(30, force.convertFromPercentage(75), 1e-9);
        assertEquals(40, force.convertFromPercentage(150), 1e-9);
        assertEquals(0, force.convertFromPercentage(-10), 1e-9);
    }

    @Test
    public void metricConvertsToImperialAndBack() {
        // 20 N converts to 4.5 lbf, matching 20 / 40 × 9, and back again.
        assertEquals(4.5, holder.convertPreloadForce(UnitMode.METRIC, UnitMode.IMPERIAL, 20), 0);
        assertEquals(20, holder.convertPreloadForce(UnitMode.IMPERIAL, UnitMode.METRIC, 4.5), 0);
        assertEquals(75, holder.convertPreloadForce(UnitMode.METRIC, UnitMode.PERCENTAGE, 30), 0);
        // 100 mm converts to 4 in, matching 100 / 200 × 8.
        assertEquals(4, holder.convertUltrasonicRange(UnitMode.METRIC, UnitMode.IMPERIAL, 100), 0);
        assertEquals(100, holder.convertUltrasonicRange(UnitMode.IMPERIAL, UnitMode.METRIC, 4), 0);
    }
}

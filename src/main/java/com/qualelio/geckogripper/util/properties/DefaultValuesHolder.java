package com.qualelio.geckogripper.util.properties;

import com.qualelio.geckogripper.util.enums.GripperMode;
import com.qualelio.geckogripper.util.enums.UnitMode;

/**
 * <p>
 * This class holds the default values listed in <code>default.properties</code> file and the units.
 * </p>
 *
 *
 */
public class DefaultValuesHolder {

    /**
     * Creates a new DefaultValuesHolder.
     */
    public DefaultValuesHolder() {
    }

    /**
     * Gets the pick speed unit from the unit manager.
     *
     * @return the pick speed unit.
     */
    public PropertyUnit getPickSpeedUnit() {
        // Pick, z pick and place speeds exist only in metric, so these getters take no unit mode.
        return pickSpeedMetricUnit;
    }

    /**
     * Gets the z pick speed unit from the unit manager.
     *
     * @return the z pick speed unit.
     */
    public PropertyUnit getZPickSpeedUnit() {
        return zPickSpeedMetricUnit;
    }

    /**
     * Gets the place speed unit from the unit manager.
     *
     * @return the place speed unit.
     */
    public PropertyUnit getPlaceSpeedUnit() {
        return placeSpeedMetricUnit;
    }

    /**
     * Gets the preload force unit from the unit manager.
     *
     * @param selectedUnitMode the unit mode.
     * @return the preload force unit.
     */
    public PropertyUnit getPreloadForceUnit(UnitMode selectedUnitMode) {
        // A null mode throws NullPointerException from the switch. The default branch only fires
        // for a constant added to UnitMode without a case here.
        switch (selectedUnitMode) {
            case PERCENTAGE:
                return preloadForcePercentageUnit;
            case METRIC:
                return preloadForceMetricUnit;
            case IMPERIAL:
                return preloadForceImperialUnit;
            default:
                throw new IllegalStateException("Unsupported UnitMode: " + selectedUnitMode);
        }
    }

    /**
     * Gets the ultrasonic range unit from the unit manager.
     *
     * @param selectedUnitMode the unit mode.
     * @return the ultrasonic range unit.
     */
    public PropertyUnit getUltrasonicRangeUnit(UnitMode selectedUnitMode) {
        // This uses the same mode-to-unit mapping as preload force, over the ultrasonic range
        // units.
        switch (selectedUnitMode) {
            case PERCENTAGE:
                return ultrasonicRangePercentageUnit;
            case METRIC:
                return ultrasonicRangeMetricUnit;
            case IMPERIAL:
                return ultrasonicRangeImperialUnit;
            default:
                throw new IllegalStateException("Unsupported UnitMode: " + selectedUnitMode);
        }
    }

    /**
     * Gets the default gripper mode.
     *
     * @return the default gripper mode.
     */
    public GripperMode getGripperMode() {
        // This is read once when the holder is built. A missing or non-numeric
        // default.gripper.mode.value fails construction with NumberFormatException, and a value
        // other than 0 or 1 with IllegalStateException.
        return gripperMode;
    }

    /**
     * Converts the preload force given two unit modes.
     *
     * @param fromUnitMode the unit mode from which the conversion is made.
     * @param toUnitMode   the unit mode to which the conversion is made.
     * @param oldForce     the old force.
     * @return the converted force.
     */
    public double convertPreloadForce(UnitMode fromUnitMode, UnitMode toUnitMode, double oldForce) {
        // Percentage is the common scale between modes. The result is clamped to the percentage
        // unit's range. Starting from PERCENTAGE, this step is the identity only if the percentage
        // unit's min is 0 and its conversion is 1.
        double percentageForce = getPreloadForceUnit(fromUnitMode).convertToPercentage(oldForce, preloadForcePercentageUnit);
        PropertyUnit toPropertyUnit = getPreloadForceUnit(toUnitMode);
        // Example: with a metric min of 10 and conversion of 2, 30 becomes (30 - 10) * 2 = 40
        // percent. An imperial min of 5 and conversion of 4 then give 40 / 4 + 5 = 15. A
        // PERCENTAGE target skips this step because the value is already on that scale.
        double convertedForce = toUnitMode == UnitMode.PERCENTAGE ? percentageForce : toPropertyUnit.convertFromPercentage(percentageForce);
        // Formatting with the target unit's pattern and parsing back keeps only that pattern's
        // precision, e.g. "0.0" turns 15.04 into 15.0.
        return Double.parseDouble(toPropertyUnit.formatValue(convertedForce));
    }

    /**
     * Converts the Ultrasonic range given two unit modes.
     *
     * @param fromUnitMode          the unit mode from which the conversion is made.
     * @param toUnitMode            the unit mode to which the conversion is made.
     * @param oldUltrasonicRange the old ultrasonic range.
     * @return the converted ultrasonic range.
     */
    public double convertUltrasonicRange(UnitMode fromUnitMode, UnitMode toUnitMode, double oldUltrasonicRange) {
        // This follows the same pipeline as convertPreloadForce: convert to percentage and clamp,
        // convert to the target unit, then round with its pattern.
        double percentageUltrasonicRange = getUltrasonicRangeUnit(fromUnitMode).convertToPercentage(oldUltrasonicRange, ultrasonicRangePercentageUnit);
        PropertyUnit toPropertyUnit = getUltrasonicRangeUnit(toUnitMode);
        double convertedUltrasonicRange = toUnitMode == UnitMode.PERCENTAGE ? percentageUltrasonicRange : toPropertyUnit.convertFromPercentage(percentageUltrasonicRange);
        return Double.parseDouble(toPropertyUnit.formatValue(convertedUltrasonicRange));
    }

    /**
     * The private pick speed metric unit.
     */
    private PropertyUnit pickSpeedMetricUnit = new PropertyUnit("pickSpeed", "pick.speed", UnitMode.METRIC);
    /**
     * The private z pick speed metric unit.
     */
    private PropertyUnit zPickSpeedMetricUnit = new PropertyUnit("zPickSpeed", "z.pick.speed", UnitMode.METRIC);
    /**
     * The private place speed metric unit.
     */
    private PropertyUnit placeSpeedMetricUnit = new PropertyUnit("placeSpeed", "place.speed", UnitMode.METRIC);
    /**
     * The private preload force percentage unit.
     */
    private PropertyUnit preloadForcePercentageUnit = new PropertyUnit("preloadForce", "preload.force", UnitMode.PERCENTAGE);
    /**
     * The private preload force metric unit.
     */
    private PropertyUnit preloadForceMetricUnit = new PropertyUnit("preloadForce", "preload.force", UnitMode.METRIC);
    /**
     * The private preload force imperial unit.
     */
    private PropertyUnit preloadForceImperialUnit = new PropertyUnit("preloadForce", "preload.force", UnitMode.IMPERIAL);
    /**
     * The private ultrasonic range percentage unit.
     */
    private PropertyUnit ultrasonicRangePercentageUnit = new PropertyUnit(
            DefaultValuesHolder.ULTRASONIC_RANGE_KEY, "ultrasonic.range", UnitMode.PERCENTAGE);
    /**
     * The private ultrasonic range metric unit.
     */
    private PropertyUnit ultrasonicRangeMetricUnit = new PropertyUnit(
            DefaultValuesHolder.ULTRASONIC_RANGE_KEY, "ultrasonic.range", UnitMode.METRIC);
    /**
     * The private ultrasonic range imperial unit.
     */
    private PropertyUnit ultrasonicRangeImperialUnit = new PropertyUnit(
            DefaultValuesHolder.ULTRASONIC_RANGE_KEY, "ultrasonic.range", UnitMode.IMPERIAL);
    /**
     * The private gripper mode initialized from the default properties.
     */
    private GripperMode gripperMode = GripperMode.fromValue(Integer.parseInt(PropertiesHolder.getDefaultValue("default.gripper.mode.value")));

    /**
     * The ultrasonic range key.
     */
    private static final String ULTRASONIC_RANGE_KEY = "ultrasonicRange";
}

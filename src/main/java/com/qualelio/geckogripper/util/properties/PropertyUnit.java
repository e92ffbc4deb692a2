package com.qualelio.geckogripper.util.properties;

import com.qualelio.geckogripper.util.enums.UnitMode;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * <p>This class manages all device units.</p>
 *
 *
 */
public class PropertyUnit {

    /**
     * Creates a new property unit with the model key, core property name,
     * and the unit mode.
     *
     * @param modelKey          the model key.
     * @param corePropertyName  the core property name.
     * @param unitMode          the unit mode.
     */
    public PropertyUnit(String modelKey, String corePropertyName, UnitMode unitMode) {
        // The unit mode's lowercase name is appended, so METRIC with "preload.force" looks up keys
        // such as "default.preload.force.metric.value".
        this(modelKey, corePropertyName + "." + unitMode.getName());
    }

    /**
     * Creates a new property unit with the model key, and core property name.
     *
     * @param modelKey          the model key.
     * @param corePropertyName  the core property name.
     */
    public PropertyUnit(String modelKey, String corePropertyName) {
        this.modelKey = modelKey;
        // Every key must exist. Double.parseDouble throws NullPointerException for an absent value
        // and NumberFormatException for a non-numeric one.
        defaultValue = Double.parseDouble(PropertiesHolder.getDefaultValue("default." + corePropertyName + ".value"));
        min = Double.parseDouble(PropertiesHolder.getDefaultValue("min." + corePropertyName + ".value"));
        max = Double.parseDouble(PropertiesHolder.getDefaultValue("max." + corePropertyName + ".value"));
        step = Double.parseDouble(PropertiesHolder.getDefaultValue("step." + corePropertyName + ".value"));
        conversion = Double.parseDouble(PropertiesHolder.getDefaultValue("conversion." + corePropertyName + ".value"));
        // This is kept as a DecimalFormat pattern string, and a new DecimalFormat is built on each
        // format call.
        roundPattern = PropertiesHolder.getDefaultValue("round.pattern." + corePropertyName + ".value");

        // The unit text comes from the messages file, so it follows the loaded locale.
        unit = PropertiesHolder.getMessage("unit." + corePropertyName);
    }

    /**
     * Gets the Jlabel text.
     *
     * @return the Jlabel text.
     */
    public String getLabelText() {
        DecimalFormat decimalFormat = new DecimalFormat(roundPattern);
        // For example, pattern "0.0", min 0, max 12.5 and unit "mm" give "(0.0-12.5 mm)".
        return String.format("(%s-%s %s)", decimalFormat.format(min), decimalFormat.format(max), unit);
    }

    /**
     * Gets the model key.
     *
     * @return the model key.
     */
    public String getModelKey() {
        return modelKey;
    }

    /**
     * Gets the default value of the property.
     *
     * @return the default value of the property.
     */
    public double getDefaultValue() {
        return defaultValue;
    }

    /**
     * Gets the minimal value of the property.
     *
     * @return the minimal value of the property.
     */
    public double getMin() {
        return min;
    }

    /**
     * Gets the maximal value of the property.
     *
     * @return the maximal value of the property.
     */
    public double getMax() {
        return max;
    }

    /**
     * Gets the step value of the property.
     *
     * @return the step value of the property.
     */
    public double getStep() {
        return step;
    }

    /**
     * Gets the conversion of percentage.
     *
     * @return the converter percentage.
     */
    public double getConversion() {
        return conversion;
    }

    /**
     * Gets the unit value of the property.
     *
     * @return the unit value of the property.
     */
    public String getUnit() {
        return unit;
    }

    /**
     * Gets the round pattern of the property.
     *
     * @return the round pattern of the property.
     */
    public String getRoundPattern() {
        return roundPattern;
    }

    /**
     * Formats the value given the pattern.
     *
     * @param value the value to format.
     * @return the formatted value.
     */
    public String formatValue(double value) {
        // The text goes back through Double.parseDouble, so the decimal point is "." in any locale.
        return new DecimalFormat(roundPattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /**
     * Converts the value to percentage.
     *
     * @param value                 the old value.
     * @param percentageUnitManager the unit manager concerning the percentage.
     * @return the converted value to percentage.
     */
    public double convertToPercentage(double value, PropertyUnit percentageUnitManager) {
        // The value is shifted by this unit's min and scaled by conversion, then clamped to the
        // percentage unit's range, not this unit's. For example, min 10 and conversion 2 turn 30
        // into 40.
        double newValue = (value - min) * conversion;
        newValue = Math.min(percentageUnitManager.getMax(), newValue);
        newValue = Math.max(percentageUnitManager.getMin(), newValue);
        return newValue;
    }

    /**
     * Converts the old value to this unit given the percentage.
     *
     * @param value the old percentage value.
     * @return the converted value to this unit given the percentage.
     */
    public double convertFromPercentage(double value) {
        // This inverts convertToPercentage: 40 with conversion 2 and min 10 gives 30, which is
        // then clamped to this unit's range. The min clamp runs last, so it wins if min exceeds
        // max.
        double newValue = value / conversion + min;
        newValue = Math.min(max, newValue);
        newValue = Math.max(min, newValue);
        return newValue;
    }

    /**
     * The model key.
     */
    private String modelKey;
    /**
     * The default value.
     */
    private double defaultValue;
    /**
     * The minimal value.
     */
    private double min;
    /**
     * The maximal value.
     */
    private double max;
    /**
     * The step value.
     */
    private double step;
    /**
     * The percentage conversion rate.
     */
    private double conversion;
    /**
     * The unit.
     */
    private String unit;
    /**
     * The round pattern.
     */
    private String roundPattern;

}

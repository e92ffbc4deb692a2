package com.qualelio.geckogripper.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * <p>
 * This class holds the default properties, messages properties and protocol properties.
 * All resources will be read by the holder.
 * </p>
 *
 *
 */
public class PropertiesHolder {

    /**
     * The default properties.
     */
    private static final Properties defaultProperties = new Properties();
    /**
     * The default messages properties.
     */
    private static final Properties messagesProperties = new Properties();
    /**
     * The default protocol properties.
     */
    private static final Properties protocolProperties = new Properties();
    /**
     * The character encoding.
     */
    private static String characterEncoding;
    /**
     * The locale.
     */
    private static String locale;

    static {
        try {
            // Default properties must load first, because loadLocale reads the locale from them to
            // choose the messages file. For example, locale "fr" selects
            // "/properties/messages/fr_messages.properties".
            // Each stream is closed once read, or when its load fails.
            try (InputStream stream = PropertiesHolder.class.getResourceAsStream("/properties/default.properties")) {
                defaultProperties.load(stream);
            }
            try (InputStream stream = PropertiesHolder.class.getResourceAsStream("/properties/protocol.properties")) {
                protocolProperties.load(stream);
            }
            try (InputStream stream = PropertiesHolder.class.getResourceAsStream(
                    "/properties/messages/" + loadLocale() + "_messages.properties")) {
                messagesProperties.load(stream);
            }
        } catch (IOException e) {
            // Only IOException is caught, and it is just printed. Any load after a failing one is
            // skipped, so its Properties stays empty and later lookups on it return null.
            e.printStackTrace();
        }
        // This is read outside the try, so the fallback encoding applies even when the messages
        // file did not load.
        characterEncoding = messagesProperties.getProperty("character.encoding");
        if (characterEncoding == null || characterEncoding.isEmpty()) {
            // DEFAULT_CHARACTER_ENCODING is a compile-time constant, so it is usable here even
            // though it is declared below.
            characterEncoding = PropertiesHolder.DEFAULT_CHARACTER_ENCODING;
        }
    }

    /**
     * Gets the default value as String.
     *
     * @param key the key.
     * @return the default value as String.
     */
    public static String getDefaultValue(String key) {
        // This returns null for an absent key, so callers that parse the result then fail.
        return defaultProperties.getProperty(key);
    }

    /**
     * Gets the default value as Integer.
     *
     * @param key the key.
     * @return the default value as Integer.
     */
    public static Integer getDefaultValueInteger(String key) {
        // An absent or non-numeric value throws NumberFormatException.
        return Integer.valueOf(defaultProperties.getProperty(key));
    }

    /**
     * Gets the default value as Boolean.
     *
     * @param key the key.
     * @return the default value as Boolean.
     */
    public static Boolean getDefaultValueBoolean(String key) {
        // This yields false for an absent key or for anything other than "true" in any case.
        return Boolean.valueOf(defaultProperties.getProperty(key));
    }

    /**
     * Gets the protocol index for the given key.
     *
     * @param key the key.
     * @return the protocol index.
     */
    private static Integer getProtocolIndex(String key) {
        // This follows the same rule as getDefaultValueInteger, applied to protocol.properties.
        return Integer.valueOf(protocolProperties.getProperty(key));
    }

    /**
     * Gets the message.
     *
     * @param key the key.
     * @return the message.
     */
    public static String getMessage(String key) {
        try {
            // The message is encoded with characterEncoding and decoded again as UTF-8, whatever
            // the platform's charset. An absent key throws NullPointerException here.
            return new String(messagesProperties.getProperty(key).getBytes(characterEncoding), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This is reached only when characterEncoding names an unsupported charset; the raw
            // value is returned.
            return messagesProperties.getProperty(key);
        }
    }

    /**
     * Gets the locale.
     *
     * @return the locale.
     */
    public static String getLocale() {
        // This holds the raw property, not the fallback, so it stays null or empty when the
        // messages were loaded with DEFAULT_LOCALE.
        return locale;
    }

    /**
     * Loads and gets the locale from default properties.
     *
     * @return the locale.
     */
    private static String loadLocale() {
        // This sets the static locale field as a side effect during static initialization.
        locale = defaultProperties.getProperty("locale");
        if (locale != null && !locale.isEmpty()) {
            return locale;
        }
        // DEFAULT_LOCALE is a compile-time constant, so it is usable from the static initializer
        // although it is declared below.
        return PropertiesHolder.DEFAULT_LOCALE;
    }

    /**
     * The default locale.
     */
    private static final String DEFAULT_LOCALE = "en";
    /**
     * The default character encoding.
     */
    private static final String DEFAULT_CHARACTER_ENCODING = "ISO8859-1";

    /**
     * Gets the message to display when connection fails.
     *
     * @return the message.
     */
    public static String getConnectionFailureMessage() {
        // The message comes from key "failed.to.connect" in the messages file of the loaded
        // locale.
        return getMessage("failed.to.connect");
    }

    // default properties:

    /**
     * Gets the default preload force specification.
     *
     * @return the default preload force specification.
     */
    public static Integer getDefaultPreloadForceSpec() {
        return getDefaultValueInteger("");
    }

    /**
     * Gets the default ultrasonic range.
     *
     * @return the default ultrasonic range.
     */
    public static Integer getDefaultUltrasonicRange() {
        return getDefaultValueInteger("");
    }

    // protocol properties:

    /**
     * Gets the index of the header.
     *
     * @return the header index.
     */
    public static Integer getHeaderIndex() {
        // Each index getter reads a "<name>.index" entry from protocol.properties. An absent or
        // non-numeric entry throws NumberFormatException.
        return getProtocolIndex("header.index");
    }

    /**
     * Gets the index of the baseline.
     *
     * @return the baseline index.
     */
    public static Integer getBaselineIndex() {
        return getProtocolIndex("baseline.index");
    }

    /**
     * Gets the index of the gripper mode.
     *
     * @return the gripper mode index.
     */
    public static Integer getGripperModeIndex() {
        return getProtocolIndex("gripper.mode.index");
    }

    /**
     * Gets the index of the continuous packets.
     *
     * @return the continuous packets index.
     */
    public static Integer getContinuousPacketsIndex() {
        return getProtocolIndex("continuous.packets.index");
    }

    /**
     * Gets the index of the pad position.
     *
     * @return the pad position index.
     */
    public static Integer getPadPositionIndex() {
        return getProtocolIndex("pad.position.index");
    }

    /**
     * Gets the index of the save SD card.
     *
     * @return the SD card index.
     */
    public static Integer getSaveSdCardIndex() {
        return getProtocolIndex("save.sd.card.index");
    }

    /**
     * Gets the index of the ultrasonic range.
     *
     * @return the ultrasonic range index.
     */
    public static Integer getUltrasonicRangeIndex() {
        return getProtocolIndex("ultrasonic.range.index");
    }

    /**
     * Gets the index of the preload force spec.
     *
     * @return the preload force spec index.
     */
    public static Integer getPreloadForceSpecIndex() {
        return getProtocolIndex("preload.force.spec.index");
    }

    /**
     * Gets the index of the clean digital.
     *
     * @return the clean digital index.
     */
    public static Integer getCleanDigitalIndex() {
        return getProtocolIndex("clean.digital.index");
    }

    /**
     * Gets the index of the clean analog.
     *
     * @return the clean analog index.
     */
    public static Integer getCleanAnalogIndex() {
        return getProtocolIndex("clean.analog.index");
    }

    /**
     * Gets the index of the preload digital.
     *
     * @return the preload digital index.
     */
    public static Integer getPreloadDigitalIndex() {
        return getProtocolIndex("preload.digital.index");
    }

    /**
     * Gets the index of the part presence.
     *
     * @return the part presence index.
     */
    public static Integer getPartPresenceIndex() {
        return getProtocolIndex("part.presence.index");
    }

    /**
     * Gets the index of the wear.
     *
     * @return the wear index.
     */
    public static Integer getWearIndex() {
        return getProtocolIndex("wear.index");
    }

    /**
     * Gets the index of the error digital.
     *
     * @return the error digital index.
     */
    public static Integer getErrorDigitalIndex() {
        return getProtocolIndex("error.digital.index");
    }

    /**
     * Gets the index of the error analog.
     *
     * @return the error analog index.
     */
    public static Integer getErrorAnalogIndex() {
        return getProtocolIndex("error.analog.index");
    }

    /**
     * Gets the index of the preload force.
     *
     * @return the preload force index.
     */
    public static Integer getPreloadForceIndex() {
        return getProtocolIndex("preload.force.index");
    }

    /**
     * Gets the index of the preload force deriv.
     *
     * @return the preload force deriv index.
     */
    public static Integer getPreloadForceDerivIndex() {
        return getProtocolIndex("preload.force.deriv.index");
    }

    /**
     * Gets the index of the action complete.
     *
     * @return the action complete index.
     */
    public static Integer getActionCompleteIndex() {
        return getProtocolIndex("action.complete.index");
    }

    /**
     * Gets the index of the ultrasonic range sensor.
     *
     * @return the ultrasonic range sensor index.
     */
    public static Integer getUltrasonicRangeSensorIndex() {
        return getProtocolIndex("ultrasonic.range.sensor.index");
    }

    /**
     * Gets the index of the out format.
     *
     * @return the out format index.
     */
    public static Integer getOutFormatIndex() {
        return getProtocolIndex("out.format.index");
    }

    /**
     * Gets the index of the units.
     *
     * @return the units index.
     */
    public static Integer getUnitsIndex() {
        return getProtocolIndex("units.index");
    }

    /**
     * Gets the index of the crc8.
     *
     * @return the crc8 index.
     */
    public static Integer getCrc8Index() {
        return getProtocolIndex("crc8.index");
    }

    /**
     * Gets the index of the footer.
     *
     * @return the footer index.
     */
    public static Integer getFooterIndex() {
        return getProtocolIndex("footer.index");
    }

}

/*
 * Builds and parses the comma-separated text frames exchanged with the gripper. Outgoing frames
 * come from constructGripperStateMessage or constructContinuousRequestMessage. Each fills an array
 * at positions taken from PropertiesHolder, and constructInMessage joins that array with the "EE"
 * header, a CRC-8 hex checksum and the "ZZ" footer. Incoming frames go through parseOutMessage. A
 * parenthesised short form is parsed directly. The regular form is first checked for size,
 * checksum, header and footer. Both forms then share one field parser, with the indices shifted
 * for the short form. The change-IP request and its reply form a separate exchange with its own
 * three-token layout.
 */
package com.qualelio.geckogripper.client.message;

import com.qualelio.geckogripper.exception.GeckoGripperException;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.CRC8;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeckoGripperMessageUtils {

    /**
     * Token count of a regular frame, counting header, checksum and footer; value arrays of
     * MESSAGE_SIZE - 2 are indexed by the same configured positions.
     */
    private static final int MESSAGE_SIZE = 25;

    private static final String HEADER_GRIPPER_IN = "EE";
    private static final String HEADER_OUT = "GG";
    private static final String FOOTER = "ZZ";

    private static final String CHANGE_IP_HEADER_IN = "CHANGE_IP";
    private static final String CHANGE_IP_HEADER_OUT = "CHANGE_IP_DONE";
    private static final int CHANGE_IP_MESSAGE_SIZE = 3;

    /**
     * Written for any array slot the caller left null, so unfilled positions still occupy a token.
     */
    private static final String NULL_STATE_VALUE = "-1";

    private static final String VALUE_SEPARATOR = ",";

    private static final String OPEN_PARENTHESIS = "(";
    private static final String CLOSE_PARENTHESIS = ")";

    /**
     * One instance serves both building and checking, so sent and received checksums use the same
     * algorithm.
     */
    private static final CRC8 checksumCalculator = new CRC8();

    /**
     * Rounds to at most one decimal and drops a trailing zero: 12.34 gives "12.3", 5.0 gives "5".
     * The default rounding is half-even, so 0.25 gives "0.2". The decimal point is "." in any
     * locale, as the comma separates the frame's fields.
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * For host h and port 5000 this gives "CHANGE_IP,h,5000"; no checksum or footer is added.
     */
    public static String constructChangeIpInMessage(String targetHost, int targetPort) {
        return CHANGE_IP_HEADER_IN + VALUE_SEPARATOR
                       + targetHost + VALUE_SEPARATOR
                       + targetPort;
    }

    /**
     * The reply must have exactly three tokens; each is trimmed, so spaces around commas are
     * accepted. The header is compared case-insensitively, and the host and port must echo what
     * was requested, otherwise a checked GeckoGripperException is thrown.
     */
    public static void validateChangeIpOutMessage(String message, String expectedHost, int expectedPort) throws GeckoGripperException {
        String[] tokens = message.split(VALUE_SEPARATOR);
        if (tokens.length != CHANGE_IP_MESSAGE_SIZE) {
            throw new GeckoGripperException("Message of invalid size received. Size: " + tokens.length);
        }

        String receivedHeader = tokens[0].trim();
        String receivedHost = tokens[1].trim();
        String receivedPort = tokens[2].trim();

        if (!CHANGE_IP_HEADER_OUT.equalsIgnoreCase(receivedHeader)) {
            throw new GeckoGripperException("Invalid header " + receivedHeader + " received.");
        }

        if (!expectedHost.equalsIgnoreCase(receivedHost)) {
            throw new GeckoGripperException("Received host " + receivedHost + " doesn't match expected.");
        }

        if (!String.valueOf(expectedPort).equalsIgnoreCase(receivedPort)) {
            throw new GeckoGripperException("Received port " + receivedPort + " doesn't match expected.");
        }
    }

    /**
     * A message wrapped in "(" and ")" takes the short path with no validation. Anything else goes
     * through full validation, which throws GeckoGripperRuntimeException on failure.
     */
    public static GeckoGripperOutMessage parseOutMessage(String message) {
        if (isShortOutMessageFormat(message)){
            return parseShortOutMessage(message);
        } else {
            return parseRegularOutMessage(message);
        }
    }

    /**
     * Enum values are written as their getValue numbers and the two doubles through decimalFormat;
     * every slot not assigned here becomes "-1".
     */
    public static String constructGripperStateMessage(GeckoGripperInMessage message) {
        String[] stateValues = new String[MESSAGE_SIZE - 2];

        stateValues[PropertiesHolder.getGripperModeIndex()] = String.valueOf(message.getGripperMode().getValue());
        stateValues[PropertiesHolder.getContinuousPacketsIndex()] = String.valueOf(message.getSendingMode().getValue());
        stateValues[PropertiesHolder.getOutFormatIndex()] = String.valueOf(message.getMessageFormat().getValue());
        stateValues[PropertiesHolder.getPadPositionIndex()] = String.valueOf(message.getPadPosition().getValue());
        stateValues[PropertiesHolder.getSaveSdCardIndex()] = String.valueOf(message.getSaveSDCard());

        stateValues[PropertiesHolder.getUltrasonicRangeIndex()] = decimalFormat.format(message.getUltrasonicRange());
        stateValues[PropertiesHolder.getPreloadForceSpecIndex()] = decimalFormat.format(message.getPreloadForceSpec());

        stateValues[PropertiesHolder.getUnitsIndex()] = String.valueOf(message.getUnitMode().getValue());

        return constructInMessage(stateValues, HEADER_GRIPPER_IN);
    }

    /**
     * Continuous packets, output format and pad position are fixed at "1" and the SD-card flag at
     * "0". The range and preload keys embed unitMode.getName(), so each unit reads its own
     * default, inserted verbatim without reformatting.
     */
    public static String constructContinuousRequestMessage(UnitMode unitMode) {
        String[] defaultValues = new String[MESSAGE_SIZE - 2];

        defaultValues[PropertiesHolder.getGripperModeIndex()] = PropertiesHolder.getDefaultValue("default.gripper.mode.value");

        defaultValues[PropertiesHolder.getContinuousPacketsIndex()] = "1";
        defaultValues[PropertiesHolder.getOutFormatIndex()] = "1";
        defaultValues[PropertiesHolder.getPadPositionIndex()] = "1";
        defaultValues[PropertiesHolder.getSaveSdCardIndex()] = "0";

        defaultValues[PropertiesHolder.getUltrasonicRangeIndex()] = PropertiesHolder.getDefaultValue("default.ultrasonic.range." + unitMode.getName() + ".value");
        defaultValues[PropertiesHolder.getPreloadForceSpecIndex()] = PropertiesHolder.getDefaultValue("default.preload.force." + unitMode.getName() + ".value");

        defaultValues[PropertiesHolder.getUnitsIndex()] = String.valueOf(unitMode.getValue());

        return constructInMessage(defaultValues, HEADER_GRIPPER_IN);
    }

    private static boolean isShortOutMessageFormat(String message) {
        return message.startsWith(OPEN_PARENTHESIS) && message.endsWith(CLOSE_PARENTHESIS);
    }

    private static GeckoGripperOutMessage parseRegularOutMessage(String message) {
        String[] tokens = message.split(VALUE_SEPARATOR);
        validateMessage(message, tokens);

        String messageHeader = tokens[PropertiesHolder.getHeaderIndex()];

        if (HEADER_OUT.equals(messageHeader)) {
            return parseOutMessage(tokens, 0);
        } else {
            return null;
        }
    }

    /**
     * Drops the first and last character, then splits. No size, checksum or footer check is made,
     * and the header token is absent, hence a shift of 1.
     */
    public static GeckoGripperOutMessage parseShortOutMessage(String message) {
        // cropping Parenthesis on both sides
        final String[] tokens = message.substring(1, message.length() - 1).split(VALUE_SEPARATOR);

        return parseOutMessage(tokens, 1);
    }

    /**
     * Each configured index is reduced by shift; a field at configured position 5 is read from
     * token 4 in a short frame. A non-numeric token throws NumberFormatException, and too few
     * tokens throw ArrayIndexOutOfBoundsException.
     */
    private static GeckoGripperOutMessage parseOutMessage(String[] tokens, int shift) {
        GeckoGripperOutMessage outMessage = new GeckoGripperOutMessage();

        final int preloadDigital = PropertiesHolder.getPreloadDigitalIndex() - shift;
        final int partPresence = PropertiesHolder.getPartPresenceIndex() - shift;
        final int wear = PropertiesHolder.getWearIndex() - shift;
        final int errorDigital = PropertiesHolder.getErrorDigitalIndex() - shift;
        final int errorAnalog = PropertiesHolder.getErrorAnalogIndex() - shift;
        final int preloadForce = PropertiesHolder.getPreloadForceIndex() - shift;
        final int preloadForceDeriv = PropertiesHolder.getPreloadForceDerivIndex() - shift;
        final int ultrasonicRangeSensor = PropertiesHolder.getUltrasonicRangeSensorIndex() - shift;
        final int actionComplete = PropertiesHolder.getActionCompleteIndex() - shift;

        outMessage.setPreloadDigital(Integer.parseInt(tokens[preloadDigital]));
        outMessage.setPartPresence(Integer.parseInt(tokens[partPresence]));
        outMessage.setWear(Integer.parseInt(tokens[wear]));
        outMessage.setErrorDigital(Integer.parseInt(tokens[errorDigital]));
        outMessage.setErrorAnalog(Integer.parseInt(tokens[errorAnalog]));
        outMessage.setPreloadForce(Double.parseDouble(tokens[preloadForce]));
        outMessage.setPreloadForceDeriv(Double.parseDouble(tokens[preloadForceDeriv]));
        outMessage.setUltrasonicRangeSensor(Double.parseDouble(tokens[ultrasonicRangeSensor]));
        outMessage.setActionComplete(Integer.parseInt(tokens[actionComplete]));

        return outMessage;
    }

    /**
     * Only positions strictly between the header and checksum indices are emitted, each followed
     * by a comma, so the checksum and footer are never taken from the array.
     */
    private static String constructInMessage(String[] values, String messageHeader) {
        StringBuilder messageValues = new StringBuilder();
        for (int i = PropertiesHolder.getHeaderIndex() + 1; i < PropertiesHolder.getCrc8Index(); i++) {
            String value = values[i] != null ? values[i] : NULL_STATE_VALUE;
            messageValues.append(value).append(VALUE_SEPARATOR);
        }

        String valuesString = messageValues.toString();

        // checksum is computed from string without commas
        String checksum = checksumCalculator.getHexChecksum(valuesString.replace(VALUE_SEPARATOR,"")).toUpperCase();

        return messageHeader +
                       VALUE_SEPARATOR +
                       valuesString +
                       (checksum.length() == 1 ? "0" + checksum : checksum) +
                       VALUE_SEPARATOR +
                       FOOTER;
    }

    /**
     * Size is checked first so that the later index lookups cannot overflow. The checksum step is
     * skipped when the property checksum.check.disabled is true.
     */
    private static void validateMessage(String message, String[] tokens) {
        if (MESSAGE_SIZE != tokens.length) {
            throw new GeckoGripperRuntimeException("Message of invalid size received. Size: " + tokens.length);
        }
        if (!PropertiesHolder.getDefaultValueBoolean("checksum.check.disabled")){
            if (!isValidChecksum(tokens[PropertiesHolder.getCrc8Index()], message)) {
                throw new GeckoGripperRuntimeException("Invalid checksum");
            }
        }
        final String header = tokens[PropertiesHolder.getHeaderIndex()];
        if (!HEADER_OUT.equals(header)){
            throw new GeckoGripperRuntimeException("Invalid message. Incorrect header: " + header + ". Expected: " + HEADER_OUT);
        }
        if (!FOOTER.equals(tokens[PropertiesHolder.getFooterIndex()])) {
            throw new GeckoGripperRuntimeException("Invalid message. No footer found.");
        }
    }

    private static boolean isValidChecksum(String checkSum, String message) {
        // Drops the two-character header and the last five characters (",CC,ZZ" minus its leading
        // comma), then removes commas. For "GG,1,2,0A,ZZ", substring(2, 7) is ",1,2,", which
        // becomes "12", matching what constructInMessage checksums.
        String valuesString = message.substring(2, message.length() - 5).replaceAll(VALUE_SEPARATOR,"");

        // The token is read as base 16, so "0A" and "a" compare equal; a non-hex token throws
        // NumberFormatException.
        long checksum = Long.parseLong(checkSum, 16);
        long computedChecksum = checksumCalculator.getChecksum(valuesString);

        return checksum == computedChecksum;
    }

}

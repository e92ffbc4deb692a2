/*
 * Checks the message codec on its own: the CRC-8 it uses, the EE frame it builds from a
 * GeckoGripperInMessage, the parsing of long GG and short parenthesized replies, and building and
 * checking CHANGE_IP. A bad reply must surface as the unchecked GeckoGripperRuntimeException,
 * while a bad CHANGE_IP reply throws the checked GeckoGripperException.
 */
package com.qualelio.geckogripper.client.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualelio.geckogripper.exception.GeckoGripperException;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.CRC8;
import com.qualelio.geckogripper.util.enums.GripperMode;
import com.qualelio.geckogripper.util.enums.MessageFormat;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.SendingMode;
import com.qualelio.geckogripper.util.enums.UnitMode;

import org.junit.Test;

/**
 * Frames (job 28): the EE state frame, GG and short replies, CHANGE_IP.
 */
public class GeckoGripperMessageUtilsTest {

    /**
     * A reply with these values in slots 1 to 22.
     */
    private static final String VALUES = "-1,-1,-1,1,-1,50,20,-1,-1,1,1,0,0,7,20.5,0.3,1,48.5,-1,0,-1,-1";

    /**
     * Builds a long reply: header, values, then a checksum over the values with their commas
     * removed, as two uppercase hex digits, then the footer; a sum of 0x0A prints as 0A.
     */
    private static String reply(String header, String values, String footer) {
        String checksum = String.format("%02X", new CRC8().getChecksum(values.replace(",", "")));
        return header + "," + values + "," + checksum + "," + footer;
    }

    @Test
    public void crc8HasTheCheckValueOfPolynomial07() {
        // 0xF4 is the standard check value for CRC-8 with polynomial 0x07, zero initial value and
        // no reflection.
        assertEquals(0xF4, new CRC8().getChecksum("123456789"));
    }

    @Test
    public void aStateFrameHasItsFieldsAtTheirIndicesAndATwoDigitChecksum() {
        GeckoGripperInMessage message = new GeckoGripperInMessage();
        message.setGripperMode(GripperMode.IO);
        message.setSendingMode(SendingMode.ON);
        message.setMessageFormat(MessageFormat.SHORT);
        message.setPadPosition(PadPosition.ENGAGE);
        message.setUltrasonicRange(48.25);
        message.setUnitMode(UnitMode.PERCENTAGE);
        boolean padded = false;
        // Sweeping the preload force through 64 values changes the checksum each time, so at least
        // one sum below 0x10 turns up and the zero padding gets tested.
        for (int force = 0; force < 64; force++) {
            message.setPreloadForceSpec(force);
            String[] tokens = GeckoGripperMessageUtils.constructGripperStateMessage(message).split(",");
            // Header, 22 values, checksum and footer.
            assertEquals(25, tokens.length);
            assertEquals("EE", tokens[0]);
            assertEquals("-1", tokens[1]);
            assertEquals("1", tokens[2]);
            assertEquals("1", tokens[3]);
            assertEquals("1", tokens[4]);
            assertEquals("0", tokens[5]);
            // 48.25 is exact in binary, so expecting 48.2 fixes one decimal with the halfway case
            // going down.
            assertEquals("48.2", tokens[6]);
            assertEquals(String.valueOf(force), tokens[7]);
            for (int unset = 8; unset <= 18; unset++) {
                assertEquals("-1", tokens[unset]);
            }
            assertEquals("1", tokens[19]);
            assertEquals("2", tokens[20]);
            assertEquals("-1", tokens[22]);
            StringBuilder values = new StringBuilder();
            // Tokens 1 to 22 joined with no separator give the same text the builder sums: the
            // values without commas.
            for (int i = 1; i <= 22; i++) {
                values.append(tokens[i]);
            }
            assertEquals(String.format("%02X", new CRC8().getChecksum(values.toString())), tokens[23]);
            padded |= tokens[23].startsWith("0");
            assertEquals("ZZ", tokens[24]);
        }
        assertTrue("no checksum below 0x10 was seen", padded);
    }

    @Test
    public void aReplyParsesAndOneWithAWrongSizeChecksumHeaderOrFooterIsRefused() {
        // Slots 10 to 18 of VALUES land in these getters in order: 1, 1, 0, 0, 7, 20.5, 0.3, 1,
        // 48.5.
        GeckoGripperOutMessage message = GeckoGripperMessageUtils.parseOutMessage(reply("GG", VALUES, "ZZ"));
        assertEquals(1, message.getPreloadDigital());
        assertEquals(1, message.getPartPresence());
        assertEquals(0, message.getWear());
        assertEquals(0, message.getErrorDigital());
        assertEquals(7, message.getErrorAnalog());
        assertEquals(20.5, message.getPreloadForce(), 0);
        assertEquals(0.3, message.getPreloadForceDeriv(), 0);
        assertEquals(1, message.getActionComplete());
        assertEquals(48.5, message.getUltrasonicRangeSensor(), 0);

        String good = reply("GG", VALUES, "ZZ");
        // Each frame is wrong in one way only: 23 values with a checksum that matches them, the
        // two checksum digits before ",ZZ" swapped for 00, the EE header of an outgoing frame, and
        // a ZY footer.
        String[] bad = {
            reply("GG", VALUES + ",1", "ZZ"),
            good.replace(good.substring(good.length() - 5, good.length() - 3), "00"),
            reply("EE", VALUES, "ZZ"),
            reply("GG", VALUES, "ZY")};
        for (String frame : bad) {
            try {
                GeckoGripperMessageUtils.parseOutMessage(frame);
                fail("accepted " + frame);
            } catch (GeckoGripperRuntimeException e) {
                // refused
            }
        }
    }

    @Test
    public void aShortReplyParsesWithItsIndicesShiftedByOne() {
        // With no header, value slot k sits at token k - 1 instead of k.
        GeckoGripperOutMessage message = GeckoGripperMessageUtils.parseOutMessage("(" + VALUES + ")");
        assertEquals(1, message.getPartPresence());
        assertEquals(7, message.getErrorAnalog());
        assertEquals(20.5, message.getPreloadForce(), 0);
        assertEquals(48.5, message.getUltrasonicRangeSensor(), 0);
    }

    @Test
    public void changeIpIsBuiltAndItsReplyMustMatchHeaderHostAndPort() throws Exception {
        assertEquals("CHANGE_IP,127.0.0.1,5001", GeckoGripperMessageUtils.constructChangeIpInMessage("127.0.0.1", 5001));
        GeckoGripperMessageUtils.validateChangeIpOutMessage("CHANGE_IP_DONE,127.0.0.1,5001", "127.0.0.1", 5001);
        // Refused: a failed header, another host, another port, and a reply with no port.
        for (String reply : new String[] {"CHANGE_IP_FAILED,127.0.0.1,5001", "CHANGE_IP_DONE,127.0.0.2,5001",
            "CHANGE_IP_DONE,127.0.0.1,5002", "CHANGE_IP_DONE,127.0.0.1"}) {
            try {
                GeckoGripperMessageUtils.validateChangeIpOutMessage(reply, "127.0.0.1", 5001);
                fail("accepted " + reply);
            } catch (GeckoGripperException e) {
                // refused
            }
        }
    }
}

/*
 * Mutable holder for the settings that GeckoGripperMessageUtils.constructGripperStateMessage
 * writes into an outgoing frame. That method calls getValue on each of the five enum fields, so
 * all five must be set before the call or it throws a NullPointerException.
 */
package com.qualelio.geckogripper.client.message;

import com.qualelio.geckogripper.util.enums.GripperMode;
import com.qualelio.geckogripper.util.enums.MessageFormat;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.SendingMode;
import com.qualelio.geckogripper.util.enums.UnitMode;

public class GeckoGripperInMessage {

    private UnitMode unitMode;
    private SendingMode sendingMode;
    private MessageFormat messageFormat;
    private GripperMode gripperMode;
    private PadPosition padPosition;
    /**
     * Written into the frame through a one-decimal format, so 3.25 goes out as "3.2" and 7.0 as
     * "7"; the same applies to preloadForceSpec.
     */
    private double ultrasonicRange;
    private double preloadForceSpec;

    public UnitMode getUnitMode() {
        return unitMode;
    }

    public void setUnitMode(UnitMode unitMode) {
        this.unitMode = unitMode;
    }

    public SendingMode getSendingMode() {
        return sendingMode;
    }

    public void setSendingMode(SendingMode sendingMode) {
        this.sendingMode = sendingMode;
    }

    public MessageFormat getMessageFormat() {
        return messageFormat;
    }

    public void setMessageFormat(MessageFormat messageFormat) {
        this.messageFormat = messageFormat;
    }

    public GripperMode getGripperMode() {
        return gripperMode;
    }

    public void setGripperMode(GripperMode gripperMode) {
        this.gripperMode = gripperMode;
    }

    public PadPosition getPadPosition() {
        return padPosition;
    }

    public void setPadPosition(PadPosition padPosition) {
        this.padPosition = padPosition;
    }

    /**
     * Not backed by a field and has no setter: the save-SD-card slot of the frame always receives
     * 0.
     */
    public int getSaveSDCard() {
        return 0;
    }

    public double getUltrasonicRange() {
        return ultrasonicRange;
    }

    public void setUltrasonicRange(double ultrasonicRange) {
        this.ultrasonicRange = ultrasonicRange;
    }

    public double getPreloadForceSpec() {
        return preloadForceSpec;
    }

    public void setPreloadForceSpec(double preloadForceSpec) {
        this.preloadForceSpec = preloadForceSpec;
    }

}

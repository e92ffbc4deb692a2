/*
 * Holds the readings parsed from a gripper frame by GeckoGripperMessageUtils.parseOutMessage.
 * Every field starts at -1 and keeps it until its setter runs. The parsers shown set all nine
 * fields, so a -1 seen afterwards came from the frame itself.
 */
package com.qualelio.geckogripper.client.message;

public class GeckoGripperOutMessage {

    private int preloadDigital = -1;
    private int partPresence = -1;
    private int wear = -1;
    private int errorDigital = -1;
    private int errorAnalog = -1;
    /**
     * The three force and range readings are parsed with Double.parseDouble, so their decimals are
     * kept; the other fields are parsed as integers.
     */
    private double preloadForce = -1;
    private double preloadForceDeriv = -1;
    private double ultrasonicRangeSensor = -1;
    private int actionComplete = -1;

    public int getPreloadDigital() {
        return preloadDigital;
    }

    public void setPreloadDigital(int preloadDigital) {
        this.preloadDigital = preloadDigital;
    }

    public int getPartPresence() {
        return partPresence;
    }

    public void setPartPresence(int partPresence) {
        this.partPresence = partPresence;
    }

    public int getWear() {
        return wear;
    }

    public void setWear(int wear) {
        this.wear = wear;
    }

    public int getErrorDigital() {
        return errorDigital;
    }

    public void setErrorDigital(int errorDigital) {
        this.errorDigital = errorDigital;
    }

    public int getErrorAnalog() {
        return errorAnalog;
    }

    public void setErrorAnalog(int errorAnalog) {
        this.errorAnalog = errorAnalog;
    }

    public double getPreloadForce() {
        return preloadForce;
    }

    public void setPreloadForce(double preloadForce) {
        this.preloadForce = preloadForce;
    }

    public double getPreloadForceDeriv() {
        return preloadForceDeriv;
    }

    public void setPreloadForceDeriv(double preloadForceDeriv) {
        this.preloadForceDeriv = preloadForceDeriv;
    }

    public double getUltrasonicRangeSensor() {
        return ultrasonicRangeSensor;
    }

    public void setUltrasonicRangeSensor(double ultrasonicRangeSensor) {
        this.ultrasonicRangeSensor = ultrasonicRangeSensor;
    }

    /**
     * Overload that widens an int to double and stores it in the same field. Java picks it for int
     * arguments and picks the double version for double arguments, so both paths end in the same
     * value.
     */
    public void setUltrasonicRangeSensor(int ultrasonicRangeSensor) {
        this.ultrasonicRangeSensor = ultrasonicRangeSensor;
    }

    public int getActionComplete() {
        return actionComplete;
    }

    public void setActionComplete(int actionComplete) {
        this.actionComplete = actionComplete;
    }

}

/*
 * Program node for a gripper height-detection step. Its getters hand the inherited node logic the
 * labels and screens bound to its HTML ids, and return null for the perform button,
 * point-selection button, point-selected labels and pose, none of which this node has. Force,
 * height and unit mode are read live from the gripper client. Its only script output is a fixed
 * pause, and the stop button ends the running program through the script sender.
 */
package com.qualelio.geckogripper.impl.program.contribution;

import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.LabelComponent;

public class GeckoGripperHeightDetectionProgramNodeContribution extends AbstractGeckoGripperProgramNodeContribution {

    @Div(id = "trainingScreen")
    private DivComponent trainingScreen;

    @Label(id = "geckoGripperLogo")
    private LabelComponent geckoGripperLogo;

    @Label(id = "onRobotLogo")
    private LabelComponent onRobotLogo;

    @Label(id = "connectionState")
    private LabelComponent connectionState;

    @Label(id = "forceState")
    private LabelComponent forceState;
    
    @Label(id = "heightDetectedState")
    private LabelComponent heightDetectedState;

    @Label(id = "partGrippedState")
    private LabelComponent partGrippedState;
    
    @Label(id = "messageLabel")
    private LabelComponent messageLabel;

    @Label(id = "ultrasonicDetectedParamLabel1")
    private LabelComponent ultrasonicDetectedParamLabel1;

    @Label(id = "ultrasonicDetectedParamLabel2")
    private LabelComponent ultrasonicDetectedParamLabel2;

    @Label(id = "ultrasonicDetectedSpeedUnitLabel")
    private LabelComponent ultrasonicDetectedSpeedUnitLabel;

    @Label(id = "ultrasonicDetectedValue")
    private LabelComponent ultrasonicDetectedValue;

    @Div(id = "viewModeScreen")
    private DivComponent viewModeScreen;

    @Label(id = "plot")
    private LabelComponent plot;

    /**
     * The same element id is bound here as a label and below as an input handler, so the field
     * name differs from the id.
     */
    @Label(id = "btnStopViewMode")
    private LabelComponent stopProgramButton;

    public GeckoGripperHeightDetectionProgramNodeContribution(URCapAPI api, DataModel model) {
        super(api, model);
    }

    @Input(id = "btnStopViewMode")
    public void onStopViewModeClick(InputEvent event) {
        // Only the press event is acted on, so other events from the same button do not send a
        // second terminate request.
        if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
            scriptSender.terminateProgram();
        }
    }

    @Override
    protected double getForce() {
        return getClient().getForceState();
    }

    @Override
    protected double getUltrasonicRange() {
        return getClient().getHeightDetectionState();
    }

    @Override
    protected PadPosition getPadPosition() {
        // This node has no pad position, so any caller that asks for one gets a runtime exception
        // instead of a value.
        throw new GeckoGripperRuntimeException("Pad position is not allowed on this node.");
    }

    @Override
    protected UnitMode getUnitModeFrom() {
        // The unit mode comes from the connected gripper client, while convertModel takes it from
        // the installation.
        return getClient().getUnitMode();
    }

    @Override
    protected void setLabels() {
        ultrasonicDetectedParamLabel1.setText(PropertiesHolder.getMessage("height.detected.1.label"));
        ultrasonicDetectedParamLabel2.setText(PropertiesHolder.getMessage("height.detected.2.label"));
    }

    @Override
    protected void setInputs() {
        // Conversion runs before the unit label is written, so the label is chosen after any
        // change to the stored unit mode.
        if (isUnitModeChanged()) {
            convertModel();
        }
        ultrasonicDetectedSpeedUnitLabel.setText(defaultValuesHolder.getUltrasonicRangeUnit(getUnitMode()).getLabelText());
    }

    @Override
    protected void convertModel() {
        // Only the unit mode key is written: this node stores no measured values that would need
        // converting between units.
        model.set(UNIT_MODE_KEY, getInstallation().getUnitMode().getValue());
    }

    @Override
    protected DivComponent getTrainingScreenComponent() {
        return trainingScreen;
    }

    @Override
    protected DivComponent getViewModeScreenComponent() {
        return viewModeScreen;
    }

    @Override
    protected LabelComponent getGeckoGripperLogoComponent() {
        return geckoGripperLogo;
    }

    @Override
    protected LabelComponent getOnRobotLogoComponent() {
        return onRobotLogo;
    }

    @Override
    protected LabelComponent getConnectionStateLabelComponent() {
        return connectionState;
    }

    @Override
    protected LabelComponent getUltrasonicHeightDetectedLabelComponent() {
        return ultrasonicDetectedValue;
    }

    @Override
    protected LabelComponent getForceStateLabelComponent() {
        return forceState;
    }

    @Override
    protected LabelComponent getHeightDetectedStateLabelComponent() {
        return heightDetectedState;
    }

    @Override
    protected LabelComponent getPartGrippedStateLabelComponent() {
        return partGrippedState;
    }

    @Override
    protected LabelComponent getMessageLabelComponent() {
        return messageLabel;
    }

    @Override
    protected LabelComponent getPlot() {
        return plot;
    }

    @Override
    protected LabelComponent getStopButtonComponent() {
        return stopProgramButton;
    }

    /**
     * Null tells callers this node has no perform button; code using these getters must handle
     * null.
     */
    @Override
    protected LabelComponent getPerformButtonComponent() {
        return null;
    }

    /**
     * No point is taught on this node, so the point-selection button, its two labels and the pose
     * getter all return null.
     */
    @Override
    protected LabelComponent getSelectPointButtonComponent() {
        return null;
    }

    @Override
    protected void generateNodeScript(ScriptWriter writer) {
        // The configured wait value is concatenated unchanged into the sleep call, so the property
        // must hold text that is valid as a script argument.
        writer.appendLine("sleep(" + PropertiesHolder.getDefaultValue("height.detection.wait") + ")");
    }

    @Override
    protected LabelComponent getPointSelectedLabel2() {
        return null;
    }

    @Override
    protected LabelComponent getPointSelectedLabel1() {
        return null;
    }

    @Override
    protected Pose getPoint() {
        return null;
    }

    public String getTitle() {
        final String title = PropertiesHolder.getMessage("hd.node.title");
        // If the message bundle has no entry for the key, the fixed English title is used.
        return title != null ? title : "Gecko Gripper - Height Detection";
    }
    
    public boolean isDefined() {
        // Whether the node is defined depends only on the installation, not on anything stored in
        // this node's model.
        return getInstallation().isDefined();
    }
}

/*
 * Backs a pick program node: the framework injects the UI fields by element id, and the handlers
 * store preload force, pick speed, a taught pick pose and a travel-in-Z flag in the DataModel. The
 * base class calls the overridden hooks (images, labels, inputs, component getters) to render the
 * node. The Z flag decides which model key holds the pick speed, which unit formats it, and
 * whether a pick point is needed at all. generateNodeScript emits robot script that sends a
 * gripper state message and then moves the robot in a background thread until the measured gripper
 * force exceeds the preload force. The node is defined only when the installation is defined and
 * either Z travel is on or a pick pose is stored.
 */
package com.qualelio.geckogripper.impl.program.contribution;

import com.qualelio.geckogripper.client.message.GeckoGripperMessageUtils;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.enums.MessageFormat;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.SendingMode;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.qualelio.geckogripper.util.properties.PropertyUnit;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.RobotPositionCallback;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.jointposition.JointPositions;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.image.BufferedImage;
import java.io.IOException;

public class GeckoGripperPickProgramNodeContribution extends AbstractGeckoGripperProgramNodeContribution {

	/**
	 * Key of the taught pick Pose; it has no value until the user confirms a position, so getPoint
	 * returns null before that.
	 */
	private static final String PICK_POINT_KEY = "pickPoint";

	public static final String PRELOAD_FORCE_KEY = "preloadForce";

	/**
	 * Speed key used while Z travel is off; Z_PICK_SPEED_KEY is used while it is on, so toggling
	 * the flag keeps both speeds and never overwrites one with the other.
	 */
	public static final String PICK_SPEED_KEY = "pickSpeed";

	public static final String Z_PICK_SPEED_KEY = "zPickSpeed";

	/**
	 * Key of the Z-travel flag; when it is unset, the default comes from the property
	 * default.travel.in.z.direction.selected.
	 */
	private static final String TRAVEL_IN_Z_DIRECTION = "travelZ";

	/**
	 * Each annotated field is bound by the framework to the UI element whose id matches, and the
	 * base class reaches most of them through the component getters below.
	 */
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

	@Label(id = "preloadForceParamLabel1")
	private LabelComponent preloadForceParamLabel1;

	@Label(id = "preloadForceParamLabel2")
	private LabelComponent preloadForceParamLabel2;

	@Label(id = "preloadForceUnitLabel")
	private LabelComponent preloadForceUnitLabel;

	@Label(id = "preloadForceMinus")
	private LabelComponent preloadForceMinus;

	@Input(id = "preloadForceInput")
	private InputTextField preloadForceInput;

	@Label(id = "preloadForcePlus")
	private LabelComponent preloadForcePlus;

	@Div(id = "pickPointDiv")
	private DivComponent pickPointDiv;

	@Label(id = "pickPointParamLabel1")
	private LabelComponent pickPointParamLabel1;

	@Label(id = "pickPointParamLabel2")
	private LabelComponent pickPointParamLabel2;

	@Label(id = "pickPointSelectedLabel1")
	private LabelComponent pickPointSelectedLabel1;

	@Label(id = "pickPointSelectedLabel2")
	private LabelComponent pickPointSelectedLabel2;

	/**
	 * A label that acts as the point-selection button; getSelectPointButtonComponent hands it to
	 * the base class, and clicks reach onPickPointInputClick by its id.
	 */
	@Label(id = "pickPointInput")
	private LabelComponent pickPointInput;

	@Label(id = "pickSpeedParamLabel1")
	private LabelComponent pickSpeedParamLabel1;

	@Label(id = "pickSpeedParamLabel2")
	private LabelComponent pickSpeedParamLabel2;

	@Label(id = "pickSpeedUnitLabel")
	private LabelComponent pickSpeedUnitLabel;

	@Label(id = "pickSpeedMinus")
	private LabelComponent pickSpeedMinus;

	@Input(id = "pickSpeedInput")
	private InputTextField pickSpeedInput;

	@Label(id = "pickSpeedPlus")
	private LabelComponent pickSpeedPlus;

	@Input(id = "travelInZDirectionCheckbox")
	private InputCheckBox travelInZDirectionCheckbox;

	@Label(id = "travelInZDirectionLabel1")
	private LabelComponent travelInZDirectionLabel1;

	@Label(id = "travelInZDirectionLabel2")
	private LabelComponent travelInZDirectionLabel2;

	@Label(id = "travelInZDirectionLabel3")
	private LabelComponent travelInZDirectionLabel3;

	@Label(id = "performButton")
	private LabelComponent performButton;

	@Div(id = "viewModeScreen")
	private DivComponent viewModeScreen;

	@Label(id = "plot")
	private LabelComponent plot;

	/**
	 * The field name differs from its id; onStopViewModeClick is bound by the id btnStopViewMode.
	 */
	@Label(id = "btnStopViewMode")
	private LabelComponent stopProgramButton;

	public GeckoGripperPickProgramNodeContribution(URCapAPI api, DataModel model) {
		super(api, model);
	}

	@Input(id = "preloadForceInput")
	public void onPreloadForceValueInput(InputEvent event) {
		// Only ON_CHANGE is validated, against the force unit of the node's current unit mode;
		// other event types are ignored.
		if (InputEvent.EventType.ON_CHANGE == event.getEventType()) {
			validateInput(preloadForceInput, defaultValuesHolder.getPreloadForceUnit(getUnitMode()));
		}
	}

	@Input(id = "preloadForceMinus")
	public void onPreloadForceMinusTouch(InputEvent event) {
		// The event is passed through, so the base autoChangeInput decides which event types step
		// the value.
		autoChangeInput(preloadForceInput, defaultValuesHolder.getPreloadForceUnit(getUnitMode()), event, DECREASE);
	}

	@Input(id = "preloadForcePlus")
	public void onPreloadForcePlusTouch(InputEvent event) {
		autoChangeInput(preloadForceInput, defaultValuesHolder.getPreloadForceUnit(getUnitMode()), event, INCREASE);
	}

	@Input(id = "pickPointInput")
	public void onPickPointInputClick(InputEvent event) {
		// Opens the robot position dialog only on press. Only onOk is overridden, so cancelling
		// leaves the stored point unchanged, and the joint positions are discarded.
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			api.getUserInteraction().getUserDefinedRobotPosition(new RobotPositionCallback() {
				@Override
				public void onOk(Pose position, JointPositions jointPositions) {
					model.set(PICK_POINT_KEY, position);
					showPickPointIfEnabled();
				}
			});
		}
	}

	@Input(id = "pickSpeedInput")
	public void onPickSpeedValueInput(InputEvent event) {
		if (InputEvent.EventType.ON_CHANGE == event.getEventType()) {
			// getSpeedUnit depends on the Z flag, so the same text field is checked against
			// different limits in each mode.
			validateInput(pickSpeedInput, getSpeedUnit());
		}
	}

	@Input(id = "pickSpeedMinus")
	public void onPickSpeedMinusTouch(InputEvent event) {
		autoChangeInput(pickSpeedInput, getSpeedUnit(), event, DECREASE);
	}

	@Input(id = "pickSpeedPlus")
	public void onPickSpeedPlusTouch(InputEvent event) {
		autoChangeInput(pickSpeedInput, getSpeedUnit(), event, INCREASE);
	}

	@Input(id = "travelInZDirectionCheckbox")
	public void onTravelInZDirectionCheckboxClick(InputEvent event) {
		if (InputEvent.EventType.ON_CHANGE == event.getEventType()) {
			// The flag is stored first so that the next two lines read the new mode. For example,
			// switching Z travel on shows the zPickSpeed value and the Z speed unit label in place
			// of the normal ones.
			model.set(TRAVEL_IN_Z_DIRECTION, travelInZDirectionCheckbox.isSelected());
			pickSpeedInput.setText(getSpeedUnit().formatValue(getPickSpeed()));
			pickSpeedUnitLabel.setText(getSpeedUnit().getLabelText());
			showPickPointIfEnabled();
		}
	}

	@Input(id = "performButton")
	public void onPerformActionClick(InputEvent event) {
		handlePerformClick(event);
	}

	@Input(id = "btnStopViewMode")
	public void onStopViewModeClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			// Acts on press only and ends the running program through the base scriptSender.
			scriptSender.terminateProgram();
		}
	}

	private PropertyUnit getSpeedUnit() {
		return getTravelInZDirection() ? defaultValuesHolder.getZPickSpeedUnit()
				: defaultValuesHolder.getPickSpeedUnit();
	}

	private double getPickSpeed() {
		// If the key for the current mode is unset, the fallback is the default of the unit for
		// that same mode.
		return getTravelInZDirection() ? model.get(Z_PICK_SPEED_KEY, getDefaultPickSpeed())
				: model.get(PICK_SPEED_KEY, getDefaultPickSpeed());
	}

	private boolean getTravelInZDirection() {
		return model.get(TRAVEL_IN_Z_DIRECTION,
				PropertiesHolder.getDefaultValueBoolean("default.travel.in.z.direction.selected"));
	}

	private double getDefaultUltrasonicRange(UnitMode unitMode) {
		return defaultValuesHolder.getUltrasonicRangeUnit(unitMode).getDefaultValue();
	}

	private double getDefaultForce(UnitMode unitMode) {
		return defaultValuesHolder.getPreloadForceUnit(unitMode).getDefaultValue();
	}

	private double getDefaultPickSpeed() {
		return getSpeedUnit().getDefaultValue();
	}

	/**
	 * With Z travel on, no pose is needed, so the selected-point labels are cleared and the point
	 * area is disabled. Otherwise the area is enabled and the base displayPosition fills the
	 * labels. The isEnabled checks skip redundant setEnabled calls.
	 */
	private void showPickPointIfEnabled() {
		if (getTravelInZDirection()) {
			pickPointSelectedLabel1.setText("");
			pickPointSelectedLabel2.setText("");
			if (pickPointDiv.isEnabled()) {
				pickPointDiv.setEnabled(false);
			}
		} else {
			if (!pickPointDiv.isEnabled()) {
				pickPointDiv.setEnabled(true);
			}
			displayPosition();
		}
	}

	@Override
	protected double getForce() {
		return model.get(PRELOAD_FORCE_KEY, getDefaultForce(getUnitMode()));
	}

	@Override
	protected double getUltrasonicRange() {
		// The live height comes from the client, and -1 means no reading is available, so the
		// node-mode default is used. Any other reading is converted from the client's unit mode to
		// the node's when the two differ.
		double ultrasonicRange = getClient().getHeightDetectionState();
		if (ultrasonicRange == -1) {
			return getDefaultUltrasonicRange(getUnitMode());
		} else {
			UnitMode from = getClient().getUnitMode();
			UnitMode to = getUnitMode();
			if (!from.equals(to)) {
				ultrasonicRange = defaultValuesHolder.convertUltrasonicRange(from, to, ultrasonicRange);
			}
			return ultrasonicRange;
		}
	}

	@Override
	protected PadPosition getPadPosition() {
		// A pick always requests the engaged pad position.
		return PadPosition.ENGAGE;
	}

	@Override
	protected UnitMode getUnitModeFrom() {
		return getUnitMode();
	}

	@Override
	protected Pose getPoint() {
		return model.get(PICK_POINT_KEY, (Pose) null);
	}

	@Override
	protected void setImages() {
		// The base images are set first. An IOException is rethrown unchecked, so a missing image
		// aborts UI setup.
		super.setImages();
		try {
			final BufferedImage minusImage = getImage(IMG_MINUS);
			final BufferedImage plusImage = getImage(IMG_PLUS);
			preloadForcePlus.setImage(plusImage);
			pickSpeedPlus.setImage(plusImage);
			preloadForceMinus.setImage(minusImage);
			pickSpeedMinus.setImage(minusImage);
		} catch (IOException e) {
			throw new GeckoGripperRuntimeException("Can't load an image", e);
		}
	}

	@Override
	protected void setLabels() {
		preloadForceParamLabel1.setText(PropertiesHolder.getMessage("preload.force.param.label.1"));
		pickPointParamLabel1.setText(PropertiesHolder.getMessage("pick.point.1.label"));
		pickSpeedParamLabel1.setText(PropertiesHolder.getMessage("pick.speed.param.label.1"));
		preloadForceParamLabel2.setText(PropertiesHolder.getMessage("preload.force.param.label.2"));
		pickPointParamLabel2.setText(PropertiesHolder.getMessage("pick.point.2.label"));
		pickSpeedParamLabel2.setText(PropertiesHolder.getMessage("pick.speed.param.label.2"));
		travelInZDirectionLabel1.setText(PropertiesHolder.getMessage("exit.command.checkbox.label.1"));
		travelInZDirectionLabel2.setText(PropertiesHolder.getMessage("exit.command.checkbox.label.2"));
		travelInZDirectionLabel3.setText(PropertiesHolder.getMessage("exit.command.checkbox.label.3"));
		// The checkbox is synced from the model before showPickPointIfEnabled, which reads the
		// same flag to enable or disable the point area.
		travelInZDirectionCheckbox.setSelected(getTravelInZDirection());
		showPickPointIfEnabled();
	}

	@Override
	protected void setInputs() {
		// Conversion runs before formatting, so the force is displayed in the new unit. Only the
		// preload force is converted; the speeds are shown as stored.
		if (isUnitModeChanged()) {
			convertModel();
		}
		preloadForceInput.setText(defaultValuesHolder.getPreloadForceUnit(getUnitMode()).formatValue(getForce()));
		preloadForceUnitLabel.setText(defaultValuesHolder.getPreloadForceUnit(getUnitMode()).getLabelText());
		pickSpeedInput.setText(getSpeedUnit().formatValue(getPickSpeed()));
		pickSpeedUnitLabel.setText(getSpeedUnit().getLabelText());
	}

	@Override
	protected void convertModel() {
		// from is the node's stored unit mode and to is the installation's mode. UNIT_MODE_KEY is
		// written last, so getForce's fallback default is still taken in the old mode when the
		// value is converted.
		UnitMode from = getUnitMode();
		UnitMode to = getInstallation().getUnitMode();
		model.set(PRELOAD_FORCE_KEY, defaultValuesHolder.convertPreloadForce(from, to, getForce()));
		model.set(UNIT_MODE_KEY, to.getValue());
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
	protected LabelComponent getPerformButtonComponent() {
		return performButton;
	}

	@Override
	protected LabelComponent getSelectPointButtonComponent() {
		return pickPointInput;
	}

	@Override
	protected LabelComponent getPlot() {
		return plot;
	}

	@Override
	protected LabelComponent getStopButtonComponent() {
		return stopProgramButton;
	}

	@Override
	protected LabelComponent getUltrasonicHeightDetectedLabelComponent() {
		// This node binds no component for the ultrasonic height label, so null is returned.
		return null;
	}

	@Override
	protected void generateNodeScript(ScriptWriter writer) {
		// Builds a short-format gripper-in message with sending mode ON. The generated script
		// sends it over the socket named gecko_gripper_script_socket and stores the send result in
		// gecko_gripper_connected.
		String message = GeckoGripperMessageUtils
				.constructGripperStateMessage(buildGripperInMessage(SendingMode.ON, MessageFormat.SHORT));
		writer.appendLine("gecko_gripper_connected = socket_send_string(\"" + message + "\", "
				+ "\"gecko_gripper_script_socket\")");
		writer.appendLine("sleep(" + PropertiesHolder.getDefaultValue("pick.wait.before.move") + ")");
		// The stored speed is divided by 1000 for the script, for example 50 becomes 0.05.
		writer.appendLine("gecko_pick_speed = " + getPickSpeed() / 1000);
		// Destination poses are computed only in Z mode with pick.moving.mode not 0. Mode 1 uses a
		// fixed Z; any other non-zero mode searches upward along Z for the safety limit.
		if (getTravelInZDirection()
				&& PropertiesHolder.getDefaultValueInteger("pick.moving.mode") != 0) {
			writer.appendLine("gecko_pick_pose_actual = get_actual_tcp_pose()");
			// The destination keeps the current x, y and rotation (indices 0, 1, 3, 4, 5); only
			// index 2, Z, is replaced.
			writer.appendLine("gecko_pick_x_pose_dest = gecko_pick_pose_actual[0]");
			writer.appendLine("gecko_pick_y_pose_dest = gecko_pick_pose_actual[1]");
			writer.appendLine("gecko_pick_ax_pose_dest = gecko_pick_pose_actual[3]");
			writer.appendLine("gecko_pick_ay_pose_dest = gecko_pick_pose_actual[4]");
			writer.appendLine("gecko_pick_az_pose_dest = gecko_pick_pose_actual[5]");
			if (PropertiesHolder.getDefaultValueInteger("pick.moving.mode") == 1) {
				// Integer division by 1000.0 gives a fractional Z, for example a limit of 150
				// becomes 0.15.
				writer.appendLine("gecko_pick_z_pose_dest = "
						+ PropertiesHolder.getDefaultValueInteger("pick.z.down.limit") / 1000.0);
				writer.appendLine(
						"gecko_pick_pose_dest = p[gecko_pick_x_pose_dest,gecko_pick_y_pose_dest,"
								+ "gecko_pick_z_pose_dest,gecko_pick_ax_pose_dest,gecko_pick_ay_pose_dest,"
								+ "gecko_pick_az_pose_dest]");
			} else {
				writer.appendLine("gecko_pick_z_pose_dest = gecko_pick_pose_actual[2]");
				writer.appendLine(
						"gecko_pick_pose_dest = p[gecko_pick_x_pose_dest,gecko_pick_y_pose_dest,gecko_pick_z_pose_dest,"
								+ "gecko_pick_ax_pose_dest,gecko_pick_ay_pose_dest,gecko_pick_az_pose_dest]");
				// The loop adds one step to Z while the pose stays within the safety limits, so it
				// ends one step outside them. The line after the loop subtracts one step to return
				// to the last pose that was inside.
				writer.appendLine("while (is_within_safety_limits(gecko_pick_pose_dest)):");
				writer.appendLine("     gecko_pick_pose_dest = pose_add(gecko_pick_pose_dest,p[0,0,"
						+ PropertiesHolder.getDefaultValue("pick.step.size.value") + ",0,0,0])");
				writer.appendLine("end");
				writer.appendLine("gecko_pick_pose_dest = pose_add(gecko_pick_pose_dest,p[0,0,"
						+ PropertiesHolder.getDefaultValue("pick.step.size.value") + " * -1,0,0,0])");
			}
		}
		if (getTravelInZDirection()) {
			// The movement thread starts only if the force is not already above the preload force.
			// The main loop then syncs until the force exceeds it and kills the thread, so contact
			// force alone ends the Z travel.
			writer.appendLine("if (gecko_force <= " + getForce() + "):");
			writer.appendLine("     gecko_pick_moving_thread = run geckoPickTravelInZDirectionThread()");
			writer.appendLine("     while(gecko_force <= " + getForce() + "):");
			writer.appendLine("         sync()");
			writer.appendLine("     end");
			writer.appendLine("     kill gecko_pick_moving_thread");
			writer.appendLine("end");
			writer.appendLine("sleep(" + PropertiesHolder.getDefaultValue("pick.zdown.wait.after.complete") + ")");
		} else {
			// Relies on isDefined: with Z travel off, the node is defined only with a stored
			// point, so getPoint is non-null here.
			writer.appendLine("gecko_pick_pose_dest = " + getPoint().toString());
			// The flag is reset before each pick because the wait loop below ends once it becomes
			// True.
			writer.appendLine("gecko_pick_additional_sleep_done = False");
			writer.appendLine("if (gecko_force <= " + getForce() + "):");
			writer.appendLine("     gecko_pick_moving_thread = run geckoPickMoveToWayPointThread()");
			writer.appendLine("     gecko_pick_pose_actual = get_actual_tcp_pose()");
			// Stops either when the force exceeds the preload force or when the TCP is within
			// pick.waypoint.reached.distance of the pick point, as it seldom lands on it exactly.
			writer.appendLine("     while(gecko_force <= " + getForce() + " and "
					+ "pose_dist(gecko_pick_pose_actual, " + getPoint().toString() + ") > "
					+ PropertiesHolder.getDefaultValue("pick.waypoint.reached.distance") + "):");
			writer.appendLine("         sync()");
			writer.appendLine("         gecko_pick_pose_actual = get_actual_tcp_pose()");
			writer.appendLine("     end");
			writer.appendLine("     kill gecko_pick_moving_thread");
			// When the TCP ended within the reach distance of the point, a sleeping thread runs.
			// The loop then waits until either the force exceeds the preload force or
			// gecko_pick_additional_sleep_done becomes True.
			writer.appendLine("     if (pose_dist(gecko_pick_pose_actual, " + getPoint().toString() + ") <= "
					+ PropertiesHolder.getDefaultValue("pick.waypoint.reached.distance") + "):");
			writer.appendLine("         gecko_pick_sleeping_thread = run geckoPickSleepingThread()");
			writer.appendLine("         while(gecko_force <= " + getForce() + " and "
					+ "gecko_pick_additional_sleep_done == False):");
			writer.appendLine("             sync()");
			writer.appendLine("         end");
			writer.appendLine("         kill gecko_pick_sleeping_thread");
			writer.appendLine("     end");
			writer.appendLine("end");
			writer.appendLine("sleep(" + PropertiesHolder.getDefaultValue("pick.waypoint.wait.after.complete") + ")");
		}
	}

	@Override
	protected LabelComponent getPointSelectedLabel2() {
		return pickPointSelectedLabel2;
	}

	@Override
	protected LabelComponent getPointSelectedLabel1() {
		return pickPointSelectedLabel1;
	}

	@Override
	public String getTitle() {
		// Falls back to a fixed title when the message key has no entry.
		String title = PropertiesHolder.getMessage("pick.node.title");
		return title != null ? title : "Gecko Gripper - Pick";
	}

	@Override
	public boolean isDefined() {
		// An undefined installation makes the node undefined in either mode. With Z travel on, no
		// pick point is required; otherwise a stored pose is required.
		if (!getInstallation().isDefined()) {
			return false;
		}
		if (getTravelInZDirection()) {
			return true;
		}
		return getPoint() != null;
	}
}

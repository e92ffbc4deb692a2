/*
 * Backs the Place node of a gecko gripper program: it binds the node's screen widgets, keeps the
 * taught place pose, the place speed and a smooth-placement flag in the node's data model, and
 * turns them into robot script. Button and input handlers write to the model and refresh the view,
 * and the inherited base class calls the overridden hooks to reach this node's components and live
 * gripper readings. At script time, generateNodeScript reads the model and property defaults and,
 * when smooth placement is on, picks one of three ways to time the disengage message sent over the
 * gripper socket against the approach moves.
 */
package com.qualelio.geckogripper.impl.program.contribution;

import com.qualelio.geckogripper.client.message.GeckoGripperMessageUtils;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.util.enums.MessageFormat;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.SendingMode;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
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

import java.io.IOException;

public class GeckoGripperPlaceProgramNodeContribution extends AbstractGeckoGripperProgramNodeContribution {

	/**
	 * Data-model keys: the place point is stored as a Pose and the smooth-placement flag as a
	 * boolean.
	 */
	public static final String PLACE_SPEED_KEY = "placeSpeed";
	private static final String PLACE_POINT_KEY = "placePoint";
	private static final String SMOOTH_PLACEMENT = "smoothPlacement";

	/**
	 * Each annotated field below is bound by its id to an element of the node's view.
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

	@Label(id = "placePointParamLabel1")
	private LabelComponent placePointParamLabel1;

	@Label(id = "placePointParamLabel2")
	private LabelComponent placePointParamLabel2;

	@Label(id = "placePointSelectedLabel1")
	private LabelComponent placePointSelectedLabel1;

	@Label(id = "placePointSelectedLabel2")
	private LabelComponent placePointSelectedLabel2;

	@Label(id = "placePointInput")
	private LabelComponent placePointInput;

	@Label(id = "placeSpeedParamLabel1")
	private LabelComponent placeSpeedParamLabel1;

	@Label(id = "placeSpeedParamLabel2")
	private LabelComponent placeSpeedParamLabel2;

	@Label(id = "placeSpeedUnitLabel")
	private LabelComponent placeSpeedUnitLabel;

	@Label(id = "placeSpeedMinus")
	private LabelComponent placeSpeedMinus;

	@Input(id = "placeSpeedInput")
	private InputTextField placeSpeedInput;

	@Label(id = "placeSpeedPlus")
	private LabelComponent placeSpeedPlus;

	@Input(id = "smoothPlacementCheckbox")
	private InputCheckBox smoothPlacementCheckbox;

	@Label(id = "smoothPlacementLabel1")
	private LabelComponent smoothPlacementLabel1;

	@Label(id = "smoothPlacementLabel2")
	private LabelComponent smoothPlacementLabel2;

	@Label(id = "performButton")
	private LabelComponent performButton;

	@Div(id = "viewModeScreen")
	private DivComponent viewModeScreen;

	@Label(id = "plot")
	private LabelComponent plot;

	@Label(id = "btnStopViewMode")
	private LabelComponent stopProgramButton;

	public GeckoGripperPlaceProgramNodeContribution(URCapAPI api, DataModel model) {
		super(api, model);
	}

	/**
	 * Opens the robot position dialog on press; only confirmation is handled, so the stored point
	 * changes only when the user presses OK, and the view is then redrawn from the model.
	 */
	@Input(id = "placePointInput")
	public void onPlacePointInputClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			api.getUserInteraction().getUserDefinedRobotPosition(new RobotPositionCallback() {
				@Override
				public void onOk(Pose pose, JointPositions jointPositions) {
					model.set(PLACE_POINT_KEY, pose);
					displayPosition();
				}
			});
		}
	}

	/**
	 * Validation and the plus/minus steps are delegated to inherited helpers, all using the
	 * configured place-speed unit.
	 */
	@Input(id = "placeSpeedInput")
	public void onPlaceSpeedValueInput(InputEvent event) {
		if (InputEvent.EventType.ON_CHANGE == event.getEventType()) {
			validateInput(placeSpeedInput, defaultValuesHolder.getPlaceSpeedUnit());
		}
	}

	@Input(id = "placeSpeedMinus")
	public void onPlaceSpeedMinusTouch(InputEvent event) {
		autoChangeInput(placeSpeedInput, defaultValuesHolder.getPlaceSpeedUnit(), event, DECREASE);
	}

	@Input(id = "placeSpeedPlus")
	public void onPlaceSpeedPlusTouch(InputEvent event) {
		autoChangeInput(placeSpeedInput, defaultValuesHolder.getPlaceSpeedUnit(), event, INCREASE);
	}

	@Input(id = "smoothPlacementCheckbox")
	public void onSmoothPlacementCheckboxClick(InputEvent event) {
		if (InputEvent.EventType.ON_CHANGE == event.getEventType()) {
			model.set(SMOOTH_PLACEMENT, smoothPlacementCheckbox.isSelected());
		}
	}

	@Input(id = "performButton")
	public void onPerformActionClick(InputEvent event) {
		handlePerformClick(event);
	}

	/**
	 * Lets the user stop the running program from the view-mode screen.
	 */
	@Input(id = "btnStopViewMode")
	public void onStopViewModeClick(InputEvent event) {
		if (event.getEventType() == InputEvent.EventType.ON_PRESSED) {
			this.scriptSender.terminateProgram();
		}
	}

	/**
	 * Returns the stored speed, or the unit's default when none has been saved yet.
	 */
	private double getPlaceSpeed() {
		return model.get(PLACE_SPEED_KEY, getDefaultPlaceSpeed());
	}

	/**
	 * The fallback comes from a properties default, so a new node starts checked or unchecked
	 * according to configuration.
	 */
	private boolean getSmoothPlacement() {
		return model.get(SMOOTH_PLACEMENT,
				PropertiesHolder.getDefaultValueBoolean("default.enable.smooth.placement.selected"));
	}

	private double getDefaultPlaceSpeed() {
		return defaultValuesHolder.getPlaceSpeedUnit().getDefaultValue();
	}

	@Override
	protected double getForce() {
		return getClient().getForceState();
	}

	@Override
	protected double getUltrasonicRange() {
		return getClient().getHeightDetectionState();
	}

	/**
	 * The place node always requests the disengage pad position, unlike a pick node would.
	 */
	@Override
	protected PadPosition getPadPosition() {
		return PadPosition.DISENGAGE;
	}

	@Override
	protected UnitMode getUnitModeFrom() {
		return getClient().getUnitMode();
	}

	/**
	 * Adds the plus/minus icons to the base images; a failed image load becomes an unchecked
	 * exception.
	 */
	@Override
	protected void setImages() {
		super.setImages();
		try {
			placeSpeedPlus.setImage(getImage(IMG_PLUS));
			placeSpeedMinus.setImage(getImage(IMG_MINUS));
		} catch (IOException e) {
			throw new GeckoGripperRuntimeException("Can't load an image", e);
		}
	}

	/**
	 * Fills static texts from the message properties, then syncs the checkbox and the point labels
	 * with the model so a reopened node shows its saved state.
	 */
	@Override
	protected void setLabels() {
		placePointParamLabel1.setText(PropertiesHolder.getMessage("place.point.1.label"));
		placeSpeedParamLabel1.setText(PropertiesHolder.getMessage("place.speed.1.label"));
		placePointParamLabel2.setText(PropertiesHolder.getMessage("place.point.2.label"));
		placeSpeedParamLabel2.setText(PropertiesHolder.getMessage("place.speed.2.label"));
		placeSpeedUnitLabel.setText(PropertiesHolder.getMessage("place.speed.unit.metric.label"));
		smoothPlacementLabel1.setText(PropertiesHolder.getMessage("enable.smooth.placement.label.1"));
		smoothPlacementLabel2.setText(PropertiesHolder.getMessage("enable.smooth.placement.label.2"));
		smoothPlacementCheckbox.setSelected(getSmoothPlacement());
		displayPosition();
	}

	@Override
	protected void setInputs() {
		// The speed is shown formatted by the configured unit, and the unit label is overwritten
		// with that unit's text, replacing the fixed metric text set in setLabels.
		placeSpeedInput.setText(defaultValuesHolder.getPlaceSpeedUnit().formatValue(getPlaceSpeed()));
		placeSpeedUnitLabel.setText(defaultValuesHolder.getPlaceSpeedUnit().getLabelText());
	}

	@Override
	protected void convertModel() {
		// Copies the installation's current unit mode into the model under the shared unit-mode
		// key.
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

	/**
	 * Null until a point has been taught; isDefined relies on this.
	 */
	@Override
	protected Pose getPoint() {
		return model.get(PLACE_POINT_KEY, (Pose) null);
	}

	@Override
	protected LabelComponent getSelectPointButtonComponent() {
		return placePointInput;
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
	 * This node binds no ultrasonic height label, so it returns null.
	 */
	@Override
	protected LabelComponent getUltrasonicHeightDetectedLabelComponent() {
		return null;
	}

	@Override
	protected void generateNodeScript(ScriptWriter writer) {

		// The message is built once and reused by every branch below.
		String message = GeckoGripperMessageUtils
				.constructGripperStateMessage(buildGripperInMessage(SendingMode.ON, MessageFormat.SHORT));
		// The stored speed is divided by 1000 for movel, whose v is in m/s; a stored 50 becomes
		// v=0.05.
		double speed = getPlaceSpeed() / 1000;

		// getPoint() must be non-null here, which isDefined reports; otherwise toString would
		// throw.
		writer.appendLine("gecko_place_pose_spec = " + getPoint().toString());

		if (this.getSmoothPlacement()) {

			// The adjusted pose is the place pose shifted along the base z axis by the configured
			// compensation, so the robot first stops short of (or past) the real place point.
			writer.appendLine("gecko_place_pose_spec_adj = pose_add(gecko_place_pose_spec, p[0, 0, "
					+ PropertiesHolder.getDefaultValue("smooth.placement.height.compensation") + ", 0, 0, 0])");

			// The property chooses the timing strategy: 1 tracks z in a thread, 2 uses the
			// computed move time, anything else moves, sends, then waits a fixed second.
			int disengageSendMode = PropertiesHolder.getDefaultValueInteger("place.disengage.send.mode");
			switch (disengageSendMode) {
			case 1:
				generateScriptSmoothPlacementMode1(writer, message, speed);
				break;
			case 2:
				generateScriptSmoothPlacementMode2(writer, message, speed);
				break;
			default:
				// Fallback: reach the adjusted pose, send the disengage message, pause 1 s, creep
				// to the real pose at 0.05 m/s, then settle 0.5 s.
				writer.appendLine(" movel(gecko_place_pose_spec_adj, a="
						+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=" + speed
						+ ")");

				writer.appendLine(" gecko_gripper_connected = socket_send_string(\"" + message
						+ "\", \"gecko_gripper_script_socket\")");

				writer.appendLine(" sleep(1.0)");

				writer.appendLine(" movel(gecko_place_pose_spec, a="
						+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=0.05)");

				writer.appendLine(" sleep(0.5)");

			}

		} else {

			// Without smooth placement the robot moves straight to the place pose and only then
			// sends the message.
			writer.appendLine("movel(gecko_place_pose_spec, a="
					+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=" + speed + ")");

			writer.appendLine("gecko_gripper_connected = socket_send_string(\"" + message
					+ "\", \"gecko_gripper_script_socket\")");

		}
	}

	/**
	 * Emits script that sends the disengage message while the robot approaches the adjusted pose:
	 * a thread watches the TCP z and fires once the TCP crosses a trigger height that lies speed
	 * metres before the adjusted z, roughly one second of travel at that speed.
	 */
	private void generateScriptSmoothPlacementMode1(ScriptWriter writer, String message, double speed) {
		writer.appendLine("gecko_place_pose_actual = get_actual_tcp_pose()");

		writer.appendLine("gecko_place_pose_actual_z = gecko_place_pose_actual[2]");
		writer.appendLine("gecko_place_pose_spec_adj_z = gecko_place_pose_spec_adj[2]");
		// Stays 0 unless the computed travel time is under one second.
		writer.appendLine("gecko_place_wait_time = 0");
		// Neither branch below assigns it when the TCP already sits at the adjusted z.
		writer.appendLine("gecko_place_traveling_distance = 0");

		// Already at the adjusted height: nothing to track, so send at once.
		writer.appendLine("if (gecko_place_pose_actual_z == gecko_place_pose_spec_adj_z):");
		writer.appendLine("     gecko_gripper_connected = socket_send_string(\"" + message
				+ "\", \"gecko_gripper_script_socket\")");
		writer.appendLine("end");

		// Approaching from below: the trigger sits speed metres under the adjusted z, and the
		// thread loops while the TCP is still at or below it.
		writer.appendLine("if (gecko_place_pose_actual_z < gecko_place_pose_spec_adj_z):");
		// Example: speed 0.05 and adjusted z 0.30 give a trigger at z 0.25, so the distance is
		// 0.05.
		writer.appendLine("     gecko_pose_send_disengage = pose_add(gecko_place_pose_spec_adj, p[0, 0, -" + speed
				+ ", 0, 0, 0])");
		writer.appendLine(
				"     gecko_place_traveling_distance = gecko_place_pose_spec_adj[2] - gecko_pose_send_disengage[2]");
		writer.appendLine("     thread geckoPlacePoseTrackUpThread():");

		generateScriptSendDisengageThread(writer, message, "<=");

		writer.appendLine("     end");
		writer.appendLine("     run geckoPlacePoseTrackUpThread()");
		writer.appendLine("end");

		// Approaching from above: the trigger sits speed metres over the adjusted z, and the loop
		// uses >= instead.
		writer.appendLine("if (gecko_place_pose_actual_z > gecko_place_pose_spec_adj_z):");
		writer.appendLine("     gecko_pose_send_disengage = pose_add(gecko_place_pose_spec_adj, p[0, 0, " + speed
				+ ", 0, 0, 0])");
		writer.appendLine(
				"     gecko_place_traveling_distance = gecko_pose_send_disengage[2] - gecko_place_pose_spec_adj[2]");
		writer.appendLine("     thread geckoPlacePoseTrackDownThread():");

		generateScriptSendDisengageThread(writer, message, ">=");

		writer.appendLine("     end");
		writer.appendLine("     run geckoPlacePoseTrackDownThread()");
		writer.appendLine("end");

		// Makes the distance non-negative before the time is derived from it.
		writer.appendLine("if (gecko_place_traveling_distance < 0):");
		writer.appendLine("     gecko_place_traveling_distance = gecko_place_traveling_distance * -1");
		writer.appendLine("end");

		// With the trigger speed metres away the time is 1, so the wait is 0; in the equal-height
		// case the distance is 0, giving a 1-second wait after the move.
		writer.appendLine("gecko_place_traveling_time = gecko_place_traveling_distance/" + speed);
		writer.appendLine("if (gecko_place_traveling_time < 1):");
		writer.appendLine("     gecko_place_wait_time = 1 - gecko_place_traveling_time");
		writer.appendLine("end");

		writer.appendLine("movel(gecko_place_pose_spec_adj, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=" + speed + ")");
		// The pause keeps about one second between sending and the slow final descent to the real
		// pose.
		writer.appendLine("sleep(gecko_place_wait_time)");
		writer.appendLine("movel(gecko_place_pose_spec, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=0.05)");
		writer.appendLine("sleep(0.5)");
	}

	/**
	 * Writes a thread body that polls the actual TCP pose every configured interval until the z
	 * test with the given operator fails, then sends the message; the operator sets the direction
	 * being watched.
	 */
	private void generateScriptSendDisengageThread(ScriptWriter writer, String message, String operator) {
		writer.appendLine("         gecko_place_pose_actual = get_actual_tcp_pose()");

		writer.appendLine("         while (gecko_place_pose_actual[2] "
				+ operator + " gecko_pose_send_disengage[2]):");
		writer.appendLine("             sleep("
				+ PropertiesHolder.getDefaultValue("place.get.actual.pose.thread.sleep")
				+ ")");
		writer.appendLine("             gecko_place_pose_actual = get_actual_tcp_pose()");

		writer.appendLine("         end");

		writer.appendLine("         gecko_gripper_connected = socket_send_string(\""
				+ message + "\", \"gecko_gripper_script_socket\")");
	}

	/**
	 * Emits script that times the disengage from the straight-line distance to the adjusted pose
	 * rather than tracking z during the move.
	 */
	private void generateScriptSmoothPlacementMode2(ScriptWriter writer, String message, double speed) {
		writer.appendLine("gecko_place_pose_actual = get_actual_tcp_pose()");

		writer.appendLine(
				"gecko_place_moving_distance = pose_dist(gecko_place_pose_actual, gecko_place_pose_spec_adj)");

		// Example: 0.2 m at v=0.05 gives 4 s; 0.03 m gives 0.6 s.
		writer.appendLine("gecko_place_moving_time = gecko_place_moving_distance/" + speed);

		// Short moves send first, then move, then wait out the rest of the second, so 0.6 s of
		// travel is followed by a 0.4 s sleep.
		writer.appendLine("if (gecko_place_moving_time <= 1):");
		writer.appendLine("     gecko_place_wait = 1 - gecko_place_moving_time");

		writer.appendLine("     gecko_gripper_connected = socket_send_string(\"" + message
				+ "\", \"gecko_gripper_script_socket\")");

		writer.appendLine("     movel(gecko_place_pose_spec_adj, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=" + speed + ")");

		writer.appendLine("     sleep(gecko_place_wait)");

		writer.appendLine("     movel(gecko_place_pose_spec, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=0.05)");

		writer.appendLine("     sleep(0.5)");
		writer.appendLine("end");

		// Long moves hand the send to a thread so the move itself is not delayed.
		writer.appendLine("if (gecko_place_moving_time > 1):");

		// Stores the move time minus one second, 3 s in the 4 s example, together with the message
		// in script variables before the thread is started.
		writer.appendLine("     gecko_place_send_dissengage_thread_sleep = gecko_place_moving_time - 1");

		writer.appendLine("     gecko_place_message = \"" + message + "\"");

		// the thread itself is defined outside this node's script
		writer.appendLine("     run geckoPlaceSendDisengageThread()");

		writer.appendLine("     movel(gecko_place_pose_spec_adj, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=" + speed + ")");

		// No wait here, unlike the short branch: the thread runs in parallel while the robot keeps
		// moving.
		writer.appendLine("     movel(gecko_place_pose_spec, a="
				+ PropertiesHolder.getDefaultValue("place.acceleration.value") + ", v=0.05)");
		writer.appendLine("     sleep(0.5)");

		writer.appendLine("end");
	}

	@Override
	protected LabelComponent getPointSelectedLabel2() {
		return placePointSelectedLabel2;
	}

	@Override
	protected LabelComponent getPointSelectedLabel1() {
		return placePointSelectedLabel1;
	}

	/**
	 * Falls back to a fixed title when the properties hold no entry for the node title.
	 */
	@Override
	public String getTitle() {

		final String title = PropertiesHolder.getMessage("place.node.title");
		return title != null ? title : "Gecko Gripper - Place";
	}

	/**
	 * The node counts as defined only once a place point has been taught, matching the non-null
	 * point that generateNodeScript needs.
	 */
	@Override
	public boolean isDefined() {
		return getPoint() != null;
	}
}

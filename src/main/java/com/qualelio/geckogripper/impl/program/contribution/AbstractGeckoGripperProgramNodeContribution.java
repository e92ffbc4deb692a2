/*
 * Base class for gripper program nodes on the robot pendant. Subclasses supply the input values
 * and UI components through the abstract getters, and this class handles the shared work:
 * unit-mode memory, connection icons, live state labels, the force plot, hold-to-repeat steppers,
 * the one-off perform action and the URScript wrapper. openView saves the unit mode on first use,
 * connects if needed and schedules three timer tasks: a 1000 ms screen switch, connection tracking
 * and a 100 ms label refresh. Each task hands its work to the AWT event queue. Client, unit mode
 * and connection-message flags are read from the installation node on every call rather than
 * cached here.
 */
package com.qualelio.geckogripper.impl.program.contribution;

import com.qualelio.geckogripper.client.GeckoGripperClient;
import com.qualelio.geckogripper.client.message.GeckoGripperInMessage;
import com.qualelio.geckogripper.client.message.GeckoGripperMessageUtils;
import com.qualelio.geckogripper.client.message.GeckoGripperOutMessage;
import com.qualelio.geckogripper.exception.GeckoGripperException;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.impl.AbstractGeckoGripperNodeContribution;
import com.qualelio.geckogripper.impl.installation.GeckoGripperInstallationNodeContribution;
import com.qualelio.geckogripper.util.Plotter;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.qualelio.geckogripper.util.enums.GripperMode;
import com.qualelio.geckogripper.util.enums.LoadingState;
import com.qualelio.geckogripper.util.enums.MessageFormat;
import com.qualelio.geckogripper.util.enums.OperationResult;
import com.qualelio.geckogripper.util.enums.PadPosition;
import com.qualelio.geckogripper.util.enums.SendingMode;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.qualelio.geckogripper.util.properties.PropertyUnit;
import com.qualelio.geckogripper.util.robot.RobotScriptSender;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.Length;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.TimerTask;

public abstract class AbstractGeckoGripperProgramNodeContribution
        extends AbstractGeckoGripperNodeContribution
        implements ProgramNodeContribution {
    protected static final String IMG_PLUS = "plus.png";
    protected static final String IMG_MINUS = "minus.png";
    /**
     * Model key holding the unit mode captured on the first openView. getUnitMode falls back to it
     * when UNIT_MODE_KEY is unset.
     */
    private static final String SAVED_UNIT_MODE_KEY = "unitModeSaved";
    protected static final String UNIT_MODE_KEY = "unitMode";
    /**
     * Values for the increase flag of autoChangeInput: true steps up toward max, false steps down
     * toward min.
     */
    protected static final boolean INCREASE = true;
    protected static final boolean DECREASE = false;
    /**
     * The first run of every scheduled task is immediate. The program-mode task then repeats each
     * 1000 ms.
     */
    private static final int DEFAULT_TASK_DELAY = 0;
    private static final int DEFAULT_TASK_PERIOD = 1000;
    /**
     * Value the client reports when a reading is unavailable. It is compared against double
     * readings (force, height) and the int part-gripped state alike.
     */
    private static final int NA_PARAM_STATE = -1;
    private static final String NA = "N/A";
    protected RobotScriptSender scriptSender;
    private BufferedImage connectedIcon;
    private BufferedImage connectingIcon;
    private BufferedImage disconnectedIcon;
    /**
     * Task started by the latest press, kept so the matching release can cancel it.
     */
    private TimerTask inputChangeTask;
    /**
     * Status readings show at most one decimal and drop trailing zeros, e.g. 12.34 gives "12.3"
     * and 5.0 gives "5".
     */
    private DecimalFormat paramsFormat;
    /**
     * Positions are shown in millimetres with up to three decimals, rotations in radians with up
     * to two.
     */
    private DecimalFormat positionFormat;
    private DecimalFormat rotationFormat;
    /**
     * Per-instance flag, so only the first openView of this node writes SAVED_UNIT_MODE_KEY.
     */
    private boolean firstAccess = true;

    /**
     * Icons load in the constructor, so a missing image makes construction itself fail with a
     * runtime exception.
     */
    public AbstractGeckoGripperProgramNodeContribution(URCapAPI api, DataModel model) {
        super(api, model);
        scriptSender = new RobotScriptSender();
        paramsFormat = new DecimalFormat("#.#");
        positionFormat = new DecimalFormat("#.###");
        rotationFormat = new DecimalFormat("#.##");
        loadProgramIcons();
    }

    protected abstract double getForce();

    protected abstract double getUltrasonicRange();

    protected abstract PadPosition getPadPosition();

    protected abstract UnitMode getUnitModeFrom();

    protected abstract DivComponent getTrainingScreenComponent();

    protected abstract DivComponent getViewModeScreenComponent();

    protected abstract LabelComponent getConnectionStateLabelComponent();

    protected abstract LabelComponent getPerformButtonComponent();

    protected abstract LabelComponent getSelectPointButtonComponent();

    protected abstract LabelComponent getStopButtonComponent();

    protected abstract LabelComponent getPlot();

    protected abstract LabelComponent getForceStateLabelComponent();

    protected abstract LabelComponent getHeightDetectedStateLabelComponent();

    protected abstract LabelComponent getPartGrippedStateLabelComponent();

    protected abstract LabelComponent getUltrasonicHeightDetectedLabelComponent();

    protected abstract void convertModel();

    protected abstract void generateNodeScript(ScriptWriter writer);

    /**
     * All three connection icons load together, and any IOException aborts the whole set.
     */
    private void loadProgramIcons() {
        try {
            connectedIcon = getImage("connected.png");
            connectingIcon = getImage("connecting.png");
            disconnectedIcon = getImage("disconnected.png");
        } catch (IOException e) {
            throw new GeckoGripperRuntimeException("Can't load an image", e);
        }
    }

    /**
     * Stores the result of getUnitMode. On a fresh model that is the installation's unit mode,
     * reached through getSavedUnitMode.
     */
    private void rememberUnitMode() {
        model.set(SAVED_UNIT_MODE_KEY, getUnitMode().getValue());
    }

    /**
     * The task only posts handleRobotRunning to the event queue, so the screen components are
     * touched on the UI thread. With no uiTimer nothing is scheduled.
     */
    private void scheduleProgramModeTask() {
        if (uiTimer != null) {
            uiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            handleRobotRunning();
                        }
                    });
                }
            }, DEFAULT_TASK_DELAY, DEFAULT_TASK_PERIOD);
        }
    }

    /**
     * Hides one screen before showing the other, so at most one is visible at any moment. With
     * show.view.mode off, the screens keep whatever state openView left them in.
     */
    private void handleRobotRunning() {
        if (PropertiesHolder.getDefaultValueBoolean("show.view.mode")) {
            if (getInstallation().isRobotNowRunning()) {
                showTrainingModeScreen(false);
                showViewModeScreen(true);
            } else {
                showViewModeScreen(false);
                showTrainingModeScreen(true);
            }
        }
    }

    /**
     * Calls setVisible only when the state really changes. A null screen is ignored, so subclasses
     * without this screen return null.
     */
    private void showTrainingModeScreen(boolean show) {
        DivComponent trainingScreen = getTrainingScreenComponent();
        if (trainingScreen != null && trainingScreen.isVisible() != show) {
            trainingScreen.setVisible(show);
        }
    }

    /**
     * Because of the visibility guard, the plot is cleared only on a hidden-to-shown transition.
     * Repeated show calls while visible keep the line.
     */
    private void showViewModeScreen(boolean show) {
        DivComponent viewModeScreen = getViewModeScreenComponent();
        if (viewModeScreen != null && viewModeScreen.isVisible() != show) {
            // A new run starts a new force line.
            if (show) {
                Plotter.clearValues();
            }
            viewModeScreen.setVisible(show);
        }
    }

    /**
     * Refreshes the state labels every 100 ms on the event thread. The height text is built once
     * and shared, and the ultrasonic label may be absent. While the view-mode screen shows, each
     * refresh also adds the force reading to the plot and redraws it.
     */
    private void trackParams() {
        if (uiTimer != null) {
            uiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The force, part-gripped and height labels are not null-checked, so
                            // every subclass must return them.
                            getForceStateLabelComponent()
                                    .setText(PropertiesHolder.getMessage("preload.force.state") + ": " +
                                            getForceStateLabelValue());
                            getPartGrippedStateLabelComponent()
                                    .setText(PropertiesHolder.getMessage("part.gripped.state") + ": " +
                                            getPartGrippedStateLabelValue());
                            // Computed once so the ultrasonic label matches the height label shown
                            // in the same refresh.
                            String heightDetectedStateLabelValue = getHeightDetectedStateLabelValue();
                            getHeightDetectedStateLabelComponent()
                                    .setText(PropertiesHolder.getMessage("height.detected.state") + ": " +
                                            heightDetectedStateLabelValue);
                            LabelComponent heightUltrasonicDetectedValue = getUltrasonicHeightDetectedLabelComponent();
                            if (heightUltrasonicDetectedValue != null) {
                                heightUltrasonicDetectedValue.setText(heightDetectedStateLabelValue);
                            }
                            DivComponent viewModeScreen = getViewModeScreenComponent();
                            if (viewModeScreen != null && viewModeScreen.isVisible()) {
                                // -1, no reading, is kept but not drawn.
                                Plotter.INSTANCE.addForceValue((int) getClient().getForceState());
                                try {
                                    getPlot().setImage(Plotter.INSTANCE.draw());
                                } catch (GeckoGripperException e) {
                                    throw new GeckoGripperRuntimeException("Can't draw the plot", e);
                                }
                            }
                        }
                    });
                }
            }, DEFAULT_TASK_DELAY, 100);
        }
    }

    /**
     * Exact comparison with -1 picks "N/A". Otherwise the value is formatted with the
     * preload-force unit of the client's unit mode, not this node's, e.g. 12.34 gives "12.3 "
     * followed by that unit.
     */
    private String getForceStateLabelValue() {
        double value = getClient().getForceState();
        String state;
        if(value == NA_PARAM_STATE) {
            state = NA;
        } else {
            state = String.format("%s %s", paramsFormat.format(value),
                    defaultValuesHolder.getPreloadForceUnit(getClient().getUnitMode()).getUnit());
        }
        return state;
    }

    /**
     * Same as the force label, but uses the ultrasonic-range unit for the client's unit mode.
     */
    private String getHeightDetectedStateLabelValue() {
        double value = getClient().getHeightDetectionState();
        String state;
        if(value == NA_PARAM_STATE) {
            state = NA;
        } else {
            state = String.format("%s %s", paramsFormat.format(value),
                    defaultValuesHolder.getUltrasonicRangeUnit(getClient().getUnitMode()).getUnit());
        }
        return state;
    }

    /**
     * Only 1 reads "Yes". Every other value except -1, such as 0 or 2, reads "No".
     */
    private String getPartGrippedStateLabelValue() {
        int value = getClient().getPartGrippedState();
        String state;
        if(value == NA_PARAM_STATE) {
            state = NA;
        } else {
            state = value == 1 ? "Yes" : "No";
        }
        return state;
    }

    /**
     * If the model holds no saved unit mode, the installation's current unit mode is used instead.
     */
    private UnitMode getSavedUnitMode() {
        return UnitMode.fromValue(model.get(SAVED_UNIT_MODE_KEY, getInstallation().getUnitMode().getValue()));
    }

    /**
     * Both perform-button helpers skip a null button and only call setEnabled when the state would
     * change.
     */
    private void disablePerformButton() {
        LabelComponent performButton = getPerformButtonComponent();
        if (performButton != null && performButton.isEnabled()){
            performButton.setEnabled(false);
        }
    }

    private void enablePerformButton() {
        LabelComponent performButton = getPerformButtonComponent();
        if (performButton != null && !performButton.isEnabled()) {
            performButton.setEnabled(true);
        }
    }

    /**
     * Adds one step and clamps at max. With step 0.5, max 10 and text "9.8": 9.8 + 0.5 = 10.3,
     * clamped to 10, then written back through formatValue. Non-numeric text throws
     * NumberFormatException.
     */
    private void onPlusClick(InputTextField textField,
                             PropertyUnit propertyUnit) {
        double value = Double.parseDouble(textField.getText());
        value = value + propertyUnit.getStep();
        if (value > propertyUnit.getMax()) {
            value = propertyUnit.getMax();
        }
        String stringValue = propertyUnit.formatValue(value);
        textField.setText(stringValue);
    }

    /**
     * Mirror of onPlusClick: subtracts one step and clamps at min. With step 0.5, min 0 and text
     * "0.2", the result is 0.
     */
    private void onMinusClick(InputTextField textField,
                              PropertyUnit propertyUnit) {
        double value = Double.parseDouble(textField.getText());
        value = value - propertyUnit.getStep();
        if (value < propertyUnit.getMin()) {
            value = propertyUnit.getMin();
        }
        String stringValue = propertyUnit.formatValue(value);
        textField.setText(stringValue);
    }

    /**
     * The message always carries the installation's unit mode. Force and ultrasonic range are
     * converted from the node's unit mode (getUnitModeFrom) only when the two differ, so values
     * entered in one unit system reach the gripper in the other. The gripper mode is always the
     * default mode.
     */
    protected GeckoGripperInMessage buildGripperInMessage(SendingMode sendingMode, MessageFormat messageFormat) {
        GeckoGripperInMessage inMessage = new GeckoGripperInMessage();
        inMessage.setSendingMode(sendingMode);
        inMessage.setGripperMode(GripperMode.fromValue(getDefaultGripperMode()));
        double force = getForce();
        double ultrasonicRange = getUltrasonicRange();
        UnitMode from = getUnitModeFrom();
        UnitMode to = getInstallation().getUnitMode();
        if(!from.equals(to)) {
            force = defaultValuesHolder.convertPreloadForce(from, to, force);
            ultrasonicRange = defaultValuesHolder.convertUltrasonicRange(from, to, ultrasonicRange);
        }
        inMessage.setPreloadForceSpec(force);
        inMessage.setUltrasonicRange(ultrasonicRange);
        inMessage.setPadPosition(getPadPosition());
        inMessage.setMessageFormat(messageFormat);
        inMessage.setUnitMode(to);
        return inMessage;
    }

    /**
     * A press starts a repeating step, with the first step at once and then one every
     * analog.input.change.speed ms. A release cancels it and stores the field's value in the model.
     * Values shown while the button is held are only in the field until release. With no uiTimer a
     * press does nothing, but a release still stores the value.
     */
    protected void autoChangeInput(final InputTextField field, final PropertyUnit unit, InputEvent event, final boolean increase) {
        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {
            inputChangeTask = new TimerTask() {
                @Override
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (increase) {
                                onPlusClick(field, unit);
                            } else {
                                onMinusClick(field, unit);
                            }
                        }
                    });
                }
            };
            if (uiTimer != null) {
                uiTimer.schedule(inputChangeTask, DEFAULT_TASK_DELAY, PropertiesHolder.getDefaultValueInteger("analog.input.change.speed"));
            }
        }

        if (InputEvent.EventType.ON_RELEASED == event.getEventType()) {
            if (inputChangeTask != null) {
                inputChangeTask.cancel();
            }
            // The release stores the field as parsed, with no bound check here. The steps
            // themselves already clamp to min and max.
            model.set(unit.getModelKey(), Double.parseDouble(field.getText()));
        }
    }

    /**
     * Bounds are inclusive. An out-of-range entry is replaced by the last stored model value, or
     * by the unit default if none is stored, and the error names the violated bound. An in-range
     * value is stored as a number. Non-numeric text makes parseDouble throw.
     */
    protected void validateInput(InputTextField field, PropertyUnit unit) {
        // Parses first, so a non-numeric entry never reaches the model or the error messages.
        double value = Double.parseDouble(field.getText());
        if (value < unit.getMin()){
            double reservedValue = model.get(unit.getModelKey(), unit.getDefaultValue());
            field.setText(unit.formatValue(reservedValue));
            showMessages(OperationResult.ERROR, String.format(PropertiesHolder.getMessage("invalid.min.value"),
                    unit.getMin()));
        } else if (value > unit.getMax()) {
            double reservedValue = model.get(unit.getModelKey(), unit.getDefaultValue());
            field.setText(unit.formatValue(reservedValue));
            showMessages(OperationResult.ERROR, String.format(PropertiesHolder.getMessage("invalid.max.value"),
                    unit.getMax()));
        } else {
            model.set(unit.getModelKey(), value);
        }
    }

    /**
     * Only the press phase acts. While the client reports LOADING, only a warning is shown and
     * nothing is sent.
     */
    protected void handlePerformClick(InputEvent event) {
        if (InputEvent.EventType.ON_PRESSED == event.getEventType()){
            if(LoadingState.LOADING.equals(getClient().getLoadingState())) {
                showMessages(OperationResult.WARN, PropertiesHolder.getMessage("wait.until.complete.processing.logs"));
            } else {
                // Sending mode and message format come from properties, not from the node, so
                // every perform click uses the same single-action settings.
                String message = GeckoGripperMessageUtils.constructGripperStateMessage(buildGripperInMessage(SendingMode.fromValue(
                        PropertiesHolder.getDefaultValueInteger("single.action.continuous.value")),
                        MessageFormat.fromValue(PropertiesHolder.getDefaultValueInteger(
                                "single.action.message.format.value"))));
                try {
                    // Robot variables are updated only after a successful send. A
                    // GeckoGripperException skips the update and shows the failure message
                    // instead.
                    GeckoGripperOutMessage outMessage = getClient().sendPerformAction(message);
                    showMessages(OperationResult.SUCCESS,
                            PropertiesHolder.getMessage("action.completed.successfully"));
                    // The ur.variables.long.template property chooses which variable template the
                    // output is written with.
                    scriptSender.updateOutVariable(outMessage, PropertiesHolder.getDefaultValueBoolean("ur.variables.long.template"));
                } catch (GeckoGripperException e) {
                    showMessages(OperationResult.ERROR, PropertiesHolder.getMessage("perform.action.failed"));
                }
            }
        }
    }

    protected void displayPosition() {
        LabelComponent pointSelectedLabel1 = getPointSelectedLabel1();
        LabelComponent pointSelectedLabel2 = getPointSelectedLabel2();
        if (pointSelectedLabel1 != null && pointSelectedLabel2 != null) {
            Pose pose = getPoint();
            if (pose == null) {
                // With no point chosen, the second label is blanked so no stale rotation stays on
                // screen.
                pointSelectedLabel1.setText("(none selected)");
                pointSelectedLabel2.setText("");
            } else {
                pointSelectedLabel1.setText(positionFormat.format(pose.getPosition()
                        .getX(Length.Unit.MM)) + ", "
                        + positionFormat.format(pose.getPosition()
                        .getY(Length.Unit.MM)) + ", "
                        + positionFormat.format(pose.getPosition()
                        .getZ(Length.Unit.MM)));
                pointSelectedLabel2.setText(
                        rotationFormat.format(pose.getRotation().getRX(Angle.Unit.RAD)) + ", "
                                + rotationFormat.format(pose.getRotation().getRY(Angle.Unit.RAD)) + ", "
                                + rotationFormat.format(pose.getRotation().getRZ(Angle.Unit.RAD)));
            }
        }
    }

    protected abstract LabelComponent getPointSelectedLabel2();

    protected abstract LabelComponent getPointSelectedLabel1();

    protected abstract Pose getPoint();
    /**
     * Looked up from the API on every call rather than cached, so each caller reads the
     * installation's current settings.
     */
    protected GeckoGripperInstallationNodeContribution getInstallation(){
        return api.getInstallationNode(GeckoGripperInstallationNodeContribution.class);
    }

    /**
     * True when this node's stored unit mode differs from the installation's, e.g. the
     * installation switched units after this node was set up.
     */
    protected boolean isUnitModeChanged() {
        return !getUnitMode().equals(getInstallation().getUnitMode());
    }

    protected int getDefaultGripperMode() {
        return defaultValuesHolder.getGripperMode().getValue();
    }

    /**
     * Three-level fallback: the node's own unitMode key, then the saved unit mode, then the
     * installation's unit mode.
     */
    @Override
    protected UnitMode getUnitMode() {
        return UnitMode.fromValue(model.get(UNIT_MODE_KEY, getSavedUnitMode().getValue()));
    }

    /**
     * Order matters. The unit mode is saved before any UI work, and the view is set before screens
     * and tasks touch components.
     */
    public void openView() {
        if (firstAccess) {
            rememberUnitMode();
            firstAccess = false;
        }
        setView();
        // Starts in training mode. The program-mode task shows the view-mode screen again once the
        // robot runs and show.view.mode is on.
        showViewModeScreen(false);
        // Connects only from DISCONNECTED, so a connection already in progress or open is not
        // restarted.
        if (ConnectionState.DISCONNECTED.equals(getClient().getConnectionState())) {
            getInstallation().connect();
        }
        // Every openView schedules a fresh set of tasks on uiTimer. closeView calls closeTimer as
        // its counterpart.
        scheduleProgramModeTask();
        trackConnectionState();
        trackParams();
    }

    /**
     * Calls closeTimer, the counterpart to the tasks that openView schedules on uiTimer.
     */
    public void closeView() {
        closeTimer();
    }

    /**
     * The error is shown when no connection message has been shown on a program node yet, or after
     * the installation flags a state change. Both flags are then reset, so later refreshes stay
     * quiet until the next change.
     */
    @Override
    protected void handleDisconnected() {
        // Disconnected re-enables the perform button just like connected. Only the connecting
        // state disables it.
        enablePerformButton();
        LabelComponent connectionState = getConnectionStateLabelComponent();
        connectionState.setImage(disconnectedIcon);
        connectionState.setText(PropertiesHolder.getMessage("connection.state.disconnected"));
        if (!getInstallation().isConnectedMessageDisplayedOnProgram() || getInstallation().isConnectionStateChanged()) {
            getInstallation().setConnectionStateChanged(false);
            showMessages(OperationResult.ERROR, PropertiesHolder.getConnectionFailureMessage());
            getInstallation().setConnectedMessageDisplayedOnProgram(true);
        }
    }

    /**
     * Same one-time message logic as handleDisconnected, with a success message instead of an
     * error.
     */
    @Override
    protected void handleConnected() {
        enablePerformButton();
        LabelComponent connectionState = getConnectionStateLabelComponent();
        connectionState.setImage(connectedIcon);
        connectionState.setText(PropertiesHolder.getMessage("connection.state.connected"));
        if (!getInstallation().isConnectedMessageDisplayedOnProgram() || getInstallation().isConnectionStateChanged()) {
            getInstallation().setConnectionStateChanged(false);
            showMessages(OperationResult.SUCCESS, PropertiesHolder.getMessage("connected.successfully"));
            getInstallation().setConnectedMessageDisplayedOnProgram(true);
        }
    }

    /**
     * The perform button stays disabled while connecting, so no action is sent during the
     * connection attempt.
     */
    @Override
    protected void handleConnecting() {
        LabelComponent connectionState = getConnectionStateLabelComponent();
        connectionState.setImage(connectingIcon);
        connectionState.setText(PropertiesHolder.getMessage("connection.state.connecting"));
        disablePerformButton();
    }

    /**
     * Button images come from a locale folder, e.g. "<locale>/perform_action.png". The perform and
     * select-point buttons may be absent, but the stop button and plot label must exist.
     */
    @Override
    protected void setImages() {
        try {
            if (getPerformButtonComponent() != null) {
                getPerformButtonComponent().setImage(getImage(
                        String.format("%s/perform_action.png", PropertiesHolder.getLocale())));
            }
            if (getSelectPointButtonComponent() != null) {
                getSelectPointButtonComponent().setImage(getImage(
                        String.format("%s/select_waypoint.png", PropertiesHolder.getLocale())));
            }
            getStopButtonComponent().setImage(getImage(
                    String.format("%s/stop_program.png", PropertiesHolder.getLocale())));
            // Shows the plotter's current image at once, before the first 100 ms refresh redraws
            // it.
            getPlot().setImage(Plotter.INSTANCE.getImage());
        } catch (IOException e) {
            throw new GeckoGripperRuntimeException("Can't load an image", e);
        }
    }

    @Override
    public GeckoGripperClient getClient() {
        return getInstallation().getClient();
    }

    /**
     * runGlobalThread is called before any lines are written. The generated script then opens the
     * gripper socket only while gecko_gripper_connected is False.
     */
    public void generateScript(ScriptWriter writer) {
        getInstallation().runGlobalThread();
        String clientIP = getInstallation().getIP();
        String clientPort = String.valueOf(getInstallation().getPort());
        writer.appendLine("if(gecko_gripper_connected == False):");
        // IP and port are read from the installation at generation time and written into the
        // script as literals.
        writer.appendLine("     socket_open(\""+clientIP+"\""+", "+clientPort+", \"gecko_gripper_script_socket\")");
        // The flag becomes the result of sending the connected message, so a failed send leaves it
        // False and the socket opens again next time.
        writer.appendLine("     gecko_gripper_connected = socket_send_string(\"" +
                PropertiesHolder.getDefaultValue("robot.connected.message") + "\", \"gecko_gripper_script_socket\")");
        // Reads and discards one reply string after the handshake.
        writer.appendLine("     socket_read_string(\"gecko_gripper_script_socket\")");
        writer.appendLine("end");
        writer.appendLine("if(gecko_gripper_connected):");
        // Starts the output thread only when it is not already flagged as running, so repeated
        // nodes do not start it again.
        writer.appendLine("     if(gecko_output_thread_running == False):");
        writer.appendLine("         run geckoOutputThread()");
        writer.appendLine("     end");
        // Node-specific commands sit inside the connected block, so they run only after a
        // successful handshake.
        generateNodeScript(writer);
        writer.appendLine("end");
    }
}

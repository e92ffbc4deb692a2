/*
 * Backs the gripper's installation screen: it keeps the gripper IP, port and unit mode in the
 * installation DataModel and pushes them into the shared client, which it connects on a background
 * thread. Its log screen starts a load or clear request on a worker thread, then a 500 ms timer
 * task, run on the AWT event queue, watches the client's loading state and pages the result ten
 * lines at a time. The UI handlers, the timer ticks and the worker threads share state through the
 * boolean flags and the cached log list. openView must run first, because it fills the label list
 * and schedules the polling. generateScript emits the URScript globals and thread definitions that
 * program nodes rely on.
 */
package com.qualelio.geckogripper.impl.installation;

import com.qualelio.geckogripper.client.GeckoGripperClient;
import com.qualelio.geckogripper.exception.GeckoGripperException;
import com.qualelio.geckogripper.exception.GeckoGripperRuntimeException;
import com.qualelio.geckogripper.impl.AbstractGeckoGripperNodeContribution;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.qualelio.geckogripper.util.enums.LoadingState;
import com.qualelio.geckogripper.util.enums.OperationResult;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;
import com.qualelio.geckogripper.util.robot.ProgramMode;
import com.qualelio.geckogripper.util.robot.RobotRealtimeData;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class GeckoGripperInstallationNodeContribution extends AbstractGeckoGripperNodeContribution implements InstallationNodeContribution {

    //REGEX pattern for ip address validation.
    private static final Pattern IP_PATTERN = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Formatted with the locale folder, and used by both cancel buttons in setImages.
     */
    private static final String IMG_CANCEL_BUTTON = "%s/cancel.png";

    /**
     * Model keys for the gripper address; getIP and getPort fall back to property defaults when a
     * key is not stored.
     */
    private static final String IP_KEY = "ip";
    private static final String PORT_KEY = "port";

    /**
     * The unit mode is stored as the integer value of its UnitMode, not as its name.
     */
    private static final String UNIT_MODE_KEY = "unitModeInstallation";

    /**
     * A zero delay makes the first loading-state tick run as soon as the view opens.
     */
    private static final int DEFAULT_TASK_DELAY = 0;
    /**
     * Equals the number of line labels in logLabelsList, and sets the step by which the page
     * offset moves.
     */
    private static final int LOGS_PAGE_SIZE = 10;

    /**
     * Holds the shared GeckoGripperClient.INSTANCE, so the host, port and unit mode set here apply
     * wherever that instance is used.
     */
    private GeckoGripperClient client;
    /**
     * Read only by the thread started in runGlobalThread.
     */
    private RobotRealtimeData realTimeData;

    /**
     * Keeps runGlobalThread from starting a second poller, and is cleared when the poller's loop
     * ends on an exception.
     */
    private boolean globalThreadRunning = false;
    /**
     * Written by the global thread every 500 ms and read through isRobotNowRunning.
     */
    private boolean robotNowRunning;
    /**
     * Set to true by the connect thread once openConnection returns, so that handleDisconnected
     * reports a failed attempt and ignores the disconnected state that comes before any attempt.
     */
    private boolean connectionStateChanged = false;
    /**
     * Makes handleConnecting write the connecting text once for each attempt instead of on every
     * tick.
     */
    private boolean connectingMessageVisible = false;
    private boolean connectedMessageDisplayedOnProgram = false;
    /**
     * Stays true from the moment loadErrorLogs starts a request until a tick finds the worker
     * thread finished, so a result that arrives while the log screen is hidden is picked up when
     * the screen is shown again.
     */
    private boolean loadingRequested = false;
    /**
     * Read by the tick only while loadingRequested is true, and loadErrorLogs assigns it before it
     * sets that flag.
     */
    private Thread loadLogsThread;
    /**
     * Written by the worker thread before it sends the request, and shown by
     * displayLoadingMessage.
     */
    private String loadingMessage;
    private boolean loadingMessageVisible = false;
    /**
     * Once line index 9 has been printed during a load, the partial first page stops updating
     * until the load ends.
     */
    private boolean firstPageOfLogsDisplayed = false;
    private int lastDisplayedLogIndex = 0;
    /**
     * Holds the ten line labels in screen order; it is filled once, in openView.
     */
    private List<LabelComponent> logLabelsList = new ArrayList<>();
    /**
     * Null means no finished load is cached; a SUCCESS tick sets it to the client's log list.
     */
    private List<String> logMessages = null;
    /**
     * Index of the first log on the current page (0, 10, 20, and so on), not the page number
     * shown.
     */
    private int page = 0;

    /*
    UI Components
     */

    @Label(id = "onRobotLogo")
    private LabelComponent onRobotLogo;

    @Label(id = "geckoGripperLogo")
    private LabelComponent geckoGripperLogo;

    @Label(id = "messageLabel")
    private LabelComponent messageLabel;

    /**
     * Main settings panel; it is never visible at the same time as divErrorLogs.
     */
    @Div(id = "divMain")
    private DivComponent divMain;

    @Label(id = "ipLabel")
    private LabelComponent ipLabel;

    @Input(id = "ipValue")
    private InputTextField ipValue;

    @Label(id = "portLabel")
    private LabelComponent portLabel;

    @Input(id = "portValue")
    private InputTextField portValue;

    @Label(id = "unitsLabel")
    private LabelComponent unitsLabel;

    @Label(id = "unitsMetricLabel")
    private LabelComponent unitsMetricLabel;

    @Label(id = "unitsImperialLabel")
    private LabelComponent unitsImperialLabel;

    @Label(id = "unitsPercentageLabel")
    private LabelComponent unitsPercentageLabel;

    @Input(id = "radioUnitPercentage")
    private InputRadioButton radioUnitPercentage;

    @Input(id = "radioUnitMetric")
    private InputRadioButton radioUnitMetric;

    @Input(id = "radioUnitImperial")
    private InputRadioButton radioUnitImperial;

    @Label(id = "btnConnect")
    private LabelComponent btnConnect;

    @Label(id = "btnApply")
    private LabelComponent btnApply;

    @Label(id = "labelImgButtonErrorLogs")
    private LabelComponent labelImgButtonErrorLogs;

    @Div(id = "divErrorLogs")
    private DivComponent divErrorLogs;

    @Label(id = "labelErrorLogs")
    private LabelComponent labelErrorLogs;

    /**
     * These ten line labels are gathered in order by initLogLabelsList, and both print methods
     * index them by position.
     */
    @Label(id = "labelErrorLogsMessageLine1")
    private LabelComponent labelErrorLogsMessageLine1;

    @Label(id = "labelErrorLogsMessageLine2")
    private LabelComponent labelErrorLogsMessageLine2;

    @Label(id = "labelErrorLogsMessageLine3")
    private LabelComponent labelErrorLogsMessageLine3;

    @Label(id = "labelErrorLogsMessageLine4")
    private LabelComponent labelErrorLogsMessageLine4;

    @Label(id = "labelErrorLogsMessageLine5")
    private LabelComponent labelErrorLogsMessageLine5;

    @Label(id = "labelErrorLogsMessageLine6")
    private LabelComponent labelErrorLogsMessageLine6;

    @Label(id = "labelErrorLogsMessageLine7")
    private LabelComponent labelErrorLogsMessageLine7;

    @Label(id = "labelErrorLogsMessageLine8")
    private LabelComponent labelErrorLogsMessageLine8;

    @Label(id = "labelErrorLogsMessageLine9")
    private LabelComponent labelErrorLogsMessageLine9;

    @Label(id = "labelErrorLogsMessageLine10")
    private LabelComponent labelErrorLogsMessageLine10;

    @Label(id = "labelErrorLogsPage")
    private LabelComponent labelErrorLogsPage;

    @Label(id = "labelErrorLogsPagePrev")
    private LabelComponent labelErrorLogsPagePrev;

    /**
     * The page number shown here is parsed back to an int by the Next and Prev handlers, so it
     * must always hold digits.
     */
    @Label(id = "labelErrorLogsPageNumber")
    private LabelComponent labelErrorLogsPageNumber;

    @Label(id = "labelErrorLogsPafeOf")
    private LabelComponent labelErrorLogsPageOf;

    @Label(id = "labelErrorLogsTotalPageCount")
    private LabelComponent labelErrorLogsTotalPageCount;

    @Label(id = "labelErrorLogsPageNext")
    private LabelComponent labelErrorLogsPageNext;

    @Label(id = "labelImgButtonErrorLogsCancel")
    private LabelComponent labelImgButtonErrorLogsCancel;

    @Label(id = "labelImgButtonErrorLogsLoad")
    private LabelComponent labelImgButtonErrorLogsLoad;

    @Label(id = "labelImgButtonErrorLogsClear")
    private LabelComponent labelImgButtonErrorLogsClear;

    /**
     * Confirmation panel for clearing the logs; it replaces divErrorLogs while it is open.
     */
    @Div(id = "divClearAllLogsPopup")
    private DivComponent divClearAllLogsPopup;

    @Label(id = "labelClearAllLogsPopup")
    private LabelComponent labelClearAllLogsPopup;

    @Label(id = "labelClearAllLogsPopupMessageLine1")
    private LabelComponent labelClearAllLogsPopupMessageLine1;

    @Label(id = "labelClearAllLogsPopupMessageLine2")
    private LabelComponent labelClearAllLogsPopupMessageLine2;

    @Label(id = "labelClearAllLogsPopupMessageLine3")
    private LabelComponent labelClearAllLogsPopupMessageLine3;

    @Label(id = "labelImgButtonClearAllLogsPopupCancel")
    private LabelComponent labelImgButtonClearAllLogsPopupCancel;

    @Label(id = "labelImgButtonClearAllLogsPopupConfirm")
    private LabelComponent labelImgButtonClearAllLogsPopupConfirm;

    public GeckoGripperInstallationNodeContribution(URCapAPI apiProvider, DataModel model) {
        super(apiProvider, model);

        // Created here, but it is read only once runGlobalThread starts its loop.
        realTimeData      = new RobotRealtimeData();

        client        = GeckoGripperClient.INSTANCE;

        // Copies the stored settings into the shared client before any view opens, so the client
        // matches the model from the start.
        client.setHost(getIP());

        client.setPort(getPort());

        client.setUnitMode(getUnitMode());
    }

    /*
    UI Event Handlers
     */

    /**
     * Event generated when ip address changed by user.
     * The method will save the new value into the model.
     * A regex pattern validation will be executed on the ip address.
     *
     * @param event The event.
     */
    @Input(id = "ipValue")
    public void onIPChange(InputEvent event) {

        // Other event types are ignored, so the value is checked and saved only once per change.
        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {

            final String ip = ipValue.getText();

            // Old messages are cleared before validating, so only the result of this edit is left
            // on screen.
            clearMessages();

            // A valid address is only saved to the model; the client's host changes on the next
            // connect.
            if (IP_PATTERN.matcher(ip).matches()) {

                setIP(ip);
            } else {

                // An invalid entry is replaced by the stored address, or by the default when none
                // is stored, so the field never shows a value the model does not hold.
                this.ipValue.setText(model.get(IP_KEY, PropertiesHolder.getDefaultValue("default.gripper.ip")));

                this.showMessages(OperationResult.ERROR, String.format(PropertiesHolder.getMessage("invalid.ip"), ip));
            }
        }
    }

    /**
     * Event generated when port changed by user.
     * The method will save the new value into the model.
     *
     * @param event The event.
     */
    @Input(id = "portValue")
    public void onPortChange(InputEvent event) {

        if (event.getEventType() == InputEvent.EventType.ON_CHANGE) {

            int port;
            try {
                // Any text that parseInt accepts is stored, while text such as "80a" reaches the
                // catch.
                port = Integer.parseInt(this.portValue.getText());
            } catch (NumberFormatException e) {
                // Not a number: restore the stored port
                this.portValue.setText(String.valueOf(getPort()));
                // This return skips clearMessages, so messages already on screen stay there after
                // a rejected port.
                return;
            }

            clearMessages();

            // Like the IP, the port is only stored here; the client gets it on the next connect.
            setPort(port);
        }
    }

    /**
     * Event generated when the unit mode setting changed by user.
     * The method will save the new value into the model.
     *
     * @param event The event.
     */
    @Input(id = "radioUnitPercentage")
    private void onUnitPercentageChange(InputEvent event) {

        // The isSelected check means only the newly selected radio writes the mode, even if the
        // one being deselected also reports a change.
        if (InputEvent.EventType.ON_CHANGE == event.getEventType() && radioUnitPercentage.isSelected()) {

            model.set(UNIT_MODE_KEY, UnitMode.PERCENTAGE.getValue());

            // Unlike the IP and port, the unit mode reaches the client at once.
            getClient().setUnitMode(UnitMode.PERCENTAGE);
        }
    }

    @Input(id = "radioUnitMetric")
    private void onUnitMetricChange(InputEvent event) {

        if (InputEvent.EventType.ON_CHANGE == event.getEventType() && radioUnitMetric.isSelected()) {

            model.set(UNIT_MODE_KEY, UnitMode.METRIC.getValue());

            getClient().setUnitMode(UnitMode.METRIC);
        }
    }

    @Input(id = "radioUnitImperial")
    private void onUnitImperialChange(InputEvent event) {

        if (InputEvent.EventType.ON_CHANGE == event.getEventType() && radioUnitImperial.isSelected()) {

            model.set(UNIT_MODE_KEY, UnitMode.IMPERIAL.getValue());

            getClient().setUnitMode(UnitMode.IMPERIAL);
        }
    }

    /**
     * Event generated when btn Connect pressed.
     * The method will call the connect on the GeckoGripper client.
     * @param event The event.
     */
    @Input(id = "btnConnect")
    public void onBtnConnectClick(InputEvent event) {

        // Connection work is only started when the press is reported, and connect itself returns
        // at once unless the client is DISCONNECTED.
        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            connect();
        }
    }

    /**
     * Event generated when btn Apply pressed.
     * The method will send the new ip address and port to the GeckoGripper gripper.
     * @param event The event.
     */
    @Input(id = "btnApply")
    public void onBtnApplyClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            // Apply works only while the client reports CONNECTED; otherwise it shows the
            // connection failure and re-enables Connect.
            if (ConnectionState.CONNECTED.equals(getClient().getConnectionState())) {

                // Apply is refused while a log request keeps the client in LOADING.
                if (!LoadingState.LOADING.equals(getClient().getLoadingState())) {

                    try {
                        // Sends the address and port stored in the model, which may differ from
                        // the ones the client is using now.
                        getClient().sendChangeIp(getIP(), getPort());
                        // The gripper took the new address, so the disconnect that follows is not
                        // shown as a failed connect.
                        connectionStateChanged = false;
                    } catch (GeckoGripperException e) {
                        showMessages(OperationResult.ERROR, PropertiesHolder.getConnectionFailureMessage());
                    }

                    // Whether the send worked or not, Connect is re-enabled and Apply disabled, so
                    // the user must connect again to reach the gripper.
                    showConnectButton();

                } else {

                    showMessages(OperationResult.WARN, PropertiesHolder.getMessage("wait.until.complete.processing.logs"));
                    // Clearing the flag lets the next tick that finds the log screen open with a
                    // load pending redraw the loading text over this warning.
                    loadingMessageVisible = false;
                }
            } else {
                showMessages(OperationResult.ERROR, PropertiesHolder.getConnectionFailureMessage());
                showConnectButton();
            }
        }
    }

    @Input(id = "labelImgButtonErrorLogs")
    public void onErrorLogsTouch(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            // With nothing cached, a load starts unless one is already pending; a pending load is
            // shown by the tick once the screen is visible.
            if (logMessages == null) {

                if (!loadingRequested) {

                    loadErrorLogs(false);
                }

                showErrorLogsScreen(true);

            } else {

                // A cached list is paged again from page 1 with no new request.
                goToErrorLogs();

                showErrorLogsScreen(true);
            }
        }
    }

    @Input(id = "labelErrorLogsPageNext")
    public void onNextClick(InputEvent event) {

        // Presses on a disabled Next label are ignored, since printErrorLogs disables it on the
        // last page.
        if (InputEvent.EventType.ON_PRESSED == event.getEventType() && labelErrorLogsPageNext.isEnabled()) {

            // The page label and the offset move together: from page 2 at offset 10, Next gives
            // page 3 at offset 20.
            int nextPage = Integer.parseInt(labelErrorLogsPageNumber.getText()) + 1;
            labelErrorLogsPageNumber.setText(String.valueOf(nextPage));

            page = page + LOGS_PAGE_SIZE;

            printErrorLogs(page);
        }
    }

    @Input(id = "labelErrorLogsPagePrev")
    public void onPrevClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType() && labelErrorLogsPagePrev.isEnabled()) {

            // Prev is enabled only when the offset is above 0, so the page label never drops below
            // 1 here.
            int prevPage = Integer.parseInt(labelErrorLogsPageNumber.getText()) - 1;
            labelErrorLogsPageNumber.setText(String.valueOf(prevPage));

            page = page - LOGS_PAGE_SIZE;

            printErrorLogs(page);
        }
    }

    @Input(id = "labelImgButtonErrorLogsCancel")
    public void onLogsCancelClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            // The cached logMessages is kept, so opening the screen again pages the same list
            // without a new load.
            showErrorLogsScreen(false);

            resetErrorLogsScreen();
        }
    }

    @Input(id = "labelImgButtonErrorLogsLoad")
    public void onLogsLoadClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            resetErrorLogsScreen();

            // The cache is dropped before the new request; if the client is already LOADING,
            // loadErrorLogs does nothing and the cache stays null.
            logMessages = null;

            loadErrorLogs(false);
        }
    }

    @Input(id = "labelImgButtonErrorLogsClear")
    public void onLogsClearClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {
            // Nothing is sent yet; the request goes out only from the popup's confirm handler.
            divErrorLogs.setVisible(false);
            divClearAllLogsPopup.setVisible(true);
        }
    }

    @Input(id = "labelImgButtonClearAllLogsPopupCancel")
    public void onLogsClearCancelClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            divClearAllLogsPopup.setVisible(false);

            divErrorLogs.setVisible(true);
        }
    }


    @Input(id = "labelImgButtonClearAllLogsPopupConfirm")
    public void onLogsClearConfirmClick(InputEvent event) {

        if (InputEvent.EventType.ON_PRESSED == event.getEventType()) {

            divClearAllLogsPopup.setVisible(false);

            divErrorLogs.setVisible(true);

            // The clear request goes through the same worker and tick path as a load, so a SUCCESS
            // state caches and pages whatever list the client then holds.
            loadErrorLogs(true);
        }
    }

    /*
    Methods
     */

    private void loadErrorLogs(boolean clear) {

        // No second request is started while the client reports LOADING.
        if (!LoadingState.LOADING.equals(getClient().getLoadingState())) {

            logMessages = null;

            // The gripper request runs off the UI thread; loadingMessage is set before the call,
            // so the tick has text to show once the client reports LOADING.
            loadLogsThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!clear) {

                            loadingMessage = PropertiesHolder.getMessage("loading.error.logs");

                            getClient().sendLoadErrorLogs();
                        } else {

                            loadingMessage = PropertiesHolder.getMessage("clearing.error.logs");

                            getClient().sendClearErrorLogs();
                        }
                    } catch (GeckoGripperException e) {

                        // On failure the exception text is shown and the log lines and pagination
                        // are blanked.
                        showMessages(OperationResult.ERROR, e.getMessage());
                        resetErrorLogsScreen();
                    }
                }
            });

            // The flags are set before the thread starts, so the first tick after the start
            // already sees a pending request with a fresh first page.
            loadingRequested = true;
            loadingMessageVisible = false;
            firstPageOfLogsDisplayed = false;
            lastDisplayedLogIndex = 0;

            loadLogsThread.start();
        }
    }

    private void trackLoadingState() {

        // Nothing is scheduled when the inherited uiTimer is null, and then no load result is ever
        // shown.
        if (uiTimer != null) {

            TimerTask uiTimerTask = new TimerTask() {

                @Override
                public void run() {

                    // Each tick hands its work to the AWT event queue, so the component reads and
                    // writes in it run on the event dispatch thread.
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {

                            // A tick does nothing unless the log screen is visible and a request
                            // is pending.
                            if (divErrorLogs.isVisible() && loadingRequested) {

                                if (LoadingState.LOADING.equals(getClient().getLoadingState())) {

                                    // The Load, Clear and pagination controls stay disabled for as
                                    // long as the client reports LOADING.
                                    disableErrorLogsButtonsAndPagination();

                                    if (!loadingMessageVisible) {

                                        displayLoadingMessage();

                                        loadingMessageVisible = true;
                                    }

                                    // The size of the client's list during loading drives the
                                    // partial first page, so lines that have already arrived are
                                    // shown before the load ends.
                                    int logsSize = getClient().getErrorLogs().size();

                                    if (!firstPageOfLogsDisplayed && logsSize > 0) {

                                        printFirstPageOfLogs(logsSize);
                                    }
                                } else if (!loadLogsThread.isAlive()) {

                                    // The request ends once its thread is done, not before the
                                    // thread has set LOADING; a state that is neither SUCCESS nor
                                    // FAILED leaves the screen as it is.
                                    loadingRequested = false;

                                    // Only SUCCESS fills the cache and enables the controls;
                                    // goToErrorLogs then pages it from offset 0.
                                    if (LoadingState.SUCCESS.equals(getClient().getLoadingState())) {

                                        logMessages = getClient().getErrorLogs();

                                        goToErrorLogs();

                                        hideLoadingLogsMessage();

                                    } else if (LoadingState.FAILED.equals(getClient().getLoadingState())) {

                                        // FAILED blanks the screen and reports a connection
                                        // failure, and logMessages stays null.
                                        resetErrorLogsScreen();

                                        showMessages(OperationResult.ERROR, PropertiesHolder.getConnectionFailureMessage());
                                    }

                                    loadingMessageVisible = false;
                                }
                            }
                        }
                    });

                }
            };

            // The task repeats every 500 ms after the first run at DEFAULT_TASK_DELAY.
            uiTimer.schedule(uiTimerTask, DEFAULT_TASK_DELAY, 500);
        }
    }

    private void printFirstPageOfLogs(int logsSize) {

        labelErrorLogsPageNumber.setText("1");

        // The total is unknown until the load ends, so "..." is shown in its place.
        labelErrorLogsTotalPageCount.setText("...");

        // limit is the last index to print, capped at 9: 4 logs give limit 3, and 15 logs give
        // limit 9.
        int limit = logsSize > 9 ? 9 : logsSize - 1;

        List<String> logs = getClient().getErrorLogs();

        // Printing resumes at the last index already printed, which is rewritten with the same
        // text, so each tick adds only the lines that are new.
        for (int i= lastDisplayedLogIndex; i <= limit; i++) {

            logLabelsList.get(i).setText(logs.get(i));
        }

        lastDisplayedLogIndex = limit;

        // Reaching index 9 means the ten labels are full, and later ticks skip this method.
        if (lastDisplayedLogIndex == 9) {
            firstPageOfLogsDisplayed = true;
        }
    }

    private void goToErrorLogs() {

        enableErrorLogsButtonsAndPagination();

        labelErrorLogsPageNumber.setText("1");

        // Rounds up: 23 logs give 2 + 1 = 3 pages, 20 logs give 2 pages, and an empty list gives
        // 0.
        int pages = logMessages.size() / LOGS_PAGE_SIZE;

        if (logMessages.size() % LOGS_PAGE_SIZE != 0) {

            pages = pages + 1;
        }
        labelErrorLogsTotalPageCount.setText(String.valueOf(pages));

        page = 0;

        printErrorLogs(page);
    }

    private void printErrorLogs(int startIndex) {

        // Prev is enabled only when the page does not start at offset 0.
        if (startIndex == 0) {

            labelErrorLogsPagePrev.setEnabled(false);
        } else {

            labelErrorLogsPagePrev.setEnabled(true);
        }

        int index = 0;

        for (int i = 0; i < LOGS_PAGE_SIZE; i++) {

            index = startIndex + i;

            // Slots past the end of the list get empty text, so lines from a longer previous page
            // do not stay on screen.
            String text = "";

            if (index < logMessages.size()) {

                text = logMessages.get(index);
            }

            logLabelsList.get(i).setText(text);
        }

        // After the loop, index is startIndex + 9, and Next is enabled only when a log exists past
        // it: with 23 logs, offset 10 gives 19 < 22 (enabled) and offset 20 gives 29 (disabled);
        // with exactly 10 logs, 9 < 9 is false.
        if (index < logMessages.size() - 1) {

            labelErrorLogsPageNext.setEnabled(true);
        } else {

            labelErrorLogsPageNext.setEnabled(false);
        }
    }

    private void resetErrorLogsScreen() {

        for (LabelComponent label : logLabelsList) {

            label.setText("");
        }

        // The blank screen shows page "0" of "0" until goToErrorLogs or printFirstPageOfLogs runs.
        labelErrorLogsPageNumber.setText("0");
        labelErrorLogsTotalPageCount.setText("0");

        disableErrorLogsButtonsAndPagination();
    }

    /**
     * Save new ip value into the robot model.
     * @param ip The new ip value.
     */
    private void setIP(String ip) {

        model.set(IP_KEY, ip);
    }

    /**
     * Save new port value into the robot model.
     * @param port The new port value.
     */
    private void setPort(int port) {

        model.set(PORT_KEY, port);
    }

    /**
     * Show main screen of the URCap.
     */
    private void showMainScreen() {

        // Both log panels are hidden so that only the main panel can be visible.
        hideDiv(divErrorLogs);

        hideDiv(divClearAllLogsPopup);

        if (!divMain.isVisible()) {

            divMain.setVisible(true);
        }
    }

    private void showErrorLogsScreen(boolean show) {

        // The main panel is set to the opposite of the log panel, and setVisible is called only
        // when the state actually changes.
        if (divMain.isVisible() == show) {

            divMain.setVisible(!show);
        }

        if (divErrorLogs.isVisible() != show) {

            divErrorLogs.setVisible(show);
        }
    }

    /**
     * Enable button Connect, disable the button Apply.
     */
    private void showConnectButton() {

        // The state is checked before each setter, so repeated calls do not re-apply the same
        // enabled state.
        if (btnApply.isEnabled()) {

            btnApply.setEnabled(false);
        }

        if (!btnConnect.isEnabled()) {

            btnConnect.setEnabled(true);
        }
    }

    /**
     * Enable button Apply, disable the button Connect.
     */
    private void showApplyButton() {

        if (btnConnect.isEnabled()) {

            btnConnect.setEnabled(false);
        }

        if (!btnApply.isEnabled()) {

            btnApply.setEnabled(true);
        }
    }

    /**
     * Hide the div if visible.
     * @param div The div to hide, may be null.
     */
    private void hideDiv(DivComponent div) {

        // Null is allowed, and then the call does nothing.
        if (div != null && div.isVisible()) {

            div.setVisible(false);
        }
    }

    private void disableErrorLogsButtonsAndPagination() {

        enableLabel(labelImgButtonErrorLogsLoad, false);
        enableLabel(labelImgButtonErrorLogsClear, false);

        // Prev and Next are disabled here too, but are not re-enabled by
        // enableErrorLogsButtonsAndPagination; printErrorLogs sets them from the page offset.
        enableLabel(labelErrorLogsPagePrev, false);
        enableLabel(labelErrorLogsPageNext, false);
        enableLabel(labelErrorLogsPageNumber, false);
        enableLabel(labelErrorLogsTotalPageCount, false);
        enableLabel(labelErrorLogsPage, false);
        enableLabel(labelErrorLogsPageOf, false);
    }

    private void enableErrorLogsButtonsAndPagination() {

        enableLabel(labelErrorLogsPageNumber, true);
        enableLabel(labelErrorLogsTotalPageCount, true);
        enableLabel(labelErrorLogsPage, true);
        enableLabel(labelErrorLogsPageOf, true);

        enableLabel(labelImgButtonErrorLogsLoad, true);
        enableLabel(labelImgButtonErrorLogsClear, true);
    }

    private void displayLoadingMessage() {

        // Any pending inherited clearMessagesTask is cancelled before the message label is reused
        // for the loading text.
        if (clearMessagesTask != null) {

            clearMessagesTask.cancel();
        }

        // The image is removed so that the label shows only the loading text.
        messageLabel.setImage(null);

        messageLabel.setText(loadingMessage);

        if (!messageLabel.isVisible()) {

            messageLabel.setVisible(true);
        }
    }

    private void hideLoadingLogsMessage() {

        messageLabel.setImage(null);

        messageLabel.setText("");

        if (messageLabel.isVisible()) {

            messageLabel.setVisible(false);
        }
    }

    private void enableLabel(LabelComponent label, boolean enable) {

        // setEnabled is called only when the state differs from the current one.
        if (label.isEnabled() != enable) {

            label.setEnabled(enable);
        }
    }

    private void initLogLabelsList() {

        // The order of this list sets the screen order: position i holds line i + 1, and both
        // print methods index by position.
        logLabelsList.add(labelErrorLogsMessageLine1);
        logLabelsList.add(labelErrorLogsMessageLine2);
        logLabelsList.add(labelErrorLogsMessageLine3);
        logLabelsList.add(labelErrorLogsMessageLine4);
        logLabelsList.add(labelErrorLogsMessageLine5);
        logLabelsList.add(labelErrorLogsMessageLine6);
        logLabelsList.add(labelErrorLogsMessageLine7);
        logLabelsList.add(labelErrorLogsMessageLine8);
        logLabelsList.add(labelErrorLogsMessageLine9);
        logLabelsList.add(labelErrorLogsMessageLine10);
    }

    /*
    Inherited methods
     */

    @Override
    public boolean isDefined() {

        // The installation counts as defined once getIP returns a non-empty string, which is
        // either the stored IP or the default.
        return !getIP().isEmpty();
    }

    @Override
    public void openView() {

        setView();

        // This guard keeps the list at ten labels when the view is opened more than once.
        if (logLabelsList.isEmpty()) {
            initLogLabelsList();
        }

        // Every open starts on the main panel with the log screen blanked, while logMessages keeps
        // any cached list.
        resetErrorLogsScreen();

        showMainScreen();

        // The button state comes from the client's current connection state, since the client can
        // change while the view is closed.
        if (ConnectionState.CONNECTED.equals(getClient().getConnectionState())) {

            showApplyButton();
        } else {

            showConnectButton();
        }

        // Both flags are reset so that this view session shows the connecting and loading messages
        // again.
        connectingMessageVisible = false;

        loadingMessageVisible = false;

        trackConnectionState();

        trackLoadingState();
    }

    @Override
    public void closeView() {

        // closeTimer is inherited; this class adds no cleanup of its own when the view closes.
        closeTimer();
    }

    @Override
    public void generateScript(ScriptWriter writer) {

        // These globals hold -1 until geckoOutputThread stores values from a message.
        writer.appendLine("global gecko_force = -1");
        writer.appendLine("global gecko_force_deriv = -1");
        writer.appendLine("global gecko_height_detected = -1");
        writer.appendLine("global gecko_grip_detected = -1");
        writer.appendLine("global gecko_lost_grip = -1");

        // geckoOutputThread loops only while this flag is True, and the place thread's send result
        // is written into it.
        writer.appendLine("gecko_gripper_connected = False");

        writer.appendLine("gecko_output_thread_running = False");

        // The read count is the footer index minus 2, e.g. a footer index of 12 reads 10 floats
        // per message.
        int messageSize = PropertiesHolder.getFooterIndex() - 2;

        // This is only a thread definition; the script written here never starts it.
        writer.appendLine("thread geckoOutputThread():");
        writer.appendLine(" gecko_output_thread_running = True");
        writer.appendLine("     while (gecko_gripper_connected):");
        writer.appendLine("         gecko_gripper_server_message = socket_read_ascii_float(" + messageSize + ",\"gecko_gripper_script_socket\")");
        writer.appendLine("         gecko_force = gecko_gripper_server_message[" + PropertiesHolder.getPreloadForceIndex() + "]");
        writer.appendLine("         gecko_force_deriv = gecko_gripper_server_message[" + PropertiesHolder.getPreloadForceDerivIndex() + "]");
        writer.appendLine("         gecko_height_detected = gecko_gripper_server_message[" + PropertiesHolder.getUltrasonicRangeSensorIndex() + "]");
        // Part presence and wear change only on an exact 0.0 or 1.0, so any other value keeps the
        // previous flag.
        writer.appendLine("         if(gecko_gripper_server_message[" + PropertiesHolder.getPartPresenceIndex() + "] == 0.0):");
        writer.appendLine("             gecko_grip_detected = 0");
        writer.appendLine("         end");
        writer.appendLine("         if(gecko_gripper_server_message[" + PropertiesHolder.getPartPresenceIndex() + "] == 1.0):");
        writer.appendLine("             gecko_grip_detected = 1");
        writer.appendLine("         end");
        writer.appendLine("         if(gecko_gripper_server_message[" + PropertiesHolder.getWearIndex() + "] == 0.0):");
        writer.appendLine("             gecko_lost_grip = 0");
        writer.appendLine("         end");
        writer.appendLine("         if(gecko_gripper_server_message[" + PropertiesHolder.getWearIndex() + "] == 1.0):");
        writer.appendLine("             gecko_lost_grip = 1");
        writer.appendLine("         end");
        writer.appendLine("     end");
        writer.appendLine("end");

        generatePickThreadsScript(writer);

        generatePlaceThreadsScript(writer);
    }

    private void generatePickThreadsScript(ScriptWriter writer) {

        // The pick target starts as the pose the TCP has when the script begins, and the speed
        // starts at 0.
        writer.appendLine("gecko_pick_pose_dest = get_actual_tcp_pose()");

        writer.appendLine("gecko_pick_speed = 0");

        writer.appendLine("gecko_pick_additional_sleep_done = False");

        writer.appendLine("thread geckoPickTravelInZDirectionThread():");
        writer.appendLine("     while (True):");
        // Mode 0 steps from the current pose by the configured z offset on each loop; any other
        // mode moves toward gecko_pick_pose_dest.
        if (PropertiesHolder.getDefaultValueInteger("pick.moving.mode") == 0) {
            writer.appendLine("         movel(pose_add(get_actual_tcp_pose(),p[0,0," + PropertiesHolder.getDefaultValue("pick.step.size.value") + ",0,0,0])" +", a=" + PropertiesHolder.getDefaultValue("pick.acceleration.value") + ", v=gecko_pick_speed)");
        } else {
            writer.appendLine("         movel(gecko_pick_pose_dest, a=" + PropertiesHolder.getDefaultValue("pick.acceleration.value") + ", v=gecko_pick_speed)");
        }
        writer.appendLine("         sleep(" + PropertiesHolder.getDefaultValue("pick.moving.thread.sleep") + ")");
        writer.appendLine("     end");
        writer.appendLine("end");

        writer.appendLine("thread geckoPickMoveToWayPointThread():");
        writer.appendLine("     while (True):");
        writer.appendLine("         movel(gecko_pick_pose_dest, a=" + PropertiesHolder.getDefaultValue("pick.acceleration.value") + ", v=gecko_pick_speed)");
        writer.appendLine("         sleep(" + PropertiesHolder.getDefaultValue("pick.moving.thread.sleep") + ")");
        writer.appendLine("     end");
        writer.appendLine("end");

        // After a fixed 1 s sleep this thread raises gecko_pick_additional_sleep_done.
        writer.appendLine("thread geckoPickSleepingThread():");
        writer.appendLine("     sleep(1)");
        writer.appendLine("     gecko_pick_additional_sleep_done = True");
        writer.appendLine("end");
    }

    private void generatePlaceThreadsScript(ScriptWriter writer) {

        // The disengage thread and its variables are emitted only when the send mode property
        // equals 2.
        if (PropertiesHolder.getDefaultValueInteger("place.disengage.send.mode") == 2) {

            writer.appendLine("gecko_place_send_dissengage_thread_sleep = 1");

            writer.appendLine("gecko_place_message = \"\"");

            writer.appendLine("thread geckoPlaceSendDisengageThread():");
            writer.appendLine("     sleep(gecko_place_send_dissengage_thread_sleep)");
            // socket_send_string returns False on a failed send, which also stops the
            // geckoOutputThread loop.
            writer.appendLine("     gecko_gripper_connected = socket_send_string(gecko_place_message, \"gecko_gripper_script_socket\")");
            writer.appendLine("end");
        }
    }

    @Override
    protected void setImages() {

        try {

            btnConnect.setImage(getImage(String.format("%s/connect.png", PropertiesHolder.getLocale())));

            btnApply.setImage(getImage(String.format("%s/apply_changes.png", PropertiesHolder.getLocale())));

            labelImgButtonErrorLogs.setImage(getImage(String.format("%s/error_logs.png", PropertiesHolder.getLocale())));

            labelImgButtonErrorLogsCancel.setImage(getImage(String.format(IMG_CANCEL_BUTTON, PropertiesHolder.getLocale())));

            labelImgButtonErrorLogsLoad.setImage(getImage(String.format("%s/load_logs.png", PropertiesHolder.getLocale())));

            labelImgButtonErrorLogsClear.setImage(getImage(String.format("%s/clear_all.png", PropertiesHolder.getLocale())));

            labelImgButtonClearAllLogsPopupCancel.setImage(getImage(String.format(IMG_CANCEL_BUTTON, PropertiesHolder.getLocale())));

            labelImgButtonClearAllLogsPopupConfirm.setImage(getImage(String.format("%s/confirm.png", PropertiesHolder.getLocale())));
        } catch (IOException e) {

            // A missing image becomes an unchecked exception, so setting the images fails as a
            // whole.
            throw new GeckoGripperRuntimeException("Can't load an image", e);
        }
    }

    @Override
    protected void setLabels() {

        // All text on the screen comes from the message properties, keyed by label.
        ipLabel.setText(PropertiesHolder.getMessage("gripper.ip.label"));

        portLabel.setText(PropertiesHolder.getMessage("port.label"));

        unitsLabel.setText(PropertiesHolder.getMessage("units.label"));

        unitsMetricLabel.setText(PropertiesHolder.getMessage("units.metric.label"));

        unitsImperialLabel.setText(PropertiesHolder.getMessage("units.imperial.label"));

        unitsPercentageLabel.setText(PropertiesHolder.getMessage("units.percentage.label"));

        labelErrorLogs.setText(PropertiesHolder.getMessage("error.logs.label"));

        labelErrorLogsPage.setText(PropertiesHolder.getMessage("page.label"));

        labelErrorLogsPageOf.setText(PropertiesHolder.getMessage("of.page.label"));

        labelClearAllLogsPopup.setText(PropertiesHolder.getMessage("clear.all.logs.label"));

        labelClearAllLogsPopupMessageLine1.setText(PropertiesHolder.getMessage("clear.all.logs.line1.label"));

        labelClearAllLogsPopupMessageLine2.setText(PropertiesHolder.getMessage("clear.all.logs.line2.label"));

        labelClearAllLogsPopupMessageLine3.setText(PropertiesHolder.getMessage("clear.all.logs.line3.label"));
    }

    @Override
    protected void setInputs() {

        ipValue.setText(getIP());

        portValue.setText(String.valueOf(getPort()));

        // A unit mode that matches none of these cases leaves the radio buttons as they are.
        switch (getUnitMode()) {

            case PERCENTAGE:

                radioUnitPercentage.setSelected();

                break;

            case METRIC:

                radioUnitMetric.setSelected();

                break;

            case IMPERIAL:

                radioUnitImperial.setSelected();

                break;

            default:

                break;
        }
    }

    @Override
    protected void handleDisconnected() {

        // The error appears only after a connect attempt has finished; clearing the flag stops
        // later disconnected states from repeating it.
        if (connectionStateChanged) {

            showMessages(OperationResult.ERROR, PropertiesHolder.getConnectionFailureMessage());
        }

        showConnectButton();

        connectionStateChanged = false;

        // Resetting this lets the next attempt show its connecting text.
        connectingMessageVisible = false;
    }

    @Override
    protected void handleConnected() {

        // A successful connection enables Apply and disables Connect.
        showApplyButton();

        connectingMessageVisible = false;
    }

    @Override
    protected void handleConnecting() {

        // Both buttons are disabled so that no new connect or apply can start while an attempt is
        // running.
        if (btnConnect.isEnabled()) {

            btnConnect.setEnabled(false);
        }

        if (btnApply.isEnabled()) {

            btnApply.setEnabled(false);
        }

        // The text is written once per attempt, and the flag is reset by connect, openView,
        // handleConnected and handleDisconnected.
        if (!connectingMessageVisible) {

            messageLabel.setImage(null);

            messageLabel.setText(PropertiesHolder.getMessage("connecting.now"));

            if (!messageLabel.isVisible()) {

                messageLabel.setVisible(true);
            }

            connectingMessageVisible = true;
        }
    }

    @Override
    protected LabelComponent getMessageLabelComponent() {

        // These getters hand the screen's components to the base class.
        return messageLabel;
    }

    @Override
    protected LabelComponent getGeckoGripperLogoComponent() {

        return geckoGripperLogo;
    }

    @Override
    protected LabelComponent getOnRobotLogoComponent() {

        return onRobotLogo;
    }

    /*
    Overridden methods
     */

    @Override
    public synchronized GeckoGripperClient getClient() {
        // Returns the same shared instance that the constructor took from
        // GeckoGripperClient.INSTANCE.
        return client;
    }

    @Override
    public UnitMode getUnitMode() {

        // The stored integer, or the default property value, is mapped back through
        // UnitMode.fromValue.
        return UnitMode.fromValue(model.get(UNIT_MODE_KEY, PropertiesHolder.getDefaultValueInteger("default.unit.mode.value")));
    }

    public void connect() {

        // An attempt starts only from DISCONNECTED, so presses made while connecting or connected
        // do nothing.
        if (ConnectionState.DISCONNECTED.equals(getClient().getConnectionState())) {

            // The latest model values are pushed before opening, which is how IP and port edits
            // reach the client.
            getClient().setHost(getIP());

            getClient().setPort(getPort());

            getClient().setUnitMode(getUnitMode());

            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    getClient().openConnection();
                    // Marks the finished attempt, so handleDisconnected shows an error if it
                    // failed; a tick that runs before the attempt sets CONNECTING still reads
                    // DISCONNECTED and does not take it for a failure.
                    connectionStateChanged = true;
                }
            });
            // Cleared before the start, so the connecting message is shown for this attempt.
            connectingMessageVisible = false;
            connectThread.start();
        }
    }

    public boolean isRobotNowRunning() {

        return robotNowRunning;
    }

    public boolean isConnectedMessageDisplayedOnProgram() {

        return connectedMessageDisplayedOnProgram;
    }

    public void setConnectedMessageDisplayedOnProgram(boolean connectedMessageDisplayedOnProgram) {

        this.connectedMessageDisplayedOnProgram = connectedMessageDisplayedOnProgram;
    }

    public void runGlobalThread() {

        if (!globalThreadRunning) {

            // Every 500 ms the thread reads the robot's realtime data and records whether the
            // program state is RUNNING.
            Thread globalThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            realTimeData.readNow();

                            robotNowRunning = ProgramMode.RUNNING.equals(realTimeData.getProgramState());

                            Thread.sleep(500);
                        }
                    } catch (Exception e) {

                        // Any exception, an interrupt during sleep included, ends the loop and
                        // lets a later call start a new poller.
                        globalThreadRunning = false;
                    }
                }
            });
            // Set before start, so a thread that fails at once clears it for the next call.
            globalThreadRunning = true;
            globalThread.start();
        }
    }

    public String getIP() {

        // Falls back to the default gripper IP when none is stored.
        return model.get(IP_KEY, PropertiesHolder.getDefaultValue("default.gripper.ip"));
    }

    public int getPort() {

        // Falls back to the default gripper port when none is stored.
        return model.get(PORT_KEY, PropertiesHolder.getDefaultValueInteger("default.gripper.port"));
    }

    public boolean isConnectionStateChanged() {

        // These accessors let other code read or set the flag that handleDisconnected tests.
        return connectionStateChanged;
    }

    public void setConnectionStateChanged(boolean connectionStateChanged) {

        this.connectionStateChanged = connectionStateChanged;
    }
}

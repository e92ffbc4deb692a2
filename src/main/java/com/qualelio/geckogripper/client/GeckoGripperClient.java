/*
 * Keeps one client connection to a gripper unit over two TCP sockets to the same host and port.
 * The main socket carries request/reply commands. The continuous socket carries a stream that a
 * background thread parses into the latest force, height-detection and part-present values.
 * openConnection greets the unit on each socket, asks the continuous socket to stream in the
 * current unit mode, then starts the reader thread; a send on a never-opened client calls it on
 * demand. connectionState is shared by callers and the reader thread, and a connection failure
 * closes both sockets, resets the readings to -1 and sets DISCONNECTED. Error-log commands read
 * multi-line replies on the main socket into errorLogs, while loadingState tracks their progress.
 */
package com.qualelio.geckogripper.client;

import com.qualelio.geckogripper.client.message.GeckoGripperMessageUtils;
import com.qualelio.geckogripper.client.message.GeckoGripperOutMessage;
import com.qualelio.geckogripper.exception.GeckoGripperException;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.qualelio.geckogripper.util.enums.LoadingState;
import com.qualelio.geckogripper.util.enums.UnitMode;
import com.qualelio.geckogripper.util.properties.PropertiesHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The constructor is private, so INSTANCE is the only client, and all callers share its sockets,
 * state and readings.
 */
public class GeckoGripperClient {


    public static final GeckoGripperClient INSTANCE = new GeckoGripperClient();

    /**
     * Number of socket-and-greeting attempts that mainConnect and continuousConnect each make
     * before giving up.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * 128 chars is the size of one reply read and of each error-log chunk; 8192 is used for
     * continuous state reads and for draining stale input.
     */
    private static final int SINGLE_MESSAGE_BUFFER_LENGTH = 128, BUFFER_LENGTH = 8192;
    private static final String LINE_BREAK = "\n";

    /**
     * LOAD_ERROR and CLEAR_ERROR are sent as raw text, without the message utils;
     * LOAD_ERROR_LOGS_DONE is matched as the prefix of the line that ends a log listing.
     */
    private static final String LOAD_ERROR_COMMAND = "LOAD_ERROR", LOAD_ERROR_LOGS_DONE_COMMAND = "LOAD_ERROR_LOGS_DONE",
            CLEAR_ERROR_COMMAND = "CLEAR_ERROR";

    /**
     * closeAll closes these but never sets the fields to null, so after a failure they still refer
     * to closed objects.
     */
    private Socket mainSocket, continuousSocket;
    private BufferedReader mainReader, continuousReader;
    private BufferedWriter mainWriter, continuousWriter;

    /**
     * Both connect methods read host and port on every attempt, so a new value takes effect only
     * at the next openConnection.
     */
    private int port;
    private String host;

    public UnitMode getUnitMode() {
        return unitMode;
    }

    /**
     * A change is ignored while CONNECTED because the mode is sent only in the continuous request
     * made during openConnection; a new mode applies from the next connection.
     */
    public void setUnitMode(UnitMode unitMode) {
        if (!ConnectionState.CONNECTED.equals(connectionState)) {
            this.unitMode = unitMode;
        }
    }
    private UnitMode unitMode;

    private GeckoGripperClient() {
        // The starting mode comes from the "default.unit.mode.value" property.
        unitMode = UnitMode.fromValue(PropertiesHolder.getDefaultValueInteger("default.unit.mode.value"));
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Volatile because the reader thread tests it in its loop condition while caller threads write
     * it.
     */
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Stays NOT_REQUESTED until the first error-log command runs.
     */
    private LoadingState loadingState = LoadingState.NOT_REQUESTED;

    private List<String> errorLogs = new ArrayList<>();

    /**
     * A value of -1 means no state has been read yet; resetParamsStates restores it after every
     * closeAll.
     */
    private double forceState = -1.0, heightDetectionState = -1.0;

    private int partGrippedState = -1;

    public synchronized ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * CONNECTING is set before closeAll so that the previous reader thread, whose read fails once
     * its stream is closed, does not close the new sockets. The continuous socket is tried only
     * after the main socket greets correctly, and any failure closes both and returns false.
     * requestContinuousSending already sets CONNECTED before starting its thread; the final
     * assignment repeats it.
     */
    public boolean openConnection() {
        connectionState = ConnectionState.CONNECTING;
        closeAll();
        boolean ok = mainConnect();
        if (ok) {
            ok = continuousConnect();
        }
        if (!ok) {
            closeAll();
        } else {
            try {
                requestContinuousSending();
            } catch (GeckoGripperException e) {
               closeAll();
               ok = false;
            }
        }
        connectionState = ok ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        return ok;
    }


    /**
     * The finally closes both sockets and sets DISCONNECTED whether the reply passes
     * validateChangeIpOutMessage or an exception is thrown. The caller therefore has to set host
     * and port and call openConnection again before sending more.
     */
    public void sendChangeIp(final String host, final int port) throws GeckoGripperException {
        try {
            if (mainSocket != null) {
                try {
                    mainSocket.setSoTimeout(PropertiesHolder.getDefaultValueInteger("socket.change.ip.timeout"));
                } catch (SocketException e) {
                   // suppress
                }
            }

            String message = GeckoGripperMessageUtils.constructChangeIpInMessage(host, port);
            mainSendMessage(message);
            GeckoGripperMessageUtils.validateChangeIpOutMessage(mainReadSingleMessage(), host, port);
        } finally {
            closeAll();
            connectionState = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Fills errorLogs with the unit's stored error lines; processErrorLogs sets loadingState
     * around the exchange.
     */
    public void sendLoadErrorLogs() throws GeckoGripperException {
        processErrorLogs(LOAD_ERROR_COMMAND);
    }

    public void sendClearErrorLogs() throws GeckoGripperException  {
        processErrorLogs(CLEAR_ERROR_COMMAND);
    }

    /**
     * The message is sent as given, and the reply is one read of at most 128 chars. A nonzero
     * digital error flag raises an exception carrying the analog error code. A null parse result
     * is returned to the caller unchanged.
     */
    public GeckoGripperOutMessage sendPerformAction(final String message) throws GeckoGripperException {
        mainSendMessage(message);
        GeckoGripperOutMessage outMessage = GeckoGripperMessageUtils.parseOutMessage(mainReadSingleMessage());
        if (outMessage != null && outMessage.getErrorDigital() != 0) {
            throw new GeckoGripperException("Error code - " + outMessage.getErrorAnalog());
        }
        return outMessage;
    }

    /**
     * These getters return -1 until the reader thread has parsed a first state, and again after
     * any closeAll.
     */
    public synchronized double getForceState() {
        return forceState;
    }

    public synchronized double getHeightDetectionState() {
        return heightDetectionState;
    }

    public synchronized int getPartGrippedState() {
        return partGrippedState;
    }

    /**
     * The request carries unitMode, so the stream that follows is in the mode set before
     * connecting. Only after it is sent is the reader thread created.
     */
    private void requestContinuousSending() throws GeckoGripperException {
       String message = GeckoGripperMessageUtils.constructContinuousRequestMessage(unitMode);
       continuousSendMessage(message);
       // The thread reads and parses states until connectionState leaves CONNECTED. A read error
       // while still CONNECTED closes everything, which ends its loop.
       Thread continuousThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (ConnectionState.CONNECTED.equals(connectionState)) {
                    try {
                        readStates();
                    } catch (GeckoGripperException e) {
                        // Only a connection still CONNECTED is closed; a reconnect keeps its sockets.
                        if (ConnectionState.CONNECTED.equals(connectionState)) {
                            closeAll();
                            connectionState = ConnectionState.DISCONNECTED;
                        }
                    }
                }
            }
        });
        // The reader loops only while CONNECTED, so the state is set before it starts.
        connectionState = ConnectionState.CONNECTED;
        continuousThread.start();
    }

    /**
     * Each call makes one read of up to 8192 chars, which may hold several "(...)" frames, and
     * keeps only the newest complete one.
     */
    private void readStates() throws GeckoGripperException {
        String states = continuousReadChars(BUFFER_LENGTH);
        List<String> messages = Arrays.asList(states.split("\\("));
        // Input made only of '(' characters splits into no elements at all, which this check
        // guards.
        if (!messages.isEmpty()) {
            int size = messages.size();
            String lastMessage = messages.get(size - 1);
            // A read that ends mid-frame leaves a partial last piece, so the one before it is
            // used. Example: "(1,2)(3,4)(5" splits into "", "1,2)", "3,4)", "5"; "5" lacks ")", so
            // "(3,4)" is parsed.
            if (!lastMessage.endsWith(")")) {
                if (size > 1) {
                    lastMessage = messages.get(size - 2);
                } else {
                    lastMessage = null;
                }
            }
            // An empty read, or a single partial piece, leaves the previous values in place.
            if (lastMessage != null && !lastMessage.isEmpty()) {
                GeckoGripperOutMessage geckoGripperOutMessage = GeckoGripperMessageUtils.parseShortOutMessage("(" + lastMessage);
                forceState = geckoGripperOutMessage.getPreloadForce();
                heightDetectionState = geckoGripperOutMessage.getUltrasonicRangeSensor();
                partGrippedState = geckoGripperOutMessage.getPartPresence();
            }
        }
        sleep();
    }


    /**
     * SUCCESS is set only after readLogs returns. A GeckoGripperException sets FAILED and is
     * rethrown. errorLogs is replaced by a new list, so a list obtained earlier from getErrorLogs
     * keeps its old entries.
     */
    private void processErrorLogs(final String command) throws GeckoGripperException {
        loadingState = LoadingState.LOADING;
        try {
            errorLogs = new ArrayList<>();
            mainSendMessage(command);
            readLogs();
            loadingState = LoadingState.SUCCESS;
        } catch (GeckoGripperException e) {
            loadingState = LoadingState.FAILED;
            throw e;
        }
    }

    /**
     * A single read may return fewer chars than length. trim removes the unfilled '\0' tail, since
     * it strips every char up to a space. End of stream or any IOException, a timeout included,
     * closes both sockets before throwing.
     */
    private String mainReadChars(final int length) throws GeckoGripperException {
        char[] chars = new char[length];
        try {
            int response = mainReader.read(chars, 0, chars.length);
            if (response == -1) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        } catch (IOException e) {
            closeAll();
            connectionState = ConnectionState.DISCONNECTED;
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        }
        return String.valueOf(chars).trim();
    }



    /**
     * A read that waits longer than "socket.timeout" throws SocketTimeoutException, an
     * IOException. While CONNECTED it closes the connection, so the unit must keep streaming
     * within that time.
     */
    private String continuousReadChars(final int length) throws GeckoGripperException {
        char[] chars = new char[length];
        try {
            int response = continuousReader.read(chars, 0, chars.length);
            if (response == -1) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        } catch (IOException e) {
             // openConnection sets CONNECTING before it closes the stream, so a reconnect's new
             // sockets are not closed here.
             if (ConnectionState.CONNECTED.equals(connectionState)) {
                 closeAll();
                 connectionState = ConnectionState.DISCONNECTED;
             }
             throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        }
        return String.valueOf(chars).trim();
    }

    /**
     * A null reader means no connection was ever opened. After closeAll the reader is closed but
     * not null, and the read itself fails instead.
     */
    private String mainReadSingleMessage() throws GeckoGripperException {
        if (mainReader == null) {
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        }
        return mainReadChars(SINGLE_MESSAGE_BUFFER_LENGTH);
    }

    /**
     * Pending input is drained first, so the next read sees only the reply to this message. A null
     * writer means no connection yet, so one is opened here.
     */
    private void mainSendMessage(String message) throws GeckoGripperException {
        mainClearStream();
        if (mainWriter == null) {
            boolean ok = openConnection();
            if (!ok) {
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        }
        if (mainWriter == null) {
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        }
        try {
            mainWriter.write(message);
            mainWriter.flush();
        } catch (IOException e) {
            // Writing to a writer that closeAll has closed throws IOException, so this path
            // reconnects and writes once more; a second failure closes everything and throws.
            // Reconnecting also starts a new continuous reader thread.
            boolean ok = openConnection();
            if (!ok) {
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
            try {
                mainWriter.write(message);
                mainWriter.flush();
            } catch (IOException ioe) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        }
    }

    /**
     * Mirrors mainSendMessage on the continuous socket. It is called from requestContinuousSending
     * inside openConnection, after continuousConnect has set the writer.
     */
    private void continuousSendMessage(String message) throws GeckoGripperException {
        continuousClearStream();
        if (continuousWriter == null) {
            boolean ok = openConnection();
            if (!ok) {
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        }
        if (continuousWriter == null) {
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        }
        try {
            continuousWriter.write(message);
            continuousWriter.flush();
        } catch (IOException e) {
            boolean ok = openConnection();
            if (!ok) {
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
            try {
                continuousWriter.write(message);
                continuousWriter.flush();
            } catch (IOException ioe) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            }
        }
    }

    /**
     * Returns the live list, which each error-log command replaces with a new one.
     */
    public List<String> getErrorLogs() {
        return errorLogs;
    }

    public synchronized LoadingState getLoadingState() {
        return loadingState;
    }

    /**
     * The timeout is raised to "socket.load.logs.timeout" for the listing. A read that waits
     * longer than that throws SocketTimeoutException, an IOException, which closes both sockets.
     * The loop ends only on a terminator line or an exception. The finally sets the socket back to
     * "socket.timeout".
     */
    private void readLogs() throws GeckoGripperException {
        errorLogs = new ArrayList<>();
        try {
            mainSocket.setSoTimeout(PropertiesHolder.getDefaultValueInteger("socket.load.logs.timeout"));
            do {
                readLog();
                if (errorLogs.size() > 0) {
                    String lastLog = errorLogs.get(errorLogs.size() - 1);
                    // The "no errors" line is replaced by the exact property text, dropping
                    // anything that followed its prefix on that line.
                    if (lastLog.startsWith(PropertiesHolder.getDefaultValue("no.errors.have.been.logged.message"))) {
                        errorLogs.remove(errorLogs.size() - 1);
                        errorLogs.add(PropertiesHolder.getDefaultValue("no.errors.have.been.logged.message"));
                        return;
                    } else if (lastLog.startsWith(LOAD_ERROR_LOGS_DONE_COMMAND)) {
                        errorLogs.remove(errorLogs.size() - 1);
                        return;
                    }
                }
            } while(true);
        } catch (IOException e) {
            closeAll();
            connectionState = ConnectionState.DISCONNECTED;
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        } finally {
            if (mainSocket != null) {
                try {
                    mainSocket.setSoTimeout(getSocketTimeout());
                } catch (SocketException e) {
                    // suppress
                }
            }
        }
    }

    /**
     * Only while fewer than 10 entries are held, complete lines move into errorLogs and the
     * unfinished tail is returned. Example: "E1\nE2\nE3" adds "E1" and "E2" and returns a builder
     * holding "E3", to which the next chunk is appended. From 10 entries on, the builder keeps
     * growing and readLog splits it at the end of the burst.
     */
    private StringBuilder moveLogsToListFromBuilder(final StringBuilder builder) {
        if (errorLogs.size() < 10) {
            String logString = builder.toString();
            if (logString.contains(LINE_BREAK)) {
                int index = logString.indexOf(LINE_BREAK);
                while (index != -1) {
                    errorLogs.add(logString.substring(0, index).trim());
                    logString = logString.substring(index + 1);
                    index = logString.indexOf(LINE_BREAK);
                }
                // What follows the last "\n" is carried as it is, so a space at the chunk's end
                // stays in its line; a line that ended at the chunk's end has been added, so it
                // does not run into the next chunk. readLog trims the '\0' tail of a short read.
                return new StringBuilder(logString);
            }
        }
        return builder;
    }

    /**
     * Pauses 1 ms between reads; an interrupt is printed and the caller carries on.
     */
    private void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reads 128-char chunks for as long as each read fills the buffer; a shorter read ends
     * the burst. What remains in the builder, if anything, is trimmed, split on "\n" and appended.
     */
    private void readLog() throws IOException, GeckoGripperException {
        StringBuilder builder = new StringBuilder();
        char[] chars = new char[SINGLE_MESSAGE_BUFFER_LENGTH];
        // String.valueOf appends all 128 chars, so a short read adds '\0' padding after its data.
        int response = mainReader.read(chars, 0, chars.length);
        builder.append(String.valueOf(chars));
        builder = moveLogsToListFromBuilder(builder);
        // A completely filled buffer means more may follow. A burst whose length is an exact
        // multiple of 128 waits on the next read until more data arrives or the timeout fires.
        if (response == SINGLE_MESSAGE_BUFFER_LENGTH) {
            do {
                chars = new char[SINGLE_MESSAGE_BUFFER_LENGTH];
                response = mainReader.read(chars, 0, chars.length);
                builder.append(String.valueOf(chars));
                builder = moveLogsToListFromBuilder(builder);
                sleep();
            } while (response == SINGLE_MESSAGE_BUFFER_LENGTH);
        }
        // End of stream raises an exception without closing the connections here. A burst that
        // ends with a line break leaves only the '\0' tail, which adds no entry.
        String rest = builder.toString().trim();
        if (response == -1) {
            throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
        } else if (!rest.isEmpty()) {
            errorLogs.addAll(Arrays.asList(rest.split("\n")));
        }
    }

    /**
     * With a 1 ms timeout, the method reads and discards full 8192-char buffers until a short
     * read. SocketTimeoutException just means nothing was pending, and the finally sets the
     * timeout back to "socket.timeout".
     */
    private void mainClearStream() throws GeckoGripperException {
        if (mainSocket != null && !mainSocket.isClosed() &&  mainReader != null) {
            try {
                mainSocket.setSoTimeout(1);
                char[] chars = new char[BUFFER_LENGTH];
                int response = mainReader.read(chars, 0, chars.length);
                if (response == BUFFER_LENGTH) {
                    do {
                        chars = new char[BUFFER_LENGTH];
                        response = mainReader.read(chars, 0, chars.length);
                    } while (response == BUFFER_LENGTH);
                }
            } catch (SocketTimeoutException e) {
                // no pending data left to discard
            } catch (IOException e) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            } finally {
                try {
                    mainSocket.setSoTimeout(getSocketTimeout());
                } catch (SocketException e) {
                   // suppress
                }
            }
        }
    }

    /**
     * Same draining as mainClearStream, applied to the continuous socket before the continuous
     * request is sent.
     */
    private void continuousClearStream() throws GeckoGripperException {
        if (continuousSocket != null && !continuousSocket.isClosed() && continuousReader != null) {
            try {
                continuousSocket.setSoTimeout(1);
                char[] chars = new char[BUFFER_LENGTH];
                int response = continuousReader.read(chars, 0, chars.length);
                if (response == BUFFER_LENGTH) {
                    do {
                        chars = new char[BUFFER_LENGTH];
                        response = continuousReader.read(chars, 0, chars.length);
                    } while (response == BUFFER_LENGTH);
                }
            } catch (SocketTimeoutException e) {
                // no pending data left to discard
            } catch (IOException e) {
                closeAll();
                connectionState = ConnectionState.DISCONNECTED;
                throw new GeckoGripperException(PropertiesHolder.getConnectionFailureMessage());
            } finally {
                try {
                    continuousSocket.setSoTimeout(getSocketTimeout());
                } catch (SocketException e) {
                    // suppress
                }
            }
        }
    }

    /**
     * Each attempt opens a socket, sends the robot greeting and reads as many chars as the
     * expected gripper greeting, comparing them without regard to case. A short read leaves '\0'
     * in the array, so the compare fails and another attempt follows. End of stream returns false
     * at once, and openConnection then closes what is left.
     */
    private boolean mainConnect() {
        boolean ok = false;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                mainSocket = new Socket(host, port);
                mainSocket.setSoTimeout(getSocketTimeout());
                mainReader = new BufferedReader(new InputStreamReader(mainSocket.getInputStream()));
                mainWriter = new BufferedWriter(new OutputStreamWriter(mainSocket.getOutputStream()));
                mainWriter.write(getRobotConnectedMessage());
                mainWriter.flush();
                char[] welcomeCharsArray = new char[getGripperConnectedMessage().length()];
                int response = mainReader.read(welcomeCharsArray, 0, welcomeCharsArray.length);
                if (response == -1)
                    return false;
                else {
                    String message = String.valueOf(welcomeCharsArray);
                    ok = message.equalsIgnoreCase(getGripperConnectedMessage());
                }
            } catch (IOException e) {
                // An IOException closes both sockets and resets the readings, and the loop tries
                // again.
                closeAll();
            }
            if (ok) {
                break;
            }
            // A mismatched greeting's socket is closed before the next attempt.
            closeMain();
        }
        return ok;
    }

    /**
     * Same handshake as mainConnect, run only after the main socket has greeted correctly.
     */
    private boolean continuousConnect() {
        boolean ok = false;
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            try {
                continuousSocket = new Socket(host, port);
                continuousSocket.setSoTimeout(getSocketTimeout());
                continuousReader = new BufferedReader(new InputStreamReader(continuousSocket.getInputStream()));
                continuousWriter = new BufferedWriter(new OutputStreamWriter(continuousSocket.getOutputStream()));
                continuousWriter.write(getRobotConnectedMessage());
                continuousWriter.flush();
                char[] welcomeCharsArray = new char[getGripperConnectedMessage().length()];
                int response = continuousReader.read(welcomeCharsArray, 0, welcomeCharsArray.length);
                if (response == -1)
                    return false;
                else {
                    String message = String.valueOf(welcomeCharsArray);
                    ok = message.equalsIgnoreCase(getGripperConnectedMessage());
                }
            } catch (IOException e) {
                closeAll();
            }
            if (ok) {
                break;
            }
            closeContinuous();
        }
        return ok;
    }

    /**
     * The continuous socket is closed first, then the main one, and the readings are reset to -1.
     */
    private void closeAll() {
       closeContinuous();
       closeMain();
       resetParamsStates();
    }

    private void closeMain() {
        close(mainSocket, mainReader, mainWriter);
    }

    private void closeContinuous() {
        close(continuousSocket, continuousReader, continuousWriter);
    }

    /**
     * Reader, writer and socket are closed in that order inside one try; any IOException is
     * dropped.
     */
    private void close(final Socket socket, final BufferedReader reader, final BufferedWriter writer) {
        try {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // suppress
        }
    }

    private void resetParamsStates() {
        forceState = -1.0;
        heightDetectionState = -1.0;
        partGrippedState = -1;
    }

    /**
     * Read on each call from "socket.timeout", in milliseconds as Socket.setSoTimeout takes it,
     * and used to restore the timeout after each temporary change.
     */
    private Integer getSocketTimeout() {
        return PropertiesHolder.getDefaultValueInteger("socket.timeout");
    }

    private String getGripperConnectedMessage() {
        return PropertiesHolder.getDefaultValue("gripper.connected.message");
    }

    private String getRobotConnectedMessage() {
        return PropertiesHolder.getDefaultValue("robot.connected.message");
    }
}

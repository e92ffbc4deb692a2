// Stand-in for the gecko gripper, a device: a TCP server on 127.0.0.1 that answers its protocol from what it is sent.
package stubs.gripper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code java -jar gripper.jar PORT [LOG_FILE]}. Each connection starts with a handshake; then
 * each read is one message: a state frame {@code EE,v1,...,v22,CRC,ZZ}, {@code LOAD_ERROR},
 * {@code CLEAR_ERROR} or {@code CHANGE_IP,HOST,PORT}. A frame sets the pads, preload force,
 * ultrasonic range and units of the device, and starts or stops streaming its state on that
 * connection every 100 ms; a connection that does not stream gets one answer in the frame's out
 * format.
 */
public final class Gripper {

    private static final String ROBOT_CONNECTED = "ROBOT_CONNECTED";
    private static final String GRIPPER_CONNECTED = "GRIPPER_CONNECTED";
    private static final String NO_ERRORS = "No errors have been logged.";
    private static final String LOGS_DONE = "LOAD_ERROR_LOGS_DONE";
    private static final String CHANGE_IP = "CHANGE_IP,";
    private static final long STREAM_PERIOD = 100;

    /* Token positions in a frame: header, 22 values, crc8, footer. */
    private static final int SIZE = 25;
    private static final int VALUES = 22;
    private static final int CRC = 23;
    private static final int FOOTER = 24;
    private static final int CONTINUOUS = 3;
    private static final int PAD_POSITION = 4;
    private static final int ULTRASONIC_RANGE = 6;
    private static final int FORCE_SPEC = 7;
    private static final int PRELOAD_DIGITAL = 10;
    private static final int PART_PRESENCE = 11;
    private static final int WEAR = 12;
    private static final int ERROR_DIGITAL = 13;
    private static final int ERROR_ANALOG = 14;
    private static final int FORCE = 15;
    private static final int FORCE_DERIV = 16;
    private static final int ACTION_COMPLETE = 17;
    private static final int ULTRASONIC_SENSOR = 18;
    private static final int OUT_FORMAT = 19;
    private static final int UNITS = 20;

    private final PrintStream out;
    private final List<String> log;
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private volatile ServerSocket server;

    /* The device's state, set by the last valid frame. */
    private boolean engaged;
    private String forceSpec = "0";
    private String ultrasonicRange = "0";
    private String units = "0";

    /**
     * @param port    0 for any free port.
     * @param logFile the error log it starts with, a line each.
     */
    public Gripper(int port, List<String> logFile, PrintStream out) throws IOException {
        this.out = out;
        this.log = Collections.synchronizedList(new ArrayList<>(logFile));
        listen(port);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java -jar gripper.jar PORT [LOG_FILE]");
            System.exit(2);
        }
        List<String> logFile = args.length == 2 ? Files.readAllLines(Paths.get(args[1])) : new ArrayList<String>();
        Gripper gripper = new Gripper(Integer.parseInt(args[0]), logFile, System.out);
        System.out.println("Gripper stand-in listening on 127.0.0.1:" + gripper.port() + ", " + logFile.size() + " log lines");
        // serves until the process is stopped
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Switches the device off: stops listening and drops every connection.
     */
    public void close() throws IOException {
        server.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void listen(int port) throws IOException {
        final ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = listening;
        daemon(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket socket = listening.accept();
                    connections.add(socket);
                    if (listening.isClosed()) {
                        socket.close();
                    }
                    daemon(() -> new Connection(socket).run());
                } catch (IOException e) {
                    // closed: listening moved to another port or stopped
                }
            }
        });
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private final class Connection {

        private final Socket socket;
        private final String name;
        private volatile boolean streaming;
        private String lastStreamed;

        Connection(Socket socket) {
            this.socket = socket;
            this.name = "[gripper " + socket.getLocalPort() + " #" + socket.getPort() + "]";
        }

        void run() {
            try (Socket closing = socket) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[8192];
                boolean greeted = false;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    String message = new String(buffer, 0, n, StandardCharsets.US_ASCII).trim();
                    out.println(name + " <- " + message);
                    if (!greeted) {
                        if (!ROBOT_CONNECTED.equals(message)) {
                            out.println(name + " no handshake: closing");
                            break;
                        }
                        send(GRIPPER_CONNECTED);
                        greeted = true;
                    } else if ("LOAD_ERROR".equals(message)) {
                        sendLog();
                    } else if ("CLEAR_ERROR".equals(message)) {
                        log.clear();
                        sendLog();
                    } else if (message.startsWith(CHANGE_IP)) {
                        changeIp(message.substring(CHANGE_IP.length()));
                    } else {
                        frame(message);
                    }
                }
            } catch (IOException e) {
                out.println(name + " " + e);
            } finally {
                streaming = false;
                connections.remove(socket);
                out.println(name + " closed");
            }
        }

        private void frame(String message) throws IOException {
            String[] tokens = message.split(",", -1);
            int error = tokens.length != SIZE ? 1 : !"EE".equals(tokens[0]) ? 2 : !"ZZ".equals(tokens[FOOTER]) ? 3
                    : !checksumMatches(tokens) ? 4 : 0;
            if (error != 0) {
                String line = "Error " + error + ": invalid " + new String[] {"size", "header", "footer", "checksum"}[error - 1]
                        + " in " + message;
                out.println(name + " " + line);
                log.add(line);
                send(full(state(error)));
                return;
            }
            synchronized (Gripper.this) {
                engaged = "1".equals(tokens[PAD_POSITION]);
                forceSpec = tokens[FORCE_SPEC];
                ultrasonicRange = tokens[ULTRASONIC_RANGE];
                units = tokens[UNITS];
            }
            if ("1".equals(tokens[CONTINUOUS]) && !streaming) {
                streaming = true;
                daemon(this::stream);
            } else if ("0".equals(tokens[CONTINUOUS])) {
                streaming = false;
            }
            if (!streaming) {
                String[] state = state(0);
                send("1".equals(tokens[OUT_FORMAT]) ? brief(state) : full(state));
            }
        }

        private void stream() {
            try {
                while (streaming && !socket.isClosed()) {
                    String frame = brief(state(0));
                    synchronized (this) {
                        socket.getOutputStream().write(frame.getBytes(StandardCharsets.US_ASCII));
                        socket.getOutputStream().flush();
                    }
                    if (!frame.equals(lastStreamed)) {
                        out.println(name + " -> " + frame + " (streaming every " + STREAM_PERIOD + " ms)");
                        lastStreamed = frame;
                    }
                    Thread.sleep(STREAM_PERIOD);
                }
            } catch (IOException | InterruptedException e) {
                streaming = false;
            }
        }

        private void sendLog() throws IOException {
            StringBuilder lines = new StringBuilder();
            synchronized (log) {
                for (String line : log) {
                    lines.append(line).append('\n');
                }
            }
            send(lines.length() == 0 ? NO_ERRORS : lines + LOGS_DONE);
        }

        /**
         * Answers CHANGE_IP_DONE,HOST,PORT and from then on listens on PORT, still on 127.0.0.1.
         */
        private void changeIp(String address) throws IOException {
            String[] hostAndPort = address.split(",");
            ServerSocket old = server;
            try {
                listen(Integer.parseInt(hostAndPort[1].trim()));
            } catch (IOException | RuntimeException e) {
                out.println(name + " can't listen on " + address + ": " + e);
                send("CHANGE_IP_FAILED," + address);
                return;
            }
            old.close();
            send("CHANGE_IP_DONE," + address);
            out.println(name + " now listening on 127.0.0.1:" + port());
        }

        private synchronized void send(String message) throws IOException {
            out.println(name + " -> " + message);
            socket.getOutputStream().write(message.getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
        }
    }

    /**
     * Values 1 to 22 of the device's state, -1 where it reports nothing.
     */
    private synchronized String[] state(int error) {
        String[] values = new String[VALUES + 1];
        Arrays.fill(values, "-1");
        values[PAD_POSITION] = engaged ? "1" : "0";
        values[FORCE_SPEC] = forceSpec;
        values[ULTRASONIC_RANGE] = ultrasonicRange;
        values[UNITS] = units;
        values[PRELOAD_DIGITAL] = engaged ? "1" : "0";
        values[PART_PRESENCE] = engaged ? "1" : "0";
        values[FORCE] = engaged ? forceSpec : "0";
        values[WEAR] = "0";
        values[FORCE_DERIV] = "0";
        values[ULTRASONIC_SENSOR] = ultrasonicRange;
        values[ERROR_DIGITAL] = error == 0 ? "0" : "1";
        values[ERROR_ANALOG] = String.valueOf(error);
        values[ACTION_COMPLETE] = "1";
        return values;
    }

    /**
     * {@code (v1,...,v22)}
     */
    private static String brief(String[] values) {
        return "(" + String.join(",", Arrays.asList(values).subList(1, VALUES + 1)) + ")";
    }

    /**
     * {@code GG,v1,...,v22,CRC,ZZ}
     */
    private static String full(String[] values) {
        List<String> tokens = Arrays.asList(values).subList(1, VALUES + 1);
        return "GG," + String.join(",", tokens) + "," + String.format("%02X", crc8(String.join("", tokens))) + ",ZZ";
    }

    private static boolean checksumMatches(String[] tokens) {
        StringBuilder values = new StringBuilder();
        for (int i = 1; i <= VALUES; i++) {
            values.append(tokens[i]);
        }
        try {
            return Integer.parseInt(tokens[CRC], 16) == crc8(values.toString());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * CRC-8: polynomial 0x07, initial value 0, no reflection, no final XOR.
     */
    static int crc8(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        return crc;
    }
}

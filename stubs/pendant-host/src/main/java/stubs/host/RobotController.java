// Stand-in for the robot controller's ports on 127.0.0.1: 30002 takes scripts, 30003 gives realtime data.
package stubs.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Port 30002 reads each script as the sender writes it (writeUTF), prints it, and a {@code halt}
 * stops the running program. Port 30003 answers each connection with one realtime packet: int
 * length 1060, then 132 doubles, robot mode (RUNNING 7) at double 95 and program state (STOPPED 1,
 * RUNNING 2) at double 132, counting from 1.
 */
public final class RobotController {

    public static final int SCRIPT_PORT = 30002;
    public static final int REALTIME_PORT = 30003;

    private static final int PACKET_LENGTH = 1060;
    private static final int ROBOT_MODE = 95;
    private static final int PROGRAM_STATE = 132;
    private static final double ROBOT_MODE_RUNNING = 7;
    private static final double PROGRAM_STOPPED = 1;
    private static final double PROGRAM_RUNNING = 2;

    private final PrintStream out;
    private final List<String> scripts = new ArrayList<>();
    private volatile boolean running;

    public RobotController(PrintStream out) throws IOException {
        this.out = out;
        serve(new ServerSocket(SCRIPT_PORT, 50, InetAddress.getLoopbackAddress()), true);
        serve(new ServerSocket(REALTIME_PORT, 50, InetAddress.getLoopbackAddress()), false);
    }

    private void serve(ServerSocket server, boolean script) {
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    if (script) {
                        receive(new DataInputStream(socket.getInputStream()).readUTF());
                    } else {
                        sendRealtimePacket(new DataOutputStream(socket.getOutputStream()));
                    }
                } catch (IOException e) {
                    out.println("[robot] " + e);
                }
            }
        }, "robot port " + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private void receive(String script) {
        out.println("[robot 30002] received:\n" + script);
        synchronized (scripts) {
            scripts.add(script);
        }
        for (String line : script.split("\n")) {
            if ("halt".equals(line.trim())) {
                setRunning(false);
            }
        }
    }

    private void sendRealtimePacket(DataOutputStream packet) throws IOException {
        packet.writeInt(PACKET_LENGTH);
        for (int i = 1; i <= (PACKET_LENGTH - 4) / 8; i++) {
            packet.writeDouble(i == ROBOT_MODE ? ROBOT_MODE_RUNNING
                    : i == PROGRAM_STATE ? (running ? PROGRAM_RUNNING : PROGRAM_STOPPED) : 0);
        }
        packet.flush();
    }

    public void setRunning(boolean running) {
        if (this.running != running) {
            out.println("[robot] program " + (running ? "running" : "stopped"));
        }
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The scripts received on port 30002, oldest first.
     */
    public List<String> scripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }
}

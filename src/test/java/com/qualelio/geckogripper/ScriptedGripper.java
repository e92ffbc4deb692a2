/*
 * Serves a loopback TCP port for tests that need gripper replies the stub gripper never gives. One
 * daemon thread accepts connections until the server socket closes. Each connection gets its own
 * daemon thread that answers every read chunk: the first chunk, whatever it holds, gets the
 * greeting, and later chunks go through the test's function. Closing the server and each accepted
 * socket ends both kinds of thread.
 */
package com.qualelio.geckogripper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * A gripper on a free port of 127.0.0.1 that greets each connection with the given reply and
 * answers each later message as the test says (null: no answer), for the replies the gripper
 * stand-in never gives.
 */
public final class ScriptedGripper implements AutoCloseable {

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /**
     * Copy-on-write because the accepting thread adds sockets while close iterates on the test
     * thread.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public ScriptedGripper(String greeting, Function<String, String> answer) throws IOException {
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    sockets.add(socket);
                    Thread serving = new Thread(() -> serve(socket, greeting, answer));
                    serving.setDaemon(true);
                    serving.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        accepting.setDaemon(true);
        accepting.start();
    }

    private static void serve(Socket socket, String greeting, Function<String, String> answer) {
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            boolean greeted = false;
            // Each read chunk counts as one message, so a message split across reads, or two that
            // arrive together, reach the answer function as read; greeted turns true only after
            // the first chunk.
            for (int n; (n = in.read(buffer)) != -1; greeted = true) {
                String reply = greeted ? answer.apply(new String(buffer, 0, n, StandardCharsets.US_ASCII)) : greeting;
                if (reply != null) {
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }
}

package com.qualelio.geckogripper;

import static org.junit.Assert.fail;

import com.qualelio.geckogripper.client.GeckoGripperClient;
import com.qualelio.geckogripper.impl.Activator;
import com.qualelio.geckogripper.util.enums.ConnectionState;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import org.osgi.framework.BundleContext;

import stubs.gripper.Gripper;
import stubs.host.Pendant;
import stubs.host.RobotController;
import stubs.host.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The nodes as the host joins them: the services the activator registers, a pendant of the host
 * stand-in that binds their views, the robot controller's ports, and the installation pointed at a
 * gripper stand-in on a free port of 127.0.0.1, or at a port the test serves.
 */
public final class Bench implements AutoCloseable {

    public static final PrintStream QUIET = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) {
        }
    });
    public static final GeckoGripperClient CLIENT = GeckoGripperClient.INSTANCE;

    private static RobotController robot;

    public final Pendant pendant;
    public final int port;
    private final AutoCloseable gripper;
    private final ByteArrayOutputStream gripperOutput;

    private Bench(AutoCloseable gripper, int port, ByteArrayOutputStream gripperOutput) throws Exception {
        this.gripper = gripper;
        this.port = port;
        this.gripperOutput = gripperOutput;
        List<Object> services = register();
        Map<String, ProgramNodeService> kinds = new HashMap<>();
        kinds.put("pick", (ProgramNodeService) services.get(1));
        kinds.put("place", (ProgramNodeService) services.get(2));
        kinds.put("hd", (ProgramNodeService) services.get(3));
        pendant = new Pendant((InstallationNodeService) services.get(0), kinds, robot(), QUIET);
        pendant.openInstallation();
        view().set("portValue", String.valueOf(port));
    }

    /**
     * With the gripper stand-in, which starts with this error log.
     */
    public static Bench withGripper(String... log) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Gripper gripper = new Gripper(0, Arrays.asList(log), new PrintStream(output, true));
        return new Bench(gripper::close, gripper.port(), output);
    }

    /**
     * With the installation pointed at a gripper the test serves itself.
     */
    public static Bench with(ScriptedGripper gripper) throws Exception {
        return new Bench(gripper, gripper.port(), new ByteArrayOutputStream());
    }

    /**
     * The services, in the order the activator registers them.
     */
    public static List<Object> register() throws Exception {
        final List<Object> registered = new ArrayList<>();
        BundleContext context = (BundleContext) Proxy.newProxyInstance(Bench.class.getClassLoader(),
                new Class<?>[] {BundleContext.class}, (proxy, method, args) -> {
                    if ("registerService".equals(method.getName()) && ((Class<?>) args[0]).isInstance(args[1])) {
                        registered.add(args[1]);
                    }
                    return null;
                });
        new Activator().start(context);
        return registered;
    }

    public static synchronized RobotController robot() {
        if (robot == null) {
            try {
                robot = new RobotController(QUIET);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return robot;
    }

    /**
     * A port of 127.0.0.1 that nothing listens on.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Connects from the installation node, as a person does, and waits for Apply.
     */
    public void connect() {
        pendant.openInstallation();
        view().press("btnConnect");
        await("connected", () -> CLIENT.getConnectionState() == ConnectionState.CONNECTED && label("btnApply").isEnabled());
    }

    /**
     * Adds a program node; opening it connects, and the connection settles before the test goes
     * on.
     */
    public void add(String kind) {
        pendant.add(kind);
        await("connected", () -> CLIENT.getConnectionState() == ConnectionState.CONNECTED);
    }

    public View view() {
        return pendant.view();
    }

    public String text(String id) {
        Object component = view().component(id);
        return component instanceof LabelComponent ? ((LabelComponent) component).getText()
                : ((InputTextField) component).getText();
    }

    public LabelComponent label(String id) {
        return (LabelComponent) view().component(id);
    }

    public void awaitText(String id, String text) {
        await(id + " reading " + text, () -> text.equals(text(id)));
    }

    /**
     * What the gripper stand-in printed: each message it got and sent.
     */
    public String gripperOutput() {
        return gripperOutput.toString();
    }

    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Closes the view, stops the program and switches the gripper off, so that the shared client
     * is disconnected for the next test.
     */
    @Override
    public void close() throws Exception {
        pendant.close();
        robot.setRunning(false);
        gripper.close();
        await("disconnected", () -> CLIENT.getConnectionState() == ConnectionState.DISCONNECTED);
    }
}

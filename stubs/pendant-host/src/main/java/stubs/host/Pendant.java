// Stand-in for the teach-pendant host: the installation, the program, and what the person does on the screen.
package stubs.host;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.userinteraction.RobotPositionCallback;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;
import com.ur.urcap.api.domain.value.Pose;
import com.ur.urcap.api.domain.value.simple.Angle;
import com.ur.urcap.api.domain.value.simple.Length;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the installation node, created once, and the program's nodes, each with its own
 * DataModel and view; one view is open at a time. The commands of {@link HostMain} and the
 * bundle's tests both drive the nodes through it.
 */
public final class Pendant implements URCapAPI, UserInteraction {

    private final Map<String, ProgramNodeService> services;
    private final RobotController controller;
    private final PrintStream out;
    private final Node installation;
    private final List<Node> program = new ArrayList<>();
    private Node open;
    private Pose pose;

    private static final class Node {
        final Object contribution;
        final DataModel model;
        final View view;

        Node(Object contribution, DataModel model, View view) {
            this.contribution = contribution;
            this.model = model;
            this.view = view;
        }
    }

    /**
     * @param services the program node services by the kind that {@link #add} takes.
     */
    public Pendant(InstallationNodeService installationService, Map<String, ProgramNodeService> services,
                   RobotController controller, PrintStream out) {
        this.services = services;
        this.controller = controller;
        this.out = out;
        DataModel model = new DataModel();
        InstallationNodeContribution contribution = installationService.createInstallationNode(this, model);
        installation = new Node(contribution, model, new View(contribution, installationService.getHTML()));
    }

    @Override
    public <T extends InstallationNodeContribution> T getInstallationNode(Class<T> installationType) {
        return installationType.cast(installation.contribution);
    }

    @Override
    public UserInteraction getUserInteraction() {
        return this;
    }

    /**
     * Stands for the person moving the arm and pressing OK: hands the pose set by {@link #pose}.
     */
    @Override
    public void getUserDefinedRobotPosition(RobotPositionCallback callback) {
        if (pose == null) {
            out.println("No position is taught: use pose X Y Z RX RY RZ first.");
        } else {
            callback.onOk(pose, null);
        }
    }

    /**
     * Where the arm is: x, y, z in mm, rotations in rad.
     */
    public void pose(double x, double y, double z, double rx, double ry, double rz) {
        pose = new Pose(x, y, z, Length.Unit.MM, rx, ry, rz, Angle.Unit.RAD);
    }

    public void openInstallation() {
        open(installation);
    }

    /**
     * Opens program node n, counting from 1.
     */
    public void open(int n) {
        if (n < 1 || n > program.size()) {
            throw new IllegalArgumentException("no program node " + n + "; the program has " + program.size());
        }
        open(program.get(n - 1));
    }

    private void open(Node node) {
        close();
        openOrClose(node, true);
        open = node;
    }

    /**
     * Closes the open view, if any.
     */
    public void close() {
        Node node = open;
        open = null;
        if (node != null) {
            openOrClose(node, false);
        }
    }

    private static void openOrClose(Node node, boolean opening) {
        View.onEventThread(() -> {
            if (node.contribution instanceof InstallationNodeContribution) {
                InstallationNodeContribution contribution = (InstallationNodeContribution) node.contribution;
                if (opening) {
                    contribution.openView();
                } else {
                    contribution.closeView();
                }
            } else {
                ProgramNodeContribution contribution = (ProgramNodeContribution) node.contribution;
                if (opening) {
                    contribution.openView();
                } else {
                    contribution.closeView();
                }
            }
            return null;
        });
    }

    /**
     * Appends a new node of this kind to the program and opens it; gives its number.
     */
    public int add(String kind) {
        ProgramNodeService service = services.get(kind);
        if (service == null) {
            throw new IllegalArgumentException("no program node kind '" + kind + "'; kinds: " + services.keySet());
        }
        DataModel model = new DataModel();
        ProgramNodeContribution contribution = service.createNode(this, model);
        program.add(new Node(contribution, model, new View(contribution, service.getHTML())));
        open(program.size());
        return program.size();
    }

    /**
     * One line a node: number, title, and whether it is defined.
     */
    public List<String> program() {
        return View.onEventThread(() -> {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < program.size(); i++) {
                ProgramNodeContribution node = (ProgramNodeContribution) program.get(i).contribution;
                lines.add((i + 1) + "  " + node.getTitle() + "  " + (node.isDefined() ? "defined" : "not defined"));
            }
            return lines;
        });
    }

    /**
     * Refused when the installation or a node is not defined; else writes the program the way the
     * teach pendant does (the installation's script, then each node's in order, through one
     * writer), gives its lines and sets the program state RUNNING.
     */
    public List<String> play() {
        List<String> lines = View.onEventThread(() -> {
            InstallationNodeContribution setup = (InstallationNodeContribution) installation.contribution;
            if (!setup.isDefined()) {
                throw new IllegalStateException("cannot play: the installation is not defined");
            }
            for (int i = 0; i < program.size(); i++) {
                ProgramNodeContribution node = (ProgramNodeContribution) program.get(i).contribution;
                if (!node.isDefined()) {
                    throw new IllegalStateException("cannot play: node " + (i + 1) + " (" + node.getTitle() + ") is not defined");
                }
            }
            List<String> script = new ArrayList<>();
            ScriptWriter writer = script::add;
            setup.generateScript(writer);
            for (Node node : program) {
                ((ProgramNodeContribution) node.contribution).generateScript(writer);
            }
            return script;
        });
        controller.setRunning(true);
        return lines;
    }

    public void stop() {
        controller.setRunning(false);
    }

    /**
     * The open view.
     */
    public View view() {
        if (open == null) {
            throw new IllegalStateException("no view is open: use open or add");
        }
        return open.view;
    }

    /**
     * The DataModel of the open node.
     */
    public DataModel model() {
        view();
        return open.model;
    }
}

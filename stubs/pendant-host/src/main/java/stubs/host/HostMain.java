// Stand-in for the teach-pendant host: starts the plug-in bundle in Apache Felix and lets a person drive its nodes by typed commands.
package stubs.host;

import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@code java -jar pendant-host.jar BUNDLE.jar}: loads the bundle, lists its nodes, then reads one
 * command a line from standard input.
 */
public final class HostMain {

    private static final String API_PACKAGES = "com.ur.urcap.api.contribution,com.ur.urcap.api.domain,"
            + "com.ur.urcap.api.domain.data,com.ur.urcap.api.domain.script,com.ur.urcap.api.domain.userinteraction,"
            + "com.ur.urcap.api.domain.value,com.ur.urcap.api.domain.value.jointposition,"
            + "com.ur.urcap.api.domain.value.simple,com.ur.urcap.api.ui.annotation,com.ur.urcap.api.ui.component";

    private static final String HELP = String.join("\n",
            "open installation | open N     close the open view, open the installation or program node N",
            "add pick|place|hd              append a program node of that kind and open it",
            "program                        list the program's nodes",
            "show                           list the open view's elements",
            "set ID TEXT                    type TEXT into a text field (ON_CHANGE)",
            "check ID                       select a radio button or toggle a checkbox (ON_CHANGE)",
            "press ID | release ID | click ID",
            "pose X Y Z RX RY RZ            where the arm is: mm and rad",
            "play                           write the program, print it and run it",
            "stop                           stop the running program",
            "wait MS                        let the timers run",
            "quit");

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar pendant-host.jar BUNDLE.jar");
            System.exit(2);
        }
        // AWT runs headless, so no window is ever drawn, unlike the teach pendant, which shows
        // each view on its screen; the AWT event thread that View works on still runs.
        System.setProperty("java.awt.headless", "true");

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("pendant-host").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, API_PACKAGES);
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        try {
            Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
            bundle.start();
            System.out.println("Started " + bundle.getSymbolicName() + " " + bundle.getVersion());
        } catch (BundleException e) {
            System.err.println("The bundle failed to load: " + e.getMessage());
            felix.stop();
            System.exit(1);
        }

        ServiceReference<InstallationNodeService> installationReference = context.getServiceReference(InstallationNodeService.class);
        if (installationReference == null) {
            System.err.println("The bundle registered no installation node.");
            System.exit(1);
        }
        InstallationNodeService installation = context.getService(installationReference);
        System.out.println("installation  " + installation.getTitle());
        Map<String, String> kinds = new HashMap<>();
        kinds.put("GeckoGripperPick", "pick");
        kinds.put("GeckoGripperPlace", "place");
        kinds.put("GeckoGripperHeightDetection", "hd");
        Map<String, ProgramNodeService> services = new LinkedHashMap<>();
        for (ServiceReference<ProgramNodeService> reference : context.getServiceReferences(ProgramNodeService.class, null)) {
            ProgramNodeService service = context.getService(reference);
            String kind = kinds.getOrDefault(service.getId(), service.getId());
            services.put(kind, service);
            System.out.println(String.format("%-13s %s", kind, service.getTitle()));
        }

        Pendant pendant = new Pendant(installation, services, new RobotController(System.out), System.out);
        boolean echo = System.console() == null;
        System.out.println("Type help for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Each typed line does here what a touch on the teach pendant's screen would do there;
        // input ends at quit or at the end of standard input, so a file of commands can be piped
        // in.
        for (String line; (line = in.readLine()) != null && !"quit".equals(line.trim()); ) {
            if (line.trim().isEmpty()) {
                continue;
            }
            if (echo) {
                System.out.println("> " + line.trim());
            }
            try {
                run(pendant, line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
            }
        }
        pendant.close();
        felix.stop();
        felix.waitForStop(5000);
        System.exit(0);
    }

    private static void run(Pendant pendant, String line) {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "help":
                System.out.println(HELP);
                break;
            case "open":
                if ("installation".equals(argument(words, 1))) {
                    pendant.openInstallation();
                } else {
                    pendant.open(Integer.parseInt(argument(words, 1)));
                }
                break;
            case "add":
                System.out.println("Added node " + pendant.add(argument(words, 1)));
                break;
            case "program":
                print(pendant.program());
                break;
            case "show":
                print(pendant.view().show());
                break;
            case "set":
                pendant.view().set(argument(words, 1), words.length > 2 ? words[2] : "");
                break;
            case "check":
                pendant.view().check(argument(words, 1));
                break;
            case "press":
                pendant.view().press(argument(words, 1));
                break;
            case "release":
                pendant.view().release(argument(words, 1));
                break;
            case "click":
                pendant.view().click(argument(words, 1));
                break;
            // The arm's position comes only from these six numbers, whereas the teach pendant
            // reads it from the arm itself after the person has moved it.
            case "pose":
                String[] values = line.split("\\s+");
                if (values.length != 7) {
                    throw new IllegalArgumentException("pose takes X Y Z RX RY RZ");
                }
                pendant.pose(Double.parseDouble(values[1]), Double.parseDouble(values[2]), Double.parseDouble(values[3]),
                        Double.parseDouble(values[4]), Double.parseDouble(values[5]), Double.parseDouble(values[6]));
                break;
            case "play":
                // Unlike pressing play on the teach pendant, this only prints the generated script
                // and marks the controller running; nothing is sent over port 30002, so a halt
                // line in the script takes no effect here.
                print(pendant.play());
                break;
            case "stop":
                pendant.stop();
                break;
            case "wait":
                try {
                    Thread.sleep(Long.parseLong(argument(words, 1)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command '" + words[0] + "'; type help");
        }
    }

    private static String argument(String[] words, int index) {
        if (words.length <= index) {
            throw new IllegalArgumentException(words[0] + " needs an argument; type help");
        }
        return words[index];
    }

    private static void print(List<String> lines) {
        for (String line : lines) {
            System.out.println(line);
        }
    }
}

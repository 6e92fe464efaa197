package hmi.network.sql.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.cli.components.CLIPanel;
import hmi.network.snmp.Snmpd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The two programs, each run as its own JVM as a user starts it: SQLTableDumper against snmpd, and
 * SQLCli on a private Xvfb display, driven by {@link #main(String[])} in that JVM.
 */
class ConsoleTest {

    private static Snmpd snmpd;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        snmpd = Snmpd.start();
        url = "jdbc:snmp:udp://127.0.0.1:" + snmpd.address().getPort() + "?snmpVersion=2c&snmpCommunity=public&INTERNAL_MIBS=mibs/.*mib";
    }

    @AfterAll
    static void stop() throws Exception {
        snmpd.close();
    }

    /** Runs a main class in a new JVM with this class path and returns its output. */
    private static String java(List<String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.language=en"));
        command.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        for (int i = 0; i < env.size(); i += 2) {
            pb.environment().put(env.get(i), env.get(i + 1));
        }
        Process process = pb.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), out);
        return out;
    }

    @Test
    void tableDumper() throws Exception {
        String out = java(List.of(), SQLTableDumper.class.getName(), "-v", "true", url);
        assertFalse(out.contains("Table unsuccessful queried"), out);
        assertTrue(out.contains("Table-Name: SNMPv2_MIB.system\nsysDescr "), out);
        assertTrue(out.contains("Table-Name: IF_MIB.ifEntry\nifIndex ifDescr"), out);
        assertTrue(out.contains("\n1 lo "), out);
        assertTrue(out.contains("Table-Name: SNMP_FRAMEWORK_MIB.snmpEngine\nsnmpEngineID snmpEngineBoots snmpEngineTime snmpEngineMaxMessageSize\nx80001f88"), out);

        // Over SNMPv1 snmpd answers a walk of vacmViewTreeFamilyEntry with noSuchName.
        String verbose = java(List.of(), SQLTableDumper.class.getName(), "-v", "true", url.replace("snmpVersion=2c", "snmpVersion=1"));
        assertTrue(verbose.contains("Table unsuccessful queried: SNMP_VIEW_BASED_ACM_MIB.vacmViewTreeFamilyEntry\njava.sql."), verbose);

        String usage = java(List.of(), SQLTableDumper.class.getName(), "-x");
        assertTrue(usage.startsWith("Wrong arguments\nusage: java -cp <class path> hmi.network.sql.cli.SQLTableDumper [options]"), usage);
    }

    @Test
    void sqlCliUnderXvfb() throws Exception {
        Path prefs = Files.createTempDirectory("prefs");
        // Xvfb picks a free display and writes its number to stdout (-displayfd 1).
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24", "-nolisten", "tcp")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            String out = java(List.of("DISPLAY", ":" + display), "-Djava.util.prefs.userRoot=" + prefs, ConsoleTest.class.getName(), url);
            String window = out.substring(out.indexOf("<window>") + 8, out.indexOf("</window>"));
            assertTrue(window.startsWith("Welcome to SQL command line tool!\n"), out);
            assertTrue(window.contains(">select sysName from system\nsysName \n================================\n"), out);
            String name = window.split("================================\n")[1].split("\t")[0];
            assertTrue(window.contains(">select sysName from system\nsysName : " + name + "\t\n\n>help\nWelcome"), out);
            assertTrue(window.contains(">select nothing from system\nnothing\n>"), out);
            assertTrue(window.contains(">select snmpEngineID from snmpEngine\nsnmpEngineID : x80001f88"), out);
            assertTrue(out.contains("<title>MIB SQL " + url + "</title>"), out);
            assertEquals(">", window.substring(window.length() - 1), out);
        } finally {
            xvfb.destroy();
            xvfb.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /** In the SQLCli JVM: answers the URL dialog, types the commands and prints the console text. */
    public static void main(String[] args) throws Exception {
        new Thread(() -> {
            try {
                SQLCli.main(new String[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.exit(2);
            }
        }).start();
        JDialog dialog = (JDialog) await(w -> w instanceof JDialog);
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTextField.class, c -> true).setText(args[0]);
            find(dialog, AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        Window frame = await(w -> w instanceof SQLCli);
        CLIPanel panel = find(frame, CLIPanel.class, c -> true);
        while (!panel.getText().endsWith("help\n>")) {
            Thread.sleep(100);
        }
        JTextArea area = find(panel, JTextArea.class, c -> true);
        type(area, "select sysName from system\n");
        SwingUtilities.invokeAndWait(() -> find(frame, AbstractButton.class, b -> "list output".equals(b.getText())).doClick());
        type(area, "select sysName from system\nhelp\nselect nothing from system\nselect snmpEngineID from snmpEngine\n");
        SwingUtilities.invokeAndWait(() -> System.out.println("<title>" + ((SQLCli) frame).getTitle() + "</title><window>" + panel.getText() + "</window>"));
        System.exit(0);
    }

    private static Window await(Predicate<Window> test) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && test.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("no window");
    }

    private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Keys as the panel gets them: a typed event per character, a pressed Enter per line end. */
    private static void type(JTextArea area, String text) throws Exception {
        for (char c : text.toCharArray()) {
            SwingUtilities.invokeAndWait(() -> area.dispatchEvent(c == '\n'
                    ? new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')
                    : new KeyEvent(area, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
        }
    }
}

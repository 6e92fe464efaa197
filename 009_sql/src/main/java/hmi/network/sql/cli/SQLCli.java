/*
 * Builds the Swing window for the SQL terminal: a radio button pair for table or list output above
 * a CLIPanel. main first configures java.util.logging from an inline string and then calls run.
 * run shows the frame, asks for a JDBC URL and creates the MIBSQLModel. Only after that does it
 * attach the model to the panel.
 */
package hmi.network.sql.cli;

import hmi.cli.components.CLIPanel;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.util.logging.LogManager;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SQLCli extends JFrame implements ItemListener {
    private final CLIPanel cliPanel;
    private MIBSQLModel model;

    private SQLCli() {
        super("MIB SQL");
        this.cliPanel = new CLIPanel();
    }

    void run() throws Exception {
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        final JPanel displayPanelGroup = new JPanel();
        final JRadioButton tableOutput = new JRadioButton("table output");
        final JRadioButton listOutput = new JRadioButton("list output");
        displayPanelGroup.add(tableOutput);
        displayPanelGroup.add(listOutput);
        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(tableOutput);
        buttonGroup.add(listOutput);
        tableOutput.setSelected(true);
        // Only the table button has a listener. Because both buttons share a ButtonGroup, choosing
        // list output deselects the table button and fires its listener, so this one listener sees
        // both switches.
        tableOutput.addItemListener(this);

        add("North", displayPanelGroup);
        add("Center", this.cliPanel);
        setLocationByPlatform(true);
        setSize(800, 600);
        setVisible(true);
        // The last URL is kept in user preferences under "database" and offered as the default at
        // the next start. The first default names a documentation address: give this machine's
        // URL in the dialog or in the system property SQLCli.database.
        final Preferences prefs = Preferences.userNodeForPackage(getClass());
        String serverName = prefs.get("database", System.getProperty("SQLCli.database",
                "jdbc:snmp:udp://203.0.113.10:161?snmpVersion=2c&snmpCommunity=public&INTERNAL_MIBS=.*mib"));
        // The dialog is prefilled with the saved or default URL; Cancel returns null and ends the
        // program.
        serverName = JOptionPane.showInputDialog(this, "Database URL", serverName);
        if (serverName == null || serverName.isEmpty()) {
            System.exit(0);
        }
        // The URL is saved before the connection is attempted, so a URL that fails to connect is
        // still offered at the next start.
        prefs.put("database", serverName);
        setTitle("MIB SQL " + serverName);
        this.model = new MIBSQLModel(serverName);
        this.cliPanel.setModel(this.model);
    }

    public static void main(final String[] args) throws Exception {
        // Sets the "SQL" and "SQL.MOPS" loggers to FINEST and all other loggers to WARNING; the
        // console handler passes FINEST.
        final String config = "SQL.level=FINEST\n" + "SQL.MOPS.level=FINEST\n" + ".level=WARNING\n"
                + "java.util.logging.ConsoleHandler.level=FINEST\n" + "handlers= java.util.logging.ConsoleHandler";
        final LogManager logManager = LogManager.getLogManager();
        logManager.readConfiguration(new ByteArrayInputStream(config.getBytes()));
        new SQLCli().run();
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // AbstractButton.getSelectedObjects returns null when the button is not selected, so table
        // mode is on exactly when the table button is selected.
        this.model.setTableMode(e.getItemSelectable().getSelectedObjects() != null);
    }

}

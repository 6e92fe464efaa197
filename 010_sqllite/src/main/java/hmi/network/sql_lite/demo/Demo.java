/*
 * Connects to a device through MibConnection, runs one SQL-style query over MIB tables, prints the
 * first result set as a text table and ends the process. The constructor sets up logging, builds
 * the info map and opens the connection asynchronously. A successful connection leads to
 * accessData, whose query callback calls printResult and then System.exit. Every failure callback
 * prints the exception and exits with status 0, and the main thread only sleeps, so the process
 * ends through one of these callbacks.
 */
package hmi.network.sql_lite.demo;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;
import hmi.network.sql_lite.ResultMetaData;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

@GwtIncompatible
public class Demo {
    
    public static void main(String[] args) throws Exception {
        new Demo();
    }
    
    private Demo() throws Exception {
        // The root level WARNING limits every logger to warnings and above, while the console
        // handler at FINEST adds no filtering of its own.
        String s = ".level=WARNING\n" + "java.util.logging.ConsoleHandler.level=FINEST\n" + "handlers= java.util.logging.ConsoleHandler";
        LogManager lm = LogManager.getLogManager();
        // This replaces the JVM's logging configuration and runs before the connection is opened,
        // so the connection code already logs at these levels.
        lm.readConfiguration(new ByteArrayInputStream(s.getBytes()));
        
        Map info = new HashMap();
        info.put("factory", new MibConnection.JavaNativeFactory());
        info.put("docHelper", new XmlJavaDocHelper());
        
        // The device's host:port; the system property demo.address points the demo at another one.
        String url = "jdbc:mops:http://" + System.getProperty("demo.address", "10.115.49.212:80");
        // The connection arrives through the callback: onSuccess hands it to accessData, and
        // onFailure prints the error and exits.
        MibConnection.getConnection(url, new AuthenticationScheme("admin", "private".getBytes()), info, new AsyncCallback<MibConnection>() {
            @Override
            public void onFailure(Exception e) {
                System.out.println("onFailure: " + e.toString());
                System.exit(0);
            }
            
            @Override
            public void onSuccess(MibConnection t) {
                accessData(t);
            }
        });
        // keep the JVM alive while the asynchronous callbacks run
        Thread.sleep(1000000);
    }
    
    private static void accessData(MibConnection c) {
        String query = "select sysName from system";
        // The full outer join keeps interfaces found in only one of the two tables, and coalesce
        // takes whichever side's ifIndex is non-null as the index column, which also sets the sort
        // order.
        query = "select coalesce(hm2AgentSwitchIpInterfaceEntry.hm2AgentSwitchIpInterfaceIfIndex, hm2AgentSwitchSecondaryAddressEntry.hm2AgentSwitchIpInterfaceIfIndex) as index from HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchIpInterfaceEntry full outer join HM2_PLATFORM_ROUTING_MIB.hm2AgentSwitchSecondaryAddressEntry order by index";
        c.createStatement().executeQuery(query, new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                // Only the first result set in the list is printed, and the exit afterwards ends
                // the sleeping main thread too.
                printResult(result.iterator().next());
                System.exit(0);
            }
            
            @Override
            public void onFailure(Exception ex) {
                System.out.println("onFailure: " + ex.toString());
                System.exit(0);
            }
        });
    }
    
    /**
     * This method is package-private because MultiDemo reuses it. It is synchronized because
     * MultiDemo's two connections answer on their own threads, and their lines must not mix.
     */
    static synchronized void printResult(NavigableResultSet rs) {
        try {
            ResultMetaData rsmd = rs.getMetaData();
            // The syntax line appears only when a column is labelled "index", as the alias in
            // accessData's query is.
            if (rsmd.hasColumnName("index")) {
                System.out.println("syntax type for index: " + rsmd.getSyntax("index"));
            }
            // Columns are numbered from 1 as in JDBC, so the bound is inclusive, and this first
            // pass prints only the header of labels.
            for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                System.out.print(rsmd.getColumnLabel(col) + " ");
            }
            System.out.println();
            // next() moves to the first row on its first call and returns false after the last
            // row, so an empty result prints just the header.
            while (rs.next()) {
                for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                    System.out.print(rs.getObject(col, Object.class) + "\t");
                }
                System.out.println();
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }
    
}

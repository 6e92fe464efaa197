/*
 * Opens a MibConnection over a json-rpc URL scheme, runs a single query and prints each column
 * label with its syntax, followed by the rows, before exiting. The flow matches Demo: logging is
 * set up from an in-memory properties string, the info map carries the factory and doc helper, and
 * the connection and query callbacks chain into accessData and then printResult. Each failure
 * callback prints the exception and calls System.exit(0). The main thread just sleeps until a
 * callback ends the process.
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
public class DemoJsonRpc {
    
    public static void main(String[] args) throws Exception {
        new DemoJsonRpc();
    }
    
    private DemoJsonRpc() throws Exception {
        // The root level WARNING means only warnings and above are logged, and the FINEST console
        // handler does no further filtering.
        String s = ".level=WARNING\n" + "java.util.logging.ConsoleHandler.level=FINEST\n" + "handlers= java.util.logging.ConsoleHandler";
        LogManager lm = LogManager.getLogManager();
        lm.readConfiguration(new ByteArrayInputStream(s.getBytes()));
        
        Map info = new HashMap();
        info.put("factory", new MibConnection.JavaNativeFactory());
        info.put("docHelper", new XmlJavaDocHelper());
        
        String user = "admin";
        String password = "private";
        // The user and password appear both in the URL's authority part and in the
        // AuthenticationScheme below. The system property demojsonrpc.address (host[:port])
        // points the demo at another device.
        String url = "jdbc:json-rpc:http://" + user + ":" + password + "@" + System.getProperty("demojsonrpc.address", "10.115.45.25");
        // On success, the connection goes on to accessData; on failure, the error is printed and
        // the process exits.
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
        // The doubled backslashes in the Java literal leave a single backslash before each
        // underscore in the query text, and the alias makes Argument1 appear under the label
        // Username.
        String query = "select Argument1 as Username, Privilege, Encrypted, Password from [users\\_config\\_global\\_get]";
        c.createStatement().executeQuery(query, new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                // Only the first result set is printed, and exiting here also ends the main
                // thread's sleep.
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
    
    private static void printResult(NavigableResultSet rs) {
        try {
            ResultMetaData rsmd = rs.getMetaData();
            for (int col = 1; col <= rsmd.getColumnCount(); col++) {
                // The syntax is looked up by the column's label, so an aliased column such as
                // Username is asked for under its alias, and the header reads as label and syntax
                // pairs.
                System.out.print(rsmd.getColumnLabel(col) + " (" + rsmd.getSyntax(rsmd.getColumnLabel(col)) + ") ");
            }
            System.out.println();
            // Rows are printed with tab-separated values, and an empty result leaves just the
            // header line.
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

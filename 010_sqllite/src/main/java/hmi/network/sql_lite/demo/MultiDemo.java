package hmi.network.sql_lite.demo;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.snmp.MultiChannelHandler;
import hmi.network.sql_lite.MibConnection;
import hmi.network.sql_lite.MibStatement;
import hmi.network.sql_lite.NavigableResultSet;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

@GwtIncompatible
public class MultiDemo {
	
	
	public static void main(String[] args) throws Exception {
		new MultiDemo();
	}
	
	private MultiDemo() throws Exception {
        String s = ".level=WARNING\n"
                + "java.util.logging.ConsoleHandler.level=FINEST\n"
                + "handlers= java.util.logging.ConsoleHandler";
        LogManager lm = LogManager.getLogManager();
        lm.readConfiguration(new ByteArrayInputStream(s.getBytes()));
        
        Mib mib = new Mib();
        // The MIBs are loaded from a file glob (system property multidemo.mibs) and put into the
        // info map under "mib", next to the factory.
        new MibLoader(mib).setSingleThreaded(true).loadMibs(System.getProperty("multidemo.mibs",
                "C:/Users/someuser/GitProjects/hmi.git/network/network-sql/src/test/resources/mibs/*.mib"));
        
        Map info = new HashMap();
        info.put("factory", new MibConnection.JavaNativeFactory(2000, 3, new MultiChannelHandler(1, 200)));
        info.put("docHelper", new XmlJavaDocHelper());
        info.put("mib", mib);
        
    	// Both connections share one info map, so they use the same factory and the same
    	// MultiChannelHandler instance.
    	// The agents' host:port; the system properties multidemo.address1 and multidemo.address2
    	// point the demo at other ones.
    	String url = "jdbc:snmp:udp://" + System.getProperty("multidemo.address1", "10.115.49.203:161") + "?snmpVersion=1&snmpCommunity=public";
    	openConnection(url, info);
    	url = "jdbc:snmp:udp://" + System.getProperty("multidemo.address2", "10.115.49.212:161") + "?snmpVersion=1&snmpCommunity=public";
    	openConnection(url, info);
    	// keep the JVM alive while the asynchronous callbacks run
    	Thread.sleep(1000000);
    	
        // This line is reached only if no failure callback called System.exit before the sleep
        // ended.
        System.out.println("finished");
    }
    
	private void openConnection(String url, Map info) {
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
	}
    
    private static void accessData(MibConnection c) {
        c.createStatement().executeQuery("select sysName from SNMPv2_MIB.system", new MibStatement.SelectCB() {
            @Override
            public void onOk(List<NavigableResultSet> result) {
                // This callback does not exit, so the other connection's result can still print.
                // Demo.printResult prints the syntax of a column named "index" only when there is one.
                Demo.printResult(result.iterator().next());
            }
            
            @Override
            public void onFailure(Exception ex) {
                System.out.println("onFailure: " + ex.toString());
                System.exit(0);
            }
        });
    }
    
}

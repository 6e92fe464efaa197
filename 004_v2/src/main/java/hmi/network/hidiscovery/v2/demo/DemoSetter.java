package hmi.network.hidiscovery.v2.demo;

import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryDeviceJSON;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Optional;

public class DemoSetter {

	/**
	 * Must be assigned to a local network interface, because NetworkInterface.getByInetAddress
	 * returns null for any other address. The setting hidiscovery.address replaces the default.
	 */
	static String address=System.getProperty("hidiscovery.address", "192.168.128.37");

	/*
	 * usage example
	 */
	public static void main (String ... args) throws Exception {

		final HiDiscoveryService service = new NetworkServiceDatagram (NetworkInterface.getByInetAddress (InetAddress.getByName (address)), 10000);

		final HiDiscoveryDevice d = new HiDiscoveryDeviceJSON ();

		d.setUuid("942084999041604527");

		// modify for your use case
		System.out.println ("Blink result: " + service.set (Optional.empty (), d.setSignaling (false)).get ());
	}


}

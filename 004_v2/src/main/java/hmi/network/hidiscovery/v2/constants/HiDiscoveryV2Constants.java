package hmi.network.hidiscovery.v2.constants;

import hmi.network.base.asn1.OctetString;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Essential constants to support HiDiscovery 2
 */
public class HiDiscoveryV2Constants {

	/** HiDiscovery access port number on a device */
	public static final int PORT = 51973;

	/** The UDP datagram length for receptions */
	public static final Integer DATAGRAM_LENGTH = 8192;

	/** HiDiscovery text community between host and devices */
	public static final OctetString COMMUNITY = OctetString.valueOf("@discover@");

	/** Resolved IP address for the multicast address */
	public static final InetAddress MULTICAST_ADDRESS;

	/** Resolved socket address for the multicast address */
	public static final InetSocketAddress MULTICAST_SOCKET_ADDRESS;

	/** Default waiting transaction timeout, in msec */
	public static final int TIMEOUT_MSEC = 5000;

	/**
	 * Default multicast time-to-live (TTL) (number of hops an emitted packet may go through)
	 */
	public static final int TTL = 64;

	static {
		try {
			// Raw bytes avoid any name lookup. Values above 127 need a cast because Java bytes are
			// signed, so 239 is stored as -17.
			MULTICAST_ADDRESS = InetAddress.getByAddress(new byte[] { (byte) 239, (byte) 255, 16, 12 });
			MULTICAST_SOCKET_ADDRESS = new InetSocketAddress(MULTICAST_ADDRESS, PORT);
		} catch (UnknownHostException ex) {
			// Four bytes is always a legal length, so this should not run. The throw keeps both
			// finals definitely assigned on every path.
			throw new RuntimeException("239.255.16.12 cannot be resolved to an IP address");
		}
	}
}

/*
 * Command-line tool that runs one HiDiscovery scan over multicast or unicast from the interface
 * holding a given local address, prints each reported device, then prints the count and exits. It
 * creates a NetworkServiceDatagram with a 10000 ms timeout, passes scan a callback that formats
 * each device, asks for the JSON format, and blocks on the returned future.
 */
package hmi.network.hidiscovery.v2.cmdline;

import hmi.network.hidiscovery.v2.HiDiscoveryDevice;
import hmi.network.hidiscovery.v2.HiDiscoveryService;
import hmi.network.hidiscovery.v2.NetworkServiceDatagram;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public class Scan {

  /**
   * Separates the fields of each device line in this order: MAC, UUID, discovery mode, IPv4
   * address, netmask, gateway.
   */
  private static final String SEP = ",";
  private static final boolean SYNC = false;

  public static void main(String... args) throws Exception {
    // The command-line arguments are replaced: the setting hidiscovery.address names the local
    // address, this fixed address is the default.
    args = new String[] { System.getProperty("hidiscovery.address", "192.168.128.37") };
    // The address must belong to a local interface. Its 10000 ms timeout gives each receive round
    // 10200 ms.
    HiDiscoveryService service = new NetworkServiceDatagram(NetworkInterface.getByInetAddress(InetAddress.getByName(args[0])), 10000);
    CompletableFuture<Collection<HiDiscoveryDevice>> scanner2 = service.scan(
        Optional.of((Consumer<HiDiscoveryDevice>) d -> {
          StringBuilder sb = new StringBuilder();
          try {
      // An error device prints two lines: the address the reply came from, then the error text.
      if (d.hasError()) {
        sb.append("From: ").append(d.getReceivingAddress()).append("\n");
        sb.append(d.getErrorString());
      } else {
        sb.append(d.getMacAddress()).
            append(SEP).append(d.getUuid()).
            append(SEP).append(d.getDiscoveryMode()).
            append(SEP).append(d.getIpv4Address()).
            append(SEP).append(d.getIpv4NetMask()).
            append(SEP).append(d.getIpv4Gateway());
      }
      System.out.println(sb);
          } catch (NullPointerException ex) {
            ex.printStackTrace();
          }
        }), HiDiscoveryService.DataFormat.JSON);
    // Blocks until the scan future completes. A failure in it propagates out of main.
    Collection<HiDiscoveryDevice> deviceList = scanner2.get();
    System.out.println("Count: " + deviceList.size());
    // Ends the JVM at once, without waiting for other non-daemon threads.
    System.exit(0);
  }

  private static void printDevice(HiDiscoveryDevice d) {
    System.out.println(d);
  }

  private static boolean hasNoError(HiDiscoveryDevice d) {
    return !d.hasError();
  }

}

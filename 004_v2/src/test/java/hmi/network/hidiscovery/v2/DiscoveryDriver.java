/*
 * Runs one HiDiscovery scan, get or set, or lists the capture devices, and prints each result as a
 * line for DiscoveryTest to match. Apart from capture, main always scans first and then builds the
 * get or set target from an empty clone of the first device found. Callbacks passed to the service
 * print each device as it arrives, and each future's final result is printed after those lines.
 * The JVM ends with System.exit in both paths.
 */
package hmi.network.hidiscovery.v2;

import hmi.network.hidiscovery.v2.HiDiscoveryService.DataFormat;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Runs one discovery job and prints its results, one line each; {@link DiscoveryTest} starts it
 * as a child JVM inside the client network namespace.
 *
 * <pre>
 * DiscoveryDriver datagram|channel INTERFACE TIMEOUT_MS scan JSON|SNMP|SNMP_AND_JSON
 * DiscoveryDriver datagram INTERFACE TIMEOUT_MS get JSON|SNMP ADDRESS|multicast
 * DiscoveryDriver datagram INTERFACE TIMEOUT_MS set JSON|SNMP ADDRESS|multicast [uuid=U] [signaling=B] [ip=A/P] [gateway=A] [name=URL-ENCODED]
 * DiscoveryDriver capture
 * </pre>
 *
 * get and set scan first and address the scanned device's empty clone (an SNMP device needs the
 * enterprise of its answer); set then reads the device back with a get.
 */
public class DiscoveryDriver {

    /** The enterprise number of the stand-in's sample state. */
    static final String ENTERPRISE = "99999";

    /**
     * args by position: transport, interface name, timeout in ms, action, data format, then for
     * get and set the target and any key=value settings; capture takes nothing more.
     */
    public static void main(String... args) throws Exception {
        // Standard output is rewrapped as autoflushing UTF-8, so a name such as gerät-2 prints the
        // same whatever the default charset is (the test starts this JVM with US-ASCII).
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        if (args[0].equals("capture")) {
            capture();
            // Exits right after capture, so main never reads the interface and timeout arguments
            // that capture does not pass.
            System.exit(0);
        }
        NetworkInterface nf = NetworkInterface.getByName(args[1]);
        int timeout = Integer.parseInt(args[2]);
        // Any first argument other than channel selects the datagram service.
        HiDiscoveryService service = args[0].equals("channel") ? new NetworkServiceChannel(nf, timeout) : new NetworkServiceDatagram(nf, timeout);
        DataFormat format = DataFormat.valueOf(args[4]);
        // Registers ENTERPRISE under a name before any answer is read, since an SNMP device is
        // addressed with the enterprise of its answer.
        HiDiscoveryDeviceSNMP.addEnterprise(ENTERPRISE, "Stand-in");
        // scan returns a future; get() waits for the whole scan while the callback prints each
        // device as it is found.
        Collection<HiDiscoveryDevice> devices = service.scan(Optional.of(d -> print("found", d)), format).get();
        System.out.println("Count: " + devices.size());
        if (!args[3].equals("scan")) {
            // For "multicast" the service is given a null address.
            InetAddress address = args[5].equals("multicast") ? null : InetAddress.getByName(args[5]);
            // Takes the first device found; if the scan found none, next() throws
            // NoSuchElementException and the run fails.
            HiDiscoveryDevice device = devices.iterator().next().newEmptyClone();
            if (args[3].equals("set")) {
                // Settings start at index 6, after the target.
                for (int i = 6; i < args.length; i++) {
                    // Each setting is split at its first "=", so a name value may itself contain
                    // "=".
                    String value = args[i].substring(args[i].indexOf('=') + 1);
                    switch (args[i].substring(0, args[i].indexOf('='))) {
                        case "uuid":
                            device.setUuid(value);
                            break;
                        case "signaling":
                            device.setSignaling(Boolean.valueOf(value));
                            break;
                        case "ip":
                            device.setIpv4IpParams(value.split("/")[0], Integer.valueOf(value.split("/")[1]));
                            break;
                        case "gateway":
                            device.setIpv4Gateway(value);
                            break;
                        case "name":
                            // The name is URL-decoded so non-ASCII text survives the command line:
                            // ger%C3%A4t-2 becomes gerät-2.
                            device.setSystemName(URLDecoder.decode(value, StandardCharsets.UTF_8));
                            break;
                        default:
                            throw new IllegalArgumentException(args[i]);
                    }
                }
                System.out.println("set: " + service.set(address, Optional.of(d -> print("set-answer", d)), device).get());
                // A fresh empty clone replaces the one that carried the new values, so the get
                // that follows reads the device back instead of reusing what was sent.
                device = devices.iterator().next().newEmptyClone();
            }
            // Runs for both get and set; after a set it shows the values the device now holds.
            System.out.println("get: " + service.get(address, Optional.of(d -> print("got", d)), device).get());
        }
        System.exit(0);
    }

    private static void print(String what, HiDiscoveryDevice d) {
        // One line per device: label, data format, then the comma-joined fields in the order of
        // DiscoveryTest's SAMPLE, plus the error text when there is one.
        System.out.println(what + " " + d.getDataFormat() + " " + String.join(",", d.getMacAddress(), d.getUuid(), d.getDiscoveryMode(),
                d.getIpv4Address(), d.getIpv4NetMask(), d.getIpv4Gateway(), String.valueOf(d.isSignaling()), d.getSystemName())
                + (d.hasError() ? " error " + d.getErrorString() : ""));
    }

    /**
     * For each usable capture device, prints every interface address with prefix, netmask and
     * network, then rebuilds the device from its stream stub and prints the interface it gives
     * back.
     */
    private static void capture() {
        List<String> names = new ArrayList<>();
        for (CaptureDevice c : CaptureDevice.getUsableCaptureDevices()) {
            for (CaptureDevice.InterfaceAddressStub a : c.toStub().getInterfaceAddresses()) {
                System.out.println("usable " + c.getNetworkInterface().getName() + " " + a.address.getHostAddress() + "/" + a.prefixLength
                        + " netmask " + a.netmask.getHostAddress() + " network " + a.network.getHostAddress());
            }
            // toStream, parseStub and create round-trip the device; a null result is printed as
            // "null" rather than failing here.
            CaptureDevice back = CaptureDevice.create(CaptureDevice.parseStub(c.toStream()));
            System.out.println("from stub " + (back == null ? null : back.getNetworkInterface().getName()));
            names.add(c.getNetworkInterface().getName());
        }
        System.out.println("Usable: " + names);
    }
}

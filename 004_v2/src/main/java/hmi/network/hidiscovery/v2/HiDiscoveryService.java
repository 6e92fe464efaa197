package hmi.network.hidiscovery.v2;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Interface that defines HiDiscovery v2 service methods
 */
public interface HiDiscoveryService {

    /**
     * This enum can be used to select the data format for communication
     */
    public enum DataFormat {

        /**
         * SNMP packet
         */
        SNMP,
        /**
         * JSON packet
         */
        JSON,
        /**
         * SNMP and JSON packet
         */
        SNMP_AND_JSON
    }

    /**
     * Scan for devices in the network and return resolved DiscoveryDevices.
     * Only features defined in version 2 of the discovery protocol are
     * included.
     *
     * @param callback consumer that's called on discovery of each device
     * @param dataFormat the format of data to be sent
     * @return A future to the set of DiscoveryDevices that are resolved as
     * being in the network
     * @throws HiDiscoveryV2Exception
     */
    CompletableFuture<Collection<HiDiscoveryDevice>> scan(Optional<Consumer<HiDiscoveryDevice>> callback,
            HiDiscoveryService.DataFormat dataFormat) throws HiDiscoveryV2Exception;

    /**
     * Refresh device information on the given device.
     *
     * @param callback An optional consumer called for each answer packet
     * @param device A HiDiscoveryDevice to be updated
     * @return true if the datapackets have been successfully sent, else false
     *
     * @throws HiDiscoveryV2Exception
     */
    CompletableFuture<Boolean> get(Optional<Consumer<HiDiscoveryDevice>> callback,
            HiDiscoveryDevice device) throws HiDiscoveryV2Exception;

    /**
     * Unicast version of get(callback, device).
     *
     * @param callback Consumer called for each received answer packet
     * @param device The device to get data
     * @param address destination address
     * @throws HiDiscoveryV2Exception
     * @return true if the datapackets have been successfully sent, else false
     */
    CompletableFuture<Boolean> get(InetAddress address, Optional<Consumer<HiDiscoveryDevice>> callback,
            HiDiscoveryDevice device) throws HiDiscoveryV2Exception;

    /**
     * Update settings based on a HiDiscoveryDevice. It is recommended to call
     * set() only once while changing as many parameters as possible in single
     * call. Not all vendors support all parameters. Remember to also call
     * this.scan() again until the concerning device correctly appears in the
     * devices list.
     *
     * @param callback Consumer called for each received answer packet
     * @param device the device to be updated
     * @return true if the datapackets have been successfully sent, else false
     * @throws HiDiscoveryV2Exception
     */
    CompletableFuture<Boolean> set(Optional<Consumer<HiDiscoveryDevice>> callback,
            HiDiscoveryDevice device) throws HiDiscoveryV2Exception;

    /**
     * Unicast version of set(consumer, DiscoveryDevice).
     *
     * @param callback Consumer called for each received answer packet
     * @param device The device to be updated
     * @param address Use address as destination address for SET mode
     * @return true if the datapackets have been successfully sent, else false
     *
     * @throws HiDiscoveryV2Exception
     */
    CompletableFuture<Boolean> set(InetAddress address, Optional<Consumer<HiDiscoveryDevice>> callback,
            HiDiscoveryDevice device) throws HiDiscoveryV2Exception;

}

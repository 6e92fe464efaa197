package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

/**
 * Common type for the device-access implementations of the LLDP port discovery.
 */
public interface PortDiscoveryLldpImplementation extends Implementation<TopologyHost> {
}

package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.functionblocks.FunctionBlock;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

/**
 * Function block type for the LLDP host discovery; adds no methods.
 */
public interface HostDiscoveryLldpFunctionBlock extends FunctionBlock<TopologyHost> {
}

package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.functionblocks.FunctionBlock;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

/**
 * Function block type for the LLDP port discovery; adds no methods.
 */
public interface PortDiscoveryLldpFunctionBlock extends FunctionBlock<TopologyHost> {
}

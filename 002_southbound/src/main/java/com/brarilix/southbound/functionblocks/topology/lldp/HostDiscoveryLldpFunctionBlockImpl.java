/*
 * Registers the "host-discovery-lldp" function block as a Spring component. Every injected
 * HostDiscoveryLldpImplementation, plus the implementation-support and agent-configuration
 * repositories, is handed to BaseFunctionBlock, typed for TopologyHost results.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.topology.model.TopologyHost;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class HostDiscoveryLldpFunctionBlockImpl extends BaseFunctionBlock<TopologyHost> implements HostDiscoveryLldpFunctionBlock {

	public HostDiscoveryLldpFunctionBlockImpl(List<HostDiscoveryLldpImplementation> implementations, FunctionBlockImplementationSupportRepository implementationSupportRepository, AgentConfigurationRepository repo) {
		// The implementations are copied into a new ArrayList before being passed to the base
		// class.
		super(new ArrayList<>(implementations), implementationSupportRepository, repo);
	}

	@Override
	public String getFunctionName() {
		// This name identifies the block among the other function blocks.
		return "host-discovery-lldp";
	}
}

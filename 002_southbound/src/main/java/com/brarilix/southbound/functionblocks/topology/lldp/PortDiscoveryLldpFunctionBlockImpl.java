/*
 * Spring component that sets up the LLDP port-discovery function block by passing the injected
 * PortDiscoveryLldpImplementation beans, together with the support and agent-configuration
 * repositories, to BaseFunctionBlock, and it names the block through getFunctionName.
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
public class PortDiscoveryLldpFunctionBlockImpl extends BaseFunctionBlock<TopologyHost>
        implements PortDiscoveryLldpFunctionBlock {

    public PortDiscoveryLldpFunctionBlockImpl(List<PortDiscoveryLldpImplementation> implementations,
                                              FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                              AgentConfigurationRepository repo) {
        // The implementations are copied into a new ArrayList, so the parent receives a list that
        // is separate from the injected one.
        super(new ArrayList<>(implementations), implementationSupportRepository, repo);
    }

    @Override
    public String getFunctionName() {
        // A fixed identifier string for this function block.
        return "port-discovery-lldp";
    }
}

/*
 * Registers the allow-unsigned-firmware function block as a Spring component. It hands every
 * injected implementation for this data type, the support repository and the agent configuration
 * repository straight to the shared base class. It only adds the block's name.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AllowUnsignedFirmwareFunctionBlockImpl extends BaseFunctionBlock<AllowUnsignedFirmwareDto> implements AllowUnsignedFirmwareFunctionBlock {
	protected AllowUnsignedFirmwareFunctionBlockImpl(@Autowired List<Implementation<AllowUnsignedFirmwareDto>> implementations, @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository, @Autowired AgentConfigurationRepository repo) {
		super(implementations, implementationSupportRepository, repo);
	}

	@Override
	public String getFunctionName() {
		// Name string for this block; changing it changes how the block is identified outside this
		// class.
		return "allow-unsigned-firmware";
	}
}

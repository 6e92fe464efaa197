/*
 * Registers the secure boot function block as a Spring component. It passes every injected secure
 * boot implementation, the support repository and the agent configuration repository to the shared
 * base class. It only adds the block's name.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecureBootFunctionBlockImpl extends BaseFunctionBlock<SecureBootDto> implements SecureBootFunctionBlock {
	protected SecureBootFunctionBlockImpl(@Autowired List<Implementation<SecureBootDto>> implementations, @Autowired FunctionBlockImplementationSupportRepository implementationSupportRepository, @Autowired AgentConfigurationRepository repo) {
		super(implementations, implementationSupportRepository, repo);
	}

	@Override
	public String getFunctionName() {
		// Name string for this block; changing it changes how the block is identified outside this
		// class.
		return "secure-boot";
	}
}

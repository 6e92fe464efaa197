/*
 * Firmware-status function block: it hands its implementations, support repository and
 * configuration repository to BaseFunctionBlock and adds only its function name.
 */
package com.brarilix.southbound.functionblocks.firmwarestatus;

import com.brarilix.southbound.functionblocks.BaseFunctionBlock;
import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.List;

public class FirmwareStatusFunctionBlockImpl extends BaseFunctionBlock<FirmwareStatusDto> implements FirmwareStatusFunctionBlock {

	/**
	 * The implementations list reaches the base class as given.
	 */
	public FirmwareStatusFunctionBlockImpl(List<Implementation<FirmwareStatusDto>> implementations, FunctionBlockImplementationSupportRepository implementationSupportRepository, AgentConfigurationRepository repo) {
		super(implementations, implementationSupportRepository, repo);
	}

	@Override
	public String getFunctionName() {
		// A fixed name; the tests show the support repository keyed by such names together with
		// device ID and protocol.
		return "firmware-status";
	}
}

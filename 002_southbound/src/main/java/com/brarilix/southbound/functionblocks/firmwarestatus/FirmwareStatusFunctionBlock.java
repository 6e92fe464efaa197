package com.brarilix.southbound.functionblocks.firmwarestatus;

import com.brarilix.southbound.functionblocks.FunctionBlock;

/**
 * Function block type for the firmware upload status; adds no methods.
 */
public interface FirmwareStatusFunctionBlock extends FunctionBlock<FirmwareStatusDto> {
}

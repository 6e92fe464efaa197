/*
 * Binds the generic function block contract to the allow-unsigned-firmware data type.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface AllowUnsignedFirmwareFunctionBlock extends FunctionBlock<AllowUnsignedFirmwareDto> {
}

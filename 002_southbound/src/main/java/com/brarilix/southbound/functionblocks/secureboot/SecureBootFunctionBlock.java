/*
 * Binds the generic function block contract to the secure boot data type.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.FunctionBlock;

public interface SecureBootFunctionBlock extends FunctionBlock<SecureBootDto> {
}

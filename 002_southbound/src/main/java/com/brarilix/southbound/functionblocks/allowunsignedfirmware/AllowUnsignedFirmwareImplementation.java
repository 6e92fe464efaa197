/*
 * Type for device implementations that read or write the allow-unsigned-firmware flag.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.Implementation;

public interface AllowUnsignedFirmwareImplementation extends Implementation<AllowUnsignedFirmwareDto> {
}

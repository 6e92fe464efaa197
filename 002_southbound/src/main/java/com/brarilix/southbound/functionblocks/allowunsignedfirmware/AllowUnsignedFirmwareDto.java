/*
 * Carries the single allow-unsigned-firmware flag between the function block and its device
 * implementations; Lombok generates accessors and both constructors.
 */
package com.brarilix.southbound.functionblocks.allowunsignedfirmware;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AllowUnsignedFirmwareDto implements BaseDto {
	private boolean allowUnsignedFirmware;
}

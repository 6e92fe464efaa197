/*
 * Carries a device's secure boot status.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SecureBootDto implements BaseDto {
	/**
	 * Starts as UNKNOWN; with NON_DEFAULT, Jackson leaves the field out of output while it still
	 * holds this default.
	 */
	private SecureBootStatus secureBootStatus = SecureBootStatus.UNKNOWN;
}

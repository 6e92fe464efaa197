package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.Data;

/**
 * Asks for a reboot; it carries nothing.
 */
@Data
public class RebootDto implements BaseDto {
}

package com.brarilix.southbound.functionblocks.hidiscoverymode;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's discovery mode, e.g. "readWrite", "readOnly" or "off".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HiDiscoveryModeDto implements BaseDto {
    private String mode;
}

package com.brarilix.southbound.functionblocks.fpc;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the FPC function of the device is on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FpcDto implements BaseDto {
    private boolean enabled;
}

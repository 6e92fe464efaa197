package com.brarilix.southbound.functionblocks.signaling;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the device's signal LEDs blink to show it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SignalingDto implements BaseDto {
    private boolean signaling;
}

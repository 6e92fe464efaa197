/*
 * Carries one device name string, with Lombok accessors, equality and both constructors.
 */
package com.brarilix.southbound.functionblocks.systemname;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's name.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemNameDto implements BaseDto {
    private String systemName;
}

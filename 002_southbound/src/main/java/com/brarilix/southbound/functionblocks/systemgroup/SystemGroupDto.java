/*
 * Carries the device's name, location and contact as three strings, with Lombok accessors,
 * equality and constructors.
 */
package com.brarilix.southbound.functionblocks.systemgroup;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's system group.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SystemGroupDto implements BaseDto {
    private String sysName;
    private String sysLocation;
    private String sysContact;
}

package com.brarilix.southbound.functionblocks.tempipv4;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A temporary IPv4 management address, not saved on the device.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TempIpv4Dto implements BaseDto {
    private String address;
    private String netmask;
    private String gateway;
}

/*
 * Holds address, netmask and gateway as plain strings; nothing here checks their format.
 */
package com.brarilix.southbound.functionblocks.ipv4;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The device's IPv4 management address.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Ipv4Dto implements BaseDto {
    private String address;
    private String netmask;
    private String gateway;
}

package com.brarilix.southbound.utils;

import hmi.network.base.types.MacAddress;

import java.util.Comparator;

/**
 * By the address bytes, unsigned: the fixed-width hex form sorts the same way.
 */
public class MacAddressComparator implements Comparator<MacAddress> {

    @Override
    public int compare(MacAddress a, MacAddress b) {
        return a.toFormattedString().compareTo(b.toFormattedString());
    }
}

package com.brarilix.southbound.utils;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lowest address first: IPv4 before IPv6, then by the unsigned address bytes.
 */
public class InetAddressComparator implements Comparator<InetAddress> {

    @Override
    public int compare(InetAddress a, InetAddress b) {
        byte[] x = a.getAddress();
        byte[] y = b.getAddress();
        return x.length != y.length ? Integer.compare(x.length, y.length) : Arrays.compareUnsigned(x, y);
    }
}

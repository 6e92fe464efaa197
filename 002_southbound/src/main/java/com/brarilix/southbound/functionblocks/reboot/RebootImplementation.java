package com.brarilix.southbound.functionblocks.reboot;

import com.brarilix.southbound.functionblocks.Implementation;

/**
 * Common type for the device-access implementations of reboot.
 */
public interface RebootImplementation extends Implementation<RebootDto> {
}

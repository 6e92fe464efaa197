/*
 * Type for device implementations that read or write secure boot status.
 */
package com.brarilix.southbound.functionblocks.secureboot;

import com.brarilix.southbound.functionblocks.Implementation;

public interface SecureBootImplementation extends Implementation<SecureBootDto> {
}

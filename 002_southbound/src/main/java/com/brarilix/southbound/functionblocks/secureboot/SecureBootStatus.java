/*
 * Secure boot states; UNKNOWN is the DTO's default until a value is read.
 */
package com.brarilix.southbound.functionblocks.secureboot;

public enum SecureBootStatus {
	UNKNOWN,
	NOT_SUPPORTED,
	DISABLED,
	ENABLED,
}

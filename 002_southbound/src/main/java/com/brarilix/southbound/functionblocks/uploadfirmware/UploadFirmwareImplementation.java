package com.brarilix.southbound.functionblocks.uploadfirmware;

import com.brarilix.southbound.functionblocks.Implementation;

/**
 * Common type for the device-access implementations of the firmware upload.
 */
public interface UploadFirmwareImplementation extends Implementation<FirmwareDto> {
}

package com.brarilix.southbound.functionblocks.uploadcli;

import com.brarilix.southbound.functionblocks.Implementation;

/**
 * Common type for the device-access implementations of the CLI script upload.
 */
public interface UploadCLIImplementation extends Implementation<CLIDto> {
}

package com.brarilix.southbound.functionblocks;

/**
 * State of a firmware upload on the device.
 */
public enum UploadStatus {
    NONE,
    IN_PROGRESS,
    SUCCESS,
    FAILED
}

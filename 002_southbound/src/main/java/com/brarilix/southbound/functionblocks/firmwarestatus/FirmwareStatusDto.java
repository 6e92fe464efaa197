/*
 * Carries one UploadStatus value, with Lombok accessors, equality and both constructors.
 */
package com.brarilix.southbound.functionblocks.firmwarestatus;

import com.brarilix.southbound.functionblocks.BaseDto;
import com.brarilix.southbound.functionblocks.UploadStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The state of the device's firmware upload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FirmwareStatusDto implements BaseDto {
    /**
     * Null when the object is built with the no-argument constructor.
     */
    private UploadStatus firmwareStatus;
}

/*
 * Holds the uploaded firmware file part and whether unsigned firmware should be allowed while that
 * file is uploaded.
 */
package com.brarilix.southbound.functionblocks.uploadfirmware;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.http.codec.multipart.FilePart;

@Data
@AllArgsConstructor
public class FirmwareDto implements BaseDto {

    private FilePart file;
    private boolean allowUnsignedFirmware;
}

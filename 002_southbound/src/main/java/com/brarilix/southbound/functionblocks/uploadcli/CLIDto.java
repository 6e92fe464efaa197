/*
 * Carries one CLI script upload, a file name and byte stream, into the HTTP upload block.
 */
package com.brarilix.southbound.functionblocks.uploadcli;

import com.brarilix.southbound.functionblocks.BaseDto;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CLIDto implements BaseDto {

    private CliUploadInfo cliUploadInfo;
}

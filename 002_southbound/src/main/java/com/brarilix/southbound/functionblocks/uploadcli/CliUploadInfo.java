/*
 * Pairs a script file name with its content as a reactive ByteBuffer stream, sent later as one
 * multipart file part.
 */
package com.brarilix.southbound.functionblocks.uploadcli;

import java.nio.ByteBuffer;

import lombok.AllArgsConstructor;
import lombok.Data;

import reactor.core.publisher.Flux;

@Data
@AllArgsConstructor
public class CliUploadInfo {

    String fileName;
    Flux<ByteBuffer> cliContent;
}

/*
 * Uploads a firmware image to a device over HTTP and picks one of two workflows by the
 * configuration type. For MOPS it sets the device's unsigned-firmware flag from the DTO, posts the
 * file as multipart, checks the HTML reply, and resets the flag if it had been enabled. For
 * JSON_RPC it requires the firmware status to be NONE and posts the whole image as a single
 * resumable chunk. It then polls the status until it leaves the in-progress states and requires
 * SUCCESS. Failures surface as SouthboundException, mostly under UPLOAD_FIRMWARE_FAILED.
 */
package com.brarilix.southbound.functionblocks.uploadfirmware;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.ProtocolGatewayAdapter;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.HtmlElementPropertiesExtractor;
import com.brarilix.southbound.functionblocks.HttpImplementation;
import com.brarilix.southbound.functionblocks.UploadImplementation;
import com.brarilix.southbound.functionblocks.UploadStatus;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareDto;
import com.brarilix.southbound.functionblocks.allowunsignedfirmware.AllowUnsignedFirmwareFunctionBlock;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusFunctionBlock;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Component;

import reactor.core.Exceptions;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

@Slf4j
@Component
public class UploadFirmwareImplementationHttp extends UploadImplementation implements UploadFirmwareImplementation, HttpImplementation {

    final HtmlElementPropertiesExtractor htmlExtractor;
    /**
     * Queried once before a JSON_RPC upload and then polled afterwards to follow its progress.
     */
    private final FirmwareStatusFunctionBlock firmwareStatusFunctionBlock;
    /**
     * Sets the device's unsigned-firmware flag around a MOPS upload; errors from both the set and
     * the reset are swallowed.
     */
    private final AllowUnsignedFirmwareFunctionBlock allowUnsignedFirmwareFunctionBlock;

    public UploadFirmwareImplementationHttp(@Autowired ProtocolGatewayAdapter pga,
                                            @Autowired ConnectionCache connectionCache,
                                            @Autowired HtmlElementPropertiesExtractor htmlExtractor,
                                            @Autowired FirmwareStatusFunctionBlock firmwareStatusFunctionBlock,
                                            @Autowired AllowUnsignedFirmwareFunctionBlock allowUnsignedFirmwareFunctionBlock) {
        super(connectionCache,pga);
        this.htmlExtractor = htmlExtractor;
        this.firmwareStatusFunctionBlock = firmwareStatusFunctionBlock;
        this.allowUnsignedFirmwareFunctionBlock = allowUnsignedFirmwareFunctionBlock;
    }

    @Override
    public String[] getProtocols() {
        // Serves both HTTP variants; setData picks the workflow from the configuration type.
        return new String[]{"httpmops","httpjson-rpc"};
    }

    @Override
    public Mono<FirmwareDto> getData(AgentConfiguration agentConfiguration) {
        // Reading firmware back is unsupported; the error is delivered through the Mono on
        // subscription.
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, FirmwareDto data) {
        // The cast assumes an HTTP configuration; other subtypes throw ClassCastException
        // immediately, outside the returned Mono.
        AgentConfigurationHttp agentConfigHttp = (AgentConfigurationHttp) agentConfiguration;
        HttpRequest httpRequest = buildHttpRequest(agentConfigHttp);
        httpRequest.setRetries(0);
        httpRequest.setMethod(HttpMethod.POST);
        httpRequest.setMediaType("multipart/form-data");
        httpRequest.setCertificateRequest(false);
        httpRequest.setTimeout(150000L);
        // The type decides both path and workflow; a type that is neither MOPS nor JSON_RPC gets
        // an error Mono without any request being sent.
        if (AgentConfigurationHttp.Type.MOPS.equals(agentConfigHttp.getType())){
            httpRequest.setPath("upload.html");
            return uploadHios(agentConfigHttp, data, httpRequest);
        }
        else if(AgentConfigurationHttp.Type.JSON_RPC.equals(agentConfigHttp.getType())){
            httpRequest.setPath("/config/firmware/chunkupload");
            return uploadHieos(agentConfigHttp, data, httpRequest);
        }
        else
            return Mono.error(new SouthboundException("not implemented", ErrorKey.UPLOAD_FIRMWARE_FAILED));
    }

    private Mono<Void> uploadHios(AgentConfiguration agentConfiguration, FirmwareDto data, HttpRequest httpRequest) {
        // The file's DataBuffers are mapped to ByteBuffers and streamed lazily as the single file
        // part.
        final MultipartBodyBuilder bodyPart = new MultipartBodyBuilder();
        bodyPart.asyncPart("file", data.getFile().content().map(DataBuffer::asByteBuffer), ByteBuffer.class)
                .filename(data.getFile().filename());
        final Map<String, List<String>> params = new HashMap<>();
        params.put("filetype", List.of("firmware"));
        params.put("destination", List.of("nvm"));
        httpRequest.setQueryParams(params);
        httpRequest.setBody(bodyPart.build());
        // The order matters. The unsigned flag is set first, and a failure setting it is ignored
        // so the upload still runs. If the upload chain fails, onErrorResume resets the flag and
        // re-emits the original error, which skips the outer then. On success the outer then
        // performs the reset instead, so the reset runs once on either path.
        return allowUnsignedFirmwareFunctionBlock.setData(agentConfiguration, new AllowUnsignedFirmwareDto(data.isAllowUnsignedFirmware()))
                .onErrorComplete()
                .then(executeHttpRequestWithSessionKey(agentConfiguration, httpRequest)
                                .flatMap(httpResponse -> {
                                    try {
                                        // A wrongImage or inProgress marker in the HTML turns an
                                        // otherwise successful exchange into an error before
                                        // handleUploadResponse sees it.
                                        if (parseHtmlBodyForUploadFirmware(httpResponse) != null)
                                            return Mono.error(parseHtmlBodyForUploadFirmware(httpResponse));
                                        else return Mono.just(httpResponse);
                                    } catch (JsonProcessingException e) {
                                        // Extractor parse failures are reported under the firmware
                                        // upload error key.
                                        return Mono.error(new SouthboundException("response deserialization failed", e, ErrorKey.UPLOAD_FIRMWARE_FAILED));
                                    }
                                })
                                .flatMap(httpResponse -> handleUploadResponse(httpResponse, "upload firmware is not supported"))
                                .onErrorResume(e -> resetAllowUnsignedFirmware(agentConfiguration, data).then(Mono.error(e)))
                ).then(resetAllowUnsignedFirmware(agentConfiguration, data));
    }

    /**
     * Resets the flag to false only when the DTO had enabled it, and otherwise completes empty.
     * Reset failures are swallowed, so they never replace the upload's own outcome.
     */
    private Mono<Void> resetAllowUnsignedFirmware(AgentConfiguration agentConfiguration, FirmwareDto data) {
        return Mono.just(data.isAllowUnsignedFirmware())
                .flatMap(allow -> (Boolean.TRUE.equals(allow))
                        ? allowUnsignedFirmwareFunctionBlock.setData(agentConfiguration, new AllowUnsignedFirmwareDto(false))
                        .onErrorComplete() : Mono.empty());
    }

    /**
     * From the HTML body in the response of the upload request we extract the error code and the error message.
     * If is an action failure we return the exception else we continue with the workflow.
     *
     * @param response: the response of the upload request
     * @return either null or an {@link SouthboundException} related to upload firmware
     */
    SouthboundException parseHtmlBodyForUploadFirmware(HttpResponse response) throws JsonProcessingException {
        String htmlString = response.getBody();
        if (htmlString != null && !htmlString.isEmpty()) {
            // The checks run in a fixed order. A body containing firmware.OK returns null even if
            // another marker is also present, and a body with none of the three markers also
            // returns null, so an unrecognised reply counts as success.
            if (htmlString.contains("firmware.OK")) {
                return null;
            } else if (htmlString.contains("firmware.wrongImage")) {
                // wrongImage uses the extracted error text as is, without parameter substitution.
                return new SouthboundException(htmlExtractor.getErrorText(response.getBody()), ErrorKey.UPLOAD_FIRMWARE_FAILED);
            }else if (htmlString.contains("firmware.inProgress")) {
                String errorText = htmlExtractor.getErrorText(response.getBody());
                String param = htmlExtractor.getParam(response.getBody());
                // MessageFormat puts the extracted parameter in place of {0} in the error text.
                String message = MessageFormat.format(errorText, param);
                return new SouthboundException(message, ErrorKey.UPLOAD_FIRMWARE_FAILED);
            }
        }
        return null;
    }

    private Mono<Void> uploadHieos(AgentConfigurationHttp agentConfigHttp, FirmwareDto data, HttpRequest httpRequest) {
        // The status is read first, and any status other than NONE refuses the new upload. If the
        // status Mono comes back empty, flatMap does not run and polling still follows.
        // checkUploadProgress is assembled here but its deferred request only fires after the
        // upload completes. An error from the pre-check or the upload skips polling entirely.
        return firmwareStatusFunctionBlock.getData(agentConfigHttp).flatMap(firmwareStatus -> {
            log.debug("FIRMWARE STATUS ON HIEOS BEFORE UPLOAD IS: "+firmwareStatus.getFirmwareStatus());
            if (UploadStatus.NONE != firmwareStatus.getFirmwareStatus())
                return Mono.error(new SouthboundException("Another upload is in progress, please reboot the device",ErrorKey.UPLOAD_FIRMWARE_FAILED));
            else return startUploadHieos(agentConfigHttp, data, httpRequest);
        })
                .then(checkUploadProgress(agentConfigHttp).flatMap(this::checkFirmwareSatusAfterUpload));
    }

    private Mono<Void> startUploadHieos(AgentConfiguration agentConfiguration, FirmwareDto data, HttpRequest httpRequest) {
        // join gathers the whole file into one buffer only to learn its byte length; the file part
        // itself subscribes to content() again as a stream.
        return DataBufferUtils.join(data.getFile().content()).flatMap(buffer -> {
            final MultipartBodyBuilder bodyBuilder = new MultipartBodyBuilder();
            bodyBuilder.asyncPart("file", data.getFile().content().map(DataBuffer::asByteBuffer), ByteBuffer.class)
                    .filename(data.getFile().filename());
            // The whole image goes as one resumable chunk, number 1 of 1. Chunk size, current
            // chunk size and total size are the file length; a 2048-byte file gives 2048 for each.
            bodyBuilder.part("resumableChunkNumber", String.valueOf(1));
            bodyBuilder.part("resumableChunkSize", String.valueOf(buffer.readableByteCount()));
            bodyBuilder.part("resumableCurrentChunkSize", String.valueOf(buffer.readableByteCount()));
            bodyBuilder.part("resumableTotalSize", String.valueOf(buffer.readableByteCount()));
            // The joined buffer is not part of the body, so it is released once its size has been
            // read for the three size fields.
            DataBufferUtils.release(buffer);
            bodyBuilder.part("resumableChunkType", "");
            bodyBuilder.part("resumableIdentifier", "");
            bodyBuilder.part("resumableFilename", data.getFile().filename());
            bodyBuilder.part("resumableRelativePath", data.getFile().filename());
            bodyBuilder.part("resumableTotalChunks", String.valueOf(1));
            httpRequest.setBody(bodyBuilder.build());

            // The JSON_RPC reply goes straight to handleUploadResponse; no HTML marker check is
            // made on this path.
            return executeHttpRequestWithSessionKey(agentConfiguration, httpRequest)
                    .flatMap(httpResponse -> handleUploadResponse(httpResponse, "upload firmware is not supported"));
        }).then();
    }

    /**
     * Only SUCCESS passes; any other status that ended polling is reported as an unknown image.
     */
    private Mono<Void> checkFirmwareSatusAfterUpload(UploadStatus status) {
        log.debug("FIRMWARE STATUS ON HIEOS AFTER UPLOAD IS: "+status);
        if(UploadStatus.SUCCESS == status)
            return Mono.empty();
        else return Mono.error(new SouthboundException("Unknown image", ErrorKey.UPLOAD_FIRMWARE_FAILED));
    }

    /**
     * Polls the status up to 7 times: one initial call plus 6 retries spaced 7 seconds apart,
     * about 42 seconds of waiting in total. Only the "upload in progress" error is retried, and
     * other errors pass through unchanged. When retries run out, the exhausted-retries wrapper is
     * replaced by a plain "Upload in progress" SouthboundException.
     */
    private Mono<UploadStatus> checkUploadProgress(final AgentConfiguration agentConfigHttp) {
        // Mono.defer makes each retry issue a fresh status request instead of replaying the first
        // result.
        return Mono.defer(() -> firmwareStatusFunctionBlock.getData(agentConfigHttp)
                .flatMap(firmwareStatusDto -> {
                    log.debug("FIRMWARE STATUS ON HIEOS WHILE CHECKING THE PROGRESS IS: " + firmwareStatusDto.getFirmwareStatus());
                    // IN_PROGRESS and NONE both count as still running and raise the retryable
                    // error; any other status is returned for checkFirmwareSatusAfterUpload to
                    // judge.
                    if (UploadStatus.IN_PROGRESS == firmwareStatusDto.getFirmwareStatus() || UploadStatus.NONE == firmwareStatusDto.getFirmwareStatus())
                        return Mono.error(new SouthboundException("Upload in progress", ErrorKey.UPLOAD_FIRMWARE_FAILED));
                    else return Mono.just(firmwareStatusDto.getFirmwareStatus());
                }))
                .retryWhen(Retry.fixedDelay(6, Duration.ofSeconds(7))
                        .filter(e -> (e instanceof SouthboundException && e.getMessage().toLowerCase().contains("upload in progress"))))
                .onErrorMap(Exceptions::isRetryExhausted, e -> new SouthboundException("Upload in progress", ErrorKey.UPLOAD_FIRMWARE_FAILED));
    }
}

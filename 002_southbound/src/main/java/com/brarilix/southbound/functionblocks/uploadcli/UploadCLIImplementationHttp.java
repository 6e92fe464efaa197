/*
 * Uploads a CLI script to a device over HTTP as a multipart POST and reports failure as a
 * SouthboundException. setData builds the request from the agent configuration and streams the
 * script into a single file part. It sends the request through the inherited session-key
 * execution. It then checks the returned HTML for a script failure before handing the response to
 * the shared upload handler. Reading a script back is not supported.
 */
package com.brarilix.southbound.functionblocks.uploadcli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.brarilix.southbound.ConnectionCache;
import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.ProtocolGatewayAdapter;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.HtmlElementPropertiesExtractor;
import com.brarilix.southbound.functionblocks.HttpImplementation;
import com.brarilix.southbound.functionblocks.UploadImplementation;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationHttp;
import com.brarilix.southbound.gateway.protocol.http.HttpRequest;
import com.brarilix.southbound.gateway.protocol.http.HttpResponse;

import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class UploadCLIImplementationHttp extends UploadImplementation implements UploadCLIImplementation, HttpImplementation {

    /**
     * Reads the error token, error text and parameter out of the device's HTML reply; in this
     * class only parseHtmlBodyForUploadCli uses it.
     */
    final HtmlElementPropertiesExtractor htmlExtractor;

    public UploadCLIImplementationHttp(@Autowired ProtocolGatewayAdapter pga,
                                       @Autowired ConnectionCache connectionCache,
                                       @Autowired HtmlElementPropertiesExtractor htmlExtractor) {
        super(connectionCache, pga);
        this.htmlExtractor = htmlExtractor;
    }

    @Override
    public String[] getProtocols() {
        // Declares http as the only protocol this implementation serves.
        return new String[]{"http"};
    }

    @Override
    public Mono<CLIDto> getData(AgentConfiguration agentConfiguration) {
        // Reading a script back is not possible; callers get a NOT_IMPLEMENTED error through the
        // Mono on subscription rather than a thrown exception.
        return Mono.error(new SouthboundException(ErrorKey.NOT_IMPLEMENTED));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, CLIDto data) {
        // The cast assumes an HTTP configuration; any other subtype throws ClassCastException
        // here, outside the returned Mono and before any request is built.
        AgentConfigurationHttp agentConfigHttp = (AgentConfigurationHttp) agentConfiguration;
        HttpRequest httpRequest = buildHttpRequest(agentConfigHttp);
        // Retries are set to 1, whereas the firmware upload sets 0.
        httpRequest.setRetries(1);
        httpRequest.setMethod(HttpMethod.POST);
        httpRequest.setPath("upload.html");
        httpRequest.setMediaType("multipart/form-data");
        httpRequest.setCertificateRequest(false);
        final MultipartBodyBuilder bodyPart = new MultipartBodyBuilder();
        // asyncPart streams the Flux lazily, so the script bytes are read only when the request
        // body is written; the filename goes into the part's Content-Disposition.
        bodyPart.asyncPart("file", data.getCliUploadInfo().cliContent, ByteBuffer.class)
                .filename(data.getCliUploadInfo().getFileName());
        final Map<String, List<String>> params = new HashMap<>();
        params.put("filetype", List.of("script"));
        params.put("destination",List.of("running-config"));
        httpRequest.setQueryParams(params);
        httpRequest.setBody(bodyPart.build());

        // A script failure reported in the HTML body becomes an error even when the HTTP exchange
        // itself succeeded. Only responses that pass this check reach handleUploadResponse, which
        // is given the message to use when upload is unsupported.
        return executeHttpRequestWithSessionKey(agentConfiguration, httpRequest)
                .flatMap(httpResponse -> {
                    try {
                        if (parseHtmlBodyForUploadCli(httpResponse) != null)
                            return Mono.error(parseHtmlBodyForUploadCli(httpResponse));
                        else return Mono.just(httpResponse);
                    } catch (JsonProcessingException e) {
                        // Extractor parse errors are wrapped under UPLOAD_CLI_SCRIPT_FAILED, so
                        // callers see one error key for this block.
                        return Mono.error(new SouthboundException("response deserialization failed", e, ErrorKey.UPLOAD_CLI_SCRIPT_FAILED));
                    }
                })
                .flatMap(httpResponse -> handleUploadResponse(httpResponse, "upload cli is not supported"));
    }

    /**
     * From the HTML body in the response of the upload request we extract the error code and the error message.
     * If is an action failure we return the exception else we continue with the workflow.
     * @param response: the response of the upload request
     * @return either null or an {@link SouthboundException} related to upload cli
     */
    SouthboundException parseHtmlBodyForUploadCli(HttpResponse response)  throws JsonProcessingException {
        // A null or empty body leaves nothing to inspect, so the method returns null and the
        // upload counts as passed.
        String htmlString = response.getBody();
        if (htmlString != null && !htmlString.isEmpty()) {
            String errorToken = htmlExtractor.getErrorToken(response.getBody());
            String errorText = htmlExtractor.getErrorText(response.getBody());
            String param = htmlExtractor.getParam(response.getBody());
            String message = MessageFormat.format(errorText, param);
            // Only the script.failed token produces an exception; any other token, or none, falls
            // through to null and the workflow continues.
            if ("script.failed".equals(errorToken))
                return new SouthboundException(message,  ErrorKey.UPLOAD_CLI_SCRIPT_FAILED);
        }
        return null;
    }
}

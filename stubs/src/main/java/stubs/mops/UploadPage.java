/*
 * The upload page of the MOPS device stand-in (MopsDevice): what a device answers on upload.html.
 * Not part of the product.
 */
package stubs.mops;

import hmi.network.base.asn1.Integer32;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.MibTable;
import hmi.network.mops.MopsServerAuthenticator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers {@code POST /upload.html?filetype=script&destination=running-config} and
 * {@code ?filetype=firmware&destination=nvm} (parameters in either order), multipart/form-data
 * with the part {@code file}, for a request with {@code authorization: Mops <session-key>} of a
 * login (else 401). The reply is a 200 page with one element
 * {@code <div id="upload-result" data-properties='{"errorToken": .., "errorText": .., "param": ..}'>},
 * errorText a MessageFormat pattern with the parameter {0}:
 * <ul>
 * <li>script: each line, blank and {@code !} comment lines aside, must start with one of the
 * commands of {@link #COMMANDS}; else {@code script.failed}, "Error in line {0}: unknown command",
 * param the line number. Otherwise {@code script.OK}. The script is not applied.</li>
 * <li>firmware: an image whose first line starts with {@code SIGNED} is {@code firmware.OK}; an
 * unsigned image only while hm2DevMgmtSwVersAllowUnsigned is enable(1), else
 * {@code firmware.wrongImage} "Unsigned firmware image refused". The image is not kept.</li>
 * </ul>
 */
final class UploadPage extends Authenticator
{
    static final Set<String> COMMANDS = Set.of("enable", "configure", "exit", "end", "interface", "no", "shutdown", "system", "vlan");

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"file\"");

    private final MopsServerAuthenticator.Accounts accounts;
    private final List<MibTable> tables;

    UploadPage(MopsServerAuthenticator.Accounts accounts, List<MibTable> tables)
    {
        this.accounts = accounts;
        this.tables = tables;
    }

    @Override
    public ProcessResponse process(HttpMessage message) throws IOException
    {
        // The session check of /mops_data, asked of the server's own authenticator.
        HttpTunnelMessage probe = new HttpTunnelMessage(HttpMessage.Method.POST, "/mops_data");
        if (message.getRequestProperty("authorization") != null)
        {
            probe.setRequestProperty("authorization", message.getRequestProperty("authorization"));
        }
        ProcessResponse refused = new MopsServerAuthenticator(accounts).process(probe);
        if (refused.isProcessed())
        {
            return refused;
        }
        String file = new String(filePart(message), StandardCharsets.UTF_8);
        if (message.getRequestURI().contains("filetype=script"))
        {
            String[] lines = file.split("\r?\n");
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i].trim();
                if (!line.isEmpty() && !line.startsWith("!") && !COMMANDS.contains(line.split("\\s+")[0]))
                {
                    return reply("script.failed", "Error in line {0}: unknown command", String.valueOf(i + 1));
                }
            }
            return reply("script.OK", "Script accepted", "");
        }
        if (file.startsWith("SIGNED") || allowUnsigned())
        {
            return reply("firmware.OK", "Firmware image stored", "");
        }
        return reply("firmware.wrongImage", "Unsigned firmware image refused", "");
    }

    @Override
    public List<String> getRequestURIs()
    {
        return List.of("/upload.html?filetype=script&destination=running-config", "/upload.html?destination=running-config&filetype=script",
                "/upload.html?filetype=firmware&destination=nvm", "/upload.html?destination=nvm&filetype=firmware");
    }

    @Override
    public void stop()
    {
    }

    private boolean allowUnsigned()
    {
        return tables.stream().filter(t -> t.getName().equals("hm2DeviceMgmtSoftwareVersionGroup"))
                .flatMap(t -> t.getEntryList().stream())
                .anyMatch(e -> e.getValue("hm2DevMgmtSwVersAllowUnsigned") instanceof Integer32 value && value.getValue() == 1);
    }

    /**
     * The content of the multipart part "file", empty when there is none.
     */
    private static byte[] filePart(HttpMessage message) throws IOException
    {
        String contentType = String.valueOf(message.getRequestProperty("content-type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        byte[] body = message.getContentData();
        if (!boundary.find())
        {
            return new byte[0];
        }
        // ISO-8859-1 keeps one char per byte, so the offsets hold for the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1))))
        {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0 && FILE_PART.matcher(part.substring(0, headEnd)).find())
            {
                String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return new byte[0];
    }

    private static ProcessResponse reply(String token, String text, String param)
    {
        String properties = "{\"errorToken\":\"" + token + "\",\"errorText\":\"" + text + "\",\"param\":\"" + param + "\"}";
        HttpMessage page = new HttpMessage(HttpMessage.StatusCode.ST_SUCCESS_OK, ("<!DOCTYPE html><html><body><div id=\"upload-result\" data-properties='"
                + properties + "'></div></body></html>").getBytes(StandardCharsets.UTF_8));
        page.setRequestProperty("content-type", "text/html; charset=utf-8");
        return ProcessResponse.buildProcessed(page);
    }
}

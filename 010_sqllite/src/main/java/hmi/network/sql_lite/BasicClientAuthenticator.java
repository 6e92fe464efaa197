package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP basic authentication (RFC 7617): every HTTP request gets the header
 * {@code Authorization: Basic base64(user ":" password)}, the user name encoded as UTF-8 and the
 * password bytes as given. There is no login or logout message; without a user name no header is
 * added.
 */
@GwtIncompatible
public class BasicClientAuthenticator extends ClientChannel.SessionHandler {

    private final AuthenticationScheme authenticationScheme;

    /**
     * @param authenticationScheme user name and password, read on every request
     */
    public BasicClientAuthenticator(AuthenticationScheme authenticationScheme) {
        this.authenticationScheme = authenticationScheme;
    }

    @Override
    public void preRequest(MibMessage request) {
        String user = authenticationScheme.getUserName();
        if (request instanceof HttpMessage && user != null) {
            byte[] password = authenticationScheme.getPassword();
            ByteArrayOutputStream credentials = new ByteArrayOutputStream();
            credentials.writeBytes(user.getBytes(StandardCharsets.UTF_8));
            credentials.write(':');
            if (password != null) {
                credentials.writeBytes(password);
            }
            ((HttpMessage) request).setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray()));
        }
    }
}

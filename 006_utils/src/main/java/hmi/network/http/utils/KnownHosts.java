/*
 * Maps host-and-port keys to certificate fingerprints, loaded from an XML properties file by the
 * constructor and written back only by save. Callers check a presented fingerprint with isKnown
 * and record accepted ones with addCertToKnownHosts, which changes memory only.
 */
package hmi.network.http.utils;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stores the certificate fingerprints of known hosts
 */
@GwtIncompatible
public class KnownHosts
{
    private final String knownHostPath;
    private final Properties props = new Properties();

    public enum HostKey
    {
        IS_OK, IS_NEW, HAS_CHANGED
    };

    public KnownHosts(String knownHostPath)
    {
        this.knownHostPath = knownHostPath;

        try (FileInputStream in = new FileInputStream(knownHostPath))
        {
            props.loadFromXML(in);
        }
        catch (IOException e)
        {
            // no store yet, or an empty one: start with no known hosts
            if (new File(knownHostPath).length() > 0)
            {
                // A missing file reports length zero, so only a non-empty file that cannot be read
                // or parsed ends up here.
                throw new UncheckedIOException(e);
            }
        }
    }

    public synchronized void save() throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(knownHostPath))
        {
            // Rewrites the whole file with every entry in memory, as UTF-8 XML that loadFromXML in
            // the constructor reads back.
            props.storeToXML(out, "", "UTF-8");
        }
    }

    public HostKey isKnown(String hostname, int port, String certFingerprint)
    {
        // The key joins hostname and port, so each port of a host has its own entry; localhost and
        // 8443 give localhost:8443.
        String value = props.getProperty(createKey(hostname, port));

        if (value == null)
        {
            return HostKey.IS_NEW;
        }

        // Exact, case-sensitive string comparison; any other stored value counts as changed.
        if (value.equals(certFingerprint))
        {
            return HostKey.IS_OK;
        }

        return HostKey.HAS_CHANGED;
    }

    private static String createKey(String hostname, int port)
    {
        return hostname + ":" + port;
    }

    public void addCertToKnownHosts(String hostname, int port, String certFingerprint)
    {
        // Replaces any earlier fingerprint for the same key.
        props.put(createKey(hostname, port), certFingerprint);
    }

}

/*
 * Checks that KnownHosts classifies a fingerprint, per host and port, as new, known or changed. It
 * also checks that added fingerprints survive save() and a reload from the same path, and that a
 * damaged file makes the constructor throw.
 */
package hmi.network.http.utils;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.http.utils.KnownHosts.HostKey;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KnownHostsTest {

    @Test
    void trustsOnFirstUseAndKeepsFingerprintsAcrossSave(@TempDir Path dir) throws Exception {
        String path = dir.resolve("known_hosts.xml").toString();
        KnownHosts hosts = new KnownHosts(path);
        // Nothing is stored yet, so any fingerprint of an unseen host and port is IS_NEW.
        assertEquals(HostKey.IS_NEW, hosts.isKnown("device", 443, "AA:BB"));
        hosts.addCertToKnownHosts("device", 443, "AA:BB");
        assertEquals(HostKey.IS_OK, hosts.isKnown("device", 443, "AA:BB"));
        // The same host and port with another fingerprint is HAS_CHANGED, not IS_NEW.
        assertEquals(HostKey.HAS_CHANGED, hosts.isKnown("device", 443, "CC:DD"));
        // The port is part of the key, so the stored fingerprint for port 443 does not make port
        // 8443 known.
        assertEquals(HostKey.IS_NEW, hosts.isKnown("device", 8443, "AA:BB"));
        hosts.save();

        KnownHosts reloaded = new KnownHosts(path);
        assertEquals(HostKey.IS_OK, reloaded.isKnown("device", 443, "AA:BB"));
        assertEquals(HostKey.HAS_CHANGED, reloaded.isKnown("device", 443, "CC:DD"));

        String saved = Files.readString(Path.of(path));
        // Keeping only the first half of the saved XML leaves it malformed, which the constructor
        // reports as UncheckedIOException.
        Files.writeString(Path.of(path), saved.substring(0, saved.length() / 2));
        assertThrows(UncheckedIOException.class, () -> new KnownHosts(path));
    }
}

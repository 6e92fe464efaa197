package hmi.network.snmp.usm;

import hmi.network.base.asn1.OctetString;
import hmi.network.snmp.SnmpException;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * User-based security model parameters of one SNMPv3 message (RFC 3414, RFC 3826): the user,
 * HMAC-MD5-96 / HMAC-SHA-96 authentication, CBC-DES / CFB128-AES-128 privacy, and the
 * authoritative engine's ID, boots and time (filled in by the MultiChannelHandler after
 * discovery). The security level follows from the protocols: no authentication gives
 * noAuthNoPriv whatever the privacy, authentication alone authNoPriv, both authPriv.
 */
public class USM {

    private static final int KU_CACHE_SIZE = 32;
    private static final Map<String, byte[]> KU_CACHE = new LinkedHashMap<String, byte[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > KU_CACHE_SIZE;
        }
    };
    private static final AtomicLong SALT = new AtomicLong(new SecureRandom().nextLong());

    private OctetString userName = OctetString.EMPTY;
    private String authProtocol; // null, "MD5" or "SHA"
    private String privProtocol; // null, "DES" or "AES128"
    private byte[] authPassword;
    private byte[] privPassword;
    private byte[] engineId = new byte[0];
    private int engineBoots;
    private int engineTime;

    public void setMsgUserName(OctetString userName) {
        this.userName = userName == null ? OctetString.EMPTY : userName;
    }

    public OctetString getMsgUserName() {
        return userName;
    }

    /**
     * @param protocol "" or "none" (no authentication), "MD5" or "SHA"; case is ignored
     * @throws IllegalArgumentException for any other name
     */
    public void setAuthentication(String protocol) {
        String p = normalize(protocol);
        if (p != null && !p.equals("MD5") && !p.equals("SHA")) {
            throw new IllegalArgumentException("Unsupported authentication protocol: " + protocol);
        }
        authProtocol = p;
    }

    /**
     * @param protocol "" or "none" (no privacy), "DES" or "AES128" ("AES" is taken as AES128)
     * @throws IllegalArgumentException for any other name
     */
    public void setPrivacy(String protocol) {
        String p = normalize(protocol);
        if ("AES".equals(p)) {
            p = "AES128";
        }
        if (p != null && !p.equals("DES") && !p.equals("AES128")) {
            throw new IllegalArgumentException("Unsupported privacy protocol: " + protocol);
        }
        privProtocol = p;
    }

    /** @param password the bytes of the password, null when absent */
    public void setAuthenticationPassword(byte[] password) {
        authPassword = password == null ? null : password.clone();
    }

    /** @param password the bytes of the password, null when absent */
    public void setPrivacyPassword(byte[] password) {
        privPassword = password == null ? null : password.clone();
    }

    private static String normalize(String protocol) {
        String p = protocol == null ? "" : protocol.trim().toUpperCase(Locale.ROOT);
        return p.isEmpty() || p.equals("NONE") ? null : p;
    }

    public boolean isAuthenticated() {
        return authProtocol != null;
    }

    public boolean isEncrypted() {
        return authProtocol != null && privProtocol != null;
    }

    /**
     * Sets the authoritative engine whose keys and clock this message uses.
     */
    public void setAuthoritativeEngine(byte[] engineId, int engineBoots, int engineTime) {
        this.engineId = engineId.clone();
        this.engineBoots = engineBoots;
        this.engineTime = engineTime;
    }

    public byte[] getAuthoritativeEngineId() {
        return engineId.clone();
    }

    public int getEngineBoots() {
        return engineBoots;
    }

    public int getEngineTime() {
        return engineTime;
    }

    /**
     * Copies user name, protocols and passwords (not the engine) from other; used to check a
     * received message with the keys of the request's user.
     */
    public void setCredentials(USM other) {
        userName = other.userName;
        authProtocol = other.authProtocol;
        privProtocol = other.privProtocol;
        authPassword = other.authPassword;
        privPassword = other.privPassword;
    }

    /**
     * @param wholeMsg the encoded message with 12 zero bytes as msgAuthenticationParameters
     * @return the 12-byte HMAC-96 for msgAuthenticationParameters
     */
    public byte[] sign(byte[] wholeMsg) throws SnmpException {
        try {
            String alg = "MD5".equals(authProtocol) ? "HmacMD5" : "HmacSHA1";
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(localizedKey(authPassword, "authentication"), alg));
            return Arrays.copyOf(mac.doFinal(wholeMsg), 12);
        } catch (GeneralSecurityException e) {
            throw new SnmpException("Authentication failed: " + e.getMessage(), e);
        }
    }

    /**
     * @return 8 fresh bytes for msgPrivacyParameters: boots and a counter for DES, a 64-bit
     *         counter for AES
     */
    public byte[] nextSalt() {
        long salt = SALT.incrementAndGet();
        ByteBuffer b = ByteBuffer.allocate(8);
        return "DES".equals(privProtocol) ? b.putInt(engineBoots).putInt((int) salt).array() : b.putLong(salt).array();
    }

    /** Encrypts a BER ScopedPDU; DES pads it with zeros to whole blocks. */
    public byte[] encrypt(byte[] scopedPdu, byte[] salt) throws SnmpException {
        return crypt(Cipher.ENCRYPT_MODE, "DES".equals(privProtocol)
                ? Arrays.copyOf(scopedPdu, (scopedPdu.length + 7) / 8 * 8) : scopedPdu, salt);
    }

    /**
     * @throws SnmpException for a wrong length or missing keys; wrong keys give garbage that
     *                       fails to decode
     */
    public byte[] decrypt(byte[] encrypted, byte[] salt) throws SnmpException {
        if (salt.length != 8 || ("DES".equals(privProtocol) && encrypted.length % 8 != 0)) {
            throw new SnmpException("Decryption error: bad privacy parameters or length");
        }
        return crypt(Cipher.DECRYPT_MODE, encrypted, salt);
    }

    private byte[] crypt(int mode, byte[] data, byte[] salt) throws SnmpException {
        try {
            byte[] key = localizedKey(privPassword, "privacy");
            Cipher cipher;
            if ("DES".equals(privProtocol)) {
                byte[] iv = new byte[8];
                for (int i = 0; i < 8; i++) {
                    iv[i] = (byte) (key[8 + i] ^ salt[i]);
                }
                cipher = Cipher.getInstance("DES/CBC/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(iv));
            } else {
                byte[] iv = ByteBuffer.allocate(16).putInt(engineBoots).putInt(engineTime).put(salt).array();
                cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SnmpException("Privacy failed: " + e.getMessage(), e);
        }
    }

    /** Kul = H(Ku | engineID | Ku), RFC 3414 A.2.2, with the authentication protocol's hash. */
    private byte[] localizedKey(byte[] password, String what) throws SnmpException {
        if (password == null || password.length == 0) {
            throw new SnmpException("No " + what + " password for user " + userName);
        }
        if (engineId.length == 0) {
            throw new SnmpException("Authoritative engine ID unknown");
        }
        MessageDigest md = digest();
        byte[] ku = passwordToKey(password);
        md.update(ku);
        md.update(engineId);
        md.update(ku);
        return md.digest();
    }

    /** Ku: the hash of 1 MiB of the repeated password, RFC 3414 A.2.1; cached per password. */
    private byte[] passwordToKey(byte[] password) {
        MessageDigest md = digest();
        String cacheKey = authProtocol + ":" + Arrays.toString(sha256(password));
        synchronized (KU_CACHE) {
            byte[] ku = KU_CACHE.get(cacheKey);
            if (ku != null) {
                return ku;
            }
        }
        byte[] block = new byte[64];
        int index = 0;
        for (int count = 0; count < 1048576; count += 64) {
            for (int i = 0; i < 64; i++) {
                block[i] = password[index++ % password.length];
            }
            md.update(block);
        }
        byte[] ku = md.digest();
        synchronized (KU_CACHE) {
            KU_CACHE.put(cacheKey, ku);
        }
        return ku;
    }

    private MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5".equals(authProtocol) ? "MD5" : "SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "user=" + userName + " auth=" + (authProtocol == null ? "none" : authProtocol)
                + " priv=" + (isEncrypted() ? privProtocol : "none") + " engine=" + hex(engineId)
                + " boots=" + engineBoots + " time=" + engineTime;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}

/*
 * Converts raw LLDP chassis and port identifiers, MAC-like strings, hex text and interface names
 * into normalized strings or numbers, using static, stateless helpers that can be called in any
 * order. For chassis and port IDs, the numeric subtype picks the decoding: lowercase MAC text for
 * the MAC subtype, octet-string text for a local port ID, and Base64 of the raw bytes for every
 * other subtype. MAC-like strings are reduced to lowercase, space-separated byte pairs. Module and
 * port indexes are pulled from interface names or descriptions by regular expression, with {-1,
 * -1} meaning nothing was found. The class also supplies byte and hex formatting and a fixed table
 * of MAU rows.
 */
package com.brarilix.southbound.functionblocks.topology.lldp;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;

import java.math.BigInteger;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MibUtils {
    /**
     * The private constructor blocks instantiation, because the class only holds constants and
     * static methods.
     */
    private MibUtils(){}

    /**
     * Chassis ID subtype codes compared against the subtype argument, where only the MAC address
     * code changes the decoding; the numbering differs from the port ID codes below (MAC is 4 here
     * but 3 there), so the two sets cannot be swapped.
     */
    public static final int LLDP_CHASSIS_ID_SUBTYPE_CHASSIS_COMPONENT = 1;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_INTERFACE_ALIAS = 2;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_PORT_COMPONENT = 3;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_MAC_ADDRESS = 4;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_NETWORK_ADDRESS = 5;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_INTERFACE_NAME = 6;
    public static final int LLDP_CHASSIS_ID_SUBTYPE_LOCAL = 7;

    /**
     * Port ID subtype codes, of which the MAC address code and the local code get their own
     * decoding in getLldpPortIdFromBytes.
     */
    public static final int LLDP_PORT_ID_SUBTYPE_INTERFACE_ALIAS = 1;
    public static final int LLDP_PORT_ID_SUBTYPE_PORT_COMPONENT = 2;
    public static final int LLDP_PORT_ID_SUBTYPE_MAC_ADDRESS = 3;
    public static final int LLDP_PORT_ID_SUBTYPE_NETWORK_ADDRESS = 4;
    public static final int LLDP_PORT_ID_SUBTYPE_INTERFACE_NAME = 5;
    public static final int LLDP_PORT_ID_SUBTYPE_AGENT_CIRCUIT_ID = 6;
    public static final int LLDP_PORT_ID_SUBTYPE_LOCAL = 7;

    /**
     * MAU type labels that fill column 0 of the rows returned by getMauInfo.
     */
    public static final String MAU_TYPE_AUI = "AUI";
    public static final String MAU_TYPE_TP = "TP";
    public static final String MAU_TYPE_FL = "FL";
    public static final String MAU_TYPE_FX = "FX";
    public static final String MAU_TYPE_LX = "LX";
    public static final String MAU_TYPE_SX = "SX";
    public static final String MAU_TYPE_CX = "CX";

    public static final String HALF_DUPLEX = "Half";
    public static final String FULL_DUPLEX = "Full";

    /**
     * Speed values that fill column 2 of the getMauInfo rows.
     */
    public static final String MAU_INFO_2 = "2";
    public static final String MAU_INFO_10 = "10";
    public static final String MAU_INFO_100 = "100";
    public static final String MAU_INFO_1000 = "1000";
    public static final String MAU_INFO_10000 = "10000";
    public static final String MAU_INFO_40000 = "40000";
    public static final String MAU_INFO_100000 = "100000";

    /**
     * Media labels that fill column 3 of the getMauInfo rows; the wireless and "Other" labels do
     * not appear in that table.
     */
    public static final String FIBER_MEDIA_TYPE = "Fiber";
    public static final String COPPER_MEDIA_TYPE = "Copper";
    public static final String WIRELESS_MEDIA_TYPE = "Wireless";
    public static final String UNKNOWN_MEDIA_TYPE = "Other";

    /**
     * Captures the last "digits/digits" pair, because the negative lookahead rejects any pair that
     * is followed later by another "/digits". For "GigabitEthernet1/0/24", the pair "1/0" is
     * rejected because "/24" follows it, so "0/24" matches and gives module 0, port 24.
     */
    public static final String IF_NAME_PATTERN = "(\\d+)/(\\d+)(?!.*/\\d+)";
    /**
     * Whitespace after each colon is optional, so both "Module: 3 Port: 12" and "Module:3 Port:12"
     * yield {3, 12}.
     */
    public static final String IF_DESCRIPTION_PATTERN = "Module:\\s*(\\d+)\\s*Port:\\s*(\\d+)";

    /**
     * A MAC subtype is rendered through MacAddress and lowercased; any other subtype is
     * Base64-encoded, so arbitrary binary content still becomes printable text.
     */
    public static String getLldpChassisIdFromBytes(byte[] byteArr, int subtype) {
        String result;
        switch (subtype) {
            case LLDP_CHASSIS_ID_SUBTYPE_MAC_ADDRESS:
                result = new MacAddress(byteArr).toString().toLowerCase();
                break;
            default:
                result = new String(Base64.getEncoder().encode(byteArr));
                break;
        }
        return result;
    }

    /**
     * The MAC subtype is handled as in the chassis variant, a local subtype is rendered as
     * OctetString text, and any other subtype falls back to Base64 of the raw bytes.
     */
    public static String getLldpPortIdFromBytes(byte[] byteArr, int subtype) {
        String result;
        switch (subtype) {
            case LLDP_PORT_ID_SUBTYPE_MAC_ADDRESS:
                result = new MacAddress(byteArr).toString().toLowerCase();
                break;
            case LLDP_PORT_ID_SUBTYPE_LOCAL:
                result = new OctetString(byteArr).toString();
                break;
            default:
                result = new String(Base64.getEncoder().encode(byteArr));
                break;
        }
        return result;
    }

    /**
     * Only the lengths 17 and 12 are reshaped; a string of any other length is just trimmed and
     * lowercased. For example, "00:1A:2B:3C:4D:5E" becomes "00 1a 2b 3c 4d 5e". A null argument
     * throws NullPointerException at trim.
     */
    public static String getLldpIdFromAnyMacLikeString(final String mac){
        String result = mac.trim();
        if (result.length() == 17) {
            // The colon is checked first, and a 17-character string with neither separator keeps
            // its characters and is only lowercased.
            if (result.contains(":")) {
                result = result.replace(":", " ");
            } else if (result.contains("-")) {
                result = result.replace("-", " ");
            }
        } else if (result.length() == 12) {
            // insert a space between every pair of hex digits, from the end backwards
            for (int i = 10; i > 0; i -= 2) {
                // Inserting at the higher index first leaves the lower insertion points unshifted.
                // For "001A2B3C4D5E", the loop inserts at indexes 10, 8, 6, 4 and 2 in turn,
                // giving "00 1A 2B 3C 4D 5E".
                StringBuilder builder = new StringBuilder(result);
                builder.insert(i, " ");
                result = builder.toString();
            }
        }
        return result.toLowerCase();
    }

    /**
     * Returns MAC address object if chassis ID is represented as MAC address, otherwise returns null.
     * @param chassisId lldpRemChassisId from LLDP
     * @param chassisIdSubType lldpRemChassisIdSubtype from LLDP
     * @return MAC address object or null if failed
     */
    public static MacAddress getMacFromChassisId(final String chassisId, final Integer chassisIdSubType) {
        MacAddress macAddr;
        try {
            if (chassisIdSubType != LLDP_CHASSIS_ID_SUBTYPE_MAC_ADDRESS) {
                macAddr = null;
            } else {
                // If the MacAddress constructor throws for a malformed string, the catch below
                // logs the error and returns null instead of propagating.
                macAddr = new MacAddress(chassisId);
            }
        } catch (Exception e) {
            log.error("Error decoding LLDP chassis ID to MAC address", e);
            macAddr = null;
        }

        return macAddr;
    }

    /**
     * Convert hex value to binary
     * @param hex hex string
     * @return string of binary value
     */
    public static String hexToBinString(String hex) {
        if (hex.isEmpty()) {
            return "";
        }
        String val = new BigInteger(hex, 16).toString(2);
        int resultLengthDiff = 8 - val.length();

        // A result longer than 8 digits gives a negative difference, so the padding loop below
        // runs zero times and the value is still returned unchanged.
        if (resultLengthDiff == 0) { // If the length is >= 8 then the full string is returned.
            return val;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < resultLengthDiff; i++) {
            sb.append("0");
        }
        sb.append(val);

        return sb.toString();
    }

    /**
     * Convert bytes to string format
     * @param byteArray bytes to be converted
     * @return string value of the bytes
     */
    public static String bytesToHexString(byte[] byteArray) {
        // Each byte is printed as two uppercase hex digits; Formatter treats a negative byte as
        // unsigned, so {0x0A, (byte) 0xFF} gives "0A FF". The final trim removes the trailing
        // space, and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (byte b : byteArray) {
            sb.append(String.format("%02X", b)).append(" ");
        }

        return sb.toString().trim();
    }

    /**
     * Returns mock table of LLDP Mau info
     * @return mock table LLDP Mau info
     */
    public static String[][] getMauInfo() {
        // A new array is built on each call, so a caller can change it without affecting later
        // calls. Rows are found by position, and each holds [MAU type, duplex, speed, media],
        // where null means no value for that column. Row 0 has only three entries while the others
        // have four.
        return new String[][]{
                new String[]{null, "Unavailable", "Unavailable"},
                new String []{MAU_TYPE_AUI, HALF_DUPLEX, MAU_INFO_10, COPPER_MEDIA_TYPE},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_10, null},
                new String []{MAU_TYPE_TP, HALF_DUPLEX, MAU_INFO_10, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_TP, FULL_DUPLEX, MAU_INFO_10, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_FL, HALF_DUPLEX, MAU_INFO_10, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_FL, FULL_DUPLEX, MAU_INFO_10, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_100, null},
                new String []{MAU_TYPE_TP, HALF_DUPLEX, MAU_INFO_100, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_TP, FULL_DUPLEX, MAU_INFO_100, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_FX, HALF_DUPLEX, MAU_INFO_100, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_FX, FULL_DUPLEX, MAU_INFO_100, FIBER_MEDIA_TYPE},
                new String []{null, HALF_DUPLEX, MAU_INFO_100, null},
                new String []{null, FULL_DUPLEX, MAU_INFO_100, null},
                new String []{null, HALF_DUPLEX, MAU_INFO_1000, null},
                new String []{null, FULL_DUPLEX, MAU_INFO_1000, null},
                new String []{MAU_TYPE_LX, HALF_DUPLEX, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_LX, FULL_DUPLEX, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_SX, HALF_DUPLEX, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_SX, FULL_DUPLEX, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_CX, HALF_DUPLEX, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_CX, FULL_DUPLEX, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_TP, HALF_DUPLEX, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{MAU_TYPE_TP, FULL_DUPLEX, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{MAU_TYPE_LX, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_2, COPPER_MEDIA_TYPE},
                new String []{null, FULL_DUPLEX, MAU_INFO_10, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_1000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_10000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_40000, null},
                new String []{null, null, MAU_INFO_40000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_40000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_40000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_40000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100000, COPPER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100000, FIBER_MEDIA_TYPE},
                new String []{null, null, MAU_INFO_100000, FIBER_MEDIA_TYPE}
        };
    }

    /**
     * @param ifName format that has numbers separated by / (i.e. up to 2-nd level of port aggregation)
     * @return module index(ifName) and port index(ifName)
     */
    static int[] getModuleAndPortFromIfName(String ifName) {
        // Returns the last "x/y" pair in the name, or {-1, -1} when the name is null, blank or has
        // no such pair.
        return getModuleAndPortFromStringByPattern(ifName, IF_NAME_PATTERN);
    }

    /**
     * @param ifDescription format that will be regexed with Module: x Port: z and capture the numbers
     * @return module index(ifDescription) and port index(ifDescription)
     */
    public static int[] getModuleAndPortFromIfDescription(String ifDescription) {
        return getModuleAndPortFromStringByPattern(ifDescription, IF_DESCRIPTION_PATTERN);
    }


    /**
     * Uses find(), so the pattern can match anywhere in the input and the first match wins. A
     * null, blank or non-matching input gives {-1, -1}. The pattern is compiled again on each
     * call.
     */
    static int[] getModuleAndPortFromStringByPattern(String inputStr, String patternStr){
        if (inputStr == null || inputStr.isBlank()) {
            return new int[]{-1, -1};
        }
        Pattern pattern = Pattern.compile(patternStr);
        Matcher m = pattern.matcher(inputStr);
        if (m.find()) {
            // Group 1 is the module and group 2 is the port; a digit run too large for an int
            // makes parseInt throw NumberFormatException.
            return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        } else {
            return new int[]{-1, -1};
        }
    }
}

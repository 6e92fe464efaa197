/*
 * Checks DisplayHint against MIB display hints: each test parses one hint string and then formats
 * octets or integers with it, parses the text back and compares both ways. The octet tests cover
 * hex with separators, a short final group, multi-part date hints with an optional tail, and plain
 * text. The integer test covers implied decimal places. The last test checks that malformed hints
 * fail in DisplayHint.parse itself.
 */
package hmi.network.mib.displayHint;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Tests for {@link DisplayHint}. */
class DisplayHintTest {

    @Test
    void macAddress() throws Exception {
        // One octet per part in hex, with ':' between parts, and the part repeated until the
        // octets run out, so six octets give six groups.
        DisplayHint hint = DisplayHint.parse("1x:");
        byte[] mac = {0x00, 0x1a, (byte) 0xff, 0x03, 0x40, (byte) 0x9c};
        assertAll(
                () -> assertFalse(hint.isIntegerHint()),
                () -> assertEquals("00:1a:ff:03:40:9c", hint.format(mac)),
                () -> assertArrayEquals(mac, hint.parseOctets("00:1a:ff:03:40:9c")));
    }

    @Test
    void shortenedLastPart() throws Exception {
        // Three octets under a two-octet part leave one octet for the last group, so the round
        // trip must rebuild a shorter final group.
        DisplayHint hint = DisplayHint.parse("2x:");
        byte[] octets = {0x01, 0x02, 0x03};
        // Each "0" is parsed into a full two-octet group of zeros and the last "1" into 0x00 0x01,
        // giving 15 zero octets then 1.
        byte[] loopback = new byte[16];
        loopback[15] = 1;
        assertAll(
                () -> assertArrayEquals(octets, hint.parseOctets(hint.format(octets))),
                () -> assertArrayEquals(loopback, DisplayHint.parse("2x:2x:2x:2x:2x:2x:2x:2x").parseOctets("0:0:0:0:0:0:0:1")));
    }

    @Test
    void dateAndTime() throws Exception {
        DisplayHint hint = DisplayHint.parse("2d-1d-1d,1d:1d:1d.1d,1a1d:1d");
        byte[] full = {0x07, (byte) 0xea, 12, 17, 15, 21, 14, 0, '+', 1, 0};
        // The local form drops the last three octets, so formatting has to stop cleanly after the
        // part that ends with '.'.
        byte[] local = {0x07, (byte) 0xea, 12, 17, 15, 21, 14, 0};
        assertAll(
                () -> assertEquals("2026-12-17,15:21:14.0,+1:0", hint.format(full)),
                () -> assertArrayEquals(full, hint.parseOctets("2026-12-17,15:21:14.0,+1:0")),
                () -> assertEquals("2026-12-17,15:21:14.0", hint.format(local)),
                () -> assertArrayEquals(local, hint.parseOctets("2026-12-17,15:21:14.0")));
    }

    @Test
    void text() throws Exception {
        DisplayHint hint = DisplayHint.parse("255a");
        byte[] octets = "eth0 uplink".getBytes(StandardCharsets.UTF_8);
        assertAll(
                () -> assertEquals("eth0 uplink", hint.format(octets)),
                () -> assertArrayEquals(octets, hint.parseOctets("eth0 uplink")));
    }

    @Test
    void decimalPlaces() throws Exception {
        // Two implied decimal places: 1234 prints as 12.34 and -5 as -0.05, and a third fractional
        // digit is rejected.
        DisplayHint hint = DisplayHint.parse("d-2");
        assertAll(
                () -> assertTrue(hint.isIntegerHint()),
                () -> assertEquals("12.34", hint.format(1234)),
                () -> assertEquals("-0.05", hint.format(-5)),
                () -> assertEquals(1234, hint.parseInteger("12.34")),
                () -> assertEquals(-5, hint.parseInteger("-0.05")),
                () -> assertThrows(java.text.ParseException.class, () -> hint.parseInteger("1.234")));
    }

    @Test
    void lexicalError() {
        // The unqualified ParseException is the one in this package, unlike the java.text one
        // expected above.
        assertThrows(ParseException.class, () -> DisplayHint.parse("1*x"));
        assertThrows(ParseException.class, () -> DisplayHint.parse("1q"));
    }
}

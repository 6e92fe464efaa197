/*
 * Tests conversion between strings and ASN.1 values in Syntax, in display-hint-and-enum format and
 * in raw ASN.1 format, using syntaxes from the TestMibs sample. assertBothWays checks one
 * text/value pair in both directions. The other asserts check inputs that must fail with
 * NotConvertableException, a custom Converter, and a Syntax built directly from an ASN.1 class.
 */
package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Gauge;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.IpAddress;
import hmi.network.base.asn1.OctetString;

import org.junit.jupiter.api.Test;

class SyntaxTest {

    private static final Syntax.Format DISPLAY = Syntax.Format.displayHintAndEnumFormat;
    private static final Syntax.Format ASN1 = Syntax.Format.asn1Format;

    private final Mib mib = TestMibs.sample();

    private Syntax syntax(String name) {
        return mib.getObjectType(name).getSyntax();
    }

    private void assertBothWays(Syntax syntax, Syntax.Format format, String text, ASN1Class value) throws Exception {
        // Parsing uses Converter.NoneConverter and formatting uses Converter.NONE_CONVERTER. The
        // text is also passed as the failure message of the parse check.
        assertEquals(value, syntax.convertString2ASN1Object(text, format, Converter.NoneConverter), text);
        assertEquals(text, syntax.convertAsn1Object2String(value, format, Converter.NONE_CONVERTER));
    }

    @Test
    void convertsEnumsTruthValueAndRowStatus() throws Exception {
        Syntax admin = syntax("ifAdminStatus");
        // Display format gives the label, ASN.1 format the bare number; both map to 3, the third
        // label in TestMibs.
        assertBothWays(admin, DISPLAY, "testing", Integer32.valueOf(3));
        assertBothWays(admin, ASN1, "3", Integer32.valueOf(3));
        // A label followed by its number in brackets is accepted as input.
        assertEquals(Integer32.valueOf(2), admin.convertString2ASN1Object("down(2)", DISPLAY, null));
        assertEquals(2, admin.getEnum().getEnumInt("down").getValue());
        // 7 is not among the enum numbers 1 to 3, so the conversion is rejected, as is the unknown
        // label sideways.
        assertThrows(NotConvertableException.class, () -> admin.convertString2ASN1Object("7", DISPLAY, null));
        assertThrows(NotConvertableException.class, () -> admin.convertString2ASN1Object("sideways", DISPLAY, null));

        Syntax truth = syntax("testFlag");
        assertTrue(truth.isTruthValue() && truth.isEncodedAsInteger() && truth.supportsDisplayHintInputFormat());
        // TruthValue labels are numbered from 1, so false is 2.
        assertBothWays(truth, DISPLAY, "false", Integer32.valueOf(2));
        Syntax rowStatus = syntax("testStatus");
        assertTrue(rowStatus.isRowStatus() && !rowStatus.isTruthValue());
        // createAndGo is the fourth RowStatus label in TestMibs, so it becomes 4.
        assertBothWays(rowStatus, DISPLAY, "createAndGo", Integer32.valueOf(4));
    }

    @Test
    void convertsDisplayHintsAddressesAndOctetStrings() throws Exception {
        byte[] mac = {0x00, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f};
        Syntax phys = syntax("ifPhysAddress");
        assertTrue(phys.supportsDisplayHintInputFormat());
        // The MacAddress hint "1x:" shows each byte as two hex digits joined by colons; ASN.1
        // format gives the same text.
        assertBothWays(phys, DISPLAY, "00:1b:2c:3d:4e:5f", new OctetString(mac));
        assertBothWays(phys, ASN1, "00:1b:2c:3d:4e:5f", new OctetString(mac));
        // Input without separators, or with a single-digit group, still gives the six bytes.
        assertEquals(new OctetString(mac), phys.convertString2ASN1Object("001b2c3d4e5f", ASN1, null));
        assertEquals(new OctetString(mac), phys.convertString2ASN1Object("0:1b:2c:3d:4e:5f", ASN1, null));
        // A leading empty group is rejected. Two bytes (569) break the fixed size of 6.
        assertThrows(NotConvertableException.class, () -> phys.convertString2ASN1Object(":1b:2c:3d:4e:5f", ASN1, null));
        assertThrows(NotConvertableException.class, () -> phys.convertString2ASN1Object("0:1b", DISPLAY, null));

        // Eleven bytes match the 11..11 size range that TestMibs gives DateAndTime.
        byte[] time = {0x07, (byte) 0xe8, 12, 17, 15, 30, 5, 0, '+', 1, 0};
        assertBothWays(syntax("testTime"), DISPLAY, "2024-12-17,15:30:5.0,+1:0", new OctetString(time));

        assertBothWays(syntax("sysName"), DISPLAY, "switch 1", OctetString.valueOf("switch 1"));
        assertBothWays(syntax("testAddress"), DISPLAY, "192.168.1.10", IpAddress.parse("192.168.1.10"));
        // An address with only three parts is rejected.
        assertThrows(NotConvertableException.class, () -> syntax("testAddress").convertString2ASN1Object("1.2.3", ASN1, null));
        // Gauge32 holds 4294967295, the largest unsigned 32-bit value, which does not fit a signed
        // int.
        assertBothWays(syntax("testScalar"), ASN1, "4294967295", Gauge.valueOf(4294967295L));
    }

    @Test
    void rejectsRangeViolationsAndAppliesConverters() throws Exception {
        Syntax ifIndex = syntax("ifIndex");
        // The InterfaceIndex range starts at 1, so "0" is rejected, and "abc" is not a number.
        assertThrows(NotConvertableException.class, () -> ifIndex.convertString2ASN1Object("0", ASN1, null));
        assertThrows(NotConvertableException.class, () -> ifIndex.convertString2ASN1Object("abc", ASN1, null));
        String tooLong = "x".repeat(33);
        // 33 characters go past the refined size of 0..32 set on vacmContextName.
        assertThrows(NotConvertableException.class, () -> syntax("vacmContextName").convertString2ASN1Object(tooLong, DISPLAY, null));

        Converter ifName = new Converter() {
            @Override
            public String toDisplayString(String asn1String) {
                return "1/" + asn1String;
            }

            @Override
            public String toAsn1String(String displayString) {
                // Strips the two-character prefix "1/", so "1/3" becomes "3" and then Integer32 3;
                // toDisplayString adds it back.
                return displayString.substring(2);
            }

            @Override
            public String getName() {
                return "ifname";
            }
        };
        assertEquals(Integer32.valueOf(3), ifIndex.convertString2ASN1Object("1/3", Syntax.Format.converter, ifName));
        assertEquals("1/3", ifIndex.convertAsn1Object2String(Integer32.valueOf(3), Syntax.Format.converter, ifName));

        // A Syntax built straight from Integer32 with size 0..255 rejects 256. With no display
        // hint set, it also reports no display-hint input format.
        Syntax uint8 = Syntax.create(Integer32.class);
        uint8.setSize(new Ranges(new Ranges.Range(0, 255)));
        assertThrows(NotConvertableException.class, () -> uint8.convertString2ASN1Object("256", ASN1, null));
        assertFalse(uint8.supportsDisplayHintInputFormat());
    }
}

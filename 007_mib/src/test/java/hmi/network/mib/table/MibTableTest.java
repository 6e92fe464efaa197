/*
 * Tests MibTable and MibTableEntry on a small MIB that is built from text and loaded once before
 * the tests run. The MIB holds three tables that differ only in their index: an Integer32 key, a
 * DisplayString key and an IMPLIED DisplayString key. The tests cover keeping rows sorted by
 * index, encoding a key into an index OID and decoding it back, and the exceptions raised for a
 * wrong value type or a column from another table.
 */
package hmi.network.mib.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.Mib;
import hmi.network.mib.MibLoader;
import hmi.network.mib.ObjectName;

import java.io.Reader;
import java.io.StringReader;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MibTableTest {

    /**
     * Shared by all tests; the loader fills it in loadMib before any test runs.
     */
    private static final Mib MIB = new Mib();
    private static final String HIDDEN = " MAX-ACCESS not-accessible STATUS current DESCRIPTION \"\"";

    /** A row x with the index column xKey and the column xValue. */
    private static String row(String x, int n, String keySyntax, String index) {
        // For x = "n" the SEQUENCE type is NEntry, the table sits at testRoot 1, and the columns
        // are nKey (1) and nValue (2).
        String type = x.toUpperCase() + "Entry";
        return x + "Table OBJECT-TYPE SYNTAX SEQUENCE OF " + type + HIDDEN + " ::= { testRoot " + n + " }\n"
                + x + "Entry OBJECT-TYPE SYNTAX " + type + HIDDEN + " INDEX { " + index + " } ::= { " + x + "Table 1 }\n"
                + type + " ::= SEQUENCE { " + x + "Key " + keySyntax + ", " + x + "Value Integer32 }\n"
                + x + "Key OBJECT-TYPE SYNTAX " + keySyntax + HIDDEN + " ::= { " + x + "Entry 1 }\n"
                + x + "Value OBJECT-TYPE SYNTAX Integer32 MAX-ACCESS read-write STATUS current DESCRIPTION \"\""
                + " ::= { " + x + "Entry 2 }\n";
    }

    @BeforeAll
    static void loadMib() throws Exception {
        // Tables n, s and i sit at testRoot 1, 2 and 3. Table i puts IMPLIED on its string key, so
        // its index carries no length octet.
        String text = "TEST-TABLE-MIB DEFINITIONS ::= BEGIN\n"
                + "IMPORTS OBJECT-TYPE, Integer32, enterprises FROM SNMPv2-SMI DisplayString FROM SNMPv2-TC;\n"
                + "testRoot OBJECT IDENTIFIER ::= { enterprises 99999 }\n"
                + row("n", 1, "Integer32", "nKey") + row("s", 2, "DisplayString", "sKey")
                + row("i", 3, "DisplayString", "IMPLIED iKey") + "END\n";
        new MibLoader(MIB).load(new Reader[] {new StringReader(text)});
    }

    private static MibTable table(String row) {
        return new MibTable(MIB, new ObjectName(row), null);
    }

    @Test
    void entriesAreCreatedFoundAndRemovedInIndexOrder() {
        MibTable table = table("nEntry");
        // Rows are added in the order 10, 2, 7 to show that the table sorts them by index, not by
        // insertion order.
        for (int key : new int[] {10, 2, 7}) {
            table.addEntry(table.createTableEntry(new ASN1Class[] {Integer32.valueOf(key)}));
        }
        // The index OID is decoded back into the key column, so nKey becomes 5.
        MibTableEntry fromOid = table.createEntry(new Oid("5"));
        assertEquals(Integer32.valueOf(5), fromOid.getValue("nKey"));
        table.addEntry(fromOid);
        assertEquals("2 5 7 10", table.getEntryList().stream().map(e -> e.getIndex().toString()).collect(Collectors.joining(" ")));
        assertSame(fromOid, table.getFirstEntry(new MibTable.IndexCharacteristic(new Oid("5"))));
        // An index with no row throws rather than returning null.
        assertThrows(MibTableEntryException.class, () -> table.getFirstEntry(new MibTable.IndexCharacteristic(new Oid("3"))));
        table.removeEntry(fromOid);
        table.removeEntry(new Oid("2"));
        assertEquals(new Oid("7"), table.getEntryAt(0).getIndex());
        // Only rows 7 and 10 remain, so position 2 is past the end and gives null.
        assertNull(table.getEntryAt(2));
    }

    @Test
    void stringIndexesAreEncodedWithLengthUnlessImplied() {
        MibTable strings = table("sEntry");
        MibTableEntry entry = strings.createTableEntry(new ASN1Class[0]);
        entry.setValue("sKey", OctetString.valueOf("ab"));
        // A non-IMPLIED string key is encoded as its length and then its octets: "ab" gives
        // 2.97.98.
        assertEquals(new Oid("2.97.98"), entry.getIndex());
        assertEquals(OctetString.valueOf("xy"), strings.createEntry(new Oid("2.120.121")).getValue("sKey"));
        MibTable implied = table("iEntry");
        // With IMPLIED the length is left out, and decoding takes every remaining sub-identifier
        // as an octet.
        assertEquals(new Oid("97.98"), implied.createTableEntry(new ASN1Class[] {OctetString.valueOf("ab")}).getIndex());
        assertEquals(OctetString.valueOf("xyz"), implied.createEntry(new Oid("120.121.122")).getValue("iKey"));
    }

    @Test
    void invalidValuesAndUnknownColumnsAreRejected() {
        MibTableEntry entry = table("nEntry").createEntry(new Oid("1"));
        // A string written into the Integer32 column nValue is refused with the SNMP error tag
        // wrongType.
        MibTableEntry.InvalidValueException ex = assertThrows(MibTableEntry.InvalidValueException.class,
                () -> entry.setValue("nValue", OctetString.valueOf("x")));
        assertEquals(MibTable.SnmpErrorTag.wrongType, ex.errorTag);
        // sValue is a column of table s, so it is unknown to a row of table n.
        assertThrows(AttributeNotDefinedException.class, () -> entry.getValue("sValue"));
    }
}

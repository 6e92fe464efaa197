/*
 * Tests that MibLoader turns module source text into a Mib. The cases cover the shipped modules
 * read from the class path, a private module found by a file glob in a temporary directory, a
 * second module importing from it, and a module with a syntax error. Each case checks the loaded
 * tree through Mib lookups such as getObjectType, getMibAttribute and getAccessibleNodes. The
 * shipped() helper is also used by MibSerializerTest, which round-trips the same Mib through XML.
 */
package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the shipped modules and small private ones through {@link MibLoader}. */
class MibLoaderTest {

    /**
     * Each name becomes the resource /mibs/<name>.mib in shipped(). If a name has no such
     * resource, getResourceAsStream returns null and the InputStreamReader constructor throws a
     * NullPointerException before anything is loaded.
     */
    private static final String[] SHIPPED = {"SNMPv2-SMI", "SNMPv2-TC", "SNMPv2-MIB", "IANAifType-MIB", "IF-MIB",
        "SNMP-FRAMEWORK-MIB", "SNMP-VIEW-BASED-ACM-MIB", "MAU-MIB", "IANA-ADDRESS-FAMILY-NUMBERS-MIB", "LLDP-MIB"};
    /**
     * The sample defines testTable, whose entry testEntry is indexed by testIndex and IMPLIED
     * testName. It also has a RowStatus column testStatus with DEFVAL createAndWait, and a group.
     * loadsGlobAndResolvesImports checks each of these after loading.
     */
    private static final String TEST_MIB = "TEST-MIB DEFINITIONS ::= BEGIN\nIMPORTS MODULE-IDENTITY, OBJECT-TYPE, "
            + "Integer32, enterprises FROM SNMPv2-SMI RowStatus, DisplayString FROM SNMPv2-TC OBJECT-GROUP FROM SNMPv2-CONF;\n"
            + "testMib MODULE-IDENTITY LAST-UPDATED \"202401010000Z\" ORGANIZATION \"t\" CONTACT-INFO \"t\" DESCRIPTION \"t\""
            + " ::= { enterprises 99999 }\ntestObjects OBJECT IDENTIFIER ::= { testMib 1 }\n"
            + "testTable OBJECT-TYPE SYNTAX SEQUENCE OF TestEntry MAX-ACCESS not-accessible STATUS current DESCRIPTION \"t\""
            + " ::= { testObjects 1 }\ntestEntry OBJECT-TYPE SYNTAX TestEntry MAX-ACCESS not-accessible STATUS current"
            + " DESCRIPTION \"e\" INDEX { testIndex, IMPLIED testName } ::= { testTable 1 }\n"
            + "TestEntry ::= SEQUENCE { testIndex Integer32, testName DisplayString, testStatus RowStatus }\n"
            + "testIndex OBJECT-TYPE SYNTAX Integer32 (1..10) MAX-ACCESS not-accessible STATUS current DESCRIPTION \"i\""
            + " ::= { testEntry 1 }\ntestName OBJECT-TYPE SYNTAX DisplayString (SIZE (1..32)) MAX-ACCESS not-accessible"
            + " STATUS current DESCRIPTION \"n\" ::= { testEntry 2 }\ntestStatus OBJECT-TYPE SYNTAX RowStatus MAX-ACCESS"
            + " read-create STATUS current DESCRIPTION \"s\" DEFVAL { createAndWait } ::= { testEntry 3 }\n"
            + "testGroup OBJECT-GROUP OBJECTS { testStatus } STATUS current DESCRIPTION \"g\" ::= { testMib 2 }\nEND\n";
    /**
     * test2Scalar hangs under testObjects, which is imported from TEST-MIB. It can only be linked
     * once TEST-MIB is already in the same Mib.
     */
    private static final String TEST2_MIB = "TEST2-MIB DEFINITIONS ::= BEGIN\nIMPORTS OBJECT-TYPE FROM SNMPv2-SMI "
            + "testObjects FROM TEST-MIB;\ntest2Scalar OBJECT-TYPE SYNTAX INTEGER { on(1), off(2) } MAX-ACCESS read-write"
            + " STATUS current DESCRIPTION \"x\" ::= { testObjects 9 }\nEND\n";

    /** The shipped modules, loaded from the class path as INTERNAL_MIBS loads them. */
    static Mib shipped() throws Exception {
        Mib mib = new Mib();
        // All readers go to a single load call, so every shipped module is parsed together. The
        // readers are not closed here.
        new MibLoader(mib).load(Arrays.stream(SHIPPED).map(m -> new InputStreamReader(
                MibLoaderTest.class.getResourceAsStream("/mibs/" + m + ".mib"), StandardCharsets.UTF_8)).toArray(Reader[]::new));
        return mib;
    }

    @Test
    void loadsShippedModules() throws Exception {
        Mib mib = shipped();
        // The lambda supplier prints the full list of accessible node names only when the
        // containsAll check fails.
        List<String> tables = mib.getAccessibleNodes().stream().map(MibAttribute::getName).collect(Collectors.toList());
        assertTrue(tables.containsAll(List.of("system", "ifEntry", "ifXEntry", "ifMauEntry", "lldpRemEntry",
                "vacmAccessEntry")), tables::toString);
        // ifXEntry has no INDEX of its own; the expected value shows that it takes over ifEntry's
        // index through AUGMENTS.
        assertEquals(List.of("ifIndex"), mib.getObjectType("ifXEntry").getAugmentedIndexList());
        assertEquals(List.of("ifMauIfIndex", "ifMauIndex"), mib.getObjectType("ifMauEntry").getIndexList());
        // The expected list keeps the order of the INDEX clause, not alphabetical order.
        assertEquals(List.of("lldpRemTimeMark", "lldpRemLocalPortNum", "lldpRemIndex"),
                mib.getObjectType("lldpRemEntry").getIndexList());
        Syntax phys = mib.getObjectType("ifPhysAddress").getSyntax();
        assertEquals("PhysAddress", phys.getName());
        assertEquals("1x:", phys.getDisplayHint(true));
        // The enum label down is looked up by name and must give 2.
        assertEquals(2, mib.getObjectType("ifAdminStatus").getSyntax().getEnum().getEnumInt("down").getValue());
        assertTrue(mib.getObjectType("sysUpTime").getSyntax().isEncodedAsTimeTicks());
        assertNotNull(mib.getObjectType("vacmAccessContextMatch").getDefaultValue());
        // The qualified name uses the underscore form of the module name. The parent mib-2 comes
        // from a different shipped module.
        assertEquals("mib-2", mib.getMibAttribute("SNMPv2_MIB.system").getParent().getName());
        // The bracketed form takes the module name with its hyphens.
        assertNotNull(mib.getObjectType("[SNMP-VIEW-BASED-ACM-MIB].vacmContextEntry"));
    }

    @Test
    void loadsGlobAndResolvesImports(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("test.mib"), TEST_MIB);
        Files.writeString(dir.resolve("notes.txt"), "not a MIB");
        Mib mib = new Mib();
        // setSingleThreaded returns the loader, so the call can be chained. The glob is expected
        // to match test.mib only; notes.txt checks that files with other extensions do not break
        // the load.
        new MibLoader(mib).setSingleThreaded(true).loadMibs(dir + "/*.mib");
        ObjectType entry = mib.getObjectType("TEST-MIB", "testEntry");
        // The IMPLIED marker stays part of the index element's string form.
        assertEquals("[testIndex, IMPLIED testName]", entry.getIndexElementList().toString());
        assertTrue(entry.containsRowStatus());
        // getSize().getMax() gives the upper bound of SIZE (1..32) as a long.
        assertEquals(32L, mib.getObjectType("testName").getSyntax().getSize().getMax());
        // The symbolic DEFVAL createAndWait is stored as its RowStatus number, which prints as 5.
        assertEquals("5", mib.getObjectType("testStatus").getDefaultValue().toString());
        // A fresh loader on the same Mib links test2Scalar to testObjects from the earlier load.
        new MibLoader(mib).load(new Reader[] {new StringReader(TEST2_MIB)});
        assertEquals("testObjects", mib.getMibAttribute("test2Scalar").getParent().getName());
        // Loading test.mib again into the same Mib throws MibException, because TEST-MIB is
        // already defined there.
        assertThrows(MibException.class, () -> new MibLoader(mib).loadMibs(dir + "/*.mib"));
        MibLoader ignoring = new MibLoader(mib);
        // With multiple definitions ignored, the same repeated load at 325 has to finish without
        // an exception.
        ignoring.setIgnoreMultipleMibDefintions(true);
        ignoring.loadMibs(dir + "/*.mib");
    }

    @Test
    void brokenModuleFails() {
        // The unclosed brace makes parsing fail. The assertion below requires the exception
        // message to name the module BROKEN.
        MibException e = assertThrows(MibException.class, () -> new MibLoader(new Mib()).load(new Reader[] {
            new StringReader("BROKEN DEFINITIONS ::= BEGIN\nfoo OBJECT IDENTIFIER ::= { bar 1 \nEND\n")}));
        assertTrue(e.getMessage().contains("BROKEN"), e.getMessage());
    }
}

/*
 * Checks name resolution and tree linking in the sample Mib from TestMibs. The field initializer
 * builds a fresh Mib for each test. One test covers qualified, bracketed, unqualified and
 * ambiguous names. The other covers accessible nodes, leaf lists, index checks, lookup by OID, and
 * a parent module added after its children.
 */
package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.Oid;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

class MibTest {

    private final Mib mib = TestMibs.sample();

    @Test
    void resolvesQualifiedUnqualifiedAndAmbiguousNames() {
        // A plain name and a qualified name reach the same node. The stored namespace uses
        // underscores even when the input uses hyphens.
        assertSame(mib.getMibAttribute("system"), mib.getMibAttribute("SNMPv2_MIB.system"));
        assertEquals("SNMPv2_MIB", mib.getMibAttribute("SNMPv2-MIB.system").getNamespace());
        ObjectName bracketed = new ObjectName("[SNMP-VIEW-BASED-ACM-MIB].vacmContextEntry");
        assertEquals("SNMP-VIEW-BASED-ACM-MIB", bracketed.getNamespace());
        assertTrue(mib.getMibAttribute(bracketed).isEntry());
        assertEquals(mib.getObjectType("ifDescr"), mib.getObjectType("IF_MIB", "ifDescr"));
        // The two-argument lookup returns null when the node belongs to another module; it does
        // not throw.
        assertNull(mib.getObjectType("IF-MIB", "sysName"));
        assertNull(mib.getMibAttribute("NO-SUCH-MIB.system"));

        // An unknown module throws. For a known module, resolveObjectType finds ifIndex in IF_MIB
        // even when starting from TEST-MIB.
        assertThrows(MissingNamespaceException.class, () -> mib.resolveObjectType("NO-SUCH-MIB", "x"));
        assertEquals("IF_MIB", mib.resolveObjectType("TEST-MIB", "ifIndex").getNamespace());
        assertTrue(new ObjectName("IF-MIB.ifIndex").equalsIgnoreNamespace(new ObjectName("ifIndex")));

        // testScalar exists in both TEST-MIB and TEST-OTHER-MIB, so the plain name is ambiguous.
        // Qualifying it with the module removes the ambiguity.
        assertTrue(mib.isAmbiguousName("testScalar"));
        assertFalse(mib.isAmbiguousName("TEST_OTHER_MIB.testScalar"));
        assertFalse(mib.isAmbiguousName("ifDescr"));
        assertEquals("TEST_MIB", mib.getMibAttribute("testScalar").getNamespace());
    }

    @Test
    void linksTreeFindsTablesAndInstances() {
        // The expected order of accessible nodes follows the order in which the sample adds its
        // modules and nodes.
        assertEquals(List.of("SNMPv2_MIB.system", "IF_MIB.ifEntry", "IF_MIB.ifXEntry",
                "SNMP_VIEW_BASED_ACM_MIB.vacmContextEntry", "TEST_MIB.testEntry", "TEST_MIB.testGroup",
                "TEST_OTHER_MIB.otherGroup"),
                mib.getAccessibleNodes().stream().map(MibAttribute::getFullyQualifiedName).collect(Collectors.toList()));
        MibAttribute system = mib.getMibAttribute("system");
        assertEquals(List.of("sysDescr", "sysUpTime", "sysName"), Arrays.asList(system.getAllLeafObjects()));
        ObjectType testEntry = mib.getObjectType("testEntry");
        // testName is not-accessible, so it is missing from the accessible leaves; the full leaf
        // list of system at 489 has all three leaves.
        assertEquals(List.of("testFlag", "testStatus", "testAddress", "testTime"),
                Arrays.asList(testEntry.getAccessibleLeafObjects()));
        assertSame(mib.getObjectType("testStatus"), testEntry.getRowStatusAttribute());
        // Passes when every index name (ifIndex, testName) is in the list, even with the extra
        // name testFlag. A list holding only some of the index names fails.
        assertTrue(testEntry.containsIndexAttributes(List.of("testName", "ifIndex", "testFlag")));
        assertFalse(testEntry.containsIndexAttributes(List.of("testName")));
        assertTrue(mib.getObjectType("ifXEntry").isAugmented("IF-MIB.ifEntry"));
        assertTrue(mib.getObjectType("ifXEntry").isPartOfIndex("ifIndex"));
        assertEquals(List.of(), mib.getObjectType("ifEntry").getAugmentedIndexList());

        Oid ifDescr = mib.getMibAttribute("ifDescr").getObjectId();
        // An OID with one more arc (7) below ifDescr still resolves to ifDescr. The call with true
        // returns null for the same OID.
        assertEquals("ifDescr", mib.getMibAttribute(new Oid(ifDescr, 7)).getName());
        assertNull(mib.getMibAttribute(new Oid(ifDescr, 7), true));
        assertSame(mib.getMibAttribute("ifEntry"), mib.getMibAttribute(new Oid(ifDescr, 7)).getParent());

        // a module loaded later adopts earlier nodes below it
        MibDefinition smi = new MibDefinition("SNMPv2-SMI");
        // mib-2 is added after system and interfaces already exist, and must list both as
        // children.
        smi.add(new ObjectIdentifier("mib-2", new Oid("1.3.6.1.2.1")));
        mib.addMibDefinition(smi);
        assertEquals(List.of("system", "interfaces"), mib.getMibAttribute("mib-2").getChildren());
    }
}

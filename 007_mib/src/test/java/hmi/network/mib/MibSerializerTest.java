/*
 * Tests that a Mib survives an XML round trip through MibSerializer.writeSingleFile and
 * MibDefLoader.parseXML. write serializes a Mib to bytes. read parses the bytes and copies the
 * definitions into a new Mib with MibUtils.transfer. assertSameDefinitions compares module names,
 * node counts and, per node, class, OID, access and description; for object types it also compares
 * syntax, index, augments and default value. A separate test feeds gzip-compressed XML, a
 * NameMapper and malformed input.
 */
package hmi.network.mib;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.Integer32;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import javax.xml.transform.stream.StreamResult;

class MibSerializerTest {

    private static byte[] write(Mib mib) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MibSerializer.writeSingleFile(new StreamResult(out), mib);
        return out.toByteArray();
    }

    private static Mib read(byte[] xml) throws Exception {
        // Each read fills a fresh Mib, so the copy shares no node objects with the original Mib.
        Mib mib = new Mib();
        MibUtils.transfer(mib, MibDefLoader.parseXML(null, new InputSource[] {new InputSource(new ByteArrayInputStream(xml))}), true);
        return mib;
    }

    @Test
    void roundTripOfShippedModulesKeepsEveryDefinition() throws Exception {
        Mib original = MibLoaderTest.shipped();
        // Every definition of the shipped modules must come back equal after writing and reading.
        assertSameDefinitions(original, read(write(original)));
    }

    @Test
    void roundTripKeepsModulesNodesSyntaxesIndexesAndDefaults() throws Exception {
        Mib original = TestMibs.sample();
        Mib copy = read(write(original));
        assertSameDefinitions(original, copy);
        ObjectType testEntry = copy.getObjectType("TEST-MIB", "testEntry");
        // The second index element keeps its IMPLIED flag (true) after the round trip.
        assertEquals(List.of(new ObjectType.IndexElement("ifIndex", false), new ObjectType.IndexElement("testName", true)),
                testEntry.getIndexElementList());
        assertEquals(List.of("ifIndex"), copy.getObjectType("ifXEntry").getAugmentedIndexList());
        Syntax phys = copy.getObjectType("ifPhysAddress").getSyntax();
        // The syntax keeps its textual-convention name and its fixed size of 6..6.
        assertEquals("MacAddress", phys.getName());
        assertTrue(phys.isEncodedAsOctetString() && phys.getSize().hasFixedSize());
        // The enum survives the round trip: the value 1 is shown as "up" in display format.
        assertEquals("up", copy.getObjectType("ifAdminStatus").getSyntax().convertAsn1Object2String(
                Integer32.valueOf(1), Syntax.Format.displayHintAndEnumFormat, null));
        assertTrue(copy.getObjectType("testStatus").getSyntax().isRowStatus());
        // The tree is relinked after reading, so ifIndex's parent is the copy's own ifEntry
        // object.
        assertSame(copy.getMibAttribute("ifEntry"), copy.getMibAttribute("ifIndex").getParent());
    }

    private static void assertSameDefinitions(Mib original, Mib copy) {
        assertEquals(names(original.getMibDefinitionList()), names(copy.getMibDefinitionList()));
        for (MibDefinition definition : original.getMibDefinitionList()) {
            MibDefinition other = copy.getMibDefinition(definition.getName());
            assertEquals(definition.getNodes().size(), other.getNodes().size());
            for (MibAttribute node : definition.getNodes()) {
                MibAttribute twin = other.getMibAttribute(node.getName());
                // Class is compared first, with the node name as failure message, so the
                // ObjectType casts below only run on matching classes.
                assertEquals(node.getClass(), twin.getClass(), node.getName());
                assertEquals(node.getObjectId(), twin.getObjectId());
                assertEquals(node.getAccess(), twin.getAccess());
                assertEquals(node.getDescription(), twin.getDescription());
                if (node instanceof ObjectType) {
                    ObjectType type = (ObjectType) node;
                    ObjectType twinType = (ObjectType) twin;
                    assertEquals(type.getSyntax(), twinType.getSyntax(), node.getName());
                    assertEquals(type.getIndexElementList(), twinType.getIndexElementList());
                    assertEquals(type.getAugments(), twinType.getAugments());
                    assertEquals(type.getDefaultValue(), twinType.getDefaultValue());
                }
            }
        }
        // The list of accessible nodes must come back with the same qualified names in the same
        // order.
        assertEquals(names(original.getAccessibleNodes()), names(copy.getAccessibleNodes()));
    }

    @Test
    void readsGzipMapsNamesAndRejectsBadInput() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            // Gzip-compressed XML is passed to parseXML as it is; the assertion at 429 requires
            // that it is read.
            gzip.write(write(TestMibs.sample()));
        }
        NameMapper upper = new NameMapper() {
            @Override
            public String getTo(String name) {
                // Only IF-MIB is renamed, to IF-MIB-V2; every other name passes through unchanged.
                return name.equals("IF-MIB") ? "IF-MIB-V2" : name;
            }
        };
        List<MibDefinition> list = MibDefLoader.parseXML(upper,
                new InputSource[] {new InputSource(new ByteArrayInputStream(zipped.toByteArray()))});
        assertTrue(names(list).contains("IF-MIB-V2"));

        byte[] xml = write(TestMibs.sample());
        // One extra leading byte in front of otherwise valid XML must make the parser reject the
        // input with SAXException.
        byte[] broken = new byte[xml.length + 1];
        broken[0] = 0x05;
        System.arraycopy(xml, 0, broken, 1, xml.length);
        assertThrows(SAXException.class, () -> read(broken));
        // Well-formed XML whose objectType has only a name attribute fails with MibException
        // instead of SAXException.
        assertThrows(MibException.class, () -> read("<mibs><mib name=\"X\"><objectType name=\"a\"/></mib></mibs>".getBytes()));
    }

    private static List<String> names(List<?> list) {
        // Handles only MibDefinition and MibAttribute elements; any other type fails with a
        // ClassCastException.
        return list.stream().map(o -> o instanceof MibDefinition ? ((MibDefinition) o).getName()
                : ((MibAttribute) o).getFullyQualifiedName()).collect(Collectors.toList());
    }
}

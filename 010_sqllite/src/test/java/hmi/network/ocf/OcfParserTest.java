package hmi.network.ocf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hmi.dom.base.ParseException;
import hmi.dom.base.ValidateException;
import hmi.dom.base.XmlJavaDocHelper;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.mib.Converter;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.NotConvertableException;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Reads the OCF that MIBConfigWriter writes (SAMPLE is its output for two ifEntry rows and the
 * system group, with a header added) into tables of IF-MIB and SNMPv2-MIB, loaded on demand from
 * the MIB texts on the class path.
 */
class OcfParserTest {

    private static final String SAMPLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<Config xmlns=\"urn:xml:ns:mibconf:base:1.0\"><Header productId=\"sample_1\"/><MibData>"
            + "<MIB name=\"IF-MIB\"><Table name=\"ifEntry\">"
            + "<Entry><Attribute name=\"ifIndex\">1</Attribute><Attribute name=\"ifDescr\">port 1/1</Attribute>"
            + "<Attribute exception=\"noSuchObject\" name=\"ifMtu\"/><Attribute name=\"ifAdminStatus\">up</Attribute></Entry>"
            + "<Entry><Attribute name=\"ifIndex\">2</Attribute><Attribute name=\"ifDescr\"/>"
            + "<Attribute exception=\"noSuchInstance\" name=\"ifMtu\"/><Attribute name=\"ifAdminStatus\">down</Attribute></Entry>"
            + "</Table></MIB>"
            + "<MIB name=\"SNMPv2-MIB\"><Scalar name=\"system\"><Attribute name=\"sysName\">switch-1</Attribute>"
            + "<Attribute exception=\"noSuchObject\" name=\"sysLocation\"/></Scalar></MIB>"
            + "</MibData></Config>";

    private static final MibUtils.DataResource CLASS_PATH_MIBS = name -> {
        InputStream in = OcfParserTest.class.getResourceAsStream("/mibs/" + name + ".mib");
        return in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8);
    };

    private static OcfParser parser() {
        return new OcfParser(new Mib(), CLASS_PATH_MIBS, new XmlJavaDocHelper());
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sampleWith(String from, String to) {
        assertTrue(SAMPLE.contains(from));
        return SAMPLE.replace(from, to);
    }

    @Test
    void readsTablesAndScalars() throws Exception {
        OCFConfig config = parser().parse(stream(SAMPLE));

        assertEquals("sample_1", config.getProductId());
        assertEquals(2, config.getTables().size());
        MibTable ifEntry = config.getTables().get(0);
        assertEquals("ifEntry", ifEntry.getName());
        assertEquals(2, ifEntry.getEntryList().size());
        MibTableEntry first = ifEntry.getEntryAt(0);
        assertEquals("1", first.getIndex().toString());
        assertEquals("port 1/1", first.getOctetStringValue("ifDescr").toUTF8String());
        assertEquals("1", first.getValue("ifAdminStatus").toString());
        assertEquals(NoSuchObject.INSTANCE, first.getValue("ifMtu"));
        MibTableEntry second = ifEntry.getEntryAt(1);
        assertEquals(0, second.getOctetStringValue("ifDescr").getBytes().length);
        assertEquals("2", second.getValue("ifAdminStatus").toString());
        assertEquals(NoSuchInstance.INSTANCE, second.getValue("ifMtu"));

        MibTable system = config.getTables().get(1);
        assertEquals("system", system.getName());
        assertEquals("switch-1", system.getEntryAt(0).getOctetStringValue("sysName").toUTF8String());
    }

    @Test
    void leaveEmptyDropsExceptions() throws Exception {
        OcfParser parser = parser();
        parser.setMode(OcfParser.Mode.LEAVE_EMPTY);
        OCFConfig config = parser.parse(stream(SAMPLE));

        assertNull(config.getTables().get(0).getEntryAt(1).getValue("ifMtu"));
        assertNull(config.getTables().get(1).getEntryAt(0).getValue("sysLocation"));
    }

    @Test
    void headerOnly() throws Exception {
        OCFConfig config = parser().parseHeader(stream(SAMPLE));

        assertEquals("sample_1", config.getProductId());
        assertTrue(config.getTables().isEmpty());
        assertNull(parser().parseHeader(stream(sampleWith("<Header productId=\"sample_1\"/>", ""))).getProductId());
    }

    @Test
    void convertsMarkedValues() throws Exception {
        OcfParser parser = parser();
        parser.setIfNameConverter(new Converter() {

            @Override
            public String toDisplayString(String asn1String) {
                return "port" + asn1String;
            }

            @Override
            public String toAsn1String(String displayString) {
                return displayString.replace("port", "");
            }

            @Override
            public String getName() {
                return "ifname";
            }
        });
        String text = sampleWith("<Attribute name=\"ifIndex\">2</Attribute>", "<Attribute name=\"ifIndex\" converter=\"ifname\">port7</Attribute>");

        assertEquals("7", parser.parse(stream(text)).getTables().get(0).getEntryAt(1).getIndex().toString());
    }

    @Test
    void rejectsInvalidFiles() {
        assertThrows(ParseException.class, () -> parser().parse(stream("<Config><MibData>")));
        assertThrows(ValidateException.class, () -> parser().parse(stream(sampleWith("name=\"ifEntry\"", "name=\"noSuchEntry\""))));
        assertThrows(ValidateException.class, () -> parser().parse(stream(sampleWith("name=\"ifDescr\">port", "name=\"noSuchColumn\">port"))));
        assertThrows(NotConvertableException.class, () -> parser().parse(stream(sampleWith(">up<", ">sideways<"))));
        assertThrows(ValidateException.class, () -> parser().parse(stream(sampleWith("<MibData>", "<MibData><Extra/>"))));
        assertThrows(NotConvertableException.class, () -> parser().parse(stream(sampleWith("<Attribute name=\"ifIndex\">2</Attribute>", "<Attribute exception=\"noSuchObject\" name=\"ifIndex\"/>"))));
    }

    @Test
    void skipsUnknownElementsWithoutValidation() throws Exception {
        OcfParser parser = parser();
        parser.setValidate(false);

        assertEquals(2, parser.parse(stream(sampleWith("<MibData>", "<MibData><Extra/>"))).getTables().size());
    }
}

/*
 * Builds the shared sample Mib by hand through the construction API, without parsing any module
 * text. Small helpers wrap Syntax. tc makes a named textual convention over a base type, with a
 * display hint and one size range. refine narrows the size of an existing syntax under the same
 * name. enumSyntax numbers labels from 1 in order, and enumTc wraps that in a named convention.
 * Each sample() call builds a new Mib, but the static syntax constants are the same objects in
 * every Mib returned.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.Oid;

/**
 * Builds a small Mib through the construction API: SNMPv2-MIB (system group), IF-MIB (ifEntry,
 * ifXEntry AUGMENTS ifEntry), SNMP-VIEW-BASED-ACM-MIB (IMPLIED index) and two test modules that
 * share the name testScalar.
 */
final class TestMibs {

    /**
     * Used as is by sysName, ifName and testName, and refined for sysDescr and ifDescr.
     */
    static final Syntax DISPLAY_STRING = tc("DisplayString", Syntax.ASN1BASETYPE_OCTETSTRING, "255a", 0, 255);
    static final Syntax MAC_ADDRESS = tc("MacAddress", Syntax.ASN1BASETYPE_OCTETSTRING, "1x:", 6, 6);
    /**
     * Accepts exactly 8 or exactly 11 octets; see dateAndTime.
     */
    static final Syntax DATE_AND_TIME = dateAndTime();
    /**
     * Labels are numbered from 1, so true is 1 and false is 2.
     */
    static final Syntax TRUTH_VALUE = enumTc("TruthValue", "true", "false");
    /**
     * Numbered in this order from 1: active is 1, createAndGo 4, createAndWait 5, destroy 6.
     */
    static final Syntax ROW_STATUS = enumTc("RowStatus", "active", "notInService", "notReady", "createAndGo",
            "createAndWait", "destroy");

    private TestMibs() {
    }

    static Mib sample() {
        Mib mib = new Mib();
        MibDefinition snmpv2 = new MibDefinition("SNMPv2-MIB");
        snmpv2.add(new ObjectIdentifier("system", new Oid("1.3.6.1.2.1.1")));
        snmpv2.add(type("sysDescr", "1.3.6.1.2.1.1.1", refine(DISPLAY_STRING, 0, 255), "read-only"));
        snmpv2.add(type("sysUpTime", "1.3.6.1.2.1.1.3", new Syntax("TimeTicks"), "read-only"));
        snmpv2.add(type("sysName", "1.3.6.1.2.1.1.5", DISPLAY_STRING, "read-write"));
        mib.addMibDefinition(snmpv2);

        MibDefinition ifMib = new MibDefinition("IF-MIB");
        ifMib.add(new ObjectIdentifier("interfaces", new Oid("1.3.6.1.2.1.2")));
        // Table and entry nodes carry their SEQUENCE type names as plain Syntax names, and are
        // not-accessible.
        ifMib.add(type("ifTable", "1.3.6.1.2.1.2.2", new Syntax("SEQUENCE OF IfEntry"), "not-accessible"));
        ObjectType ifEntry = type("ifEntry", "1.3.6.1.2.1.2.2.1", new Syntax("IfEntry"), "not-accessible");
        ifEntry.addIndexElement(new ObjectType.IndexElement("ifIndex", false));
        // The embedded newline and indentation let the round trip in MibSerializerTest compare
        // descriptions that contain whitespace.
        ifEntry.setDescription("An entry containing management\n        information of an interface.");
        ifMib.add(ifEntry);
        // Derives from Integer32 with hint "d" and range 1..2147483647, so SyntaxTest sees "0"
        // rejected.
        Syntax interfaceIndex = new Syntax("InterfaceIndex", new Syntax("Integer32"));
        interfaceIndex.setDisplayHint("d");
        interfaceIndex.setSize(new Ranges(new Ranges.Range(1, 2147483647)));
        ifMib.add(type("ifIndex", "1.3.6.1.2.1.2.2.1.1", interfaceIndex, "read-only"));
        ifMib.add(type("ifDescr", "1.3.6.1.2.1.2.2.1.2", refine(DISPLAY_STRING, 0, 255), "read-only"));
        ifMib.add(type("ifPhysAddress", "1.3.6.1.2.1.2.2.1.6", MAC_ADDRESS, "read-only"));
        ObjectType admin = type("ifAdminStatus", "1.3.6.1.2.1.2.2.1.7", enumSyntax("INTEGER", "up", "down",
                "testing"), "read-write");
        // The default 1 is up, the first label.
        admin.setDefaultValue(Integer32.valueOf(1));
        ifMib.add(admin);
        ifMib.add(type("ifXTable", "1.3.6.1.2.1.31.1.1", new Syntax("SEQUENCE OF IfXEntry"), "not-accessible"));
        ObjectType ifXEntry = type("ifXEntry", "1.3.6.1.2.1.31.1.1.1", new Syntax("IfXEntry"), "not-accessible");
        // ifXEntry gets no index elements of its own; getAugmentedIndexList takes ifIndex from
        // ifEntry through this plain-name reference.
        ifXEntry.setAugments("ifEntry");
        ifMib.add(ifXEntry);
        ifMib.add(type("ifName", "1.3.6.1.2.1.31.1.1.1.1", DISPLAY_STRING, "read-only"));
        mib.addMibDefinition(ifMib);

        MibDefinition vacm = new MibDefinition("SNMP-VIEW-BASED-ACM-MIB");
        ObjectType contextEntry = type("vacmContextEntry", "1.3.6.1.6.3.16.1.1.1", new Syntax("VacmContextEntry"),
                "not-accessible");
        // The single index is IMPLIED (true).
        contextEntry.addIndexElement(new ObjectType.IndexElement("vacmContextName", true));
        vacm.add(contextEntry);
        vacm.add(type("vacmContextName", "1.3.6.1.6.3.16.1.1.1.1",
                refine(tc("SnmpAdminString", Syntax.ASN1BASETYPE_OCTETSTRING, "255t", 0, 255), 0, 32), "read-only"));
        mib.addMibDefinition(vacm);

        MibDefinition test = new MibDefinition("TEST-MIB");
        ObjectType testEntry = type("testEntry", "1.3.6.1.4.1.99.1.1", new Syntax("TestEntry"), "not-accessible");
        // The first index reuses IF-MIB's ifIndex from another module; the second is testName,
        // marked IMPLIED.
        testEntry.addIndexElement(new ObjectType.IndexElement("ifIndex", false));
        testEntry.addIndexElement(new ObjectType.IndexElement("testName", true));
        test.add(testEntry);
        test.add(type("testName", "1.3.6.1.4.1.99.1.1.1", DISPLAY_STRING, "not-accessible"));
        ObjectType flag = type("testFlag", "1.3.6.1.4.1.99.1.1.2", TRUTH_VALUE, "read-create");
        // The default 2 is false in TruthValue numbering.
        flag.setDefaultValue(Integer32.valueOf(2));
        test.add(flag);
        test.add(type("testStatus", "1.3.6.1.4.1.99.1.1.3", ROW_STATUS, "read-create"));
        test.add(type("testAddress", "1.3.6.1.4.1.99.1.1.4", new Syntax("IpAddress"), "read-create"));
        test.add(type("testTime", "1.3.6.1.4.1.99.1.1.5", DATE_AND_TIME, "read-create"));
        test.add(new ObjectIdentifier("testGroup", new Oid("1.3.6.1.4.1.99.2")));
        test.add(type("testScalar", "1.3.6.1.4.1.99.2.1", new Syntax("Gauge32"), "read-only"));
        mib.addMibDefinition(test);

        MibDefinition other = new MibDefinition("TEST-OTHER-MIB");
        other.add(new ObjectIdentifier("otherGroup", new Oid("1.3.6.1.4.1.99.3")));
        // Same name as TEST-MIB's testScalar, but with another OID and syntax, which makes the
        // plain name ambiguous.
        other.add(type("testScalar", "1.3.6.1.4.1.99.3.1", new Syntax("Counter32"), "read-only"));
        mib.addMibDefinition(other);
        return mib;
    }

    private static ObjectType type(String name, String oid, Syntax syntax, String access) {
        // Access is parsed from the SMI keyword, such as "read-create" or "not-accessible".
        return new ObjectType(name, new Oid(oid), syntax, MibAttribute.Access.fromSmi(access));
    }

    private static Syntax tc(String name, String base, String hint, long minSize, long maxSize) {
        Syntax syntax = new Syntax(name, new Syntax(base));
        syntax.setDisplayHint(hint);
        syntax.setSize(new Ranges(new Ranges.Range(minSize, maxSize)));
        return syntax;
    }

    private static Syntax refine(Syntax tc, long min, long max) {
        // Keeps the convention's name and uses it as parent; only the narrower size is set on the
        // new level.
        Syntax syntax = new Syntax(tc.getName(), tc);
        syntax.setSize(new Ranges(new Ranges.Range(min, max)));
        return syntax;
    }

    private static Syntax dateAndTime() {
        Syntax syntax = new Syntax("DateAndTime", new Syntax(Syntax.ASN1BASETYPE_OCTETSTRING));
        syntax.setDisplayHint("2d-1d-1d,1d:1d:1d.1d,1a1d:1d");
        // Two single-value ranges: the length is exactly 8 or exactly 11 octets.
        syntax.setSize(new Ranges(new Ranges.Range(8, 8), new Ranges.Range(11, 11)));
        return syntax;
    }

    private static Syntax enumSyntax(String base, String... labels) {
        Syntax syntax = new Syntax(base);
        MibEnum mibEnum = new MibEnum();
        for (int i = 0; i < labels.length; i++) {
            // i + 1 numbers labels from 1, e.g. up 1, down 2, testing 3 for ifAdminStatus.
            mibEnum.addEntry(new MibEnum.Entry(i + 1, labels[i]));
        }
        syntax.setEnum(mibEnum);
        return syntax;
    }

    private static Syntax enumTc(String name, String... labels) {
        return new Syntax(name, enumSyntax("INTEGER", labels));
    }
}

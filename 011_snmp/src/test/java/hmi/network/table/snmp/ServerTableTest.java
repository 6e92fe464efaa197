/*
 * Exercises ServerTable in process, with no network between. The serve helper builds a NonTrapPDU
 * of the given type from name/value pairs and hands each binding to requestExact, with the SET
 * flag on only for type 163; the table then answers into that same PDU. requestNext drives a walk
 * by advancing one binding. The test takes one vacmSecurityToGroupEntry row, indexed by ALICE,
 * through its whole life by RowStatus: created, read, walked, refused on a wrong type, then
 * destroyed.
 */
package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.Mib;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.VarBind;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 4: ServerTable answering GET, GETNEXT and SET in process, as a responder would call it. */
class ServerTableTest {

    /**
     * This index is appended to each column's OID to form the instance names of the single row the
     * test creates.
     */
    private static final Oid ALICE = new Oid("3.5.97.108.105.99.101"); // usm(3), "alice"

    @Test
    void rowCreatedReadWalkedRejectedAndDestroyedThroughRowStatus() throws Exception {
        Mib mib = SnmpdTestBase.mib();
        ServerTable table = new ServerTable(mib, "vacmSecurityToGroupEntry");
        Oid group = new Oid(mib.getObjectType("vacmGroupName").getObjectId(), ALICE);
        Oid storage = new Oid(mib.getObjectType("vacmSecurityToGroupStorageType").getObjectId(), ALICE);
        Oid status = new Oid(mib.getObjectType("vacmSecurityToGroupStatus").getObjectId(), ALICE);

        // 163 makes serve pass the SET flag, and a RowStatus of 4 (createAndGo in SNMPv2-TC)
        // together with the group name creates the row in one request; error status 0 means every
        // binding was accepted.
        NonTrapPDU create = serve(table, 163, status, Integer32.valueOf(4), group, OctetString.valueOf("admins"));
        assertEquals(0, create.getErrorStatus());
        // The third name keeps the group instance but ends in 9 instead of its last
        // sub-identifier, an index no row has, so that binding is answered NoSuchInstance in place
        // while the other two are read back; the status reads 1, active.
        NonTrapPDU get = serve(table, 160, group, null, status, null, new Oid(group.getOidFromStart(group.getSize() - 1), 9), null);
        assertEquals(List.of(OctetString.valueOf("admins"), Integer32.valueOf(1), NoSuchInstance.INSTANCE),
                get.getVarBindList().stream().map(VarBind::getValue).toList());

        List<Oid> walk = new ArrayList<>();
        // requestNext rewrites vb to the next instance and returns false past the table's end, so
        // starting at the entry OID yields the row column by column; the storage type column
        // appears although the create request never set it.
        for (VarBind vb = new VarBind(mib.getObjectType("vacmSecurityToGroupEntry").getObjectId()); table.requestNext(vb); ) {
            walk.add(vb.getName());
        }
        assertEquals(List.of(group, storage, status), walk);

        // The status binding is valid, but the second binding puts an Integer32 into the string
        // column, so the PDU gets wrongType with error index 2, the 1-based position of the bad
        // binding.
        NonTrapPDU bad = serve(table, 163, status, Integer32.valueOf(1), group, Integer32.valueOf(5));
        assertEquals("wrongType", bad.getErrorStatusText());
        assertEquals(2, bad.getErrorIndex());

        // RowStatus 6 is destroy, which removes the row from the table's source, leaving its entry
        // list empty.
        assertEquals(0, serve(table, 163, status, Integer32.valueOf(6)).getErrorStatus());
        assertTrue(table.getSourceTable().getEntryList().isEmpty());
    }

    /** A PDU of the type with name/value pairs (null: NULL), each binding passed to the table. */
    private static NonTrapPDU serve(ServerTable table, int type, Object... namesAndValues) throws Exception {
        NonTrapPDU pdu = new NonTrapPDU(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A null value gives a binding with only a name, as a GET request carries it.
            pdu.addVarBind(namesAndValues[i + 1] == null ? new VarBind((Oid) namesAndValues[i])
                    : new VarBind((Oid) namesAndValues[i], (ASN1Class) namesAndValues[i + 1]));
        }
        for (VarBind vb : pdu.getVarBindList()) {
            table.requestExact(vb, type == 163, pdu);
        }
        return pdu;
    }
}

/*
 * Checks that messages encoded by toCodedByteBuffer decode back to the same content, with no
 * network involved. One test covers v1 and v2c with every value type. The other covers v3 with USM
 * for three users against a fixed engine ID.
 */
package hmi.network.snmp;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Encode/decode round trips without an agent. */
class SnmpCodecTest {

    @Test
    void v1AndV2cRoundTripOfAllValueTypesFromZeroPaddedBuffer() throws Exception {
        List<ASN1Class> values = List.of(Integer32.valueOf(-5), OctetString.valueOf("x"), new Oid("1.3.6.1"),
                IpAddress.parse("10.0.0.1"), Counter.valueOf(4000000000L), Gauge.valueOf(7), TimeTicks.valueOf(100),
                Counter64.valueOf(-1L), ASN1Null.INSTANCE, NoSuchObject.INSTANCE, NoSuchInstance.INSTANCE,
                EndOfMibView.INSTANCE);
        NonTrapPDU pdu = new NonTrapPDU(162);
        // Nonzero error status and index make sure both fields are actually encoded and read back.
        pdu.setErrorStatus(12);
        pdu.setErrorIndex(2);
        for (int i = 0; i < values.size(); i++) {
            pdu.addVarBind(new VarBind(new Oid("1.3.6.1.2.1.1." + i + ".0"), values.get(i)));
        }
        for (Message sent : List.of(new MessageV1(pdu, OctetString.valueOf("private")), new MessageV2c(pdu))) {
            // Padding to 32767 bytes with zeros checks that parsing relies on the BER length and
            // ignores trailing zeros.
            byte[] bytes = Arrays.copyOf(sent.toCodedByteBuffer(), 32767);
            Message m = Message.parseCodedData(bytes, bytes.length);
            assertEquals(sent.getClass(), m.getClass());
            assertEquals(((CommunityMessage) sent).getCommunity(), ((CommunityMessage) m).getCommunity());
            assertEquals(pdu.toString(), m.getPDU().toString());
            List<VarBind> vbs = m.getNonTrapPDU().getVarBindList();
            assertEquals(values, vbs.stream().map(VarBind::getValue).toList());
            assertTrue(vbs.get(9).isNoSuchObject() && vbs.get(10).isNoSuchInstance() && vbs.get(11).isEndOfMibView());
            // Each exception value must match only its own predicate; NULL at index 8 matches
            // none.
            assertFalse(vbs.get(8).isNoSuchObject() || vbs.get(9).isEndOfMibView() || vbs.get(11).isNoSuchInstance());
            // A length of 20 cuts the message off mid-encoding, which must raise SnmpException.
            assertThrows(SnmpException.class, () -> Message.parseCodedData(bytes, 20));
        }
    }

    @Test
    void v3RoundTripWithUsmAgainstFixedEngine() throws Exception {
        byte[] engine = {(byte) 0x80, 0, 0x1f, (byte) 0x88, 4, 1, 2, 3, 4};
        for (String[] user : new String[][] {{"md5des", "MD5", "DES"}, {"shaaes", "SHA", "AES128"}, {"md5only", "MD5", ""}}) {
            NonTrapPDU pdu = Snmpd.bulk();
            MessageV3 sent = Snmpd.v3(pdu, user[0], user[1], user[2], Snmpd.AUTH_PASSWORD);
            // The engine must be set before encoding, because key localization refuses an empty
            // engine ID.
            sent.getUSM().setAuthoritativeEngine(engine, 3, 1234);
            byte[] bytes = sent.toCodedByteBuffer();
            MessageV3 got = (MessageV3) Message.parseCodedData(bytes, bytes.length);
            assertEquals(!user[2].isEmpty(), got.isEncryptedPdu());
            MessageV3 wrong = Snmpd.v3(pdu, user[0], user[1], user[2], "wrongpass");
            // Parses a fresh copy, so the failed check leaves got untouched; keys from a wrong
            // password must make unprotect throw.
            assertThrows(SnmpException.class, () -> ((MessageV3) Message.parseCodedData(bytes, bytes.length)).unprotect(wrong.getUSM()));
            got.unprotect(sent.getUSM());
            assertEquals(pdu.toString(), got.getPDU().toString(), user[0]);
            // Engine ID and time travel in the message header, so they must decode unchanged.
            assertArrayEquals(engine, got.getUSM().getAuthoritativeEngineId());
            assertEquals(1234, got.getUSM().getEngineTime());
        }
    }
}

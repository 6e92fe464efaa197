package hmi.network.table.snmp;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.asn1.Integer32;
import hmi.network.mib.table.MibTable;
import hmi.network.snmp.Snmpd;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Job 2: writes with the spin lock served by spinlock.sh. */
class SnmpWriteTest extends SnmpdTestBase {

    @Test
    void sysLocationIsWrittenAndAStaleSpinLockIsRetriedWithTheNextValue() throws Exception {
        for (Map<String, Object> props : List.of(community("1", "private"), community("2c", "private"),
                user("md5des", "MD5", "DES", Snmpd.AUTH_PASSWORD))) {
            MibTable a = table(channel, props, "system", "sysLocation");
            MibTable b = table(channel, props, "system", "sysLocation");
            write(a, "sysLocation", "room a").get(10, TimeUnit.SECONDS); // a reads the lock n and writes with n
            write(b, "sysLocation", "room b").get(10, TimeUnit.SECONDS); // b takes n + 1
            write(a, "sysLocation", "room c").get(10, TimeUnit.SECONDS); // a's n + 1 is stale, n + 2 is taken
            assertEquals("room c", text(refresh(channel, props, "system"), "sysLocation"), props::toString);
        }
        // three writes per version, each took exactly one value
        assertEquals(Integer32.valueOf(9), refresh(channel, community("2c", "public"), "hmMgmtSE").getEntryList().get(0)
                .getValue("hmMgmtSESpinLock"));
    }
}

/*
 * Checks the JSON binding of Interface and TopologyImport with a default ObjectMapper. A built
 * interface must serialize to one exact string and read back equal, a whole topology document must
 * round-trip to identical text, and an interfaceType in other letter case must be refused.
 */
package com.brarilix.data.topology.v0;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.ValueInstantiationException;
import org.junit.jupiter.api.Test;

class InterfaceTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    void roundTripsThroughJson() throws Exception {
        Interface port = new Interface("if-1");
        port.setInterfaceType(Interface.InterfaceType.ETHERNET_CSMACD);
        port.setInterfaceIndex(3);
        String json = mapper.writeValueAsString(port);
        // The exact string fixes the property order and requires that properties never set are
        // left out.
        assertEquals("{\"id\":\"if-1\",\"interfaceType\":\"ethernetCsmacd\",\"interfaceIndex\":3}", json);
        assertEquals(port, mapper.readValue(json, Interface.class));

        // label and interfaceProperties are properties the first case leaves unset; speed lands in
        // the open property map as an Integer.
        String document = "{\"interfaces\":[{\"id\":\"a\",\"label\":\"uplink\",\"interfaceType\":\"if-gsn\","
                + "\"interfaceProperties\":{\"speed\":1000}}]}";
        TopologyImport topology = mapper.readValue(document, TopologyImport.class);
        Interface read = topology.getInterfaces().get(0);
        assertEquals(Interface.InterfaceType.IF_GSN, read.getInterfaceType());
        assertEquals(1000, read.getInterfaceProperties().getAdditionalProperties().get("speed"));
        // Identical text shows that reading and then writing keeps every property, its value and
        // its order.
        assertEquals(document, mapper.writeValueAsString(topology));
    }

    @Test
    void rejectsInterfaceTypeInOtherCase() {
        // Only the exact-case token is accepted; the mismatch surfaces while the value is being
        // instantiated.
        assertThrows(ValueInstantiationException.class,
                () -> mapper.readValue("{\"id\":\"a\",\"interfaceType\":\"EthernetCsmacd\"}", Interface.class));
    }
}

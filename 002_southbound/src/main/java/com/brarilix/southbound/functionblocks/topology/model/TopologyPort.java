/*
 * Immutable description of one port with its interface index, LLDP number and ids, speed, media
 * and module/port position; Lombok derives getters, a constructor over all eight fields in
 * declaration order, and equals/hashCode over all of them.
 */
package com.brarilix.southbound.functionblocks.topology.model;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Represents physical/modular port.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class TopologyPort {
    public static final int UNKNOWN_INDEX = -1;
    public static final double SPEED_ZERO = 0;
    public static final String NO_MEDIA = "Unavailable";
    public static final String NODULE_PORT_STRING_DELIM = "/";

    private final int ifIndex;
    private final int lldpLocPortNum;
    private final String lldpPortId;
    private final String lldpLocPortDesc;
    private final double ifSpeed;
    private final String mediaType;
    private final int moduleNo;
    private final int portNo;

    @Override
    public String toString() {
        return lldpPortId + ", ifIndex=" + ifIndex + ", lldpPortIndex=" + lldpLocPortNum + ", lldpLocPortDesc="
                + lldpLocPortDesc + ", moduleNo=" + moduleNo + ", portNo=" + portNo + ", ifSpeed=" + ifSpeed
                + ", mediaType=" + mediaType;
    }

    public String toDebugInfo() {
        // Gives the interface index followed by the local description, e.g. index 5 with "Gi1"
        // gives "5 (Gi1)".
        return ifIndex + " (" + lldpLocPortDesc + ")";
    }

    public String toShortInfo() {
        // Joins module and port number with a slash, so module 2, port 7 gives "2/7".
        return moduleNo + NODULE_PORT_STRING_DELIM + portNo;
    }
}

/*
 * Models an undirected link between two connectors: equality and hashing ignore which end comes
 * first, so A-B and B-A compare equal and share a hash, and both info methods join each end's text
 * with LABEL_DELIM.
 */
package com.brarilix.southbound.functionblocks.topology.model;

import java.util.Objects;

import lombok.ToString;

/**
 * Represents logical connection between two Topology Host Ports
 */
@ToString
public class TopologyConnection {

    public static final String LABEL_DELIM = " - ";
    public final TopologyConnector connector1;
    public final TopologyConnector connector2;

    public TopologyConnection(TopologyConnector connector1, TopologyConnector connector2) {
        this.connector1 = connector1;
        this.connector2 = connector2;
    }

    public String toDebugInfo() {
        return connector1.toDebugInfo() + LABEL_DELIM + connector2.toDebugInfo();
    }

    public String toShortInfo() {
        // Spaces are stripped from the whole string, including those inside LABEL_DELIM, so ends
        // rendered as "-/1/2" and "-/3/4" give "-/1/2--/3/4".
        return (connector1.toShortInfo() + LABEL_DELIM + connector2.toShortInfo()).replace(" ", "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyConnection that = (TopologyConnection) o;
        return ((Objects.equals(connector1, that.connector1) && Objects.equals(connector2, that.connector2)) ||
                (Objects.equals(connector2, that.connector1) && Objects.equals(connector1, that.connector2)));
    }

    // order-independent, consistent with the symmetric equals
    @Override
    public int hashCode() {
        return Objects.hashCode(connector1) + Objects.hashCode(connector2);
    }
}

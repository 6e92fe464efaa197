/*
 * Pairs a host with one of its ports, or with only an LLDP local port description when no port
 * object is known; connections use its debug and short text, and its identity is host plus port.
 */
package com.brarilix.southbound.functionblocks.topology.model;

import java.util.Objects;

/**
 * Keeps pair of device and its physical/modular port
 */
public class TopologyConnector {
    public final TopologyHost host;
    public final TopologyPort port;
    public final String lldpLocPortDesc;

    public TopologyConnector(TopologyHost host, TopologyPort port) {
        this.host = host;
        this.port = port;
        // The port must be non-null here because its description is read at construction.
        this.lldpLocPortDesc = port.getLldpLocPortDesc();
    }

    /**
     * If corresponding port not found, but LLDP locPortDesc, put it description
     * if it was filled.
     */
    public TopologyConnector(TopologyHost host, String lldpLocPortDesc) {
        this.host = host;
        this.port = null;
        this.lldpLocPortDesc = lldpLocPortDesc;
    }

    @Override
    public String toString() {
        return "(" + lldpLocPortDesc + "/" + toDebugInfo() + ")";
    }

    public String toDebugInfo() {
        // Both text methods print "-" for a missing host IP or a missing port, so a
        // description-only connector on a host without addresses gives "-/-".
        return (host.getFirstIpAddress() == null ? "-" : host.getFirstIpAddress().getHostAddress()) + "/"
                + (port == null ? "-" : port.toDebugInfo());
    }

    public String toShortInfo() {
        return (host.getFirstIpAddress() == null ? "-" : host.getFirstIpAddress().getHostAddress()) + "/"
                + (port == null ? "-" : port.toShortInfo());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TopologyConnector that = (TopologyConnector) o;
        // The description is left out, so two description-only connectors on the same host are
        // equal even when their descriptions differ.
        return Objects.equals(host, that.host) && Objects.equals(port, that.port);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }
}

package com.brarilix.southbound.functionblocks.model;

import java.util.UUID;

import lombok.Data;

/**
 * How the back end reaches one device over one protocol. Equal configurations (same values) share
 * a cached connection.
 */
@Data
public abstract class AgentConfiguration {
    private UUID deviceId;

    /**
     * The protocol name that selects an Implementation, e.g. "httpmops".
     */
    public abstract String getProtocol();
}

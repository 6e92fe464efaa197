package com.brarilix.southbound.functionblocks.model;

import java.util.List;
import java.util.UUID;

/**
 * The configurations through which a device has answered, one per protocol.
 */
public interface AgentConfigurationRepository {

    /**
     * Replaces the device's configuration of the same protocol.
     */
    void save(AgentConfiguration agentConfiguration);

    List<AgentConfiguration> findByDeviceId(UUID deviceId);
}

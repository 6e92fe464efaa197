/*
 * Keeps agent configurations in memory, grouped by device ID and then by protocol name, so a later
 * save of the same protocol replaces the earlier one.
 */
package com.brarilix.southbound.functionblocks.model;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryAgentConfigurationRepository implements AgentConfigurationRepository {

    /**
     * Both map levels are concurrent, so saves and reads may run from different threads.
     */
    private final Map<UUID, Map<String, AgentConfiguration>> configurations = new ConcurrentHashMap<>();

    @Override
    public void save(AgentConfiguration agentConfiguration) {
        configurations.computeIfAbsent(agentConfiguration.getDeviceId(), id -> new ConcurrentHashMap<>())
                .put(agentConfiguration.getProtocol(), agentConfiguration);
    }

    @Override
    public List<AgentConfiguration> findByDeviceId(UUID deviceId) {
        // An unknown device gives an empty list; the result is an unmodifiable snapshot.
        return List.copyOf(configurations.getOrDefault(deviceId, Map.of()).values());
    }
}

/*
 * Keeps support flags in a concurrent map keyed by a list of device id, function name and
 * protocol. A lookup builds an equal list, so the same triple finds the same entry, and a later
 * set replaces the flag.
 */
package com.brarilix.southbound.functionblocks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryFunctionBlockImplementationSupportRepository implements FunctionBlockImplementationSupportRepository {

    private final Map<List<Object>, Boolean> support = new ConcurrentHashMap<>();

    @Override
    public void setSupported(UUID deviceId, String functionName, String protocol, boolean supported) {
        // List.of rejects null elements, so a null id, name or protocol throws
        // NullPointerException here and in isSupported.
        support.put(List.of(deviceId, functionName, protocol), supported);
    }

    @Override
    public Optional<Boolean> isSupported(UUID deviceId, String functionName, String protocol) {
        return Optional.ofNullable(support.get(List.of(deviceId, functionName, protocol)));
    }
}

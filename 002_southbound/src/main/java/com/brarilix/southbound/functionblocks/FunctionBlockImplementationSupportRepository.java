package com.brarilix.southbound.functionblocks;

import java.util.Optional;
import java.util.UUID;

/**
 * Whether a device supports a function over a protocol, as last seen.
 */
public interface FunctionBlockImplementationSupportRepository {

    void setSupported(UUID deviceId, String functionName, String protocol, boolean supported);

    Optional<Boolean> isSupported(UUID deviceId, String functionName, String protocol);
}

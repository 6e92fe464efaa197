/*
 * Routes getData and setData to an implementation chosen per call and records the outcome under
 * device, function and protocol. Both wrap the call in Mono.defer, so the choice happens at
 * subscription, and a missing match reaches rememberError as an error signal rather than a thrown
 * exception. remember writes the support flag and, on success, also saves the configuration.
 */
package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.ErrorKey;
import com.brarilix.southbound.SouthboundException;
import com.brarilix.southbound.functionblocks.model.AgentConfiguration;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;

import java.util.Arrays;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Delegates to the Implementation whose protocols hold the configuration's protocol. Per device it
 * remembers the outcome: a success marks the function supported and saves the configuration, a
 * NOT_SUPPORTED or NOT_IMPLEMENTED error (or no implementation) marks it unsupported. The work
 * starts on subscription.
 */
public abstract class BaseFunctionBlock<T extends BaseDto> implements FunctionBlock<T> {

    /**
     * Searched in list order; when several implementations claim the same protocol, the first one
     * wins.
     */
    private final List<Implementation<T>> implementations;
    private final FunctionBlockImplementationSupportRepository implementationSupportRepository;
    private final AgentConfigurationRepository agentConfigurationRepository;

    protected BaseFunctionBlock(List<Implementation<T>> implementations,
                                FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                AgentConfigurationRepository agentConfigurationRepository) {
        this.implementations = implementations;
        this.implementationSupportRepository = implementationSupportRepository;
        this.agentConfigurationRepository = agentConfigurationRepository;
    }

    @Override
    public Mono<T> getData(AgentConfiguration agentConfiguration) {
        return Mono.defer(() -> implementation(agentConfiguration).getData(agentConfiguration))
                .doOnNext(data -> remember(agentConfiguration, true))
                .doOnError(e -> rememberError(agentConfiguration, e));
    }

    @Override
    public Mono<Void> setData(AgentConfiguration agentConfiguration, T data) {
        return Mono.defer(() -> implementation(agentConfiguration).setData(agentConfiguration, data))
                .doOnSuccess(nothing -> remember(agentConfiguration, true))
                .doOnError(e -> rememberError(agentConfiguration, e));
    }

    private Implementation<T> implementation(AgentConfiguration agentConfiguration) {
        return implementations.stream()
                .filter(i -> Arrays.asList(i.getProtocols()).contains(agentConfiguration.getProtocol()))
                .findFirst()
                .orElseThrow(() -> new SouthboundException(getFunctionName() + " has no implementation for " + agentConfiguration.getProtocol(),
                        ErrorKey.NOT_SUPPORTED));
    }

    private void rememberError(AgentConfiguration agentConfiguration, Throwable e) {
        // Other errors, such as TIMEOUT or REFUSED, leave the recorded flag as it was, so a
        // transient failure does not mark a function unsupported.
        if (e instanceof SouthboundException se && (se.getKey() == ErrorKey.NOT_SUPPORTED || se.getKey() == ErrorKey.NOT_IMPLEMENTED)) {
            remember(agentConfiguration, false);
        }
    }

    private void remember(AgentConfiguration agentConfiguration, boolean supported) {
        // Without a device id there is no key to record under, so neither the flag nor the
        // configuration is stored.
        if (agentConfiguration.getDeviceId() != null) {
            implementationSupportRepository.setSupported(agentConfiguration.getDeviceId(), getFunctionName(), agentConfiguration.getProtocol(), supported);
            if (supported) {
                agentConfigurationRepository.save(agentConfiguration);
            }
        }
    }
}

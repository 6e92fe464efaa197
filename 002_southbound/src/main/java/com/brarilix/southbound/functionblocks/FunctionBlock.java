package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import reactor.core.publisher.Mono;

/**
 * One function of a device (e.g. "secure-boot"), read and written with its DTO through whichever
 * Implementation serves the configuration's protocol.
 */
public interface FunctionBlock<T extends BaseDto> {

    String getFunctionName();

    Mono<T> getData(AgentConfiguration agentConfiguration);

    Mono<Void> setData(AgentConfiguration agentConfiguration, T data);
}

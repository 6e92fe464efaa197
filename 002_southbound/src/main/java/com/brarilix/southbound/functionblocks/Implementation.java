package com.brarilix.southbound.functionblocks;

import com.brarilix.southbound.functionblocks.model.AgentConfiguration;

import reactor.core.publisher.Mono;

/**
 * Device access of a function block for the protocols it names.
 */
public interface Implementation<T extends BaseDto> {

    String[] getProtocols();

    Mono<T> getData(AgentConfiguration agentConfiguration);

    Mono<Void> setData(AgentConfiguration agentConfiguration, T data);
}

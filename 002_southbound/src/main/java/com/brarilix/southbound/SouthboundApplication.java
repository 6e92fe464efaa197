/*
 * Starts the Spring Boot context and declares by hand the gateway, repository, extractor and
 * firmware-status beans. Spring fills the parameters of these bean methods from the context: the
 * scanned ConnectionCache goes to the SQL implementation. The function block receives every
 * Implementation bean for FirmwareStatusDto, together with both repositories.
 */
package com.brarilix.southbound;

import com.brarilix.southbound.functionblocks.FunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.HtmlElementPropertiesExtractor;
import com.brarilix.southbound.functionblocks.Implementation;
import com.brarilix.southbound.functionblocks.InMemoryFunctionBlockImplementationSupportRepository;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusDto;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusFunctionBlock;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusFunctionBlockImpl;
import com.brarilix.southbound.functionblocks.firmwarestatus.FirmwareStatusImplementationSql;
import com.brarilix.southbound.functionblocks.model.AgentConfigurationRepository;
import com.brarilix.southbound.functionblocks.model.InMemoryAgentConfigurationRepository;

import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;

/**
 * The back end service: scans com.brarilix.southbound for its components (connection cache,
 * function blocks, implementations) and provides the beans nothing else declares. It starts no
 * web server and runs until stopped (application.properties).
 */
@SpringBootApplication
public class SouthboundApplication {

    public static void main(String[] args) {
        SpringApplication.run(SouthboundApplication.class, args);
    }

    /**
     * The blocking JDBC work runs here.
     */
    @Bean
    public Scheduler scheduler() {
        // boundedElastic adds threads on demand up to a cap and is intended for blocking calls, so
        // JDBC work does not occupy Reactor's non-blocking threads.
        return Schedulers.boundedElastic();
    }

    @Bean
    public ProtocolGatewayAdapter protocolGatewayAdapter() {
        // A single adapter is shared, so its per-key WebClient cache serves every channel built
        // with it.
        return new ProtocolGatewayAdapter();
    }

    @Bean
    public AgentConfigurationRepository agentConfigurationRepository() {
        return new InMemoryAgentConfigurationRepository();
    }

    @Bean
    public FunctionBlockImplementationSupportRepository functionBlockImplementationSupportRepository() {
        // Support flags are held only in memory and start empty on each run.
        return new InMemoryFunctionBlockImplementationSupportRepository();
    }

    @Bean
    public HtmlElementPropertiesExtractor htmlElementPropertiesExtractor() {
        return new HtmlElementPropertiesExtractor();
    }

    @Bean
    public FirmwareStatusImplementationSql firmwareStatusImplementation(ConnectionCache connectionCache) {
        // Spring supplies the component-scanned ConnectionCache here.
        return new FirmwareStatusImplementationSql(connectionCache);
    }

    @Bean
    public FirmwareStatusFunctionBlock firmwareStatusFunctionBlock(List<Implementation<FirmwareStatusDto>> implementations,
                                                                   FunctionBlockImplementationSupportRepository implementationSupportRepository,
                                                                   AgentConfigurationRepository repo) {
        return new FirmwareStatusFunctionBlockImpl(implementations, implementationSupportRepository, repo);
    }
}

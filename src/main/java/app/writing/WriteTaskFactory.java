/*
 * Creates the SouthboundWriter that carries out southbound writes for one adapter. The constructor
 * stores six broker-wide services once. Each createWriteTask call supplies the per-adapter metrics
 * service, adapter, topic prefix and writing context. Nothing is cached, so every call returns a
 * new writer that shares the same service instances with all other writers from this factory.
 */
package app.writing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.adapter.sdk.api.writing.WritingProtocolAdapter;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;

import hep.interception.AdapterRegistry;

import org.jetbrains.annotations.NotNull;

public class WriteTaskFactory {
    private final @NotNull ClientQueuePersistence persistence;
    private final @NotNull SingleWriterService writerService;
    private final @NotNull AdapterRegistry adapterRegistry;
    private final @NotNull ObjectMapper objectMapper;
    private final @NotNull PublishService publishService;
    private final @NotNull ConfigurationService configService;
    public WriteTaskFactory(
            final @NotNull ClientQueuePersistence persistence,
            final @NotNull SingleWriterService writerService,
            final @NotNull AdapterRegistry adapterRegistry,
            final @NotNull ObjectMapper objectMapper,
            final @NotNull PublishService publishService, final @NotNull ConfigurationService configService) {
        this.persistence = persistence;
        this.writerService = writerService;
        this.adapterRegistry = adapterRegistry; 
        this.objectMapper = objectMapper; 
        this.publishService = publishService; 
        this.configService=configService;
    }

    public @NotNull SouthboundWriter createWriteTask(final @NotNull ProtocolAdapterMetricsService metricsService, final @NotNull WritingProtocolAdapter adapter,
            final @NotNull String topicPrefix, final @NotNull WritingContext context) {
        // The order of these arguments differs from both this method's parameters and the fields
        // above. If the SouthboundWriter constructor changes, match this call argument by
        // argument, because a swapped pair of same-typed services could still compile.
        return new SouthboundWriter(metricsService, adapter, persistence, topicPrefix,writerService,adapterRegistry,context,objectMapper,publishService,configService);
    }
}

/*
 * Builds the broker's internal writing service from two sources: the services fixed at
 * construction, and the object mapper, topic tree and single-writer service passed to build. build
 * first wraps the stored persistence, registry, publish and configuration services in a
 * WriteTaskFactory. It then gives that factory, the topic tree, the adapter factory and the
 * adapter registry to WritingServiceImpl. The same AdapterRegistry instance therefore reaches both
 * the writing service and its task factory.
 */
package app.writing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.bootstrap.factories.WritingServiceFactory;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;
import com.hivemq.protocols.InternalProtocolAdapterWritingService;

import hep.interception.AdapterRegistry;
import hep.adapters.AdapterFactory;

import org.jetbrains.annotations.NotNull;

public class WritingServiceFactoryImpl implements WritingServiceFactory {
    private final @NotNull ClientQueuePersistence persistence;
    private final @NotNull AdapterFactory adapterFactory;
    private final @NotNull AdapterRegistry adapterRegistry;
    private final @NotNull PublishService publishService;
    private final @NotNull ConfigurationService configService;

    public WritingServiceFactoryImpl(final @NotNull ClientQueuePersistence persistence,
            final @NotNull AdapterFactory adapterFactory, final @NotNull AdapterRegistry adapterRegistry,
            final @NotNull PublishService publishService,final @NotNull ConfigurationService configService) {
        this.persistence = persistence;
        this.adapterFactory = adapterFactory;
        this.adapterRegistry = adapterRegistry;
        this.publishService = publishService; 
        this.configService=configService;
    }
    @Override
    public @NotNull InternalProtocolAdapterWritingService build(@NotNull final ObjectMapper objectMapper,
            @NotNull final LocalTopicTree topicTree,final @NotNull SingleWriterService writerService) {
        try {
            // Each build call creates its own WriteTaskFactory, so separately built services share
            // only the service instances held by this object.
            final var factory=new WriteTaskFactory(persistence,writerService, adapterRegistry, objectMapper, publishService,configService);
            return new WritingServiceImpl(topicTree, adapterFactory, factory,adapterRegistry);
        } catch (Exception bad){
            throw new RuntimeException(bad);
        }

    }
}

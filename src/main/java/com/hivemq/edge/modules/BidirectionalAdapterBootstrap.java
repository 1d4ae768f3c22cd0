/*
 * Wires the bidirectional adapter module into the edge core from services passed to its
 * constructor. bootstrap first creates the writing service factory from the client queue
 * persistence, adapter factory, adapter registry, publish service and configuration service, and
 * hands it to the core factory service. It then registers the module under a fixed id with the
 * running version, and finally adds the bi-directional adapter capability. The constructor only
 * stores its arguments, and all effects happen in bootstrap.
 */
package com.hivemq.edge.modules;

import com.hivemq.api.model.capabilities.Capability;
import com.hivemq.bootstrap.services.EdgeCoreFactoryService;
import com.hivemq.configuration.info.SystemInformation;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.edge.HiveMQCapabilityService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;

import hep.adapters.AdapterFactory;
import hep.bootstrap.ModuleRegistry;
import hep.interception.AdapterRegistry;
import app.writing.WritingServiceFactoryImpl;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class BidirectionalAdapterBootstrap {

    private final @NotNull ClientQueuePersistence clientQueuePersistence;
    private final @NotNull EdgeCoreFactoryService edgeCoreFactoryService;
    private final @NotNull AdapterRegistry adapterRegistry;
    private final @NotNull AdapterFactory adapterFactory;
    private final @NotNull ModuleRegistry moduleRegistry;
    private final @NotNull SystemInformation systemInformation;
    private final @NotNull HiveMQCapabilityService capabilityService;
    private final @NotNull PublishService publishService;
    private final @NotNull ConfigurationService configurationService;

    public BidirectionalAdapterBootstrap(
            final @NotNull ClientQueuePersistence clientQueuePersistence,
            final @NotNull EdgeCoreFactoryService edgeCoreFactoryService,
            final @NotNull AdapterRegistry adapterRegistry,
            final @NotNull AdapterFactory adapterFactory,
            final @NotNull ModuleRegistry moduleRegistry,
            final @NotNull SystemInformation systemInformation,
            final @NotNull HiveMQCapabilityService capabilityService,
            final @NotNull PublishService publishService,
            final @NotNull ConfigurationService configurationService) {
        this.clientQueuePersistence = clientQueuePersistence;
        this.edgeCoreFactoryService = edgeCoreFactoryService;
        this.adapterRegistry = adapterRegistry;
        this.adapterFactory = adapterFactory;
        this.moduleRegistry = moduleRegistry;
        this.systemInformation = systemInformation;
        this.capabilityService = capabilityService;
        this.publishService = publishService;
        this.configurationService = configurationService;
    }

    public void bootstrap() {

        // The factory receives its dependencies now; the core reaches it only through
        // provideWritingServiceFactory.
        final var writingServiceFactory = new WritingServiceFactoryImpl(clientQueuePersistence,
                adapterFactory,
                adapterRegistry,
                publishService,
                configurationService);
        edgeCoreFactoryService.provideWritingServiceFactory(writingServiceFactory);

        // A missing version is reported as 'unknown' instead of passing null to the module info.
        moduleRegistry.registerModule(new ModuleRegistry.ModuleInfo("BIDIRECTIONAL_ADAPTER_MODULE", "HiveMQ Bidirectional Adapter Module for HiveMQ Edge", Objects.requireNonNullElse(systemInformation.getHiveMQVersion(), "unknown")));

        // The capability is added last, after the factory and the module are registered.
        capabilityService.addCapability(new Capability("bi-directional protocol adapters",
                "Bi-directional Protocol Adapters",
                "This enables HiveMQ Edge to read and write to PLCs."));

    }


}

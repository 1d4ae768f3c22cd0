// Stand-in for the broker's bootstrap context: the broker's services that it hands to a module when it loads it.
package hep.bootstrap;

import com.hivemq.bootstrap.services.EdgeCoreFactoryService;
import com.hivemq.configuration.info.SystemInformation;
import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.edge.HiveMQCapabilityService;
import com.hivemq.extension.sdk.api.services.publish.PublishService;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;

import hep.adapters.AdapterFactory;
import hep.interception.AdapterRegistry;

import org.jetbrains.annotations.NotNull;

public record CoreBootstrapContext(@NotNull Persistences persistences,
                                   @NotNull EdgeCoreFactoryService edgeCoreFactoryService,
                                   @NotNull AdapterRegistry adapterRegistry,
                                   @NotNull AdapterFactory adapterFactory,
                                   @NotNull ModuleRegistry moduleRegistry,
                                   @NotNull SystemInformation systemInformation,
                                   @NotNull HiveMQCapabilityService capabilityService,
                                   @NotNull PublishService publishService,
                                   @NotNull ConfigurationService configurationService) {

    public record Persistences(@NotNull ClientQueuePersistence clientQueuePersistence) {
    }
}

/*
 * Entry point of the bidirectional module. bootstrapBidirectional takes each service that
 * BidirectionalAdapterBootstrap needs from the core bootstrap context, runs its bootstrap and logs
 * at debug level once that returns.
 */
package com.hivemq.edge.modules;

import hep.bootstrap.CoreBootstrapContext;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BidirectionalMain implements com.hivemq.edge.commercial.modules.BidirectionalMain {

    private static final Logger log = LoggerFactory.getLogger(BidirectionalMain.class);

    @Override
    public void bootstrapBidirectional(final @NotNull CoreBootstrapContext context) {

        // The client queue persistence is read from the context's persistences, while the other
        // services come from the context directly.
        final var adapterBootstrap = new BidirectionalAdapterBootstrap(
                context.persistences().clientQueuePersistence(),
                context.edgeCoreFactoryService(),
                context.adapterRegistry(),
                context.adapterFactory(),
                context.moduleRegistry(),
                context.systemInformation(),
                context.capabilityService(),
                context.publishService(),
                context.configurationService());
        adapterBootstrap.bootstrap();

        // Reached only when bootstrap returns without throwing.
        log.debug("Bidirectional Adapter Module bootstrapped.");
    }
}

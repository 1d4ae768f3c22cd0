package com.hivemq.edge.commercial.modules;

import hep.bootstrap.CoreBootstrapContext;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the functionality to initializes the module.
 */
public interface BidirectionalMain extends CoreModuleMain {
    /**
     * Called with the core bootstrap context to set up the bidirectional module.
     */
    void bootstrapBidirectional(final @NotNull CoreBootstrapContext context);
}

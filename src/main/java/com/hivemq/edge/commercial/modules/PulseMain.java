/*
 * Entry point of a module with one step taking the core bootstrap context and one taking the
 * persistence bootstrap context.
 */
package com.hivemq.edge.commercial.modules;

import hep.bootstrap.CoreBootstrapContext;
import hep.bootstrap.PersistenceBootstrapContext;

import org.jetbrains.annotations.NotNull;

public interface PulseMain extends CoreModuleMain {
    void afterPersistenceBootstrap(final @NotNull CoreBootstrapContext context);

    void bootstrapPulsePersistences(final @NotNull PersistenceBootstrapContext context);
}

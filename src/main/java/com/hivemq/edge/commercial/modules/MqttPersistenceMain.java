package com.hivemq.edge.commercial.modules;

import hep.bootstrap.PersistenceBootstrapContext;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the functionality to initializes the module.
 */
public interface MqttPersistenceMain extends CoreModuleMain {
    /**
     * Called with the persistence bootstrap context to set up the MQTT persistences.
     */
    void bootstrapPersistences(final @NotNull PersistenceBootstrapContext context);
}

/*
 * Entry point of a module with two bootstrap steps, one given a persistence bootstrap context and
 * one given the core bootstrap context.
 */
package com.hivemq.edge.commercial.modules;

import hep.bootstrap.CoreBootstrapContext;
import hep.bootstrap.PersistenceBootstrapContext;

import org.jetbrains.annotations.NotNull;

public interface DataHubMain extends CoreModuleMain {
    void bootstrapDataHubPersistences(@NotNull PersistenceBootstrapContext context);
    void bootstrapDataHub(@NotNull CoreBootstrapContext context);
}

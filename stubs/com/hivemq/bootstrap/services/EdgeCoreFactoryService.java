// Stand-in for the broker's core factory service: keeps the writing-service factory that a module provides, for the host.
package com.hivemq.bootstrap.services;

import com.hivemq.bootstrap.factories.WritingServiceFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EdgeCoreFactoryService {

    private volatile @Nullable WritingServiceFactory writingServiceFactory;

    public void provideWritingServiceFactory(final @NotNull WritingServiceFactory writingServiceFactory) {
        this.writingServiceFactory = writingServiceFactory;
    }

    public @Nullable WritingServiceFactory getWritingServiceFactory() {
        return writingServiceFactory;
    }
}

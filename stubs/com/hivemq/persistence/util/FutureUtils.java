// Stand-in for the broker's future helpers: logs the failure of a future.
package com.hivemq.persistence.util;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureUtils {

    private static final Logger LOG = LoggerFactory.getLogger(FutureUtils.class);

    public static <T> void addExceptionLogger(final @NotNull ListenableFuture<T> future) {
        Futures.addCallback(future, new FutureCallback<>() {
            @Override
            public void onSuccess(final @Nullable T result) {
            }

            @Override
            public void onFailure(final @NotNull Throwable throwable) {
                LOG.error("Uncaught exception", throwable);
            }
        }, MoreExecutors.directExecutor());
    }
}

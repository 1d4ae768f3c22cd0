// Stand-in for the broker's protocol adapter metrics: counts the successful and the failed writes for the host to read.
package com.hivemq.adapter.sdk.api.services;

import java.util.concurrent.atomic.AtomicLong;

public class ProtocolAdapterMetricsService {

    private final AtomicLong writePublishSuccess = new AtomicLong();
    private final AtomicLong writePublishFailure = new AtomicLong();

    public void incrementWritePublishSuccess() {
        writePublishSuccess.incrementAndGet();
    }

    public void incrementWritePublishFailure() {
        writePublishFailure.incrementAndGet();
    }

    public long getWritePublishSuccess() {
        return writePublishSuccess.get();
    }

    public long getWritePublishFailure() {
        return writePublishFailure.get();
    }
}

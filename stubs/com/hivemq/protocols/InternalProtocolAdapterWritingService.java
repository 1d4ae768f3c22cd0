// Stand-in for the broker's contract of the service that writes southbound requests through writing adapters.
package com.hivemq.protocols;

import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.adapter.sdk.api.writing.WritingProtocolAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface InternalProtocolAdapterWritingService {

    void startWriting(@NotNull WritingProtocolAdapter adapter, @NotNull ProtocolAdapterMetricsService metrics,
            @NotNull List<WritingContext> contexts);

    void stopWriting(@NotNull WritingProtocolAdapter adapter);
}

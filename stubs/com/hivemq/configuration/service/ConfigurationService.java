// Stand-in for the broker's configuration service: the protocol adapters and their southbound mappings that the host gives it.
package com.hivemq.configuration.service;

import com.hivemq.adapter.sdk.api.writing.WritingContext;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ConfigurationService {

    private final @NotNull ProtocolAdapterExtractor protocolAdapterExtractor;

    public ConfigurationService(final @NotNull List<ProtocolAdapterEntity> adapters) {
        this.protocolAdapterExtractor = new ProtocolAdapterExtractor(adapters);
    }

    public @NotNull ProtocolAdapterExtractor protocolAdapterExtractor() {
        return protocolAdapterExtractor;
    }

    public record ProtocolAdapterExtractor(@NotNull List<ProtocolAdapterEntity> adapters) {
        public @NotNull Optional<ProtocolAdapterEntity> getAdapterByAdapterId(final @NotNull String adapterId) {
            return adapters.stream().filter(adapter -> adapter.adapterId().equals(adapterId)).findFirst();
        }
    }

    public record ProtocolAdapterEntity(@NotNull String adapterId, @NotNull List<SouthboundMappingEntity> southboundMappings) {
        public @NotNull List<SouthboundMappingEntity> getSouthboundMappings() {
            return southboundMappings;
        }
    }

    /**
     * A southbound mapping: its tag, its topic filter, and whether it takes method calls, correlation data and a
     * response topic. It serves as the writing context of its mapping.
     */
    public record SouthboundMappingEntity(@NotNull String tagName, @NotNull String topicFilter, boolean methodCalls,
            boolean correlationData, boolean responseTopic) implements WritingContext {
        @Override
        public @NotNull String getTagName() {
            return tagName;
        }

        @Override
        public @NotNull String getTopicFilter() {
            return topicFilter;
        }

        public boolean isMethodCalls() {
            return methodCalls;
        }

        public boolean isCorrelationData() {
            return correlationData;
        }

        public boolean isResponseTopic() {
            return responseTopic;
        }
    }
}

// Stand-in for the broker's contract of a factory that builds the protocol adapter writing service.
package com.hivemq.bootstrap.factories;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.persistence.SingleWriterService;
import com.hivemq.protocols.InternalProtocolAdapterWritingService;

import org.jetbrains.annotations.NotNull;

public interface WritingServiceFactory {

    @NotNull InternalProtocolAdapterWritingService build(@NotNull ObjectMapper objectMapper,
            @NotNull LocalTopicTree topicTree, @NotNull SingleWriterService writerService);
}

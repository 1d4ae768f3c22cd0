// Stand-in for the broker's extension publish builder: a copy of a message under another topic, for PublishService.
package com.hivemq.extensions.services.builder;

import com.hivemq.configuration.service.ConfigurationService;
import com.hivemq.mqtt.message.publish.PUBLISH;
import com.hivemq.mqtt.message.publish.PUBLISHFactory;

import org.jetbrains.annotations.NotNull;

public class PublishBuilderImpl {

    private final @NotNull PUBLISHFactory.Mqtt5Builder builder = new PUBLISHFactory.Mqtt5Builder();

    /**
     * Ignores the configuration and checks no topic, unlike the broker's builder, which validates
     * with it.
     */
    public PublishBuilderImpl(final @NotNull ConfigurationService configurationService) {
    }

    public @NotNull PublishBuilderImpl fromPublish(final @NotNull PUBLISH publish) {
        builder.fromPublish(publish);
        return this;
    }

    public @NotNull PublishBuilderImpl topic(final @NotNull String topic) {
        builder.withTopic(topic);
        return this;
    }

    public @NotNull PUBLISH build() {
        return builder.build();
    }
}

// Stand-in for the broker's PUBLISH factory: builds a message, or a copy of one with some fields changed.
package com.hivemq.mqtt.message.publish;

import com.hivemq.mqtt.message.QoS;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PUBLISHFactory {

    public static class Mqtt5Builder {

        private @Nullable String topic;
        private byte @Nullable [] payload;
        private @NotNull QoS qos = QoS.AT_MOST_ONCE;
        private @Nullable String uniqueId;
        private @Nullable String responseTopic;
        private byte @Nullable [] correlationData;

        /**
         * Copies every field of the message, its unique id too.
         */
        public @NotNull Mqtt5Builder fromPublish(final @NotNull PUBLISH publish) {
            topic = publish.getTopic();
            payload = publish.getPayload();
            qos = publish.getQoS();
            uniqueId = publish.getUniqueId();
            responseTopic = publish.getResponseTopic();
            correlationData = publish.getCorrelationData();
            return this;
        }

        public @NotNull Mqtt5Builder withTopic(final @NotNull String topic) {
            this.topic = topic;
            return this;
        }

        public @NotNull Mqtt5Builder withPayload(final byte @Nullable [] payload) {
            this.payload = payload;
            return this;
        }

        public @NotNull Mqtt5Builder withQoS(final @NotNull QoS qos) {
            this.qos = qos;
            return this;
        }

        public @NotNull Mqtt5Builder withResponseTopic(final @Nullable String responseTopic) {
            this.responseTopic = responseTopic;
            return this;
        }

        public @NotNull Mqtt5Builder withCorrelationData(final byte @Nullable [] correlationData) {
            this.correlationData = correlationData;
            return this;
        }

        /**
         * A message built without a unique id gets a new one.
         */
        public @NotNull PUBLISH build() {
            return new PUBLISH(Objects.requireNonNull(topic, "topic"), payload, qos,
                    Objects.requireNonNullElseGet(uniqueId, () -> UUID.randomUUID().toString()), responseTopic,
                    correlationData);
        }
    }
}

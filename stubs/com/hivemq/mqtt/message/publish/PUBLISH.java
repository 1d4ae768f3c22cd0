// Stand-in for the broker's MQTT PUBLISH message: topic, payload, QoS, unique id and the MQTT 5 response properties.
package com.hivemq.mqtt.message.publish;

import com.hivemq.mqtt.message.QoS;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PUBLISH {

    private final @NotNull String topic;
    private final byte @Nullable [] payload;
    private final @NotNull QoS qos;
    private final @NotNull String uniqueId;
    private final @Nullable String responseTopic;
    private final byte @Nullable [] correlationData;

    PUBLISH(final @NotNull String topic, final byte @Nullable [] payload, final @NotNull QoS qos,
            final @NotNull String uniqueId, final @Nullable String responseTopic, final byte @Nullable [] correlationData) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
        this.uniqueId = uniqueId;
        this.responseTopic = responseTopic;
        this.correlationData = correlationData;
    }

    public @NotNull String getTopic() {
        return topic;
    }

    public byte @Nullable [] getPayload() {
        return payload;
    }

    public @NotNull QoS getQoS() {
        return qos;
    }

    public @NotNull String getUniqueId() {
        return uniqueId;
    }

    public @Nullable String getResponseTopic() {
        return responseTopic;
    }

    public byte @Nullable [] getCorrelationData() {
        return correlationData;
    }
}

// Stand-in for the broker's MQTT quality of service levels.
package com.hivemq.mqtt.message;

public enum QoS {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}

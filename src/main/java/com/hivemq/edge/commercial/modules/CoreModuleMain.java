/*
 * Empty type extended by the bidirectional, data hub, MQTT persistence and pulse module entry
 * points.
 */
package com.hivemq.edge.commercial.modules;

public interface CoreModuleMain {
}

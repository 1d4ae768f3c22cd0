// Stand-in for the broker's adapter SDK: a protocol adapter that writes requests to its device.
package com.hivemq.adapter.sdk.api.writing;

import org.jetbrains.annotations.NotNull;

public interface WritingProtocolAdapter {

    @NotNull String getId();

    @NotNull Class<? extends WritingPayload> getMqttPayloadClass();

    void write(@NotNull WritingInput input, @NotNull WritingOutput output);
}

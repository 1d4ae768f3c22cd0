// Stand-in for the broker's capability service: keeps the capabilities that modules add, for the host to read.
package com.hivemq.edge;

import com.hivemq.api.model.capabilities.Capability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class HiveMQCapabilityService {

    private final @NotNull List<Capability> capabilities = new CopyOnWriteArrayList<>();

    public void addCapability(final @NotNull Capability capability) {
        capabilities.add(capability);
    }

    public @NotNull List<Capability> getCapabilities() {
        return capabilities;
    }
}

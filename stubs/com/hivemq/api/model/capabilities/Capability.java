// Stand-in for the broker's capability: something that the broker can do, as its API lists it.
package com.hivemq.api.model.capabilities;

import org.jetbrains.annotations.NotNull;

public record Capability(@NotNull String id, @NotNull String displayName, @NotNull String description) {
}

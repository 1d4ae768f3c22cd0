// Stand-in for the broker's system information: the broker's version, which may be unknown.
package com.hivemq.configuration.info;

import org.jetbrains.annotations.Nullable;

public class SystemInformation {

    private final @Nullable String hiveMQVersion;

    public SystemInformation(final @Nullable String hiveMQVersion) {
        this.hiveMQVersion = hiveMQVersion;
    }

    public @Nullable String getHiveMQVersion() {
        return hiveMQVersion;
    }
}

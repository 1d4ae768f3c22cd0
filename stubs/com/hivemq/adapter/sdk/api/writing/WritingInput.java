// Stand-in for the broker's adapter SDK: what a writing adapter is asked to write.
package com.hivemq.adapter.sdk.api.writing;

import org.jetbrains.annotations.NotNull;

public interface WritingInput {

    @NotNull WritingPayload getWritingPayload();

    @NotNull WritingContext getWritingContext();
}

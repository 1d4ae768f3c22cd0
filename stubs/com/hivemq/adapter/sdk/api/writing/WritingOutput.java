// Stand-in for the broker's adapter SDK: how a writing adapter reports that a write finished or failed.
package com.hivemq.adapter.sdk.api.writing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WritingOutput {

    void finish();

    void fail(@NotNull Throwable throwable, @Nullable String errorMessage);

    void fail(@NotNull String errorMessage);
}

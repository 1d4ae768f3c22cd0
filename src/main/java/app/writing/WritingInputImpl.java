/*
 * Pairs one write payload with its writing context and returns both unchanged through the
 * WritingInput getters.
 */
package app.writing;

import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.adapter.sdk.api.writing.WritingInput;
import com.hivemq.adapter.sdk.api.writing.WritingPayload;

import org.jetbrains.annotations.NotNull;

public class WritingInputImpl implements WritingInput {
    private final @NotNull WritingPayload payload;
    private final @NotNull WritingContext context;
    /**
     * Package-private, so only code in app.writing can build an input, for example to hand a
     * payload to an adapter.
     */
    WritingInputImpl(final @NotNull WritingPayload payload,final @NotNull WritingContext context){
        this.payload=payload;this.context=context;
    }
    @Override
    public @NotNull WritingPayload getWritingPayload() {
        return payload;
    }

    @Override
    public @NotNull WritingContext getWritingContext() {
        return context;
    }
}

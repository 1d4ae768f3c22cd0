/*
 * Records the result an adapter reports for one write in a single future. finish completes the
 * future normally. Either fail method stores a message and completes the future exceptionally.
 * Callers read the outcome through getFuture and getErrorMessage.
 */
package app.writing;

import com.hivemq.adapter.sdk.api.writing.WritingOutput;
import com.hivemq.exceptions.StackLessProtocolAdapterException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WritingOutputImpl implements WritingOutput {
    private volatile @Nullable String errorMessage = null;
    // the write fails on its own if neither finish nor fail is called within 30 seconds
    private final @NotNull CompletableFuture<Void> future = new CompletableFuture<Void>().orTimeout(30, TimeUnit.SECONDS);

    /**
     * Returns null after finish and after the 30-second timeout, because a timeout completes the
     * future with a TimeoutException without setting a message.
     */
    public @Nullable String getErrorMessage() {
        return this.errorMessage;
    }

    public @NotNull CompletableFuture<Void> getFuture() {
        return this.future;
    }

    @Override
    public void finish() {
        future.complete(null);
    }

    @Override
    public void fail(@NotNull final Throwable throwable, @Nullable final String errorMessage) {
        // The message is stored before the future completes, so code reacting to the failure can
        // read it. On an already completed future, completeExceptionally has no effect, but the
        // message is still overwritten.
        this.errorMessage = errorMessage;
        future.completeExceptionally(throwable);
    }

    @Override
    public void fail(@NotNull final String errorMessage) {
        this.errorMessage = errorMessage;
        future.completeExceptionally(new StackLessProtocolAdapterException(errorMessage));
    }
}

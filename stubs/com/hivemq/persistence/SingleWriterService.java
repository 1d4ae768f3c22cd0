// Stand-in for the broker's single writer: runs the submitted tasks one at a time on a daemon thread of its own.
package com.hivemq.persistence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class SingleWriterService {

    private final @NotNull ProducerQueues queuedMessagesQueue = new ProducerQueues();

    public @NotNull ProducerQueues getQueuedMessagesQueue() {
        return queuedMessagesQueue;
    }

    public static class ProducerQueues {

        private final @NotNull ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "single-writer");
            thread.setDaemon(true);
            return thread;
        });

        /**
         * Runs the task, which is given the key, after every task submitted before it.
         */
        public void submit(final @NotNull String key, final @NotNull Function<String, ?> task) {
            // One thread serves every key here, while the broker spreads keys across several
            // threads.
            executor.execute(() -> task.apply(key));
        }
    }
}

// Stand-in for the broker's client queue persistence: shared queues by name, kept in memory.
package com.hivemq.persistence.clientqueue;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.mqtt.message.QoS;
import com.hivemq.mqtt.message.publish.PUBLISH;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class ClientQueuePersistence {

    /**
     * Told the name of a shared queue that a message was added to.
     */
    public interface PublishAvailableCallback {
        void onPublishAvailable(@NotNull String sharedQueue);
    }

    private static final class SharedQueue {
        private final @NotNull Map<String, PUBLISH> waiting = new LinkedHashMap<>();
        private final @NotNull Map<String, PUBLISH> handedOut = new HashMap<>();
    }

    private final @NotNull Map<String, SharedQueue> queues = new HashMap<>();
    private final @NotNull Map<String, PublishAvailableCallback> callbacks = new ConcurrentHashMap<>();

    public void add(final @NotNull String sharedQueue, final @NotNull PUBLISH publish) {
        synchronized (this) {
            queue(sharedQueue).waiting.put(publish.getUniqueId(), publish);
        }
        final PublishAvailableCallback callback = callbacks.get(sharedQueue);
        if (callback != null) {
            callback.onPublishAvailable(sharedQueue);
        }
    }

    public void addPublishAvailableCallback(final @NotNull PublishAvailableCallback callback,
            final @NotNull String sharedQueue) {
        callbacks.put(sharedQueue, callback);
    }

    public void removePublishAvailableCallback(final @NotNull String sharedQueue) {
        callbacks.remove(sharedQueue);
    }

    /**
     * Hands out at most {@code limit} messages that are not handed out yet. A QoS 0 message leaves the queue
     * when it is read; a QoS 1 or 2 message stays, handed out, until it is removed.
     */
    public synchronized @NotNull ListenableFuture<ImmutableList<PUBLISH>> readShared(
            final @NotNull String sharedQueue, final int limit, final long byteLimit) {
        // The byte limit is ignored in this stub, so only the count caps a read; the broker's
        // persistence also stops a read at the byte limit.
        final SharedQueue queue = queue(sharedQueue);
        final ImmutableList.Builder<PUBLISH> read = ImmutableList.builder();
        int count = 0;
        for (final Iterator<PUBLISH> waiting = queue.waiting.values().iterator(); waiting.hasNext() && count < limit; count++) {
            final PUBLISH publish = waiting.next();
            waiting.remove();
            if (publish.getQoS() != QoS.AT_MOST_ONCE) {
                queue.handedOut.put(publish.getUniqueId(), publish);
            }
            read.add(publish);
        }
        return Futures.immediateFuture(read.build());
    }

    public synchronized @NotNull ListenableFuture<Void> removeShared(final @NotNull String sharedQueue,
            final @NotNull String uniqueId) {
        queue(sharedQueue).handedOut.remove(uniqueId);
        return Futures.immediateVoidFuture();
    }

    /**
     * The messages in the shared queue, handed out or not.
     */
    public synchronized int size(final @NotNull String sharedQueue) {
        final SharedQueue queue = queue(sharedQueue);
        return queue.waiting.size() + queue.handedOut.size();
    }

    private @NotNull SharedQueue queue(final @NotNull String sharedQueue) {
        return queues.computeIfAbsent(sharedQueue, name -> new SharedQueue());
    }
}

// Stand-in for the broker's publish service: prints and keeps each message and queues it for the matching shared subscriptions.
package com.hivemq.extension.sdk.api.services.publish;

import com.hivemq.mqtt.message.publish.PUBLISH;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.persistence.clientqueue.ClientQueuePersistence;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class PublishService {

    private final @NotNull LocalTopicTree topicTree;
    private final @NotNull ClientQueuePersistence clientQueuePersistence;
    private final @NotNull List<PUBLISH> published = new CopyOnWriteArrayList<>();

    public PublishService(final @NotNull LocalTopicTree topicTree,
            final @NotNull ClientQueuePersistence clientQueuePersistence) {
        this.topicTree = topicTree;
        this.clientQueuePersistence = clientQueuePersistence;
    }

    /**
     * Runs synchronously and keeps every message, unlike the extension SDK's PublishService, an
     * interface whose publish takes a Publish and returns a future.
     */
    public void publish(final @NotNull PUBLISH publish) {
        final byte[] payload = publish.getPayload();
        System.out.println("published on " + publish.getTopic() + ": "
                + (payload == null ? "" : new String(payload, StandardCharsets.UTF_8)));
        published.add(publish);
        for (final String sharedQueue : topicTree.getSharedQueuesMatching(publish.getTopic())) {
            clientQueuePersistence.add(sharedQueue, publish);
        }
    }

    public @NotNull List<PUBLISH> getPublished() {
        return published;
    }
}

/*
 * Keeps, for each writing adapter, the writers that drain its southbound mappings' requests. For
 * each writing context, startWriting adds one shared subscription grouped under the adapter id,
 * then creates and starts a writer for it through WriteTaskFactory. stopWriting stops those
 * writers and removes the same subscriptions. The LocalTopicTree is shared with the publisher, so
 * a message reaches a writer only while its subscription exists, and startWriting must run before
 * requests are published.
 */
package app.writing;

import com.hivemq.adapter.sdk.api.services.ProtocolAdapterMetricsService;
import com.hivemq.adapter.sdk.api.writing.WritingContext;
import com.hivemq.adapter.sdk.api.writing.WritingProtocolAdapter;
import com.hivemq.mqtt.topic.tree.LocalTopicTree;
import com.hivemq.protocols.InternalProtocolAdapterWritingService;

import hep.adapters.AdapterFactory;
import hep.interception.AdapterRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class WritingServiceImpl implements InternalProtocolAdapterWritingService {

    @NotNull private final LocalTopicTree topicTree;

    @NotNull private final WriteTaskFactory factory;

    /**
     * The writers of each writing adapter, by the adapter's id, with the topic filter each one serves.
     */
    @NotNull private final Map<String, List<StartedWriter>> writersByAdapterId = new ConcurrentHashMap<>();

    /**
     * Keeps the filter next to its writer because stopWriting needs it to remove the matching
     * shared subscription.
     */
    private record StartedWriter(@NotNull String topicFilter, @NotNull SouthboundWriter writer) {
    }

    public WritingServiceImpl(@NotNull final LocalTopicTree topicTree, @NotNull final AdapterFactory adapterFactory,
            @NotNull final WriteTaskFactory factory, @NotNull final AdapterRegistry adapterRegistry) {
        this.topicTree = topicTree;
        this.factory = factory;
    }

    @Override
    public void startWriting(@NotNull final WritingProtocolAdapter adapter,
            @NotNull final ProtocolAdapterMetricsService metrics, @NotNull final List<WritingContext> contexts) {
        final List<StartedWriter> writers = new ArrayList<>();
        for (final WritingContext context : contexts) {
            // The adapter's id is the group of the shared subscription, so '<adapter id>/<topic filter>' is
            // the shared queue that the writer reads.
            topicTree.addSharedSubscription(adapter.getId(), context.getTopicFilter());
            final SouthboundWriter writer = factory.createWriteTask(metrics, adapter, adapter.getId(), context);
            // Each writer is started before the next subscription is added. An empty context list
            // stores an empty list for the adapter.
            writer.start();
            writers.add(new StartedWriter(context.getTopicFilter(), writer));
        }
        // The list becomes visible to stopWriting only after every writer has started.
        writersByAdapterId.put(adapter.getId(), writers);
    }

    @Override
    public void stopWriting(@NotNull final WritingProtocolAdapter adapter) {
        // Removing the entry first means a second stopWriting call, or a call for an adapter that
        // was never started, finds null and returns at once.
        final List<StartedWriter> writers = writersByAdapterId.remove(adapter.getId());
        if (writers == null) {
            return;
        }
        for (final StartedWriter started : writers) {
            // The writer is stopped before its subscription is removed, the reverse of the order
            // in which startWriting set them up.
            started.writer().stop();
            topicTree.removeSharedSubscription(adapter.getId(), started.topicFilter());
        }
    }
}

// Stand-in for the broker's topic tree: the shared subscriptions, matched against a topic with the '+' and '#' wildcards.
package com.hivemq.mqtt.topic.tree;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public class LocalTopicTree {

    /**
     * The topic filter of each shared subscription, by the name of its shared queue, '<group>/<topic filter>'.
     */
    private final @NotNull Map<String, String> topicFilters = new ConcurrentHashMap<>();

    public void addSharedSubscription(final @NotNull String group, final @NotNull String topicFilter) {
        topicFilters.put(group + "/" + topicFilter, topicFilter);
    }

    public void removeSharedSubscription(final @NotNull String group, final @NotNull String topicFilter) {
        topicFilters.remove(group + "/" + topicFilter);
    }

    /**
     * The shared queues of the subscriptions whose topic filter matches the topic.
     */
    public @NotNull List<String> getSharedQueuesMatching(final @NotNull String topic) {
        return topicFilters.entrySet()
                .stream()
                .filter(subscription -> matches(subscription.getValue(), topic))
                .map(Map.Entry::getKey)
                .toList();
    }

    private static boolean matches(final @NotNull String topicFilter, final @NotNull String topic) {
        // A topic that starts with '$' matches no filter that starts with a wildcard.
        if (topic.startsWith("$") && (topicFilter.startsWith("+") || topicFilter.startsWith("#"))) {
            return false;
        }
        final String[] filterLevels = topicFilter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }
}

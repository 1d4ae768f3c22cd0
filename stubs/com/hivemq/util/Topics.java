// Stand-in for the broker's topic rules: which topics may be published to.
package com.hivemq.util;

import org.jetbrains.annotations.NotNull;

public class Topics {

    public static boolean isValidTopicToPublish(final @NotNull String topic) {
        return !topic.isEmpty() && !topic.contains("+") && !topic.contains("#");
    }
}

// Stand-in for the broker's adapter SDK: the tag and the topic filter of one southbound mapping.
package com.hivemq.adapter.sdk.api.writing;

import org.jetbrains.annotations.NotNull;

public interface WritingContext {

    @NotNull String getTagName();

    @NotNull String getTopicFilter();
}

// Stand-in for the broker's adapter SDK: marks the payload that a writing adapter reads from a request.
package com.hivemq.adapter.sdk.api.writing;

public interface WritingPayload {
}

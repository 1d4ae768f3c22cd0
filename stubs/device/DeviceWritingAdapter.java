// Stand-in for a device and its writing protocol adapter: prints and keeps '<tag>: <value>' for each write.
package device;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.hivemq.adapter.sdk.api.writing.WritingInput;
import com.hivemq.adapter.sdk.api.writing.WritingOutput;
import com.hivemq.adapter.sdk.api.writing.WritingPayload;
import com.hivemq.adapter.sdk.api.writing.WritingProtocolAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class DeviceWritingAdapter implements WritingProtocolAdapter {

    private final @NotNull String id;
    private final @NotNull List<String> written = new CopyOnWriteArrayList<>();

    /**
     * The request's 'value'; the other fields of the request are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payload implements WritingPayload {
        public JsonNode value;
    }

    public DeviceWritingAdapter(final @NotNull String id) {
        this.id = id;
    }

    @Override
    public @NotNull String getId() {
        return id;
    }

    @Override
    public @NotNull Class<Payload> getMqttPayloadClass() {
        return Payload.class;
    }

    @Override
    public void write(final @NotNull WritingInput input, final @NotNull WritingOutput output) {
        final String entry = input.getWritingContext().getTagName() + ": " + ((Payload) input.getWritingPayload()).value;
        System.out.println("device " + id + " wrote " + entry);
        written.add(entry);
        output.finish();
    }

    public @NotNull List<String> getWritten() {
        return written;
    }
}

// Stand-in for the broker's payload interceptor: runs the interceptors added for an adapter on each of its requests.
package hep.interception;

import com.hivemq.mqtt.message.publish.PUBLISH;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class AdapterRegistry {

    private final @NotNull Map<String, List<Function<PUBLISH, Optional<PUBLISH>>>> interceptors = new ConcurrentHashMap<>();

    /**
     * Adds an interceptor for the adapter's requests: it gives the request to write, or nothing to drop it.
     */
    public void addInterceptor(final @NotNull String adapterId,
            final @NotNull Function<PUBLISH, Optional<PUBLISH>> interceptor) {
        interceptors.computeIfAbsent(adapterId, id -> new CopyOnWriteArrayList<>()).add(interceptor);
    }

    public boolean isEnabled() {
        return !interceptors.isEmpty();
    }

    /**
     * Runs the adapter's interceptors in turn; the request is dropped, and nothing given, once one drops it.
     */
    public @NotNull Optional<PUBLISH> intercept(final @NotNull String adapterId, final @NotNull PUBLISH publish) {
        Optional<PUBLISH> intercepted = Optional.of(publish);
        for (final Function<PUBLISH, Optional<PUBLISH>> interceptor : interceptors.getOrDefault(adapterId, List.of())) {
            intercepted = intercepted.flatMap(interceptor);
        }
        return intercepted;
    }
}

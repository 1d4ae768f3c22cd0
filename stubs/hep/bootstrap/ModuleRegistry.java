// Stand-in for the broker's module registry: keeps the modules that register themselves, for the host to read.
package hep.bootstrap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public class ModuleRegistry {

    private final @NotNull List<ModuleInfo> modules = new CopyOnWriteArrayList<>();

    public void registerModule(final @NotNull ModuleInfo module) {
        modules.add(module);
    }

    public @NotNull List<ModuleInfo> getModules() {
        return modules;
    }

    public record ModuleInfo(@NotNull String id, @NotNull String name, @NotNull String version) {
    }
}

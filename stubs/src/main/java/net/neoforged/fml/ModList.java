// Stand-in for FML's net.neoforged.fml.ModList: the loaded mods by id.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class ModList {
    private static ModList instance;

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
    }

    // Null until the launcher has built the list, as with the real loader before mod discovery.
    public static ModList get() {
        return instance;
    }

    // Host side: called by the launcher once the mod ids are known.
    public static synchronized ModList create() {
        if (instance == null) instance = new ModList();
        return instance;
    }

    public void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public int size() {
        return containers.size();
    }

    public List<ModContainer> getSortedMods() {
        return Collections.unmodifiableList(new ArrayList<>(containers.values()));
    }

    public void forEachModContainer(java.util.function.BiConsumer<String, ModContainer> action) {
        containers.forEach(action);
    }

    public void forEach(Consumer<ModContainer> action) {
        containers.values().forEach(action);
    }
}

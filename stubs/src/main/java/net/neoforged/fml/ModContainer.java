// Stand-in for FML's net.neoforged.fml.ModContainer: one loaded mod, its bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new ConcurrentHashMap<>();
    private Object instance;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public String getNamespace() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String suffix = type.name().toLowerCase(java.util.Locale.ROOT);
        registerConfig(type, spec, modId + "-" + suffix + ".toml");
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        for (ModConfig existing : configs) {
            if (existing.getFileName().equals(fileName)) {
                throw new IllegalArgumentException("Config file " + fileName + " registered twice by " + modId);
            }
        }
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    public Map<ModConfig.Type, List<ModConfig>> getConfigsByType() {
        Map<ModConfig.Type, List<ModConfig>> byType = new EnumMap<>(ModConfig.Type.class);
        for (ModConfig config : configs) byType.computeIfAbsent(config.getType(), t -> new ArrayList<>()).add(config);
        return byType;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /**
     * The supplier is called once, at registration, and its result is stored; NeoForge keeps the
     * supplier and calls it on each lookup.
     */
    public <T> void registerExtensionPoint(Class<T> point, java.util.function.Supplier<? extends T> extension) {
        extensionPoints.put(point, extension.get());
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    public Object getMod() {
        return instance;
    }

    // Host side: the launcher records the constructed @Mod object.
    public void setMod(Object instance) {
        this.instance = instance;
    }

    @Override
    public String toString() {
        return "ModContainer[" + modId + "]";
    }
}

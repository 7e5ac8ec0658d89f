// Stand-in for NeoForge's net.neoforged.neoforge.registries.NeoForgeRegistries: NeoForge's own registries.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    /**
     * Only the attachment-type key is declared here; NeoForge's Keys names its other registries
     * too, and NeoForgeRegistries holds Registry objects for them rather than plain maps.
     */
    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {
        }
    }

    // Registries outside BuiltInRegistries (NeoForge's own, or keys a mod made up), as id -> value tables.
    private static final Map<ResourceLocation, Map<ResourceLocation, Object>> EXTRA = new LinkedHashMap<>();

    private NeoForgeRegistries() {
    }

    public static synchronized void registerExtra(ResourceKey<? extends Registry<?>> registry, ResourceLocation id, Object value) {
        Map<ResourceLocation, Object> table = EXTRA.computeIfAbsent(registry.location(), k -> new LinkedHashMap<>());
        if (table.containsKey(id)) throw new IllegalStateException("Duplicate entry " + id + " in registry " + registry.location());
        table.put(id, value);
    }

    @Nullable
    public static synchronized Object getExtra(ResourceKey<? extends Registry<?>> registry, ResourceLocation id) {
        Map<ResourceLocation, Object> table = EXTRA.get(registry.location());
        return table == null ? null : table.get(id);
    }

    @Nullable
    public static synchronized ResourceLocation getExtraKey(ResourceKey<? extends Registry<?>> registry, Object value) {
        Map<ResourceLocation, Object> table = EXTRA.get(registry.location());
        if (table == null) return null;
        for (Map.Entry<ResourceLocation, Object> e : table.entrySet()) {
            if (e.getValue() == value) return e.getKey();
        }
        return null;
    }

    public static synchronized Map<ResourceLocation, Object> extraEntries(ResourceKey<? extends Registry<?>> registry) {
        Map<ResourceLocation, Object> table = EXTRA.get(registry.location());
        return table == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(table));
    }

    @Nullable
    public static AttachmentType<?> attachmentType(ResourceLocation id) {
        return (AttachmentType<?>) getExtra(Keys.ATTACHMENT_TYPES, id);
    }
}

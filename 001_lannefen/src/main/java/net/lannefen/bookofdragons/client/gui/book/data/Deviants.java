package net.lannefen.bookofdragons.client.gui.book.data;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.lannefen.bookofdragons.entity.data.DragonType;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.lannefen.liberanimalium.genetics.GeneticsNBT;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/**
 * The variant surface of the book: portrait ids, the hover difference sentences, and the
 * inherited genetic appearance.
 */
public final class Deviants {

    /** Genetic appearance cache by variant ID — generation is deterministic, so do it once, not per frame. */
    private static final Map<ResourceLocation, CompoundTag> LOOKS = new HashMap<>();

    private Deviants() {}

    /** The display name: the variant's own translation key (falling back to the key itself), or its id path when it has none. */
    public static Component name(CreatureVariant variant) {
        String key = variant.name();
        return key.isEmpty()
                ? Component.literal(variant.id().getPath())
                : Component.translatableWithFallback(key, key);
    }

    /** A stable per-variant UUID, derived from the variant id. */
    public static UUID portraitId(CreatureVariant variant) {
        // The same id always gives the same name-based UUID across sessions; the "variant:" prefix
        // keeps it distinct from a UUID built from the bare id.
        return UUID.nameUUIDFromBytes(("variant:" + variant.id()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The hover sentences: which species the variant belongs to, then only what differs from that
     * species — size, weight class, melee attacks, and its own behaviour profile.
     */
    public static List<Component> differences(CreatureVariant variant, DragonType parent) {
        List<Component> out = new ArrayList<>();
        out.add(Component.translatable("book.bookofdragons.variant.of",
                Component.translatable(parent.getEntityType().getDescriptionId())));
        String dragonId = parent.getSerializedName();
        SpeciesGameplayProfile own = SpeciesGameplayRegistry.getProfile(dragonId);
        SpeciesGameplayProfile mine = VariantGameplay.of(variant, dragonId);
        // If either profile is missing, only the species line and possibly the behaviour line
        // appear.
        if (own != null && mine != null) {
            // Size as a percentage of the species' own scale.
            if (Math.abs(mine.scale() - own.scale()) > 0.001f) {
                out.add(Component.translatable("book.bookofdragons.variant.size",
                        Math.round(mine.scale() / own.scale() * 100f)));
            }
            // A variant with no weight class of its own adds no weight line.
            if (mine.weightClass() != null && mine.weightClass() != own.weightClass()) {
                out.add(Component.translatable("book.bookofdragons.label.weight_value",
                        Component.translatable("book.bookofdragons.weight." + mine.weightClass().name().toLowerCase(java.util.Locale.ROOT))));
            }
            if (!mine.melee().equals(own.melee())) {
                out.add(Component.translatable("book.bookofdragons.variant.own_attacks"));
            }
        }
        if (variant.profile() != null) {
            out.add(Component.translatable("book.bookofdragons.variant.own_mind"));
        }
        return out;
    }

    /**
     * The inherited appearance as saved genetics, drawn deterministically from the variant id;
     * {@code null} when the parent species has no genetics config. Cached.
     */
    public static CompoundTag look(CreatureVariant variant, DragonType parent) {
        // Keyed by variant id only, not by parent species. A null result (no genetics config) is
        // not cached, so that lookup repeats on every call.
        CompoundTag cached = LOOKS.get(variant.id());
        if (cached != null) return cached;
        String dragonId = parent.getSerializedName();
        SpeciesGeneticsConfig cfg = SpeciesGeneticsConfigRegistry.getConfig(dragonId);
        if (cfg == null) return null;
        // String.hashCode is fixed by the Java spec, so the seed, and with it the drawn genotype,
        // is the same for a variant on every run.
        GeneticsSpawner spawner = new GeneticsSpawner(RandomSource.create(variant.id().toString().hashCode()));
        GeneticsSpawner.SpawnResult result = spawner.generateWildGenotype(cfg, dragonId, null, variant.genetics());
        CompoundTag tag = GeneticsNBT.save(result.genotype, dragonId, result.paletteDraws);
        LOOKS.put(variant.id(), tag);
        return tag;
    }
}

package net.lannefen.liberanimalium.render.nametag;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.minecraft.util.RandomSource;

/**
 * Draws and memorises one look for every tag name.
 *
 * <p>The draw is a pure function of the species and the lowercased name, made
 * with a {@code GeneticsSpawner} seeded from that key, so the same name always
 * resolves to the same genotype. Memoising the draw keeps a name from
 * re-rolling on every lookup.
 */
public final class NametagLooks {

    /** (speciesId, lowercased name) -> one memoised body, or empty when that
     * species has no genetics config. */
    private static final Map<String, Optional<GeneticsSpawner.SpawnResult>> LOOKS = new ConcurrentHashMap<>();

    private NametagLooks() {}

    /**
     * The body a name resolves to within the given species, memoised.
     * {@code null} when the species has no genetics config registered.
     */
    @Nullable
    public static GeneticsSpawner.SpawnResult of(String speciesId, String name, GeneticsPreset preset) {
        // The NUL separator keeps species and name apart, so "ab"+"c" and "a"+"bc" make different
        // keys. Lowercasing with Locale.ROOT makes "Rex" and "REX" share one entry whatever the
        // default locale is.
        String key = speciesId + "\0" + name.toLowerCase(Locale.ROOT);
        // An empty result is memoised as well, so a species without config is not looked up again
        // until clear(). The preset only counts on the first draw for a key.
        return LOOKS.computeIfAbsent(key, k -> draw(speciesId, k, preset)).orElse(null);
    }

    /** Drops every memoised look. */
    public static void clear() {
        LOOKS.clear();
    }

    /**
     * The key is the full species-and-name string, which the seed is taken from.
     */
    private static Optional<GeneticsSpawner.SpawnResult> draw(String speciesId, String key, GeneticsPreset preset) {
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(speciesId);
        if (config == null) return Optional.empty();

        // Keyed on the whole (species, name) string rather than the name alone:
        // the same name on two species draws from two different seeds.
        GeneticsSpawner spawner = new GeneticsSpawner(RandomSource.create(key.hashCode()));
        return Optional.of(spawner.generateWildGenotype(config, speciesId, null, preset));
    }
}

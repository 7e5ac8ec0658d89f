package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.body.CompiledFiles;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.resources.ResourceLocation;

/**
 * Bridges the rigger model pipeline into the live render path: where the
 * compiled rig and model for a key live, and which body an entity wears.
 *
 * <h2>Swaps and looks</h2>
 *
 * A swap pins an entity to a rig key and a model key (and optionally a
 * texture); otherwise a bound look chooser may pick a pair per species,
 * and the same-named pair is the fallback.
 *
 * <h2>Per-frame cost</h2>
 *
 * Bodies are cached per rig/model pair; {@link #clear} drops the cache.
 */
public final class CompiledBodies {

    private CompiledBodies() {
    }

    /**
     * A loaded body: the keys it was built from, the compiled rig, the
     * model, and the drawn rig built from them.
     */
    public record Body(
            String rigKey,
            String modelKey,
            ModelAssets.Compiled compiled,
            Model model,
            Rig drawn
    ) {

        /**
         * The compiled rig.
         */
        public Rig rig() {
            // The compiled rig, which is not the drawn rig built from the model.
            return compiled.rig();
        }
    }

    /**
     * Entity to {@code {rigKey, modelKey}}: the swaps in force.
     */
    private static final Map<Integer, String[]> SWAPS = new ConcurrentHashMap<>();

    /**
     * Where a compiled rig file lives.
     *
     * @param key rig key
     */
    public static ResourceLocation rigFile(String key) {
        return SpeciesAssets.locate(CompiledFiles.rig(key));
    }

    /**
     * Where a compiled model file lives.
     *
     * @param key model key
     */
    public static ResourceLocation modelFile(String key) {
        return SpeciesAssets.locate(CompiledFiles.model(key));
    }

    /**
     * The body of a key: its rig plus the model of the same name.
     *
     * @param key the shared rig and model key
     * @return the loaded body, or {@code null} when that pair does not resolve
     */
    public static Body of(String key) {
        // Goes through load, so the result is cached per pair.
        return load(key, key);
    }

    /**
     * A chooser's answer: the rig and model keys to wear, plus an optional
     * body texture.
     */
    public record Look(String rigKey, String modelKey, ResourceLocation texture) {
    }

    /**
     * The appearance chooser per species key. Unbound, it answers
     * {@code null} and the same-named pair is worn.
     */
    private static volatile java.util.function.Function<String, Look> looks = key -> null;

    /**
     * Bind the appearance chooser for species keys.
     */
    public static void looks(java.util.function.Function<String, Look> chooser) {
        // The field is volatile so a chooser bound on one thread is seen by the render thread.
        looks = chooser;
    }

    /**
     * The body lookup for one animal: a swap pins the pair, a chosen look
     * answers when its pair resolves, and the same-named pair is the
     * fallback.
     *
     * @param entityId the rendered entity
     * @param key      its species key
     * @return the body to wear, or {@code null} when nothing resolves
     */
    public static Body of(int entityId, String key) {
        // A swap wins only while its pair resolves. Otherwise lookup falls through to the look,
        // then to the same-named pair.
        String[] swap = SWAPS.get(entityId);
        if (swap != null) {
            Body swapped = load(swap[0], swap[1]);
            if (swapped != null) {
                return swapped;
            }
        }
        // The chooser runs on every lookup; only the pair it names is cached.
        Look look = looks.apply(key);
        if (look != null) {
            Body chosen = load(look.rigKey(), look.modelKey());
            if (chosen != null) {
                return chosen;
            }
        }
        return of(key);
    }

    /**
     * The texture an animal wears under a swap or a look, or
     * {@code null} when the pair's own texture stands.
     *
     * @param entityId the rendered entity
     * @param key      its species key
     * @return the chosen texture, or {@code null}
     */
    public static ResourceLocation texture(int entityId, String key) {
        // A swap whose pair resolves decides the texture, even when it pinned none and the answer
        // is null; a look's texture is then ignored.
        ResourceLocation swapped = SWAP_TEXTURES.isEmpty() ? null : SWAP_TEXTURES.get(entityId);
        String[] swap = SWAPS.get(entityId);
        if (swap != null && load(swap[0], swap[1]) != null) {
            return swapped;
        }
        Look look = looks.apply(key);
        // A look's texture applies only when its pair resolves, matching the body that
        // of(entityId, key) would return.
        if (look != null && look.texture() != null && load(look.rigKey(), look.modelKey()) != null) {
            return look.texture();
        }
        return null;
    }

    /**
     * Loaded bodies keyed by {@code rigKey|modelKey}, {@code Optional.empty} for
     * the pairs resolved absent, so each pair resolves once.
     */
    private static final Map<String, Optional<Body>> BODIES = new ConcurrentHashMap<>();

    /**
     * The body of a rig and model pair, cached.
     *
     * @param rigKey   the rig to build against
     * @param modelKey the model to load
     * @return the body, or {@code null} when the rig or the model is absent
     */
    public static Body load(String rigKey, String modelKey) {
        // ConcurrentHashMap stores no null values, so an absent pair is cached as Optional.empty.
        // That way a missing pair is not retried on every frame.
        return BODIES.computeIfAbsent(rigKey + "|" + modelKey, k -> {
            ModelAssets.Compiled compiled = rig(rigKey);
            if (compiled == null) {
                return Optional.empty();
            }
            // The compiled model file when present, else the Bedrock fallback,
            // both bound to the same compiled rig.
            Model model = ModelAssets.model(modelFile(modelKey), compiled.rig());
            if (model == null) {
                model = BedrockBodies.model(modelKey, compiled.rig());
            }
            if (model == null) {
                return Optional.empty();
            }
            return Optional.of(new Body(rigKey, modelKey, compiled, model, ModelAssets.drawn(model, compiled.rig())));
        }).orElse(null);
    }

    /**
     * The compiled rig of a key: the compiled file when one exists, else
     * the Bedrock fallback.
     *
     * @param key the rig key
     * @return the compiled rig, or {@code null} when nothing resolves
     */
    public static ModelAssets.Compiled rig(String key) {
        // Not cached itself; load caches the body built on it.
        ModelAssets.Compiled compiled = ModelAssets.compiled(rigFile(key));
        return compiled != null ? compiled : BedrockBodies.rig(key);
    }

    /**
     * Drop the cached bodies and the Bedrock fallback's cache so the next
     * lookup rebuilds them.
     */
    public static void clear() {
        // Both caches drop together, so the next lookup rebuilds from files rather than mixing
        // stale fallbacks with fresh ones.
        BODIES.clear();
        BedrockBodies.clear();
    }

    /**
     * A named model loaded onto a body's rig, for worn accessories.
     *
     * @param body the body the accessory rides on
     * @param key  the accessory's model key
     * @return the model on the body's rig, or {@code null} when absent
     */
    public static Model worn(Body body, String key) {
        // Bypasses the BODIES cache; each call goes straight to ModelAssets.
        return ModelAssets.model(modelFile(key), body.rig());
    }

    /**
     * Pin an entity to the named rig and model. A named texture is pinned
     * with them; {@code null} clears any pinned texture, so the pair's own
     * texture stands.
     */
    public static void swap(int entityId, String rigKey, String modelKey, String texture) {
        // Replaces any earlier swap for the entity. Bodies stay cached per pair, so switching back
        // reuses the loaded body.
        SWAPS.put(entityId, new String[]{rigKey, modelKey});
        if (texture == null) {
            SWAP_TEXTURES.remove(entityId);
        } else {
            SWAP_TEXTURES.put(entityId, SpeciesAssets.locate(texture));
        }
    }

    /**
     * Drop a swap and its texture.
     *
     * @return true when a swap was in force
     */
    public static boolean unswap(int entityId) {
        SWAP_TEXTURES.remove(entityId);
        // The texture is removed even when no swap was in force.
        return SWAPS.remove(entityId) != null;
    }

    /**
     * Forget all session state for a removed entity (entity-id reuse must not
     * resurrect a swap or a texture pick).
     */
    public static void forget(int entityId) {
        // Same removal as unswap, without reporting whether a swap existed.
        SWAPS.remove(entityId);
        SWAP_TEXTURES.remove(entityId);
    }

    /**
     * Per-entity texture picks of the swaps.
     */
    private static final Map<Integer, ResourceLocation> SWAP_TEXTURES = new ConcurrentHashMap<>();
}

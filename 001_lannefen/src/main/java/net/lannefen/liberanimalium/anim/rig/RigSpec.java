package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.flow.DriveSpec;
import net.lannefen.liberanimalium.util.SpecReader;

/**
 * The parsed form of a mob's {@code rig_js} block: an ordered pass list ({@code "passes"}), the
 * named chains and prefixes, and the per-pass config objects, with the feature specs parsed
 * once from those configs.
 */
public final class RigSpec {

    /**
     * inherit() tests for this exact instance by identity, so a parsed rig that happens to hold
     * nothing is not skipped the way EMPTY is.
     */
    public static final RigSpec EMPTY = new RigSpec(List.of(), Map.of(), List.of(""), Map.of());

    private final List<String> passes;
    private final Map<String, List<String>> chains;
    /** Model prefixes under which this rig's chains apply; [""] means "this model only" (part/chain
     * names used verbatim). */
    private final List<String> prefixes;
    private final Map<String, JsonObject> passConfig;
    /**
     * Records whether the caller gave any prefixes before an empty list is replaced by [""].
     * inherit() uses it so a defaulted [""] does not hide the base's prefixes.
     */
    private final boolean declaresPrefixes;
    private final SizeSpec size;
    private final CarrySpec carry;
    private final SwimSpec swim;
    private final WingsSpec wings;
    private final DriveSpec drive;
    private final VfxSpec vfx;
    private final BonesSpec bones;
    private final EyesSpec eyes;
    private final AxialSpec axial;

    public RigSpec(List<String> passes, Map<String, List<String>> chains, List<String> prefixes,
                   Map<String, JsonObject> passConfig) {
        // This must read the argument before the prefixes line below swaps an empty list for [""].
        // Otherwise every rig would appear to declare prefixes.
        this.declaresPrefixes = !prefixes.isEmpty();
        this.passes = List.copyOf(passes);
        this.chains = Map.copyOf(chains);
        this.prefixes = prefixes.isEmpty() ? List.of("") : List.copyOf(prefixes);
        this.passConfig = Map.copyOf(passConfig);
        // the feature specs, parsed once from their pass configs
        this.size = SizeSpec.parse(passConfig.get("size"));
        this.carry = CarrySpec.parse(passConfig.get("carry"));
        this.swim = SwimSpec.parse(passConfig.get("swim"));
        this.wings = WingsSpec.parse(passConfig.get("wings"));
        this.drive = DriveSpec.parse(passConfig.get("drive"));
        this.vfx = VfxSpec.parse(passConfig.get("vfx"));
        this.bones = BonesSpec.parse(passConfig.get("bones"));
        this.eyes = EyesSpec.parse(passConfig.get("eyes"));
        this.axial = AxialSpec.parse(passConfig.get("axial"));
    }

    // accessors over the specs parsed by the constructor

    public VfxSpec vfx() { return vfx; }

    public BonesSpec bones() { return bones; }

    public EyesSpec eyes() { return eyes; }

    public AxialSpec axial() { return axial; }

    public CarrySpec carry() { return carry; }

    public SwimSpec swim() { return swim; }

    public DriveSpec drive() { return drive; }

    public WingsSpec wings() { return wings; }

    public SizeSpec size() { return size; }

    /**
     * Merges a rig onto the rig it inherits from (override wins): an override key — the passes
     * list, a chain, or a pass's config object — replaces the base's wholesale; everything not
     * overridden inherits. A null or EMPTY override yields the base; a null or EMPTY base yields
     * the override.
     */
    public static RigSpec inherit(RigSpec base, RigSpec override) {
        // Compared by identity, so only the shared EMPTY instance counts as "no override".
        if (override == null || override == EMPTY) return base;
        if (base == null || base == EMPTY) return override;
        // Keys are replaced whole. An override chain or pass config replaces the base entry and is
        // not merged field by field.
        Map<String, List<String>> chains = new LinkedHashMap<>(base.chains);
        chains.putAll(override.chains);
        Map<String, JsonObject> config = new LinkedHashMap<>(base.passConfig);
        config.putAll(override.passConfig);
        // An empty override pass list means "inherit". An override therefore cannot clear the
        // base's passes.
        return new RigSpec(override.passes.isEmpty() ? base.passes : override.passes,
                chains,
                override.declaresPrefixes ? override.prefixes : base.prefixes,
                config);
    }

    public List<String> passes() { return passes; }

    /**
     * A missing chain yields an empty list, never null.
     */
    public List<String> chain(String name) { return chains.getOrDefault(name, List.of()); }

    public Map<String, List<String>> chains() { return chains; }

    /** Returns a copy with the given prefixes and chains attached. The carried config map is
     * already unmodifiable, so it is shared rather than re-copied. */
    public RigSpec withBody(List<String> prefixes, Map<String, List<String>> chains) {
        // An empty prefixes list here becomes [""] with declaresPrefixes false, so a later
        // inherit() keeps the base's prefixes.
        return new RigSpec(passes, chains, prefixes, passConfig);
    }

    public List<String> prefixes() { return prefixes; }

    public JsonObject config(String pass) { return passConfig.get(pass); }

    /**
     * Prefixes and pass configs are ignored. A rig that carries only configs still counts as
     * empty.
     */
    public boolean isEmpty() { return passes.isEmpty() && chains.isEmpty(); }

    // ————————————————————————————— parsing —————————————————————————————

    /** Field keys of {@code rig_js} that are body data rather than pass configs. */
    public static final Set<String> BODY_KEYS = Set.of("chains", "prefixes", "parts", "tracked");

    /** Parses a {@code rig_js} block into its pass list plus the raw config objects of every other
     * object-valued key that is neither {@code passes} nor a body key. */
    public static RigSpec parse(JsonObject json) {
        if (json == null) return EMPTY;
        List<String> passes = SpecReader.strings(json, "passes");
        Map<String, JsonObject> config = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            // Body keys and the pass list are not configs. Body data is attached later through
            // withBody().
            if (BODY_KEYS.contains(key) || key.equals("passes")) continue;
            // Values that are not objects are dropped silently and are not reported.
            if (entry.getValue().isJsonObject()) config.put(key, entry.getValue().getAsJsonObject());
        }
        // Chains are left empty and prefixes undeclared here. They come from the body via
        // withBody().
        return new RigSpec(passes, Map.of(), List.of(), config);
    }
}

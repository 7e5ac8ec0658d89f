package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.util.SpecReader;

/**
 * A rig: an ordered list of passes plus the chains the passes act on and
 * each pass's own config. The runner executes whatever {@code passes}
 * names, in order.
 */
public final class RigSpec {
    /**
     * The prefix [""] matches what the constructor makes of an empty prefix list.
     */
    public static final RigSpec EMPTY = new RigSpec(List.of(), Map.of(), List.of(""), Map.of());

    private final List<String> passes;
    private final Map<String, List<String>> chains;
    private final List<String> prefixes;
    /** Whether prefixes were given explicitly; {@link #inherit} keeps the
     *  base's prefixes when they were not. */
    private final boolean declaresPrefixes;
    /** Pass name → the config object that pass reads. */
    private final Map<String, JsonObject> passConfig;
    /** Per-pass typed config, parsed once here. */
    private final CascadeSpec cascade;
    private final HeadTrackSpec headTrack;
    private final SizeSpec size;
    private final ChainSpec chain;
    private final WingsSpec wings;
    private final CarrySpec carry;
    private final SwimSpec swim;
    private final VfxSpec vfx;
    private final BonesSpec bones;
    private final EyesSpec eyes;

    public RigSpec(List<String> passes, Map<String, List<String>> chains, List<String> prefixes,
            Map<String, JsonObject> passConfig) {
        // Must be read from the raw argument, because the normalized list below is never empty.
        this.declaresPrefixes = !prefixes.isEmpty();
        this.passes = List.copyOf(passes);
        this.chains = Map.copyOf(chains);
        // For example, [] becomes [""], so chain bone "neck" is looked up as "neck".
        this.prefixes = prefixes.isEmpty() ? List.of("") : List.copyOf(prefixes);
        this.passConfig = Map.copyOf(passConfig);
        // Each typed parser gets null when its key is absent and supplies its own default. For
        // size that default is SizeSpec.DEFAULT.
        this.cascade = CascadeSpec.parse(passConfig.get("cascade"));
        this.headTrack = HeadTrackSpec.parse(passConfig.get("head_track"));
        this.size = SizeSpec.parse(passConfig.get("size"));
        this.chain = ChainSpec.parse(passConfig.get("chain"));
        this.wings = WingsSpec.parse(passConfig.get("wings"));
        this.carry = CarrySpec.parse(passConfig.get("carry"));
        this.swim = SwimSpec.parse(passConfig.get("swim"));
        this.vfx = VfxSpec.parse(passConfig.get("vfx"));
        this.bones = BonesSpec.parse(passConfig.get("bones"));
        this.eyes = EyesSpec.parse(passConfig.get("eyes"));
    }

    /** The {@code vfx} config, typed. */
    public VfxSpec vfx() {
        return vfx;
    }

    /** The {@code bones} config, typed. */
    public BonesSpec bones() {
        return bones;
    }

    /** The {@code eyes} config, typed. */
    public EyesSpec eyes() {
        return eyes;
    }

    public WingsSpec wings() {
        return wings;
    }

    /** The {@code carry} config, parsed once at construction. */
    public CarrySpec carry() {
        return carry;
    }

    /** The {@code swim} config, parsed once at construction. */
    public SwimSpec swim() {
        return swim;
    }

    /** Per-chain water settings from the {@code chain} config. */
    public Map<String, PointChain.Water> chainWater() {
        return chain.water();
    }

    public SizeSpec size() {
        return size;
    }

    /**
     * Chain-wise inheritance: chains and pass config merge with
     * {@code override} winning; passes and prefixes come from
     * {@code override} where present and from {@code base} otherwise.
     * A null or empty side yields the other.
     */
    public static RigSpec inherit(RigSpec base, RigSpec override) {
        // Identity test. An empty spec that is not EMPTY is still merged field by field.
        if (override == null || override == EMPTY) {
            return base;
        }
        if (base == null || base == EMPTY) {
            return override;
        }
        // A chain named in both specs takes the override's bone list whole; bone lists are not
        // merged.
        Map<String, List<String>> chains = new LinkedHashMap<>(base.chains);
        chains.putAll(override.chains);
        // Pass config merges by pass name. An override's object replaces the base's object whole,
        // not key by key.
        Map<String, JsonObject> config = new LinkedHashMap<>(base.passConfig);
        config.putAll(override.passConfig);
        return new RigSpec(
                override.passes.isEmpty() ? base.passes : override.passes,
                chains,
                override.declaresPrefixes ? override.prefixes : base.prefixes,
                config);
    }

    public CascadeSpec cascade() {
        return cascade;
    }

    public HeadTrackSpec headTrack() {
        return headTrack;
    }

    /** Per-chain physics params from the {@code chain} config. */
    public Map<String, PointChain.Params> physics() {
        return chain.physics();
    }

    public List<String> passes() {
        return passes;
    }

    public List<String> chain(String name) {
        // An unknown chain yields an empty list, never null.
        return chains.getOrDefault(name, List.of());
    }

    public Map<String, List<String>> chains() {
        return chains;
    }

    /** This rig re-pointed at an armature's own prefixes and chains. */
    public RigSpec withBody(List<String> armPrefixes, Map<String, List<String>> armChains) {
        // An empty armPrefixes again counts as undeclared, so a later inherit keeps its base's
        // prefixes.
        return new RigSpec(passes, armChains, armPrefixes, passConfig);
    }

    public List<String> prefixes() {
        return prefixes;
    }

    /** A pass's own config object, or {@code null} if absent. */
    public JsonObject config(String pass) {
        return passConfig.get(pass);
    }

    /** A rig with no passes and no chains rigs nothing. */
    public boolean isEmpty() {
        // A spec that holds only pass config still counts as empty.
        return passes.isEmpty() && chains.isEmpty();
    }

    /** Body description keys, never taken as pass config by {@link #parse}. */
    public static final Set<String> BODY_KEYS = Set.of("chains", "prefixes", "parts", "tracked");

    /** Parses a rig JSON object into passes and pass config, with no chains
     *  or prefixes. Every top-level object key other than {@code passes} and
     *  {@link #BODY_KEYS} is that pass's own config. */
    public static RigSpec parse(JsonObject json) {
        // Null maps to EMPTY, so inherit treats an absent rig as no override.
        if (json == null) {
            return EMPTY;
        }
        List<String> passes = SpecReader.strings(json, "passes");
        Map<String, JsonObject> config = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String key = e.getKey();
            if (BODY_KEYS.contains(key) || key.equals("passes")) {
                continue;
            }
            // Non-object values under other keys are dropped instead of being taken as config.
            if (e.getValue().isJsonObject()) {
                config.put(key, e.getValue().getAsJsonObject());
            }
        }
        // No chains or prefixes here. Those come from withBody or inherit.
        return new RigSpec(passes, Map.of(), List.of(), config);
    }
}

package net.lannefen.liberanimalium.body;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.util.SpecReader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

/**
 * A species' parts and bone chains, read out of its {@code "rig"} block in
 * {@code animation_bindings/<species>.json}. Immutable once built.
 */
public final class BodyPlan {
    /** Name of the muzzle part. */
    public static final String MUZZLE = "muzzle";

    /**
     * One empty prefix, not none, so loops over prefixes still run once, with bone names used as
     * written.
     */
    public static final BodyPlan EMPTY =
            new BodyPlan(List.of(""), Map.of(), List.of(), Map.of(), List.of());

    private final List<String> prefixes;
    private final Map<String, List<String>> chains;
    private final List<PartSpec> parts;
    private final Map<String, String> tracked;
    private final List<String> problems;
    private final List<String> slots;

    BodyPlan(List<String> prefixes,
            Map<String, List<String>> chains,
             List<PartSpec> parts,
             Map<String, String> tracked,
             List<String> problems) {
        // Example: no "prefixes" gives [""], so RestChain walks the chains once, unprefixed.
        this.prefixes = prefixes.isEmpty() ? List.of("") : List.copyOf(prefixes);
        this.chains = Map.copyOf(chains);
        this.parts = List.copyOf(parts);
        // slotsOf reads tracked values and trackedSlot reads tracked keys from this one map, so a
        // tracked bone's slot matches its place in reportSlots.
        this.tracked = Map.copyOf(tracked);
        this.problems = List.copyOf(problems);
        //Resolved once; the plan never changes
        this.slots = slotsOf(this.parts, this.tracked);
    }

    public List<String> prefixes() {
        return prefixes;
    }

    /** The bones the binding names for this chain; empty if it names none. */
    public List<String> chain(String name) {
        // Never null; an unnamed chain reads as empty.
        return chains.getOrDefault(name, List.of());
    }

    /** Every chain by name. */
    public Map<String, List<String>> chains() {
        return chains;
    }

    public List<PartSpec> parts() {
        return parts;
    }

    /** The parts flagged as head; empty if none are flagged. */
    public List<PartSpec> heads() {
        // A fresh list on each call, in parts order.
        List<PartSpec> heads = new ArrayList<>();
        for (PartSpec part : parts) {
            if (part.head()) {
                heads.add(part);
            }
        }
        return heads;
    }

    public Map<String, String> tracked() {
        return tracked;
    }

    /**
     * Every bone name on the plan, in the order {@link #slotOf} numbers them - the part's own bone
     * first, then its {@code toward} bone if it has one, then each tracked bone.
     */
    public List<String> reportSlots() {
        return slots;
    }

    /** One bone name per report slot, in the order {@link #slotOf} and {@link #trackedSlot} count. */
    private static List<String> slotsOf(List<PartSpec> parts, Map<String, String> tracked) {
        // Example: parts A (plain) and B (toward "b2"), plus tracked {eye: "eyeBone"}, give
        // [A.bone, B.bone, "b2", "eyeBone"]. Then slotOf(1) is 1 and trackedSlot("eye") is 3.
        List<String> out = new ArrayList<>();
        for (PartSpec part : parts) {
            out.add(part.bone());
            if (part.elongated()) {
                // elongated() guarantees toward is non-empty here.
                out.add(part.toward());
            }
        }
        out.addAll(tracked.values());
        return List.copyOf(out);
    }

    /**
     * The report slot a part's own bone lands in, summed from the parts before it - an
     * elongated part owns two slots.
     */
    public int slotOf(int partIndex) {
        // A partIndex equal to parts().size() gives the first tracked slot. A larger one throws
        // IndexOutOfBoundsException. A negative one gives 0.
        int slot = 0;
        for (int i = 0; i < partIndex; i++) {
            slot += parts.get(i).elongated() ? 2 : 1;
        }
        return slot;
    }

    /**
     * The report slot a tracked bone lands in - after every part slot - or -1 if the name is not
     * tracked.
     */
    public int trackedSlot(String tracker) {
        if (!tracked.containsKey(tracker)) {
            return -1;
        }
        // Every part slot comes first, so tracked slots start after them.
        int slot = 0;
        for (PartSpec part : parts) {
            slot += part.elongated() ? 2 : 1;
        }
        // Must walk the same map in the same order as slotsOf, or slot numbers and bone names fall
        // out of step.
        for (String name : tracked.keySet()) {
            if (name.equals(tracker)) {
                return slot;
            }
            slot++;
        }
        return -1;
    }

    /** Every problem found while parsing; bad entries are skipped. */
    public List<String> problems() {
        return problems;
    }

    public boolean isEmpty() {
        // Tracked bones are not counted; a plan with only tracked bones reads as empty.
        return parts.isEmpty() && chains.isEmpty();
    }

    /**
     * "chains", "parts" or "tracked" of the wrong JSON type are skipped without a problem; only
     * bad entries inside them are reported.
     */
    public static BodyPlan parse(@Nullable JsonObject plan) {
        if (plan == null) {
            return EMPTY;
        }
        var problems = new ArrayList<String>();
        var prefixes = SpecReader.strings(plan, "prefixes");

        var chains = new LinkedHashMap<String, List<String>>();
        if (plan.has("chains") && plan.get("chains").isJsonObject()) {
            for (var entry : plan.getAsJsonObject("chains").entrySet()) {
                if (!entry.getValue().isJsonArray()) {
                    problems.add("chain " + entry.getKey() + " is not a list of bones");
                    continue;
                }
                var bones = new ArrayList<String>();
                for (JsonElement bone : entry.getValue().getAsJsonArray()) {
                    // Non-primitive bones, JSON null among them, are dropped without a problem. A
                    // number is kept as its text, so 3 becomes "3".
                    if (bone.isJsonPrimitive()) {
                        bones.add(bone.getAsString());
                    }
                }
                chains.put(entry.getKey(), List.copyOf(bones));
            }
        }

        var parts = new ArrayList<PartSpec>();
        if (plan.has("parts") && plan.get("parts").isJsonArray()) {
            for (JsonElement element : plan.getAsJsonArray("parts")) {
                if (!element.isJsonObject()) {
                    problems.add("a parts entry is not an object");
                    continue;
                }
                // A rejected part has already recorded its problem; it is left out, so later parts
                // move up one index.
                PartSpec part = part(element.getAsJsonObject(), problems);
                if (part != null) {
                    parts.add(part);
                }
            }
        }

        var tracked = new LinkedHashMap<String, String>();
        if (plan.has("tracked") && plan.get("tracked").isJsonObject()) {
            for (var entry : plan.getAsJsonObject("tracked").entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    // Any primitive is taken as a name, so a number becomes its text.
                    tracked.put(entry.getKey(), entry.getValue().getAsString());
                } else {
                    problems.add("tracked " + entry.getKey() + " is not a bone name");
                }
            }
        }

        return new BodyPlan(prefixes, chains, parts, tracked, problems);
    }

    @Nullable
    private static PartSpec part(JsonObject spec, List<String> problems) {
        // A name or bone present but not a primitive makes GsonHelper throw out of parse, not
        // record a problem; BodyPlans catches it and falls back to EMPTY.
        var name = GsonHelper.getAsString(spec, "name", "");
        var bone = GsonHelper.getAsString(spec, "bone", "");
        if (name.isEmpty() || bone.isEmpty()) {
            problems.add("a part needs a name and a bone: " + spec);
            return null;
        }
        var toward = GsonHelper.getAsString(spec, "toward", "");
        var width = GsonHelper.getAsFloat(spec, "width", 0f);
        // Height defaults to width. Example: width 0.5 and no height gives 0.5 by 0.5, and with
        // neither both are 0.
        var height = GsonHelper.getAsFloat(spec, "height", width);
        var damage = GsonHelper.getAsFloat(spec, "damage", 1f);
        var head = GsonHelper.getAsBoolean(spec, "head", false);
        var stretch = GsonHelper.getAsFloat(spec, "stretch", BodyTuning.DEFAULT_STRETCH);
        var rest = Vec3.ZERO;
        if (spec.has("rest") && spec.get("rest").isJsonArray()) {
            JsonArray array = spec.getAsJsonArray("rest");
            // Exactly three entries are read as lateral, up, forward. Any other length is reported
            // and rest stays zero; a non-array rest is ignored silently.
            if (array.size() == 3) {
                rest = new Vec3(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsDouble());
            } else {
                problems.add("part " + name + " rest must be [lateral, up, forward]");
            }
        }
        var walkable = GsonHelper.getAsBoolean(spec, "walkable", false);
        var resist = new LinkedHashMap<ResourceLocation, Float>();
        if (spec.has("resist") && spec.get("resist").isJsonObject()) {
            for (var entry : spec.getAsJsonObject("resist").entrySet()) {
                //A resistance key is a tag - "#minecraft:is_fall" - read as an id with the sigil cut
                ResourceLocation tag = entry.getKey().startsWith("#")
                        ? ResourceLocation.tryParse(entry.getKey().substring(1))
                        : null;
                if (tag == null || !entry.getValue().isJsonPrimitive()) {
                    problems.add("part " + name + " resist " + entry.getKey()
                            + " needs a #damage_type tag and a number");
                    continue;
                }
                resist.put(tag, entry.getValue().getAsFloat());
            }
        }
        // An empty toward is stored as null, so the part is not elongated and owns one report
        // slot.
        return new PartSpec(name, bone, toward.isEmpty() ? null : toward, width, height, damage, head, stretch, rest, walkable, Map.copyOf(resist));
    }
}

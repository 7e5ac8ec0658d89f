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
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

/**
 * A species' {@code rig} block read into prefixes, chains, parts and tracked bones. An absent
 * {@code parts} array reads as no parts. Immutable.
 */
public final class BodyPlan {

    public static final String MUZZLE = "muzzle";

    /** No binding, no parts, no chains. */
    public static final BodyPlan EMPTY = new BodyPlan(List.of(""), Map.of(), List.of(), Map.of(), List.of());

    private final List<String> prefixes;
    private final Map<String, List<String>> chains;
    private final List<PartSpec> parts;
    private final Map<String, String> tracked;
    private final List<String> problems;
    /** The report slots, computed once at construction. */
    private final List<String> slots;

    BodyPlan(List<String> prefixes, Map<String, List<String>> chains, List<PartSpec> parts,
             Map<String, String> tracked, List<String> problems) {
        // An empty prefix list becomes a single empty prefix, so prefixes() never returns an empty
        // list.
        this.prefixes = prefixes.isEmpty() ? List.of("") : List.copyOf(prefixes);
        this.chains = Map.copyOf(chains);
        this.parts = List.copyOf(parts);
        this.tracked = Map.copyOf(tracked);
        this.problems = List.copyOf(problems);
        // Built from the copied fields, so slotsOf and trackedSlot walk the same tracked map and
        // agree on its order.
        this.slots = slotsOf(this.parts, this.tracked);
    }

    public List<String> prefixes() {
        return prefixes;
    }

    /** The bones of a named chain, or empty for one the binding does not have. */
    public List<String> chain(String name) {
        return chains.getOrDefault(name, List.of());
    }

    public Map<String, List<String>> chains() {
        return chains;
    }

    public List<PartSpec> parts() {
        return parts;
    }

    /** The parts marked as heads. */
    public List<PartSpec> heads() {
        List<PartSpec> out = new ArrayList<>();
        for (PartSpec part : parts) {
            if (part.head()) out.add(part);
        }
        return out;
    }

    /** Extra bones to report: the key is the slot name, the value the bone under it. */
    public Map<String, String> tracked() {
        return tracked;
    }

    /** Every slot the report carries, in order. Part slots first, in {@code parts} order; tracked after. */
    public List<String> reportSlots() {
        return slots;
    }

    /** The first report slot of the part at {@code partIndex}; elongated parts take two slots. */
    public int slotOf(int partIndex) {
        // Example: parts [plain, elongated, plain] give slotOf(2) = 1 + 2 = 3. An index past the
        // part count throws.
        int slot = 0;
        for (int i = 0; i < partIndex; i++) {
            slot += parts.get(i).elongated() ? 2 : 1;
        }
        return slot;
    }

    /** The report slot a tracked bone resolves to, -1 for one this plan does not carry. */
    public int trackedSlot(String tracker) {
        if (!tracked.containsKey(tracker)) return -1;
        // Skips every part slot first, matching the order slotsOf lays out.
        int slot = 0;
        for (PartSpec part : parts) {
            slot += part.elongated() ? 2 : 1;
        }
        for (String key : tracked.keySet()) {
            if (key.equals(tracker)) return slot;
            slot++;
        }
        return -1;
    }

    /** What was wrong with the rig block while parsing it. */
    public List<String> problems() {
        return problems;
    }

    public boolean isEmpty() {
        // A plan that carries only tracked bones or prefixes still counts as empty.
        return parts.isEmpty() && chains.isEmpty();
    }

    private static List<String> slotsOf(List<PartSpec> parts, Map<String, String> tracked) {
        List<String> out = new ArrayList<>();
        for (PartSpec part : parts) {
            out.add(part.bone());
            if (part.elongated()) out.add(part.toward());
        }
        out.addAll(tracked.values());
        return List.copyOf(out);
    }

    /** Parses the resolved {@code rig} block. Null means "says nothing". */
    public static BodyPlan parse(@Nullable JsonObject rig) {
        if (rig == null) return EMPTY;
        List<String> problems = new ArrayList<>();

        List<String> prefixes = SpecReader.strings(rig, "prefixes");

        Map<String, List<String>> chains = new LinkedHashMap<>();
        if (rig.has("chains") && rig.get("chains").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : rig.getAsJsonObject("chains").entrySet()) {
                // A chain that is not an array is reported and skipped. Non-primitive entries
                // inside a chain are dropped without a report.
                if (!entry.getValue().isJsonArray()) {
                    problems.add("chain " + entry.getKey() + " is not a list of bones");
                    continue;
                }
                List<String> bones = new ArrayList<>();
                for (JsonElement bone : entry.getValue().getAsJsonArray()) {
                    if (bone.isJsonPrimitive()) bones.add(bone.getAsString());
                }
                chains.put(entry.getKey(), List.copyOf(bones));
            }
        }

        List<PartSpec> parts = new ArrayList<>();
        if (rig.has("parts") && rig.get("parts").isJsonArray()) {
            for (JsonElement element : rig.getAsJsonArray("parts")) {
                if (!element.isJsonObject()) {
                    problems.add("a parts entry is not an object");
                    continue;
                }
                PartSpec part = part(element.getAsJsonObject(), problems);
                // part() returns null only after recording the reason in problems.
                if (part != null) parts.add(part);
            }
        }

        Map<String, String> tracked = new LinkedHashMap<>();
        if (rig.has("tracked") && rig.get("tracked").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : rig.getAsJsonObject("tracked").entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    tracked.put(entry.getKey(), entry.getValue().getAsString());
                } else {
                    problems.add("tracked " + entry.getKey() + " is not a bone name");
                }
            }
        }

        return new BodyPlan(prefixes, chains, parts, tracked, problems);
    }

    @Nullable
    private static PartSpec part(JsonObject json, List<String> problems) {
        String name = GsonHelper.getAsString(json, "name", "");
        String bone = GsonHelper.getAsString(json, "bone", "");
        if (name.isEmpty() || bone.isEmpty()) {
            problems.add("a part needs a name and a bone: " + json);
            return null;
        }
        String toward = GsonHelper.getAsString(json, "toward", "");
        float width = GsonHelper.getAsFloat(json, "width", 0.0F);
        // Height defaults to the width, so {"width": 2} gives a 2 by 2 part.
        float height = GsonHelper.getAsFloat(json, "height", width);
        float damage = GsonHelper.getAsFloat(json, "damage", 1.0F);
        boolean head = GsonHelper.getAsBoolean(json, "head", false);
        float stretch = GsonHelper.getAsFloat(json, "stretch", BodyTuning.DEFAULT_STRETCH);

        Vec3 rest = Vec3.ZERO;
        if (json.has("rest") && json.get("rest").isJsonArray()) {
            JsonArray v = json.getAsJsonArray("rest");
            // A rest of the wrong length stays ZERO and is reported. A non-numeric element throws
            // instead, and BodyPlans.load turns that into EMPTY.
            if (v.size() == 3) {
                rest = new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
            } else {
                problems.add("part " + name + " rest must be [lateral, up, forward]");
            }
        }

        boolean walkable = GsonHelper.getAsBoolean(json, "walkable", false);
        // An empty toward is stored as null; elongated() treats null and empty alike.
        return new PartSpec(name, bone, toward.isEmpty() ? null : toward,
                width, height, damage, head, stretch, rest, walkable);
    }
}

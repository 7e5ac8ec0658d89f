/*
 * Turns one species' cascade JSON into an immutable spec of spine groups and limbs, with a null
 * object giving EMPTY. Each group keeps its lead flag, ordered bone chain, explicit per-bone rows
 * and an optional linear curve, and rowFor resolves a bone's tuning from them in that order. Limbs
 * are kept as name-to-Limb entries in the order the JSON object lists them.
 */
package net.lannefen.liberanimalium.anim.rig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed cascade topology of one species spec: the spine groups and the limbs. A group derives its
 * per-bone strength/decay/bend over the chain (base→tip) from an optional curve; optional
 * {@code rows} pin individual bones to explicit values.
 */
public final class CascadeSpec {
    public static final CascadeSpec EMPTY = new CascadeSpec(List.of(), List.of());

    /** One bone's tuning. Bend limit in radians. */
    public record Row(double strength, double decay, double maxBend) {
    }

    /** Linear per-bone progression over a group's chain (index 0 = base → last = tip). */
    public record Curve(
            double strengthBase, double strengthTip,
            double decayBase, double decayTip,
            double bendBase, double bendTip) {
        public Row at(final int index, final int chainLength) {
            // Position along the chain from 0 at the base to 1 at the tip, e.g. index 2 of 5 bones
            // gives 0.5; a chain of one bone uses 0 so the divisor is never zero.
            final double t = chainLength <= 1 ? 0.0 : (double) index / (double) (chainLength - 1);
            return new Row(
                    lerp(strengthBase, strengthTip, t),
                    lerp(decayBase, decayTip, t),
                    lerp(bendBase, bendTip, t));
        }

        /**
         * Straight interpolation, e.g. root 1.0, end 0.2 and t 0.5 give 0.6.
         */
        private static double lerp(final double root, final double end, final double t) {
            return root + (end - root) * t;
        }
    }

    /**
     * One spine chain. Rows resolve {@link #rows} first, then the group's {@link #curve}.
     */
    public record Group(boolean lead, List<String> bones, Map<String, Row> rows, Curve curve) {
        public Row rowFor(final String bone) {
            // A pinned row wins even for a bone not listed in the group's chain.
            final Row explicit = this.rows.get(bone);
            if (explicit != null) {
                return explicit;
            }
            // Without a curve, only pinned bones have tuning; every other bone gets null, which
            // callers must handle.
            if (this.curve == null) {
                return null;
            }
            // indexOf takes the first occurrence if a name repeats; a bone outside the chain gets
            // null rather than an extrapolated row.
            final int index = this.bones.indexOf(bone);
            return index < 0 ? null : this.curve.at(index, this.bones.size());
        }
    }

    /** A limb's side and its tuning. */
    public record Limb(boolean left, double strength, double decay, double maxBend) {
    }

    private final List<Group> groups;
    private final List<Map.Entry<String, Limb>> limbs;

    public CascadeSpec(final List<Group> groups, final List<Map.Entry<String, Limb>> limbs) {
        // List.copyOf makes both lists unmodifiable and throws on null elements, so the spec
        // cannot change after construction.
        this.groups = List.copyOf(groups);
        this.limbs = List.copyOf(limbs);
    }

    public List<Group> groups() {
        return this.groups;
    }

    public List<Map.Entry<String, Limb>> limbs() {
        return this.limbs;
    }

    public boolean isEmpty() {
        return this.groups.isEmpty() && this.limbs.isEmpty();
    }

    /**
     * Groups: {@code groups = [{lead, bones = ["b1", …], strength = [base, tip], decay = [base, tip],
     * max_bend = [base, tip], rows = {bone = [strength, decay, maxBend]}}]}.
     * Limbs: {@code limbs = {name = ["left" | other side, strength, decay, maxBend], …}}.
     * Malformed groups, rows and limbs are skipped.
     */
    public static CascadeSpec parse(final JsonObject json) {
        if (json == null) {
            return EMPTY;
        }
        final List<Group> groups = new ArrayList<>();
        // An absent or non-array groups key simply yields no groups.
        if (json.has("groups") && json.get("groups").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("groups")) {
                if (!element.isJsonObject()) {
                    continue;
                }
                final JsonObject group = element.getAsJsonObject();
                // lead is false unless the key is present as a primitive that reads as true.
                final boolean lead = group.has("lead")
                        && group.get("lead").isJsonPrimitive()
                        && group.get("lead").getAsBoolean();
                final List<String> bones = new ArrayList<>();
                if (group.has("bones") && group.get("bones").isJsonArray()) {
                    for (JsonElement bone : group.getAsJsonArray("bones")) {
                        // Only primitive entries become bone names, so numbers are kept as their
                        // string form and objects or arrays are dropped.
                        if (bone.isJsonPrimitive()) {
                            bones.add(bone.getAsString());
                        }
                    }
                }
                // The insertion order kept here does not survive Map.copyOf below; lookups are by
                // name only.
                final Map<String, Row> rows = new LinkedHashMap<>();
                if (group.has("rows") && group.get("rows").isJsonObject()) {
                    final JsonObject rowTable = group.getAsJsonObject("rows");
                    for (Map.Entry<String, JsonElement> e : rowTable.entrySet()) {
                        final double[] t = triple(e.getValue());
                        if (t != null) {
                            rows.put(e.getKey(), new Row(t[0], t[1], t[2]));
                        }
                    }
                }
                // A group is added even with no bones, no rows and no curve, in which case rowFor
                // returns null for every bone.
                groups.add(new Group(lead, List.copyOf(bones), Map.copyOf(rows), curve(group)));
            }
        }
        final List<Map.Entry<String, Limb>> limbs = new ArrayList<>();
        if (json.has("limbs") && json.get("limbs").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("limbs").entrySet()) {
                if (!e.getValue().isJsonArray()) {
                    continue;
                }
                final JsonArray a = e.getValue().getAsJsonArray();
                // Entries with fewer than four elements are skipped; extra elements beyond the
                // fourth are ignored.
                if (a.size() < 4) {
                    continue;
                }
                // Any side text other than "left", in any letter case, marks the limb as
                // right-side.
                final boolean left = "left".equalsIgnoreCase(a.get(0).getAsString());
                final double strength = a.get(1).getAsDouble();
                final double decay = a.get(2).getAsDouble();
                final double maxBend = a.get(3).getAsDouble();
                limbs.add(Map.entry(e.getKey(), new Limb(left, strength, decay, maxBend)));
            }
        }
        return new CascadeSpec(groups, limbs);
    }

    /** A derived curve needs the full [base,tip] pair on all three quantities, or it is absent. */
    private static Curve curve(final JsonObject group) {
        final double[] strength = pair(group, "strength");
        final double[] decay = pair(group, "decay");
        final double[] maxBend = pair(group, "max_bend");
        // All three pairs must parse, e.g. strength and decay present but max_bend missing leaves
        // the group with no curve.
        if (strength == null || decay == null || maxBend == null) {
            return null;
        }
        return new Curve(strength[0], strength[1], decay[0], decay[1], maxBend[0], maxBend[1]);
    }

    private static double[] pair(final JsonObject group, final String key) {
        if (!group.has(key) || !group.get(key).isJsonArray()) {
            return null;
        }
        final JsonArray a = group.getAsJsonArray(key);
        // Only the first two elements are read as base and tip; longer arrays are accepted.
        if (a.size() < 2) {
            return null;
        }
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble()};
    }

    private static double[] triple(final JsonElement element) {
        if (!element.isJsonArray()) {
            return null;
        }
        final JsonArray a = element.getAsJsonArray();
        // Rows need at least strength, decay and bend in that order; anything shorter drops the
        // row.
        if (a.size() < 3) {
            return null;
        }
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }
}

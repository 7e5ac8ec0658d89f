/*
 * Resolves a creature's axial spring setup from the authored spec and the skeleton into an
 * AxialBody. resolve works in a fixed order: first the look-direction drive rows and their
 * prefixed bone refs, then the crab-pose table, then up to two single-bone trunk chains at the
 * spine ends, then one branch per authored chain and prefix found in the skeleton. Every bone
 * these steps hand to the stage goes into one insertion-ordered map, which becomes the memo set.
 * params and water turn a section's per-bone rows into per-joint arrays and fill unauthored values
 * with defaults.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.axial.Drives;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Vector3f;

public final class AxialBranches
{
    /**
     * Cap on a joint's world cone after it is scaled by the authored world reach; see params.
     */
    private static final double WORLD_CONE_MAX = 150.0;

    private AxialBranches() {}

    public static void resolve(AxialBody st, Skeleton skeleton, AxialSpec axial, Function<String, List<String>> chains, List<String> prefixes, List<String> drivePrefixes, Function<Bone, Vector3f> farEnd, Supplier<AxialHost.Blocks> blocks)
    {
        // Bones this stage writes, in first-write order; they become the memo set.
        LinkedHashMap<String, Bone> written = new LinkedHashMap<>();
        // Section each chain bone belongs to; head bones join a head-led section.
        Map<String, String> sectionOf = new HashMap<>();
        // If a bone is listed by more than one section, or several head-led sections all claim the
        // head bones, the section put last wins.
        for (var sec : axial.chains().entrySet())
        {
            chains.apply(sec.getKey()).forEach(bone -> sectionOf.put(bone, sec.getKey()));
            if (headLed(sec.getValue()))
                chains.apply("head").forEach(bone -> sectionOf.put(bone, sec.getKey()));
        }
        // Drive rows and, in parallel, their bones, sections and easing flags.
        List<Drives.Row> rows = new java.util.ArrayList<>();
        List<String> bones = new java.util.ArrayList<>();
        List<String> sections = new java.util.ArrayList<>();
        List<Boolean> eased = new java.util.ArrayList<>();
        for (var grp : axial.drives())
            for (String bone : grp.bones())
            {
                AxialSpec.DriveRow row = grp.rowFor(bone);
                // Bones that get no row are skipped, which keeps the parallel lists below
                // index-aligned with the rows.
                if (row == null) continue;
                rows.add(new Drives.Row(row.strength(), row.decay(), row.max(), grp.lead()));
                bones.add(bone);
                String section = sectionOf.getOrDefault(bone, "spine");
                sections.add(section);
                // Easing is on only for sections that author drive gains; AxialDrive then moves
                // such a gain 35% of the way toward its target each tick.
                eased.add(axial.section(section).drive() != null);
            }
        st.drives = new Drives(rows.toArray(new Drives.Row[0]));
        st.driveBones = bones.toArray(new String[0]);
        st.driveSection = sections.toArray(new String[0]);
        st.drivenTick = Integer.MIN_VALUE;
        st.gainBefore = new double[bones.size()];
        st.gainNow = new double[bones.size()];
        st.driveEased = new boolean[eased.size()];
        for (int i = 0; i < eased.size(); i++)
            st.driveEased[i] = eased.get(i);
        List<Bone> refs = new java.util.ArrayList<>();
        List<Integer> refRows = new java.util.ArrayList<>();
        // A drive bone is looked up under every drive prefix, so several prefixed bones can read
        // one drive row. Drive refs enter the written map first and so lead the memo order.
        for (String prefix : drivePrefixes)
            for (int i = 0; i < bones.size(); i++)
            {
                Bone at = skeleton.getBoneOrNull(prefix + bones.get(i));
                if (at != null)
                {
                    refs.add(at);
                    refRows.add(i);
                    written.put(at.getName(), at);
                }
            }
        st.driveRefs = refs.toArray(new Bone[0]);
        st.driveRow = refRows.stream().mapToInt(Integer::intValue).toArray();
        // Runs before any chain is built, so crab bones come before trunk and chain bones in the
        // memo order.
        crab(st, skeleton, chains, prefixes, written);
        List<AxialBranch> out = new java.util.ArrayList<>();

        // Trunk chains: single-bone chains at the front and back ends of the spine.
        List<String> spine = chains.apply("spine");
        AxialSpec.Section trunk = axial.section("spine");
        // The trunk spine bones are looked up by their bare names, with no prefix.
        if (!spine.isEmpty() && (trunk.stiffness() != null || trunk.bend() != null || trunk.cone() != null))
        {
            trunk(out, written, skeleton, trunk, spine.get(0), "front", farEnd, blocks);
            if (spine.size() > 1)
                trunk(out, written, skeleton, trunk, spine.get(spine.size() - 1), "back", farEnd, blocks);
        }

        // One branch per authored chain and prefix; head-led chains also take the head bones.
        for (var cst : axial.chains().entrySet())
        {
            String name = cst.getKey();
            boolean headLed = headLed(cst.getValue());
            List<String> names = new java.util.ArrayList<>(chains.apply(name));
            if (headLed) names.addAll(chains.apply("head"));
            // A head-led chain needs at least two bones.
            if (names.isEmpty() || names.size() < 2 && headLed) continue;
            for (String prefix : prefixes)
            {
                var present = new java.util.ArrayList<String>(names.size());
                var bs = new java.util.ArrayList<Bone>(names.size());
                for (String bone : names)
                {
                    // Missing bones are dropped rather than failing the chain, so a prefixed
                    // branch can hold a subset of the names, with gaps.
                    Bone at = skeleton.getBoneOrNull(prefix + bone);
                    if (at == null) continue;
                    present.add(bone);
                    bs.add(at);
                }
                // A head-led chain must have at least two bones present, through its last bone.
                if (bs.isEmpty() || headLed && (bs.size() < 2 || !present.get(present.size() - 1).equals(names.get(names.size() - 1))))
                    continue;
                var cbs = bs.toArray(new Bone[0]);
                // A single-bone chain needs a far end to swing.
                Vector3f reach = cbs.length == 1 ? farEnd.apply(cbs[0]) : null;
                if (cbs.length == 1 && reach == null)
                    continue;
                // Ancestors are walked top-down from the last chain bone, and ancestorIndex finds
                // each chain bone in that list.
                var anc = BoneFk.ancestorsTopDown(cbs[cbs.length - 1], skeleton);
                // The blocks supplier is called once per branch, and the names stored are the
                // present ones, not the authored list.
                AxialBranch br = new AxialBranch(prefix + name, false, java.util.List.copyOf(present), cbs, anc, AxialGeometry.ancestorIndex(anc, cbs), blocks.get());
                br.tipRest = reach;
                br.params = params(cst.getValue(), cbs.length);
                br.radiusAuthored = cst.getValue().radius() != null;
                br.water = water(cst.getValue(), cbs.length);
                double[] air = cst.getValue().air();
                // Air settings are taken only when exactly two values are authored; otherwise the
                // branch has none.
                br.air = air != null && air.length == 2 ? new AxialChain.Air(air[0], air[1]) : null;
                if (cst.getValue().lift() != null)
                    br.liftSpec = cst.getValue().lift();
                // Chain bones join the memo set unless already there.
                for (Bone b : cbs)
                    written.putIfAbsent(b.getName(), b);
                out.add(br);
            }
        }
        st.branches = out.toArray(new AxialBranch[0]);
        st.memoBones = written.values().toArray(new Bone[0]);
        st.memo = new float[st.memoBones.length][];
        // Each memo slot starts as three NaN entries followed by three zeros.
        for (int i = 0; i < st.memo.length; i++)
            st.memo[i] = new float[] { Float.NaN, Float.NaN, Float.NaN, 0, 0, 0 };
    }

    /**
     * Resolves the crab-pose table: each spine, neck, head and tail bone gets its drawn weights minus
     * those of its nearest drawn ancestor; bones whose share is zero are left out.
     */
    private static void crab(AxialBody st, Skeleton skeleton, Function<String, List<String>> chains, List<String> prefixes, Map<String, Bone> written)
    {
        List<String> spine = chains.apply("spine");
        List<String> neck = chains.apply("neck");
        List<String> tail = chains.apply("tail");
        // Maps unprefixed bone names to their three weights; for example, a four-bone tail gets
        // third weights of 0.25, 0.5, 0.75 and 1.
        Map<String, double[]> line = new HashMap<>();
        boolean bows = spine.size() > 1;
        // The lists are written in the order spine, neck, head, tail, so a bone named in two lists
        // keeps the later list's weights.
        for (int i = 0; i < spine.size(); i++)
            line.put(spine.get(i), new double[] { 1, bows ? 2 * i / (spine.size() - 1.0) - 1 : 0, 0 });
        for (int k = 0; k < neck.size(); k++)
        {
            // For two neck bones the ramp is 2/3 and then 1/3, and when the spine bows the second
            // weight is its negative.
            double ramp = (neck.size() - k) / (neck.size() + 1.0);
            line.put(neck.get(k), new double[] { ramp, bows ? -ramp : 0, 0 });
        }
        // The head draws nothing.
        for (String bone : chains.apply("head"))
            line.put(bone, new double[] { 0, 0, 0 });
        // The tail's last weight ramps up toward the tip.
        for (int k = 0; k < tail.size(); k++)
            line.put(tail.get(k), new double[] { 1, bows ? 1 : 0, (k + 1.0) / tail.size() });
        // The first match per bone name across the prefixes.
        Map<String, double[]> drawn = new HashMap<>();
        List<Bone> found = new java.util.ArrayList<>();
        // With no spine bones the table stays empty, whatever the neck, head and tail lists hold.
        if (!spine.isEmpty())
            for (String prefix : prefixes)
                for (var e : line.entrySet())
                {
                    Bone bone = skeleton.getBoneOrNull(prefix + e.getKey());
                    // drawn is keyed by the resolved bone name, so a bone reached through two
                    // prefixes keeps only its first weights.
                    if (bone != null && !drawn.containsKey(bone.getName()))
                    {
                        drawn.put(bone.getName(), e.getValue());
                        found.add(bone);
                    }
                }
        List<Bone> bones = new ArrayList<>();
        List<double[]> shares = new ArrayList<>();
        for (Bone bone : found)
        {
            double[] above = { 0, 0, 0 };
            // If no ancestor has weights, the share equals the bone's own weights.
            for (Bone p = bone.getParent(); p != null; p = p.getParent())
            {
                double[] at = drawn.get(p.getName());
                if (at != null)
                {
                    above = at;
                    break;
                }
            }
            double[] own = drawn.get(bone.getName());
            // Adding the share to the nearest drawn ancestor's weights gives back the bone's own
            // weights; for example, a middle spine bone [1, 0, 0] under a root spine bone [1, -1,
            // 0] gets [0, 1, 0].
            double[] share = { own[0] - above[0], own[1] - above[1], own[2] - above[2] };
            // A spine bone under another spine bone when the spine doesn't bow draws the same as
            // its parent, so its share is zero and it is dropped.
            if (Math.abs(share[0]) + Math.abs(share[1]) + Math.abs(share[2]) < 1e-6)
                continue;
            bones.add(bone);
            shares.add(share);
            written.putIfAbsent(bone.getName(), bone);
        }
        st.crabBones = bones.toArray(new Bone[0]);
        st.crabShare = shares.toArray(new double[0][]);
    }

    /**
     * Builds a single-bone trunk chain on {@code boneName}, keyed by the spine end it sits at.
     */
    private static void trunk(List<AxialBranch> out, Map<String, Bone> written, Skeleton skeleton, AxialSpec.Section s, String boneName, String end, java.util.function.Function<Bone, Vector3f> farEnd, Supplier<AxialHost.Blocks> blocks)
    {
        Bone bone = skeleton.getBoneOrNull(boneName);
        // Without this bone, no chain is built for this spine end.
        if (bone == null) return;
        // The trunk chain needs a far end to swing.
        Vector3f reach = farEnd.apply(bone);
        if (reach == null)
            return;
        var cbs = new Bone[] { bone };
        var anc = BoneFk.ancestorsTopDown(bone, skeleton);
        AxialBranch st = new AxialBranch("spine_" + end, true, List.of(boneName), cbs, anc, AxialGeometry.ancestorIndex(anc, cbs), blocks.get());
        st.tipRest = reach;
        // Each value reads row 0 of a one-bone table and falls back to the last argument; with
        // only stiffness authored, bend is 15 and cone is 30.
        double stiffness = AxialSpec.Section.row(s.stiffness(), 0, 1, 1.0);
        double bend = AxialSpec.Section.row(s.bend(), 0, 1, 15.0);
        double cone = AxialSpec.Section.row(s.cone(), 0, 1, 2.0 * bend);
        double radius = AxialSpec.Section.row(s.radius(), 0, 1, 0.4);
        // Each two-entry array repeats one value for the two joints of a one-bone chain. The
        // asleep stiffness is 1.0, where params defaults to 0.2. Flow, tip and weight are 0,
        // head-led is off, and there is no world cone.
        st.params = new AxialChain.Params(s.damping() == null ? 0.25 : s.damping(), new double[] { stiffness, stiffness }, new double[] { bend, bend }, new double[] { cone, cone }, new double[] { radius, radius }, 1.0, s.friction() == null ? 0.9 : s.friction(),
            0, 0, 0, false, 0, null, new double[] { AxialSpec.Section.row(s.twistStiffness(), 0, 1, 1.0) }, new double[] { AxialSpec.Section.row(s.twist(), 0, 1, 10.0) });
        // Built from the empty section, so water settings authored on the spine don't reach trunk
        // chains.
        st.water = water(AxialSpec.Section.EMPTY, 1);
        written.putIfAbsent(boneName, bone);
        out.add(st);
    }

    /**
     * Whether the section is marked head-led; unset counts as {@code false}.
     */
    static boolean headLed(AxialSpec.Section s) { return s.headLed() != null && s.headLed(); }

    /**
     * Per-joint chain parameters for a section over {@code bones} bones, taken from the authored rows
     * or the defaults.
     */
    static AxialChain.Params params(AxialSpec.Section s, int bones)
    {
        int total = bones + 1;
        double[] stiffness = new double[total], bend = new double[total], cone = new double[total], radius = new double[total];
        // Twist arrays exist only if either twist value is authored; then they default to 1.0 and
        // 180.
        boolean twists = s.twistStiffness() != null || s.twist() != null;
        double[] twistK = twists ? new double[total] : null;
        double[] twist = twists ? new double[total] : null;
        double[] worldCone = s.worldReach() != null ? new double[total] : null;
        for (int j = 0; j < total; j++)
        {
            // Joint j reads the row of bone j - 1, clamped into range; for three bones, joints 0
            // to 3 read bones 0, 0, 1 and 2.
            int bone = Math.max(0, Math.min(j - 1, bones - 1));
            stiffness[j] = AxialSpec.Section.row(s.stiffness() == null ? AxialSpec.STIFFNESS : s.stiffness(), bone, bones, 0);
            bend[j] = AxialSpec.Section.row(s.bend() == null ? AxialSpec.BEND : s.bend(), bone, bones, 0);
            cone[j] = Math.max(bend[j], s.cone() == null ? 2.0 * bend[j] : AxialSpec.Section.row(s.cone(), bone, bones, 0));
            // Radius reads bone j clamped to the last bone instead; for three bones, joints 0 to 3
            // read bones 0, 1, 2 and 2.
            radius[j] = AxialSpec.Section.row(s.radius() == null ? AxialSpec.RADIUS : s.radius(), Math.min(j, bones - 1), bones, 0);
            if (twists)
            {
                twistK[j] = AxialSpec.Section.row(s.twistStiffness(), bone, bones, 1.0);
                twist[j] = AxialSpec.Section.row(s.twist(), bone, bones, 180.0);
            }
            if (worldCone != null)
                worldCone[j] = Math.min(WORLD_CONE_MAX,
                    cone[j] * AxialSpec.Section.row(s.worldReach(), bone, bones, 1));
        }
        double[] flow = s.flow() == null ? AxialSpec.FLOW : s.flow();
        return new AxialChain.Params(s.damping() == null ? 0.25 : s.damping(), stiffness, bend, cone, radius, s.asleepStiffness() == null ? 0.2 : s.asleepStiffness(), s.friction() == null ? 0.9 : s.friction(),
            flow[0], flow.length > 1 ? flow[1] : 0, s.tip() == null ? 0 : s.tip(), headLed(s), s.weight() == null ? 1 : s.weight(), worldCone, twistK, twist);
    }

    /**
     * Water parameters for a chain of {@code bones} bones.
     */
    static AxialChain.Water water(AxialSpec.Section s, int bones)
    {
        double[] follow = new double[bones + 1];
        for (int j = 0; j <= bones; j++)
            follow[j] = AxialSpec.Section.row(s.waterFollow(), Math.max(0, Math.min(j - 1, bones - 1)), bones,
                1.0);
        double[] drag = s.waterDrag() == null ? AxialSpec.WATER_DRAG : s.waterDrag();
        // A drag row with one entry supplies both drag values.
        return new AxialChain.Water(s.buoyancy() == null ? 1.05 : s.buoyancy(), drag[0], drag.length > 1 ? drag[1] : drag[0], follow);
    }
}

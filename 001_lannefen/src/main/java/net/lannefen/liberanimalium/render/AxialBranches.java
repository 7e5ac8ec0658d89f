package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.axial.Drives;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.body.BodyPlan;

import org.joml.Vector3f;

/** Builds an {@link AxialBody}'s inertial drive rows, its physics branches ({@link AxialChain}s
 *  on the skeleton) and the rest-rotation memo over every bone they write. */
final class AxialBranches {
    /**
     * Upper limit, in degrees like the cone rows, on any per-point world cone that params derives.
     */
    private static final double WORLD_CONE_MAX = 150.0;

    private AxialBranches() {}

    /** Resolves the drive rows and physics branches for {@code st} on {@code skeleton}. Chain
     *  bones come from the plan when there is one, else from the spec. */
    static void resolve(AxialBody st, net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton,
                                net.lannefen.liberanimalium.anim.rig.RigSpec spec, BodyPlan plan) {
        st.skeleton = skeleton;
        st.spec = spec;
        st.plan = plan;
        // Keyed by bone name in insertion order, which fixes the order of the memo rows. Drive
        // refs overwrite an existing entry; branch bones only fill gaps.
        java.util.LinkedHashMap<String, Bone> written = new java.util.LinkedHashMap<>();
        AxialSpec axial = spec.axial();
        java.util.List<String> prefixes = plan == null ? spec.prefixes() : plan.prefixes();
        // Each bone's owning section; a bone in several chains takes the last section listed.
        // Head-led sections also own the head chain.
        java.util.Map<String, String> sectionOf = new java.util.HashMap<>();
        for (java.util.Map.Entry<String, AxialSpec.Section> physics : axial.chains().entrySet()) {
            for (String bone : chain(spec, plan, physics.getKey())) sectionOf.put(bone, physics.getKey());
            if (headLed(physics.getValue())) {
                for (String bone : chain(spec, plan, "head"))
                    sectionOf.put(bone, physics.getKey());
            }
        }
        // One flat set of drive rows across every group, index-parallel with their bone names,
        // owning sections and easing flags.
        java.util.List<Drives.Row> rows = new java.util.ArrayList<>();
        java.util.List<String> bones = new java.util.ArrayList<>();
        java.util.List<String> sections = new java.util.ArrayList<>();
        java.util.List<Boolean> eased = new java.util.ArrayList<>();
        for (AxialSpec.DriveGroup d : axial.drives()) {
            for (String b : d.bones()) {
                AxialSpec.DriveRow row = d.rowFor(b);
                if (row == null) continue;
                rows.add(new Drives.Row(row.strength(), row.decay(), row.max(), d.lead()));
                bones.add(b);
                // A driven bone that no chain claims falls back to the spine section.
                String section = sectionOf.getOrDefault(b, "spine");
                sections.add(section);
                // Sections that authored drive gains ease toward them; the rest snap.
                eased.add(axial.section(section).drive() != null);
            }
        }
        st.drives = new Drives(rows.toArray(new Drives.Row[0]));
        st.driveBones = bones.toArray(new String[0]);
        st.driveSection = sections.toArray(new String[0]);
        // Sentinel read by AxialDrive as never stepped: the first apply steps exactly once instead
        // of subtracting from MIN_VALUE.
        st.drivenTick = Integer.MIN_VALUE;
        // Gains start at 0, so eased rows ramp in from no bend rather than jumping to full
        // strength.
        st.gainBefore = new double[bones.size()];
        st.gainNow = new double[bones.size()];
        st.driveEased = new boolean[eased.size()];
        for (int i = 0; i < eased.size(); i++) st.driveEased[i] = eased.get(i);
        // Resolve every driven bone once per spec prefix; each ref keeps the index of its row.
        java.util.List<Bone> refs = new java.util.ArrayList<>();
        java.util.List<Integer> refRows = new java.util.ArrayList<>();
        for (String prefix : spec.prefixes()) {
            for (int i = 0; i < bones.size(); i++) {
                // A driven bone can resolve under several prefixes; every such ref shares row i,
                // so one drive state bends all of them.
                Bone at = skeleton.getBoneOrNull(prefix + bones.get(i));
                if (at == null) continue;
                refs.add(at);
                refRows.add(i);
                written.put(at.getName(), at);
            }
        }
        st.driveRefs = refs.toArray(new Bone[0]);
        st.driveRow = refRows.stream().mapToInt(Integer::intValue).toArray();
        java.util.List<AxialBranch> out = new java.util.ArrayList<>();
        java.util.List<String> spine = chain(spec, plan, "spine");
        AxialSpec.Section trunk = axial.section("spine");
        // Spine end branches exist only when the spine section authors stiffness, bend or cone;
        // otherwise the spine is left to the drives alone.
        if (!spine.isEmpty() && (trunk.stiffness() != null || trunk.bend() != null || trunk.cone() != null)) {
            // The first spine bone makes the front branch, the last the back branch. A one-bone
            // spine gets only a front branch so the bone is not simulated twice.
            trunk(out, written, skeleton, trunk, spine.get(0), "front");
            if (spine.size() > 1)
                trunk(out, written, skeleton, trunk, spine.get(spine.size() - 1), "back");
        }
        for (java.util.Map.Entry<String, AxialSpec.Section> entry : axial.chains().entrySet()) {
            String name = entry.getKey();
            boolean headLed = headLed(entry.getValue());
            java.util.List<String> names = new java.util.ArrayList<>(chain(spec, plan, name));
            if (headLed) names.addAll(chain(spec, plan, "head"));
            // Names are checked before any lookup. A head-led chain with fewer than two names
            // cannot pass the per-prefix check either.
            if (names.isEmpty() || (names.size() < 2 && headLed)) continue;
            for (String prefix : prefixes) {
                java.util.List<String> present = new java.util.ArrayList<>(names.size());
                java.util.List<Bone> found = new java.util.ArrayList<>(names.size());
                for (String bone : names) {
                    Bone resolved = skeleton.getBoneOrNull(prefix + bone);
                    if (resolved == null) continue;
                    present.add(bone);
                    found.add(resolved);
                }
                // Head-led: needs at least two bones and the chain's last bone present.
                if (found.isEmpty() || (headLed && (found.size() < 2
                        || !present.get(present.size() - 1).equals(names.get(names.size() - 1)))))
                    continue;
                // A single-bone chain takes the bone's own far end as its tip.
                Bone[] chainBones = found.toArray(new Bone[0]);
                Vector3f reach = chainBones.length == 1 ? RigGeometry.farEnd(chainBones[0]) : null;
                if (chainBones.length == 1 && reach == null) continue;
                // Ancestors of the last found bone, root first. ancestorIndex needs the chain
                // bones to appear in this walk in order.
                java.util.List<Bone> ancestors = BoneFk.ancestorsTopDown(
                        chainBones[chainBones.length - 1], skeleton);
                // present lists only the names that resolved under this prefix, index-parallel
                // with chainBones.
                AxialBranch branch = new AxialBranch(prefix + name, false, java.util.List.copyOf(present),
                        chainBones, ancestors, AxialGeometry.ancestorIndex(ancestors, chainBones));
                branch.tipRest = reach;
                branch.params = params(entry.getValue(), chainBones.length);
                // Whether the section authored its own radius row.
                branch.radiusAuthored = entry.getValue().radius() != null;
                branch.water = water(entry.getValue(), chainBones.length);
                // Optional two-value air override; null keeps AxialChain's defaults.
                double[] air = entry.getValue().air();
                branch.air = air != null && air.length == 2
                        ? new AxialChain.Air(air[0], air[1]) : null;
                // Only set when the section authored a lift.
                if (entry.getValue().lift() != null) branch.liftSpec = entry.getValue().lift();
                // Keeps the Bone already recorded for a name, such as a drive ref.
                for (Bone b : chainBones) written.putIfAbsent(b.getName(), b);
                out.add(branch);
            }
        }
        st.branches = out.toArray(new AxialBranch[0]);
        // Rest-rotation memo over every bone a drive or branch writes, seeded with NaN rows.
        st.memoBones = written.values().toArray(new Bone[0]);
        // One six-float row per entry of memoBones, index-parallel.
        st.memo = new float[st.memoBones.length][];
        for (int i = 0; i < st.memo.length; i++)
            st.memo[i] = new float[] { Float.NaN, Float.NaN, Float.NaN, 0, 0, 0 };
    }

    /** The named chain's bone names from the plan, else from the spec. */
    private static java.util.List<String> chain(RigSpec spec, BodyPlan plan, String name) {
        return plan == null ? spec.chain(name) : plan.chain(name);
    }

    /** Adds a single-bone branch for one end of the spine, with the bone's far end as its tip.
     *  Does nothing when the bone or its far end is missing. */
    private static void trunk(java.util.List<AxialBranch> out, java.util.Map<String, Bone> written,
                                      net.lannefen.liberanimalium.anim.core.rig.Skeleton skeleton,
                                      AxialSpec.Section s, String boneName, String end) {
        Bone bone = skeleton.getBoneOrNull(boneName);
        if (bone == null) return;
        Vector3f reach = RigGeometry.farEnd(bone);
        if (reach == null) return;
        Bone[] bones = { bone };
        java.util.List<Bone> ancestors = BoneFk.ancestorsTopDown(bone, skeleton);
        AxialBranch branch = new AxialBranch("spine_" + end, true, java.util.List.of(boneName),
                bones, ancestors, AxialGeometry.ancestorIndex(ancestors, bones));
        branch.tipRest = reach;
        // Every trunk row reads entry 0 as a one-bone chain. Defaults: stiffness 1, bend 15, cone
        // twice the bend (30 at defaults), radius 0.4.
        double stiffness = AxialSpec.Section.row(s.stiffness(), 0, 1, 1.0);
        double bend = AxialSpec.Section.row(s.bend(), 0, 1, 15.0);
        double cone = AxialSpec.Section.row(s.cone(), 0, 1, 2.0 * bend);
        double radius = AxialSpec.Section.row(s.radius(), 0, 1, 0.4);
        // Two points, each using the section's first row.
        branch.params = new AxialChain.Params(
                s.damping() == null ? 0.25 : s.damping(),
                new double[] { stiffness, stiffness }, new double[] { bend, bend },
                new double[] { cone, cone }, new double[] { radius, radius },
                1.0, s.friction() == null ? 0.9 : s.friction(),
                0.0, 0.0, 0.0, false, 0.0, null,
                new double[] { AxialSpec.Section.row(s.twistStiffness(), 0, 1, 1.0) },
                new double[] { AxialSpec.Section.row(s.twist(), 0, 1, 10.0) });
        // The empty section yields all water defaults: buoyancy 1.05, WATER_DRAG for both drags,
        // follow 1 at both points.
        branch.water = water(AxialSpec.Section.EMPTY, 1);
        written.putIfAbsent(boneName, bone);
        out.add(branch);
    }

    /** Whether the section's chain continues into the head chain. */
    static boolean headLed(AxialSpec.Section s) {
        // An unset flag counts as false.
        return s.headLed() != null && s.headLed();
    }

    /** Bakes a section's rows into per-point chain parameters: point {@code j} reads the row of
     *  bone {@code j - 1}, clamped to the chain (radius reads bone {@code j}, clamped). */
    static AxialChain.Params params(AxialSpec.Section s, int bones) {
        // One point per bone joint plus the tip. With 3 bones there are 4 points. Points 0..3 read
        // bone rows 0,0,1,2, and radius reads 0,1,2,2.
        int total = bones + 1;
        double[] stiffness = new double[total];
        double[] bend = new double[total];
        double[] cone = new double[total];
        double[] radius = new double[total];
        // Twist columns exist only when either twist row is authored.
        boolean twists = s.twistStiffness() != null || s.twist() != null;
        double[] twistK = twists ? new double[total] : null;
        double[] twist = twists ? new double[total] : null;
        // Optional world-space cone, capped at WORLD_CONE_MAX.
        double[] worldCone = s.worldReach() != null ? new double[total] : null;
        for (int j = 0; j < total; j++) {
            // Points 0 and 1 both take the first bone's row, and the tip never runs past the last
            // bone.
            int bone = Math.max(0, Math.min(j - 1, bones - 1));
            stiffness[j] = AxialSpec.Section.row(s.stiffness() == null ? AxialSpec.STIFFNESS : s.stiffness(),
                    bone, bones, 0.0);
            bend[j] = AxialSpec.Section.row(s.bend() == null ? AxialSpec.BEND : s.bend(),
                    bone, bones, 0.0);
            // Without an authored cone row the cone is twice the bend.
            double rowCone = s.cone() == null ? 2.0 * bend[j]
                    : AxialSpec.Section.row(s.cone(), bone, bones, 0.0);
            // The cone is never narrower than the bend.
            cone[j] = Math.max(bend[j], rowCone);
            radius[j] = AxialSpec.Section.row(
                    s.radius() == null ? AxialSpec.RADIUS : s.radius(),
                    Math.min(j, bones - 1), bones, 0.0);
            if (twists) {
                twistK[j] = AxialSpec.Section.row(s.twistStiffness(), bone, bones, 1.0);
                // With only stiffness authored, twist limits default to 180, and with only twist
                // authored the twist stiffness defaults to 1.
                twist[j] = AxialSpec.Section.row(s.twist(), bone, bones, 180.0);
            }
            if (worldCone != null) {
                // World cone is the local cone times the reach row. A cone of 30 with reach 6
                // gives 180, capped to 150.
                worldCone[j] = Math.min(WORLD_CONE_MAX,
                        cone[j] * AxialSpec.Section.row(s.worldReach(), bone, bones, 1.0));
            }
        }
        // The second flow value defaults to 0 when absent.
        double[] flow = s.flow() == null ? AxialSpec.FLOW : s.flow();
        return new AxialChain.Params(
                s.damping() == null ? 0.25 : s.damping(), stiffness, bend, cone, radius,
                s.asleepStiffness() == null ? 0.2 : s.asleepStiffness(),
                s.friction() == null ? 0.9 : s.friction(),
                flow[0], flow.length > 1 ? flow[1] : 0.0,
                s.tip() == null ? 0.0 : s.tip(),
                headLed(s), 1.0,
                worldCone, twistK, twist);
    }

    /** The section's water parameters: buoyancy, two drag values (the second defaulting to the
     *  first) and a per-point follow row. */
    static AxialChain.Water water(AxialSpec.Section s, int bones) {
        // Follow defaults to 1 at every point when the section authors none, using the same bone
        // clamp as params.
        double[] follow = new double[bones + 1];
        for (int j = 0; j <= bones; j++)
            follow[j] = AxialSpec.Section.row(s.waterFollow(),
                    Math.max(0, Math.min(j - 1, bones - 1)), bones, 1.0);
        double[] drag = s.waterDrag() == null ? AxialSpec.WATER_DRAG : s.waterDrag();
        return new AxialChain.Water(
                s.buoyancy() == null ? 1.05 : s.buoyancy(),
                drag[0], drag.length > 1 ? drag[1] : drag[0], follow);
    }
}

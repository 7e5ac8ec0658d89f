package net.lannefen.liberanimalium.render;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.stage.ChainForce;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.entity.Entity;

/**
 * The axial-chain pass: resolves each entity's axial branches, restores the chain bones, runs {@link AxialDrive#apply},
 * then solves each branch with {@link AxialStep#solve} when chains are active.
 */
final class AxialPass implements RigPass {
    /** Per-entity axial-chain state, keyed by the entity id. */
    private static final Map<Integer, AxialBody> BODIES = new ConcurrentHashMap<>();

    /** Drop an entity's axial state. */
    static void forget(int entityId) {
        // Both this map and the chain watch are keyed by entity id, so both must be dropped
        // together.
        BODIES.remove(entityId);
        ChainWatch.forget(entityId);
    }

    /** Drop all axial state. */
    static void forgetAll() {
        BODIES.clear();
    }

    /**
     * A snapshot of each chain's status, keyed by branch key; an empty map when the entity has no axial state.
     */
    static Map<String, ChainStatus> snapshot(int entityId) {
        // The LinkedHashMap keeps branch order. Two branches sharing a key would leave only the
        // later one.
        Map<String, ChainStatus> out = new LinkedHashMap<>();
        AxialBody st = BODIES.get(entityId);
        if (st == null) {
            return out;
        }
        for (AxialBranch b : st.branches) {
            AxialChain c = b.chain;
            int contacts = 0;
            int stuck = 0;
            for (int i = 0; i < c.total(); i++) {
                if (c.contact(i)) {
                    contacts++;
                }
                if (c.stuck(i)) {
                    stuck++;
                }
            }
            // A branch with no scaled profile reports a base cap of 0.
            double baseCap = b.scaled == null ? 0.0 : b.scaled.bendAt(1);
            out.put(b.key, new ChainStatus(b.muscle, c.flowStiffness(), c.flowShare(),
                    contacts, stuck, c.anchored(), c.baseDeviation(), baseCap, c.worstBend()));
        }
        return out;
    }

    @Override
    public String name() {
        return "axial";
    }

    @Override
    public void solve(RigFrame frame) {
        Entity self = frame.body.animEntity();
        if (self == null || frame.skeleton == null) {
            return;
        }
        FaunaBase body = self instanceof FaunaBase b ? b : null;
        BodyPlan plan = body == null ? null : body.bodyPlan();

        // Entries are created on first sight and stay until forget or forgetAll is called.
        AxialBody st = BODIES.computeIfAbsent(self.getId(), id -> new AxialBody());
        // Branches are re-resolved whenever the skeleton, spec or body plan changes.
        if (st.skeleton != frame.skeleton || st.spec != frame.spec || st.plan != plan) {
            AxialBranches.resolve(st, frame.skeleton, frame.spec, plan);
        }
        // Restoring first makes the drive start from this frame's animated rotation instead of
        // compounding on its own previous output.
        restore(st);
        RigLod.Rung rung = RigLod.of(self);
        ChainForce force = ChainForceSwitch.get();
        // Chains solve only when the LoD rung allows it, they are not forced off, and the spec has chains.
        boolean chains = rung.chainActive() && force != ChainForce.OFF && !frame.spec.axial().chains().isEmpty();

        final long driveClock = CLOCK_DRIVE.start();
        AxialDrive.apply(frame, self, body, st, chains);
        CLOCK_DRIVE.end(driveClock);

        if (!chains) {
            // Recording happens even without chains, because the drive may still have written the
            // memo bones.
            remember(st);
            return;
        }
        // One world-to-model map for the whole pass.
        st.toModel.set(frame.modelToWorld).invert();
        double scale = AxialGeometry.renderScale(frame.modelToWorld);
        for (AxialBranch branch : st.branches) {
            AxialStep.solve(frame, self, body, plan, branch, force, rung.chainCadence(), scale, st.toModel);
        }
        remember(st);
    }

    /**
     * Put back the pre-pass rotation of every memo bone that still holds what this pass wrote last time, then record its
     * current rotation as the new pre-pass value.
     */
    private static void restore(AxialBody st) {
        // memoBones and memo are parallel arrays; each memo row holds the last written XYZ
        // followed by the pre-pass XYZ.
        for (int i = 0; i < st.memoBones.length; i++) {
            Bone bone = st.memoBones[i];
            float[] m = st.memo[i];
            // NaN marks a bone that has never been remembered. Any exact mismatch means something
            // else rewrote the bone since the last pass, so its new value is kept.
            if (!Float.isNaN(m[0]) && bone.getRotX() == m[0] && bone.getRotY() == m[1] && bone.getRotZ() == m[2]) {
                bone.setRotX(m[3]);
                bone.setRotY(m[4]);
                bone.setRotZ(m[5]);
            }
            m[3] = bone.getRotX();
            m[4] = bone.getRotY();
            m[5] = bone.getRotZ();
        }
    }

    /** Record the rotation this pass left on each memo bone, checked by the next restore. */
    private static void remember(AxialBody st) {
        for (int i = 0; i < st.memoBones.length; i++) {
            Bone bone = st.memoBones[i];
            float[] m = st.memo[i];
            m[0] = bone.getRotX();
            m[1] = bone.getRotY();
            m[2] = bone.getRotZ();
        }
    }

    /** Mark the three rotation axes of a bone as corrected, if the frame's write set has the bone. */
    static void capture(RigFrame frame, String bone) {
        // Bones outside the write set are ignored silently.
        if (!frame.write.has(bone)) {
            return;
        }
        frame.write.correct(bone, BoneAxis.ROT_X);
        frame.write.correct(bone, BoneAxis.ROT_Y);
        frame.write.correct(bone, BoneAxis.ROT_Z);
    }

    private static final PerfClock.Section CLOCK_DRIVE = PerfClock.client("rig.axial.drive");
}

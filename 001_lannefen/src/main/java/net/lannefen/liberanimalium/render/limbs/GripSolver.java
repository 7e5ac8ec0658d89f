package net.lannefen.liberanimalium.render.limbs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.limb.GripPose;
import net.lannefen.liberanimalium.anim.core.limb.LegReach;
import net.lannefen.liberanimalium.anim.core.limb.Limb;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.rig.ZLeg;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.FootingStand;
import net.lannefen.liberanimalium.body.grip.GripGeometry;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.debug.client.GripWatch;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.RigGeometry;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * The grip pass. Locates every gripper of the species' {@link GripSpec}, reports
 * the drawn hips to the body's {@link GripComponent}, then drives each closing
 * gripper's limb onto the held box through {@link GripPose#limb}.
 */
public final class GripSolver {

    private GripSolver() {}

    /**
     * Draw every closing gripper's limb onto the held box.
     *
     * @param rig      the drawn skeleton's limbs
     * @param spec     the species' grippers and grip middle
     * @param boxOf    the held item's box, fetched on demand
     * @param weight   the held weight
     * @param close    whether the grip closes
     * @param drawn    the drawn body's world position
     * @param toWorld  model coordinates to world (relative to {@code drawn})
     * @param toModel  world (relative to {@code drawn}) to model coordinates
     * @param partial  partial tick
     * @return the names this pass posed, in order
     */
    public static List<String> solve(FaunaBase body, LimbRig rig, Skeleton skeleton, GripSpec spec,
                                     Supplier<GripGeometry.Box> boxOf, float weight, boolean close,
                                     Vec3 drawn, Matrix4f toWorld, Matrix4f toModel, float partial) {
        // Insertion order keeps the names in first-posed order, and a name posed twice appears
        // once.
        Set<String> touched = new LinkedHashSet<>();
        Attitude.Applied a = AttitudePass.applied(body);
        Map<String, float[]> bodyWrites = AttitudePass.bodyWrites(body);
        double size = GripRules.size(body);

        PhysicsSheet.Grip physics = PhysicsSheet.of(body).grip();
        // The bite is in pixels, so dividing by 16 gives blocks before scaling by size; a bite of
        // 8 at size 1.5 gives 0.75.
        double maxLeg = physics.bite() / 16.0 * size;
        Vector3f eepose = new Vector3f();
        Vector3f innerAt = new Vector3f();

        // A normalized rotation drops any scale in toWorld.
        Quaternionf boxOrient = toWorld.getNormalizedRotation(new Quaternionf());
        List<GripSpec.Gripper> drawnGrippers = new ArrayList<>(spec.grippers().size());
        Vec3 hipCentroid = Vec3.ZERO;
        Quaternionf drawnTorso = null;
        for (GripSpec.Gripper g : spec.grippers()) {
            // Closing grippers are rig limbs (located by their hip); the others
            // are single bones, located by their far end.
            if (g.closes()) {
                Limb leg = rig.named(g.name());
                if (leg == null || leg.root == null || leg.mid == null || leg.eff == null) continue;
                LegReach.walk(rig, leg, a, bodyWrites);
                // LegReach.walk fills the joint indices, so they can be checked only after it
                // runs; a limb left with any negative index is skipped.
                if (leg.iRoot < 0 || leg.iMid < 0 || leg.iEff < 0) continue;
                hipCentroid = hipCentroid.add(toWorld(toWorld, drawn, leg.rHip));
                // The torso rotation comes from the first located gripper only; later grippers do
                // not change it.
                if (drawnTorso == null) drawnTorso = BoneFk.orthonormalRotation(leg.rootParent, new Quaternionf());
            } else {
                Bone gb = skeleton.getBoneOrNull(g.bone());
                if (gb == null) continue;
                // Accumulate the bone's ancestors top-down into one model transform.
                Matrix4f f = new Matrix4f();
                for (Bone anc : BoneFk.ancestorsTopDown(gb, skeleton)) BoneFk.mulLocal(f, anc);
                // Without a far end, fall back to the bone's pivot.
                Vector3f eep = RigGeometry.farEnd(gb);
                // Pivots are in pixels, so dividing by 16 puts them in the same units as the far
                // end.
                if (eep == null) eep = new Vector3f(gb.getPivotX() / 16f, gb.getPivotY() / 16f, gb.getPivotZ() / 16f);
                hipCentroid = hipCentroid.add(toWorld(toWorld, drawn, f.transformPosition(eep)));
                if (drawnTorso == null) drawnTorso = BoneFk.orthonormalRotation(f, new Quaternionf());
            }
            drawnGrippers.add(g);
        }
        // With no gripper located, nothing is reported and the division by the count below never
        // runs.
        if (drawnGrippers.isEmpty()) return List.of();
        // The mean gripper position in body coordinates, offset by the spec's
        // scaled middle, is reported to the grip component with the drawn torso.
        GripComponent grip = body.grip();
        Vec3 hipMid = hipCentroid.scale(1.0 / drawnGrippers.size());
        Vec3 hipUnit = GripGeometry.bodyPoint(drawn, body.getBbHeight() * 0.5, boxOrient, hipMid);
        // The hips are reported before the box is fetched, so the grip component hears of them
        // even when nothing is held.
        grip.noteDrawnHips(body.tickCount + partial, hipUnit.subtract(spec.middle().scale(size)), drawn,
                boxOrient, drawnTorso);
        GripGeometry.Box box = boxOf.get();
        if (box == null) return List.of();

        // Debug output, at most once per tick.
        boolean watch = GripWatch.watching && firstThisTick(body, rig);
        if (watch) watchBody(body, boxOrient, box, weight, close, drawn);

        // Rotation from the drawn torso to the stood torso; identity when there is none.
        Quaternionf stood = grip.stoodTorso(partial);
        // drawnTorso is set here, because at least one gripper was located and the first one
        // located sets it.
        Quaternionf torso = stood == null ? new Quaternionf() : stood.mul(new Quaternionf(drawnTorso).conjugate());

        GripPose.Hold hold = new GripPose.Hold(grip.bandMid(), maxLeg, physics.curlMax(), weight, close,
                toModel.getNormalizedRotation(new Quaternionf()).mul(box.rotation()), torso, FootingStand.core(drawn),
                toWorld, toModel);
        // Adapts the held box to GripPose, converting the animation vector type to the game's Vec3
        // for depth queries.
        GripPose.Box boxFit = new GripPose.Box() {
            @Override
            public void grip(float z, double x, double yLevel, double span, Vector3f point, Vector3f normal) {
                box.grip(z, x, yLevel, span, point, normal);
            }

            @Override
            public double depth(net.lannefen.liberanimalium.anim.core.math.Vec3 world) {
                return box.depth(FootingStand.mc(world));
            }
        };
        for (GripSpec.Gripper g : drawnGrippers) {
            if (!g.closes()) continue;   // only limb grippers are posed
            // Every closing gripper kept in drawnGrippers passed the limb checks in the first
            // loop.
            Limb leg = rig.named(g.name());
            Vec3 hip = toWorld(toWorld, drawn, leg.rHip);
            // The side comes from the sign of at().x, with a dead zone of 0.001; for example
            // 0.0005 gives 0 and -0.2 gives -1.
            float z = g.at().x > 0.001 ? 1f : g.at().x < -0.001 ? -1f : 0f;
            // Offset along the body from the spec's middle, scaled by size; at().z 0.5, middle z
            // 0.2 and size 2 give 0.6.
            double x = (g.at().z - spec.middle().z) * size;
            GripPose.limb(rig, leg, z, x, boxFit, hold, RigGeometry::farEnd, touched, eepose, innerAt);
            if (watch) watchLimb(g.name(), leg, hip, eepose, boxOrient, drawn, toWorld);
        }
        return List.copyOf(touched);
    }

    private static final Logger LOG = Logs.get();

    /** True only on the first call per body tick for this rig. */
    private static boolean firstThisTick(FaunaBase body, LimbRig rig) {
        // This stamps the rig, so a second call in the same tick returns false.
        if (rig.gripWatchTick == body.tickCount) return false;
        rig.gripWatchTick = body.tickCount;
        return true;
    }

    private static void watchBody(FaunaBase body, Quaternionf boxOrient, GripGeometry.Box box, float weight, boolean close, Vec3 drawn) {
        Vector3f head = boxOrient.transform(new Vector3f(0, 0, -1));
        Vector3f up = boxOrient.transform(new Vector3f(0, 1, 0));
        Vector3f box_up = box.rotation().transform(new Vector3f(0, 1, 0));
        LOG.debug(String.format(Locale.ROOT,
            "[GripWatch] t=%d at=(%.2f,%.2f,%.2f) yaw=%.1f nose=(%.2f,%.2f,%.2f) back=(%.2f,%.2f,%.2f) box=(%.2f,%.2f,%.2f) boxUp=(%.2f,%.2f,%.2f) weight=%.2f close=%b",
            body.tickCount, drawn.x, drawn.y, drawn.z, body.yBodyRot,
            head.x, head.y, head.z, up.x, up.y, up.z,
            box.centre().x - drawn.x, box.centre().y - drawn.y, box.centre().z - drawn.z,
            box_up.x, box_up.y, box_up.z, weight, close));
    }

    private static void watchLimb(String name, Limb leg, Vec3 hip, Vector3f eePose, Quaternionf boxOrient, Vec3 drawn, Matrix4f toWorld) {
        Quaternionf invOrient = new Quaternionf(boxOrient).conjugate();
        Vector3f target = invOrient.transform(new Vector3f(
            (float) (eePose.x - hip.x), (float) (eePose.y - hip.y), (float) (eePose.z - hip.z)));
        Vector3f hipBody = invOrient.transform(new Vector3f(
            (float) (hip.x - drawn.x), (float) (hip.y - drawn.y), (float) (hip.z - drawn.z)));
        Vec3 solEnd = toWorld(toWorld, drawn, leg.solEnd);
        // With a knee, the leg's longest reach comes from ZLeg; otherwise it is the sum of the two
        // segments.
        double straight = leg.iKnee >= 0
            ? ZLeg.longest(leg.rHip, leg.kneeJoint, leg.mKnee, leg.eFoot, leg.hinge)
            : leg.rHip.distance(leg.mKnee) + leg.mKnee.distance(leg.eFoot);
        // The x scale stands for the whole scale, so the logged leg length is right only for
        // uniform scaling.
        double scale = toWorld.getScale(new Vector3f()).x;
        // The foot end, in body coordinates.
        Vec3 pose = toWorld(toWorld, drawn, leg.eFoot);
        Vector3f poseTarget = invOrient.transform(new Vector3f(
            (float) (pose.x - drawn.x), (float) (pose.y - drawn.y), (float) (pose.z - drawn.z)));
        LOG.debug(String.format(Locale.ROOT,
            "[GripWatch]   %s hip(body)=(%.2f,%.2f,%.2f) clipfoot(body)=(%.2f,%.2f,%.2f) target-hip(body)=(%.2f,%.2f,%.2f) dist=%.2f leg=%.2f miss=%.2f",
            name, hipBody.x, hipBody.y, -hipBody.z,
            poseTarget.x, poseTarget.y, -poseTarget.z,
            target.x, target.y, -target.z, target.length(),
            straight * scale, solEnd.distanceTo(new Vec3(eePose.x, eePose.y, eePose.z))));
    }

    // ------------------------------------------------------------ frames ---

    private static Vec3 toWorld(Matrix4f m, Vec3 pivot, Vector3f p) {
        // transformPosition writes into its argument, so p is copied first to leave the caller's
        // vector unchanged.
        Vector3f w = m.transformPosition(new Vector3f(p));
        return new Vec3(w.x + pivot.x, w.y + pivot.y, w.z + pivot.z);
    }

    private static Vector3f toModelPoint(Matrix4f m, Vec3 pivot, Vec3 world, Vector3f out) {
        return m.transformPosition(out.set((float) (world.x - pivot.x), (float) (world.y - pivot.y), (float) (world.z - pivot.z)));
    }
}

package net.lannefen.liberanimalium.anim.core.limb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The resolved leg set. {@link #resolve} rebuilds it from the placements; a foot that
 * reappears keeps its live {@link LimbState} by its foot bone name, while stale states drop
 * with their limbs. The {@link GaitPlan} and the per-limb bone data are rebuilt in the same
 * pass, and every limb is left undispatched ({@link Limb#iAttitude} -1).
 */
public final class LimbRig {

    /** The armature the placements resolved against. */
    public Skeleton skeleton;
    /** The placements this rig resolved from. */
    public List<LimbDef> defs = List.of();
    /** The gait spec this rig resolved with. */
    public GaitSpec gaitSpec = GaitSpec.DEFAULT;
    /** One limb per placement; {@code Limb.st} keeps the state across a resolve. */
    public Limb[] limbs = new Limb[0];

    /**
     * The limb for the placement whose {@linkplain LimbDef#name() name} is {@code name}, or
     * {@code null}.
     */
    public Limb named(String name) {
        // The first placement with a matching name wins. Names are not checked for uniqueness
        // here, so a duplicate name hides the later limb.
        for (Limb limb : limbs) if (limb.def.name().equals(name)) return limb;
        return null;
    }

    /** The gait plan built from the effector pivots; empty until resolved. */
    public GaitPlan plan = GaitPlan.of(new double[0], new double[0], new double[0]);
    /** Each limb's foot-step state, slot-for-slot with {@link #limbs} and aliased from each placement's own {@link LimbState#step}; rebuilt on every resolve. */
    public FootStep[] steps = new FootStep[0];
    /** The bones named by the placements, unioned over all of them. */
    public List<String> touched = List.of();
    public int ceilingTick = Integer.MIN_VALUE;
    public int gripWatchTick = Integer.MIN_VALUE;
    public double ceiling = Double.POSITIVE_INFINITY;
    /** The attitude bone; cleared on every resolve. */
    public String attitudeBone;
    /** Receives trace lines when set. */
    public Consumer<String> traceSink;
    /** Limb features switched off; empty by default. */
    public Set<String> limbsOff = Set.of();

    /* ─ running sums for the averaged trace ─ */
    public double liftSum, swaySum, strideSum, frontLiftSum, frontSwaySum, frontStrideSum, rearLiftSum,
            rearSwaySum, rearStrideSum;
    public int frontCount, rearCount;
    public double homeRightSum, homeForwardSum, standRightSum, standForwardSum;
    public int homeCount, standCount;

    /** The tick {@link #gait} was sampled on; {@code MIN_VALUE} when never. */
    public int gaitTick = Integer.MIN_VALUE;
    /** {@code MIN_VALUE} when never. */
    public int footfallTick = Integer.MIN_VALUE;
    /** The current gait; {@link LegGait#NONE} by default. */
    public LegGait gait = LegGait.NONE;

    public int epoch;

    /* ─ scratch values reused by the solve ─ */
    public final Matrix4f toModel = new Matrix4f();
    public final Matrix4f accum = new Matrix4f();
    public final Matrix4f accumClip = new Matrix4f();
    public final Matrix4f accumHome = new Matrix4f();
    public final Matrix4f walk = new Matrix4f();
    public final Vector3f v = new Vector3f();
    public final Quaternionf q = new Quaternionf();

    /** Rebuilds the limbs from {@code defs} against {@code skeleton}, keeping each foot's state by its foot bone name. */
    public void resolve(Skeleton skeleton, List<LimbDef> defs, GaitSpec gaitSpec) {
        // States are keyed by foot bone name. If two old limbs share a foot, only the later one's
        // state survives, and every new limb on that foot then gets that one shared LimbState.
        Map<String, LimbState> kept = new HashMap<>();
        for (Limb old : limbs) {
            kept.put(old.def.foot(), old.st);
        }
        List<Limb> out = new ArrayList<>();
        // The set drops repeats and keeps first-seen order, so touched lists each bone once, in
        // placement order.
        LinkedHashSet<String> touched = new LinkedHashSet<>();
        for (LimbDef def : defs) {
            touched.add(def.root());
            touched.add(def.mid());
            touched.add(def.foot());
            if (def.knee() != null) {
                touched.add(def.knee());
            }
            touched.addAll(def.anchors());
            touched.addAll(def.plantHigh().keySet());
            touched.addAll(def.plantLow().keySet());
            // A foot that reappears gets back the same LimbState object, so its FootStep and plant
            // carry on unchanged. Any other foot starts from a fresh state.
            Limb limb = new Limb(def, kept.getOrDefault(def.foot(), new LimbState()));
            limb.root = skeleton.getBoneOrNull(def.root());
            limb.mid = skeleton.getBoneOrNull(def.mid());
            limb.eff = skeleton.getBoneOrNull(def.foot());
            // A limb missing its root, mid or foot bone is still added, but without chain, anchors
            // or pose data. Its pivot becomes NaN below.
            if (limb.root != null && limb.mid != null && limb.eff != null) {
                limb.ancestors = BoneFk.ancestorsTopDown(limb.eff, skeleton);
                // These are positions in the foot's top-down ancestor chain, and -1 when the bone
                // is not on it.
                limb.iRoot = indexOf(limb.ancestors, limb.root);
                limb.iMid = indexOf(limb.ancestors, limb.mid);
                limb.iEff = indexOf(limb.ancestors, limb.eff);
                if (def.knee() != null) {
                    limb.knee = skeleton.getBoneOrNull(def.knee());
                    limb.iKnee = limb.knee == null ? -1 : indexOf(limb.ancestors, limb.knee);
                    if (limb.knee == null) {
                        LimbDebug.warning.accept("[LegReach] " + def.name() + ": knee bone " + def.knee()
                                + " is not in the model; a two-bone leg");
                    } else if (limb.iKnee <= limb.iRoot || limb.iKnee >= limb.iMid) {
                        // a knee outside root..mid on the foot's chain cannot be solved as a three-bone leg
                        LimbDebug.warning.accept("[LegReach] " + def.name() + ": knee " + def.knee()
                                + " is not strictly between " + def.root() + " and " + def.mid() + " on " + def.foot()
                                + "'s chain; a two-bone leg");
                        // Only the knee is dropped; the limb carries on as a two-bone leg.
                        limb.knee = null;
                        limb.iKnee = -1;
                    }
                }
                // Anchor names missing from the skeleton are skipped. So the anchor arrays follow
                // the found anchors, not the positions in def.anchors().
                List<Bone> anchors = new ArrayList<>();
                for (String anchorName : def.anchors()) {
                    Bone anchorBone = skeleton.getBoneOrNull(anchorName);
                    if (anchorBone != null) {
                        anchors.add(anchorBone);
                    }
                }
                int n = anchors.size();
                limb.anchors = anchors.toArray(new Bone[0]);
                // This is a generic array built from a raw List[], so it is an unchecked
                // assignment.
                List<Bone>[] lists = new List[n];
                limb.anchorAncestors = lists;
                limb.anchorFrom = new int[n];
                limb.anchorHangs = new int[n];
                limb.anchorWorld = new Quaternionf[n];
                limb.anchorLocked = new boolean[n];
                for (int k = 0; k < n; k++) {
                    List<Bone> chain = BoneFk.ancestorsTopDown(limb.anchors[k], skeleton);
                    lists[k] = chain;
                    limb.anchorWorld[k] = new Quaternionf();
                    // the deepest leg bone on the anchor's chain: 0 root, 1 mid, 2 effector
                    int from = -1;
                    int hangs = -1;
                    // The whole chain is scanned, so the last match wins. Example: a top-down
                    // chain [root, mid, toe] gives from 1, hangs 1. With no leg bone on the chain,
                    // both stay -1.
                    for (int a = 0; a < chain.size(); a++) {
                        Bone b = chain.get(a);
                        if (b == limb.root) {
                            from = a;
                            hangs = 0;
                        } else if (b == limb.mid) {
                            from = a;
                            hangs = 1;
                        } else if (b == limb.eff) {
                            from = a;
                            hangs = 2;
                        }
                    }
                    limb.anchorFrom[k] = from;
                    limb.anchorHangs[k] = hangs;
                }
                // Both helpers walk the same map with the same filter, so slot k of the bones
                // matches slot k of the degrees.
                limb.highBones = poseBones(skeleton, def.plantHigh());
                limb.highDeg = poseDegrees(skeleton, def.plantHigh());
                limb.lowBones = poseBones(skeleton, def.plantLow());
                limb.lowDeg = poseDegrees(skeleton, def.plantLow());
            }
            out.add(limb);
        }
        // Old limbs, and states not picked up again, are dropped here.
        limbs = out.toArray(new Limb[0]);
        this.touched = List.copyOf(touched);
        int n = limbs.length;
        double[] px = new double[n];
        double[] py = new double[n];
        double[] pz = new double[n];
        steps = new FootStep[n];
        for (int i = 0; i < n; i++) {
            Limb l = limbs[i];
            l.index = i;
            // steps aliases each state's own FootStep, so a write through either is seen by the
            // other. Limbs sharing a state also share a step.
            steps[i] = l.st.step;
            // NaN pivots mark limbs without a foot bone in the plan. The arrays stay slot-for-slot
            // with limbs.
            px[i] = l.eff == null ? Double.NaN : l.eff.getPivotX();
            py[i] = l.eff == null ? Double.NaN : l.eff.getPivotY();
            pz[i] = l.eff == null ? Double.NaN : l.eff.getPivotZ();
        }
        plan = GaitPlan.of(px, py, pz);
        for (Limb limb : limbs) {
            // This runs after the plan is built, so every limb starts undispatched against the new
            // plan.
            limb.iAttitude = -1;
        }
        attitudeBone = null;
        // The inputs are stored last, after every derived field is rebuilt from them.
        this.skeleton = skeleton;
        this.defs = defs;
        this.gaitSpec = gaitSpec;
    }

    private static int indexOf(List<Bone> chain, Bone bone) {
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i) == bone) {
                return i;
            }
        }
        return -1;
    }

    /** The pose's bones present in the skeleton, in the pose's order. */
    private static Bone[] poseBones(Skeleton skeleton, Map<String, float[]> pose) {
        List<Bone> out = new ArrayList<>();
        for (Map.Entry<String, float[]> e : pose.entrySet()) {
            Bone b = skeleton.getBoneOrNull(e.getKey());
            if (b != null) {
                out.add(b);
            }
        }
        return out.toArray(new Bone[0]);
    }

    /** The pose's angles for the bones present in the skeleton, slot-for-slot with {@link #poseBones}. */
    private static float[][] poseDegrees(Skeleton skeleton, Map<String, float[]> pose) {
        List<float[]> out = new ArrayList<>();
        for (Map.Entry<String, float[]> e : pose.entrySet()) {
            if (skeleton.getBoneOrNull(e.getKey()) != null) {
                out.add(e.getValue());
            }
        }
        return out.toArray(new float[0][]);
    }
}

package net.lannefen.liberanimalium.render.limbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.FootStep;
import net.lannefen.liberanimalium.anim.rig.GaitPlan;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The procedural-leg rig for one model, built from a {@link StepsSpec} by {@link #resolve}:
 * the per-limb runtimes with their bone chains, the {@link GaitPlan}, the per-tick shared
 * terrain and gait readings, and reusable matrix / vector scratch.
 */
public final class LimbRig {
    // ===== the model, and the spec it was resolved from =====
    public AzBakedModel model;
    /**
     * Empty defaults let the readout and the step code iterate nothing before the first resolve.
     */
    public StepsSpec spec = StepsSpec.EMPTY;
    public Limb[] limbs = new Limb[0];

    /** The runtime for a named limb, or null. */
    public Limb named(String name) {
        // Linear scan; the first limb with the name wins.
        for (Limb limb : limbs) {
            if (limb.def.name().equals(name)) return limb;
        }
        return null;
    }

    /** The gait plan built from the feet's rest pivots, and each limb's step machine. */
    public GaitPlan plan = GaitPlan.of(new double[0], new double[0], new double[0]);
    public FootStep[] steps =
            new FootStep[0];
    public List<String> touched = List.of();

    // ===== tick-scoped shared terrain =====
    public int ceilingTick = Integer.MIN_VALUE;
    public int gripWatchTick = Integer.MIN_VALUE;
    /** Ceiling height over the body; positive infinity when there is none. */
    public double ceiling = Double.POSITIVE_INFINITY;

    // ===== debug attitude marker =====
    /** Cleared on every {@link #resolve}. */
    public String attitudeBone;

    public Consumer<String> traceSink;

    public Set<String> limbsOff = Set.of();

    /** Gait readout sums, over all limbs and per front / rear half, with the half counts. */
    public double liftSum;
    public double swaySum;
    public double strideSum;

    public double frontLiftSum;
    public double frontSwaySum;
    public double frontStrideSum;

    public double rearLiftSum;
    public double rearSwaySum;
    public double rearStrideSum;
    public int frontCount;
    public int rearCount;

    /** Sums of the home and stand offsets (right, forward), with their counts. */
    public double homeRightSum;
    public double homeForwardSum;
    public double standRightSum;
    public double standForwardSum;
    public int homeCount;
    public int standCount;

    /** The tick the gait was last advanced. */
    public int gaitTick = Integer.MIN_VALUE;
    /** The tick the footfalls were last advanced. */
    public int footfallTick = Integer.MIN_VALUE;
    /** The current gait read. */
    public LimbReachComponent.Gait gait = LimbReachComponent.Gait.NONE;
    public int epoch;
    // ===== reusable matrix / vector scratch =====
    public final Matrix4f toModel = new Matrix4f();
    public final Matrix4f accum = new Matrix4f();
    public final Matrix4f accumClip = new Matrix4f();
    public final Matrix4f accumHome = new Matrix4f();
    public final Matrix4f walk = new Matrix4f();
    public final Vector3f v = new Vector3f();
    public final Quaternionf q = new Quaternionf();
    /** Resolves the spec's limbs against the model's bones: the chains top-down, the knee,
     *  the anchor chains and the plant poses, then the gait plan from the feet's pivots.
     *  Can be called again; each limb keeps its state across it. */
    public void resolve(AzBakedModel model, StepsSpec spec) {
        // Carry each limb's state across a re-resolve, keyed by its foot.
        Map<String, LimbState> kept = new HashMap<>();
        for (Limb old : limbs) {
            kept.put(old.def.foot(), old.st);
        }
        List<Limb> out = new ArrayList<>();
        // Keeps every bone the spec names once, in spec order.
        LinkedHashSet<String> touched = new LinkedHashSet<>();
        for (LimbDef def : spec.limbs) {
            touched.add(def.root());
            touched.add(def.mid());
            touched.add(def.foot());
            if (def.knee() != null) touched.add(def.knee());
            touched.addAll(def.anchors());
            touched.addAll(def.plantHigh().keySet());
            touched.addAll(def.plantLow().keySet());

            // Rebuild onto this model, keeping the state carried by foot.
            Limb limb = new Limb(def, kept.getOrDefault(def.foot(), new LimbState()));
            limb.root = model.getBoneOrNull(def.root());
            limb.mid = model.getBoneOrNull(def.mid());
            limb.eff = model.getBoneOrNull(def.foot());
            // A limb missing any of its three bones is still added, so limb indices match the spec
            // order, but its chain, anchors and poses stay unset.
            if (limb.root != null && limb.mid != null && limb.eff != null) {
                // The chain is top-down, so a larger index means deeper in the hierarchy.
                limb.ancestors = BoneFk.ancestorsTopDown(limb.eff, model);
                limb.iRoot = indexOf(limb.ancestors, limb.root);
                limb.iMid = indexOf(limb.ancestors, limb.mid);
                limb.iEff = indexOf(limb.ancestors, limb.eff);
                if (def.knee() != null) {
                    limb.knee = model.getBoneOrNull(def.knee());
                    limb.iKnee = limb.knee == null ? -1 : indexOf(limb.ancestors, limb.knee);
                    if (limb.knee == null) {
                        StepsDebug.LOGGER.warn("[LegReach] {}: knee bone {} is not in the model; a two-bone leg",
                                def.name(), def.knee());
                    } else if (limb.iKnee <= limb.iRoot || limb.iKnee >= limb.iMid) {
                        // A knee the chain does not put strictly between root and mid cannot be
                        // the knee at all: solving with it would hinge the leg at the wrong
                        // joint. Refuse it rather than solve wrong.
                        StepsDebug.LOGGER.warn("[LegReach] {}: knee {} is not strictly between {} and {} on {}'s chain; a two-bone leg",
                                def.name(), def.knee(), def.root(), def.mid(), def.foot());
                        limb.knee = null;
                        limb.iKnee = -1;
                    }
                }
                // Anchors missing from the model are dropped, so the anchor arrays can be shorter
                // than def.anchors() and their indices may not line up with it.
                List<AzBone> anchors = new ArrayList<>();
                for (String an : def.anchors()) {
                    AzBone ab = model.getBoneOrNull(an);
                    if (ab != null) anchors.add(ab);
                }
                int n = anchors.size();
                limb.anchors = anchors.toArray(new AzBone[0]);
                List<AzBone>[] lists = new List[n];
                limb.anchorAncestors = lists;
                limb.anchorFrom = new int[n];
                limb.anchorHangs = new int[n];
                limb.anchorWorld = new Quaternionf[n];
                limb.anchorLocked = new boolean[n];
                // For each anchor, the last leg bone on its chain: its index, and which one
                // (0 root, 1 mid, 2 foot; -1 when it hangs off none).
                for (int k = 0; k < n; k++) {
                    List<AzBone> chain = BoneFk.ancestorsTopDown(limb.anchors[k], model);
                    lists[k] = chain;
                    limb.anchorWorld[k] = new Quaternionf();
                    int from = -1;
                    int hangs = -1;
                    // The loop keeps the last match, so the deepest leg bone on the chain wins. An
                    // anchor under the foot gets hangs=2 even though root and mid are also above
                    // it.
                    for (int a = 0; a < chain.size(); a++) {
                        AzBone b = chain.get(a);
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
                // The plant poses, limited to the bones the model has.
                limb.highBones = poseBones(model, def.plantHigh());
                limb.highDeg = poseDegrees(model, def.plantHigh());
                limb.lowBones = poseBones(model, def.plantLow());
                limb.lowDeg = poseDegrees(model, def.plantLow());
            }
            out.add(limb);
        }
        limbs = out.toArray(new Limb[0]);
        this.touched = List.copyOf(touched);

        // The gait plan's view, in limb order: each limb's step machine and its foot's rest
        // pivot (NaN when the limb did not resolve).
        int n = limbs.length;
        // Unresolved limbs get NaN pivots, so the plan still has one slot per limb.
        double[] px = new double[n], py = new double[n], pz = new double[n];
        steps = new FootStep[n];
        for (int i = 0; i < n; i++) {
            Limb l = limbs[i];
            l.index = i;
            // The plan's step array holds each limb's own FootStep, not a copy.
            steps[i] = l.st.step;
            px[i] = l.eff == null ? Double.NaN : l.eff.getPivotX();
            py[i] = l.eff == null ? Double.NaN : l.eff.getPivotY();
            pz[i] = l.eff == null ? Double.NaN : l.eff.getPivotZ();
        }
        plan = GaitPlan.of(px, py, pz);
        // Forget the attitude marker of the previous model.
        for (Limb limb : limbs) {
            limb.iAttitude = -1;
        }
        attitudeBone = null;

        // Model and spec are assigned only after the limbs and the plan are rebuilt.
        this.model = model;
        this.spec = spec;
    }

    /**
     * Compares by identity, not by name.
     */
    private static int indexOf(List<AzBone> chain, AzBone bone) {
        for (int i = 0; i < chain.size(); i++) {
            if (chain.get(i) == bone) return i;
        }
        return -1;
    }

    private static AzBone[] poseBones(AzBakedModel model, Map<String, float[]> pose) {
        List<AzBone> out = new ArrayList<>();
        for (Map.Entry<String, float[]> e : pose.entrySet()) {
            AzBone b = model.getBoneOrNull(e.getKey());
            if (b != null) out.add(b);
        }
        return out.toArray(new AzBone[0]);
    }

    private static float[][] poseDegrees(AzBakedModel model, Map<String, float[]> pose) {
        List<float[]> out = new ArrayList<>();
        for (Map.Entry<String, float[]> e : pose.entrySet()) {
            // The degree arrays added here are the pose map's own values.
            if (model.getBoneOrNull(e.getKey()) != null) out.add(e.getValue());
        }
        return out.toArray(new float[0][]);
    }
}

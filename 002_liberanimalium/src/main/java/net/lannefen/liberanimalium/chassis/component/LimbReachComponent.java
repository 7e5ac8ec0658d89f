package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import mod.azure.azurelib.common.model.AzBakedModel;

import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.anim.rig.GaitSpec;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.grip.GripGeometry;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.limbs.FaunaLegReachSolver;
import net.lannefen.liberanimalium.render.limbs.Footfalls;
import net.lannefen.liberanimalium.render.limbs.GripSolver;
import net.lannefen.liberanimalium.render.limbs.Limb;
import net.lannefen.liberanimalium.render.limbs.LimbRig;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Multi-limb reach IK — the driver for {@link LimbRig} / {@link FaunaLegReachSolver}.
 *
 * <p>Owns the walk {@link LimbRig} and a separate grip rig, and runs on the client only. Reach is
 * applied only while the body is grounded or climbing and not dropping.
 */
public class LimbReachComponent implements IFaunaComponent {

    /** Resolves the body's registered limb-reach component, or null. */
    public static LimbReachComponent of(FaunaBase body) {
        return body == null ? null : body.componentRegistry.get(LimbReachComponent.class);
    }

    /** Resolves the limb-reach component of any {@link RiggedBody}: a chassis through its registry,
     *  anything else through {@code animLimbReach}. */
    public static LimbReachComponent of(RiggedBody body) {
        // A FaunaBase is always resolved through its registry and never through animLimbReach.
        if (body instanceof FaunaBase fauna) return of(fauna);
        if (body != null && body.animLimbReach() instanceof LimbReachComponent c) return c;
        return null;
    }

    /** The current gait's amplitudes — or {@link Gait#NONE} when nothing has placed a limb yet. */
    public Gait gait() { return rig == null ? Gait.NONE : rig.gait; }

    /** One frame of one foot: {@code {foot target y, ground y}}, NaN where unknown. */
    public double[] footWatch(String limbName) {
        if (rig != null) {
            for (Limb L : rig.limbs) {
                if (L.def.name().equals(limbName)) {
                    // The foot target y is NaN until a target has been set for that limb.
                    return new double[]{ L.st.footTarget == null ? Double.NaN : L.st.footTarget.y, L.st.groundY };
                }
            }
        }
        return new double[]{ Double.NaN, Double.NaN };
    }

    /** Sets the per-frame line sink for the limb tracer, or reports that no limb has been placed. */
    public void armTrace(Consumer<String> sink) {
        if (rig == null) {
            sink.accept("no limb has been placed for this entity");
            return;
        }
        // The sink is only stored once a rig exists; a call before the first placement stores
        // nothing.
        this.rig.traceSink = sink;
    }

    public static record Gait(double lift, double sway, double stride,
                                     double frontLift, double frontSway, double frontStride,
                                     double rearLift, double rearSway, double rearStride,
                                     double supportRight, double supportForward) {
        /** All amplitudes zero. */
        public static final Gait NONE = new Gait(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private FaunaBase body;
    private LimbRig rig;
    private StepsSpec walkSteps;
    /** The inputs {@code walkSteps} was built from, so a changed input rebuilds it. */
    private StepsSpec walkStepsFrom;
    private GripSpec walkStepsGrip;
    private LimbRig gripRig;
    /** The grip spec {@code gripSteps} was built from; rebuilt on a grip change. */
    private GripSpec gripFor;
    private StepsSpec gripSteps;
    private AzBakedModel lastModel;

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    /** The model from the last reach or grip pass. */
    public AzBakedModel lastModel() { return lastModel; }

    /** Closes the grippers onto {@code drawn}: the closing grippers' limbs form a synthetic steps
     *  spec, are resolved into the grip rig, and {@link GripSolver} solves them. Client-only; on the
     *  server returns an empty list. */
    public List<String> applyGrip(AzBakedModel model, Vec3 drawn, Matrix4f modelToWorld,
                                         GripSpec spec,
                                         Supplier<GripGeometry.Box> boxOf,
                                         float weight, boolean close, float partial) {
        // Returns before lastModel is touched, so the server never records a model.
        if (body.level() == null || !body.level().isClientSide()) return List.of();
        lastModel = model;
        // The spec is compared by identity: the same object reuses the cached steps, and any other
        // object rebuilds them. Only grippers that close contribute limbs.
        if (gripFor != spec) {
            gripFor = spec;
            List<LimbDef> defs = new ArrayList<>();
            for (GripSpec.Gripper gr : spec.grippers()) if (gr.closes()) defs.add(gr.def());
            gripSteps = new StepsSpec(true, defs, null, GaitSpec.DEFAULT, SpringChannelSpec.EMPTY, List.of());
        }
        // The grip rig is kept apart from the walk rig, so grip solving never mixes with walking
        // limb state.
        if (gripRig == null) gripRig = new LimbRig();
        FaunaLegReachSolver.resolve(gripRig, model, gripSteps);
        // The matrix is copied before inverting so the caller's modelToWorld is left unchanged.
        Matrix4f toModel = new Matrix4f(modelToWorld).invert();
        return GripSolver.solve(body, gripRig, model, spec, boxOf, weight, close, drawn, modelToWorld, toModel, partial);
    }

    /** {@code steps} without the limbs any closing gripper of {@code grip} uses; cached per input. */
    private StepsSpec withoutGripping(StepsSpec steps, GripSpec grip) {
        // Cached by identity of both inputs; any other steps or grip object rebuilds the filtered
        // spec.
        if (steps == walkStepsFrom && grip == walkStepsGrip) return walkSteps;
        Set<String> gripped = new HashSet<>();
        for (GripSpec.Gripper gr : grip.grippers()) if (gr.closes()) gripped.addAll(gr.limb());
        List<LimbDef> kept = new ArrayList<>();
        for (LimbDef limb : steps.limbs) {
            // A limb is dropped if any of its root, mid or foot bones is named by a closing
            // gripper.
            if (!gripped.contains(limb.root()) && !gripped.contains(limb.mid()) && !gripped.contains(limb.foot())) {
                kept.add(limb);
            }
        }
        walkStepsFrom = steps;
        walkStepsGrip = grip;
        // When nothing is dropped the original spec object is kept.
        walkSteps = kept.size() == steps.limbs.size() ? steps
                : new StepsSpec(steps.enabled, kept, steps.attitude, steps.gait, steps.body, steps.problems());
        return walkSteps;
    }

    /** Grounds the walking limbs. Client-only, and only while grounded or climbing and not dropping;
     *  limbs busy gripping are left out. Returns what the solver touched. */
    public List<String> applyReach(AzBakedModel model, Vec3 drawn, Matrix4f modelToWorld, float partialTick) {
        if (body.level() == null || !body.level().isClientSide()) return List.of();
        lastModel = model;
        // These checks run before the rig is created, so gait() reports NONE until a limb has
        // actually been placed.
        if (body.getStateContext().getTransportMode() != TransportMode.GROUNDED && !body.isClimbing()) return List.of();
        if (AttitudePass.dropping(body)) return List.of();
        StepsSpec steps = body.animSteps();
        if (steps.isEmpty() || !steps.enabled) return List.of();
        if (rig == null) rig = new LimbRig();
        GripComponent grip = body.grip();
        // Gripping limbs are removed from walking only while the grip is visibly weighted above 0.
        if (grip != null && grip.shownWeight(partialTick) > 0.0f) steps = withoutGripping(steps, grip.spec());
        List<String> touched = FaunaLegReachSolver.apply(body, rig, model, steps, drawn, modelToWorld, partialTick);
        // Footfalls reads the rig after this frame's solve.
        Footfalls.tick(body, rig);
        return touched;
    }

}

package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.anim.core.limb.GaitSpec;
import net.lannefen.liberanimalium.anim.core.limb.LegGait;
import net.lannefen.liberanimalium.anim.core.limb.LegReach;
import net.lannefen.liberanimalium.anim.core.limb.Limb;
import net.lannefen.liberanimalium.anim.core.limb.LimbDebug;
import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.FootingStand;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.grip.GripGeometry;
import net.lannefen.liberanimalium.body.grip.GripSpec;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.limbs.FaunaLegBody;
import net.lannefen.liberanimalium.render.limbs.Footfalls;
import net.lannefen.liberanimalium.render.limbs.GripSolver;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client-side limb placement for a fauna body: {@link #applyReach} plants the
 * walking feet through {@link LegReach}, and {@link #applyGrip} solves the
 * closing grippers of a grip on their own rig. Limbs held by an active grip
 * are left out of the walking reach.
 */
public class LimbReachComponent implements IFaunaComponent {

  static {
    // Route limb-solver diagnostics to the STEPS logger.
    Logger logger = Logs.get("STEPS");
    // These are static hooks, set once when the class loads, and they apply to every rig.
    LimbDebug.info = logger::debug;
    LimbDebug.warning = logger::warn;
  }

  private FaunaBase body;

  /** Rig of the walking reach, created on first use. */
  private LimbRig rig;
  /** Cached walk steps with the gripping limbs removed. */
  private StepsSpec walkSteps;
  /** The steps {@link #walkSteps} was derived from — compared by identity. */
  private StepsSpec walkStepsFrom;
  /** The grip {@link #walkSteps} was derived for — compared by identity. */
  private GripSpec walkStepsGrip;

  public static LimbReachComponent of(FaunaBase body) {
    return body == null ? null : body.componentRegistry.get(LimbReachComponent.class);
  }

  /** The reach component of a rigged body, or null when it has none. */
  public static LimbReachComponent of(
      RiggedBody body
  ) {
    // A FaunaBase is looked up in its component registry; any other rigged body supplies its own
    // component.
    if (body instanceof FaunaBase fauna) return of(fauna);
    return body != null && body.animLimbReach() instanceof LimbReachComponent rc
        ? rc
        : null;
  }

  /** Rig and steps of the grip solve, rebuilt when the grip spec changes. */
  private LimbRig gripRig;
  private GripSpec gripFor;
  private StepsSpec gripSteps;

  /** The walking rig's gait, or {@link LegGait#NONE} before the rig exists. */
  public LegGait gait() {
    return rig == null ? LegGait.NONE : rig.gait;
  }

  /**
   * [wanted, actual] ground Y of the named limb: wanted is NaN when the limb
   * has no foot target; both are NaN when no such limb is placed.
   */
  public double[] footWatch(String limb) {
    // The first limb with a matching name wins.
    if (rig != null)
      for (Limb candidate : rig.limbs)
        if (candidate.def.name().equals(limb))
          return new double[] {
              candidate.st.footTarget == null
                  ? Double.NaN
                  : candidate.st.footTarget.y,
              candidate.st.groundY
          };
    return new double[] { Double.NaN, Double.NaN };
  }

  /** Sends the walking rig's trace output to {@code sink}, or tells the sink
   *  that no limb has been placed yet. */
  public void armTrace(Consumer<String> sink) {
    if (rig == null) {
      sink.accept("no limb has been placed for this entity");
      return;
    }
    // The sink stays on the rig until another one is armed.
    rig.traceSink = sink;
  }

  @Override
  public void onAttach(FaunaBase host) {
    this.body = host;
  }

  /** The skeleton the last reach or grip pass ran against; null before the first. */
  private Skeleton lastSkeleton;

  public Skeleton lastSkeleton() {
    return lastSkeleton;
  }

  /**
   * Solves the grip for the frame being drawn, on the client only.
   *
   * @return the names reported by {@link GripSolver#solve}, or an empty list
   *     off the client
   */
  public List<String> applyGrip(
      Skeleton skeleton,
      Vec3 modelPosition,
      Matrix4f steppingRoot,
      GripSpec spec,
      Supplier<GripGeometry.Box> box,
      float shown,
      boolean close,
      float partialTick
  ) {
    // Off the client, nothing is solved and the grip rig and cached steps are not touched.
    if (body.level() == null || !body.level().isClientSide()) return List.of();
    lastSkeleton = skeleton;
    // Compared by identity: only a new spec instance rebuilds the grip steps. The grip rig itself
    // is kept.
    if (gripFor != spec) {
      // Only the closing grippers' limbs take part in the grip solve.
      List<LimbDef> closers = new ArrayList<>();
      for (GripSpec.Gripper gripper : spec.grippers())
        if (gripper.closes())
          closers.add(gripper.def());
      gripSteps =
          new StepsSpec(
              true,
              closers,
              null,
              GaitSpec.DEFAULT,
              SpringChannelSpec.EMPTY,
              List.of(),
              List.of()
          );
      gripFor = spec;
    }
    if (gripRig == null) {
      gripRig = new LimbRig();
    }
    LegReach.resolve(
        gripRig,
        skeleton,
        gripSteps.limbs,
        gripSteps.gait
    );
    // invert works in place, so it runs on a copy to leave the caller's steppingRoot unchanged.
    Matrix4f toModel = new Matrix4f(steppingRoot).invert();
    return GripSolver.solve(
        body,
        gripRig,
        skeleton,
        spec,
        box,
        shown,
        close,
        modelPosition,
        steppingRoot,
        toModel,
        partialTick
    );
  }

  /** The steps without the limbs the grip's closing grippers hold; cached per
   *  (steps, grip) pair. */
  private StepsSpec withoutGripping(
      StepsSpec steps,
      GripSpec grip
  ) {
    // This is a one-entry cache: switching between two grips derives the steps again on each
    // switch.
    if (walkStepsFrom == steps && walkStepsGrip == grip)
      return walkSteps;
    Set<String> held = new HashSet<>();
    for (GripSpec.Gripper gripper : grip.grippers())
      if (gripper.closes())
        held.addAll(gripper.limb());
    List<LimbDef> kept = new ArrayList<>();
    // A walking limb is dropped if any of its root, mid or foot bones is held.
    for (LimbDef limb : steps.limbs)
      if (!held.contains(limb.root())
          && !held.contains(limb.mid())
          && !held.contains(limb.foot()))
        kept.add(limb);
    walkStepsFrom = steps;
    walkStepsGrip = grip;
    // When no limb is held, the original steps instance is returned unchanged.
    return walkSteps =
        kept.size() == steps.limbs.size()
            ? steps
            : new StepsSpec(
                steps.enabled,
                kept,
                steps.attitude,
                steps.gait,
                steps.body,
                steps.turn,
                steps.problems()
            );
  }

  public List<String> applyReach(
      Skeleton skeleton,
      Vec3 modelPosition,
      Matrix4f steppingRoot,
      float partialTick
  ) {
    if (body.level() == null || !body.level().isClientSide()) return List.of();
    lastSkeleton = skeleton;
    // Feet are planted only while grounded or climbing, and never while the
    // attitude pass treats the body as dropping.
    if (body.getStateContext().getTransportMode() != TransportMode.GROUNDED
        && !body.isClimbing()) return List.of();
    if (AttitudePass.dropping(body)) return List.of();
    StepsSpec steps = body.animSteps();
    if (steps.isEmpty() || !steps.enabled) return List.of();
    if (rig == null) {
      rig = new LimbRig();
    }
    // While a grip is shown, its gripping limbs are left out of the walk.
    var grip = body.grip();
    // A grip whose shown weight is 0 leaves every limb in the walk.
    if (grip != null && grip.shownWeight(partialTick) > 0) {
      steps = withoutGripping(steps, grip.spec());
    }
    List<String> touched =
        LegReach.apply(
            new FaunaLegBody(body),
            rig,
            skeleton,
            steps.limbs,
            steps.gait,
            FootingStand.core(modelPosition),
            steppingRoot,
            partialTick
        );
    // Report this tick's foot plants.
    Footfalls.tick(body, rig);
    return touched;
  }

}

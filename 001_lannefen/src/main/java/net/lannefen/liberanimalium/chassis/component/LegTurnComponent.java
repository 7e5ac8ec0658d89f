package net.lannefen.liberanimalium.chassis.component;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.limb.LegTurn;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side leg turn: feeds the body's local angular velocity from
 * {@link FaunaFlightRotationComponent} into a {@link LegTurn} built from the
 * turn legs of the animation binding's steps.
 */
public class LegTurnComponent implements IFaunaComponent {
  private FaunaBase body;
  /** The leg list {@link #turn} was last built from; rebuilt when it changes. */
  private List<LegTurn.Leg> resolvedFrom;

  /**
   * Starts with no legs, so legs() and bend have a LegTurn to use before the first client tick.
   */
  private LegTurn turn = new LegTurn(List.of());

  /** Per-bone values written by the turn, created on first request. */
  private final Map<String, float[]> written = new HashMap<>();

  /** Values for {@code bone}: three slots starting at NaN, three starting at 0. */
  public float[] writtenOn(String bone) {
    // Callers get the same array for a bone on every call, so their writes persist between frames.
    return written.computeIfAbsent(bone, b -> new float[] {
        Float.NaN, Float.NaN, Float.NaN, 0, 0, 0
    });
  }

  @Override
  public void onAttach(FaunaBase host) {
    this.body = host;
  }

  private void resolve() {
    List<LegTurn.Leg> legs = AnimationBindingLoader.get(body.animBindingKey()).steps.turn;
    // This compares by identity: a new list with the same contents still rebuilds the turn and
    // drops its state.
    if (legs == resolvedFrom) return;
    resolvedFrom = legs;
    turn = new LegTurn(legs);
  }

  @Override
  public void clientTick() {
    FaunaFlightRotationComponent rotComp =
        body.componentRegistry.get(FaunaFlightRotationComponent.class);
    if (rotComp == null) return;
    resolve();
    // With no turn legs, the angular velocity is not read at all.
    if (turn.legs().isEmpty()) return;
    // Current angular velocity in the body's local frame.
    Vec3 omega = rotComp.getLocalOmegaAtLag(0, 0f);
    // The last argument is true whenever the body is not flying.
    turn.step(omega.x, omega.y, omega.z, !body.isFlying());
  }

  public List<LegTurn.Leg> legs() { return turn.legs(); }
  public double[] bend(int leg, float partialTick, double[] out) {
    return turn.bend(leg, partialTick, out);
  }

  @Override
  public void save(CompoundTag tag) {}

  @Override
  public void load(CompoundTag tag) {}
}

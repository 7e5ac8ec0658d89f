package net.lannefen.liberanimalium.chassis.component;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.fauna.drive.EnmityDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The rider's lock target and the guard target of a mounted body.
 * <p>
 * A rider with enough bond can lock the body onto a living entity within
 * {@link #LOCK_KEEP} blocks ({@link FaunaBase#DATA_LOCK_TARGET}); the lock is
 * dropped when the target dies or moves out of range. While ridden, the
 * nearest enemy within strike range becomes the guard target
 * ({@link FaunaBase#DATA_GUARD_TARGET}) and is struck whenever the melee
 * handler is ready.
 */
public class LockComponent implements IFaunaComponent {
  private static final double LOCK_KEEP = 96.0;

  private FaunaBase body;

  @Override
  public void onAttach(FaunaBase host) {
    this.body = host;
  }

  /** The living lock target, or null. */
  @Nullable
  public static Entity targetOf(FaunaBase body) {
    LockComponent lock = body.componentRegistry.get(LockComponent.class);
    return lock == null ? null : lock.focused(FaunaBase.DATA_LOCK_TARGET);
  }

  /**
   * What the body should face: the lock target when there is one, else the
   * guard target.
   */
  @Nullable
  public static Entity focusOf(FaunaBase body) {
    LockComponent lock = body.componentRegistry.get(LockComponent.class);
    if (lock == null)
      return null;
    Entity locked = lock.focused(FaunaBase.DATA_LOCK_TARGET);
    return locked != null ? locked : lock.focused(FaunaBase.DATA_GUARD_TARGET);
  }

  @Nullable
  private Entity focused(EntityDataAccessor<Integer> slot) {
    int held = body.getData(slot);
    // A negative id, stored as -1, means no target.
    if (held < 0) return null;
    Entity focus = body.level().getEntity(held);
    // A dead or non-living entity reads as no target even though its id stays in the slot.
    return focus instanceof LivingEntity living && living.isAlive() ? focus : null;
  }

  /**
   * Sets the lock target for the controlling rider: a negative id clears it.
   * Otherwise a tamed body with bond level 6 or more locks onto a living
   * entity in range and is urged at it.
   */
  public void lock(Player rider, int id) {
    // Only the controlling passenger can set or clear the lock.
    if (body.getControllingPassenger() != rider) return;
    if (id < 0) {
      body.setData(FaunaBase.DATA_LOCK_TARGET, -1);
      return;
    }
    if (!body.isTame()
        || body.bondLevel(rider.getUUID()) < 6) {
      return;
    }
    Entity target = body.level().getEntity(id);
    // The target must be a living, alive entity that is neither the body nor the rider and is no
    // more than 96 blocks away.
    if (!(target instanceof LivingEntity living)
        || !living.isAlive()
        || target == body
        || target == rider
        || body.distanceTo(target) > LOCK_KEEP) {
      return;
    }
    body.setData(FaunaBase.DATA_LOCK_TARGET, id);
    body.urge(rider, target, false);
  }

  @Override
  public void serverTick() {
    // Without a player in control, both slots are cleared every tick.
    if (!(body.getControllingPassenger() instanceof Player rider)) {
      set(FaunaBase.DATA_LOCK_TARGET, -1);
      set(FaunaBase.DATA_GUARD_TARGET, -1);
      return;
    }

    int lockId = body.getData(FaunaBase.DATA_LOCK_TARGET);
    if (lockId >= 0) {
      Entity target = focused(FaunaBase.DATA_LOCK_TARGET);
      if (target == null || body.distanceTo(target) > LOCK_KEEP) {
        // Drop a dead or out-of-range lock; the guard below still runs.
        set(FaunaBase.DATA_LOCK_TARGET, -1);
      }
    }

    // The guard is picked on its own, whether or not a lock target is set.
    LivingEntity guard = foe(rider);
    set(FaunaBase.DATA_GUARD_TARGET, guard == null ? -1 : guard.getId());

    IMeleeAttackHandler jaws = body.componentRegistry.get(IMeleeAttackHandler.class);
    // The guard is struck on every tick that the melee handler reports ready.
    if (guard != null && jaws != null && jaws.ready()) body.strike(guard.getUUID());
  }

  /**
   * The nearest living enemy ({@link EnmityDrive#enemies}) within strike
   * range, measured to the edge of its bounding box; never the rider. Only
   * for a tamed body with a mind and bond level 6 or more with the rider.
   */
  @Nullable
  private LivingEntity foe(Player rider) {
    if (!body.isTame() || body.faunaMind() == null) return null;
    if (body.bondLevel(rider.getUUID()) < 6)
      return null;
    LivingEntity closest = null;
    // Starting from strike range means only enemies within reach count. Because of <=, an equally
    // close later enemy replaces an earlier one.
    double closestDist = body.strikeRange();
    for (Representation rep : EnmityDrive.enemies(
        body.faunaMind().context()
    )) {
      if (rep.id().equals(rider.getUUID())) continue;
      // The cast relies on serverTick running only on a server level.
      Entity entity = ((ServerLevel) body.level()).getEntity(rep.id());
      if (entity instanceof LivingEntity living && living.isAlive()) {
        // Example: at a distance of 5 blocks, an enemy 2 blocks wide has a gap of 4.
        double gap = body.distanceTo(entity) - entity.getBbWidth() * 0.5;
        if (gap <= closestDist) {
          closest = living;
          closestDist = gap;
        }
      }
    }
    return closest;
  }

  /**
   * Writes a data slot only when its value changed, so an unchanged id is
   * not resent to clients every tick.
   */
  private void set(
      EntityDataAccessor<Integer> slot,
      int value
  ) {
    if (body.getData(slot) != value) body.setData(slot, value);
  }

}

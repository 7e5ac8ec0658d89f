package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;

/**
 * Which attack the body is performing, published as an ordinal through
 * {@link FaunaBase#setLayerAttackOrdinal(int)}.
 *
 * <p>{@link #of(FaunaBase)} is the single mapping from the two attack handlers (ranged + melee) to this
 * enum; {@link #publish} writes the result.</p>
 */
public enum AttackMotion {
  /**
   * The published value is the ordinal, so constant order is the meaning of a published number.
   * Reordering or inserting constants changes what a stored ordinal decodes to.
   */
  NONE,
  CHARGE_START,   // ranged charge, still building up
  CHARGE_LOOP,    // ranged charge, past the buildup
  FIRING_PROJ,    // projectile being fired
  WINDUP,         // stream attack: winding up before the beam
  BREATHING,      // stream attack: beam active
  BITING;         // melee attack

  /** Out-of-range ordinals decode as NONE instead of throwing. */
  public static AttackMotion fromOrdinal(int ordinal) {
    // For example, -1 or 7 decodes as NONE.
    return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
  }

  /** The live attack state, read from the ranged handler first and the melee handler second. */
  public static AttackMotion of(FaunaBase body) {
    OmniAttackHandler ranged = body.componentRegistry.get(OmniAttackHandler.class);
    // Ranged has precedence: an active ranged attack is reported even while melee is attacking. A
    // ranged phase matched by none of the checks below falls through to melee.
    if (ranged != null && ranged.hasAttack()) {
      // Streams report their windup and breathing phases; projectiles report firing and charging.
      if (ranged.isStream()) {
        if (ranged.isWindingUp()) return WINDUP;
        if (ranged.isBreathing()) return BREATHING;
      } else {
        if (ranged.isFiring()) return FIRING_PROJ;
        if (ranged.isCharging()) {
          // With a buildup of 20 ticks, 19 aiming ticks give CHARGE_START and 20 give CHARGE_LOOP.
          return ranged.getAimingTicks() < ranged.getChargeBuildupTicks() ? CHARGE_START : CHARGE_LOOP;
        }
      }
    }
    IMeleeAttackHandler melee = body.componentRegistry.get(IMeleeAttackHandler.class);
    if (melee != null && melee.isAttacking()) return BITING;
    return NONE;
  }

  /** Writes the current attack motion to the body's attack layer ordinal. */
  public static void publish(FaunaBase body) {
    body.setLayerAttackOrdinal(of(body).ordinal());
  }
}

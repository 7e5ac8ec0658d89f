package net.lannefen.liberanimalium.chassis.ability;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;

/**
 * The state an ability reads when asking whether to start or stop. It is pure
 * data: the chosen target plus a few facts about the body and the fight.
 *
 * @param target       the current target, or {@code null}
 * @param spent        whether the body's breath is spent
 * @param fleeing      whether the body is fleeing
 * @param sinceBreath  ticks since it last breathed, or {@link #NEVER}
 * @param committedTicks how long the ability has already been held open
 */
public record AbilityMoment(
    @Nullable LivingEntity target,
    boolean spent,
    boolean fleeing,
    int sinceBreath,
    int committedTicks) {

  /** {@code sinceBreath} value for a body that has never breathed. */
  public static final int NEVER = Integer.MAX_VALUE;

  /** The baseline moment — no target, nothing spent, never breathed. */
  public static AbilityMoment idle() {
    // NEVER makes breathJustStopped false for every ticks value below Integer.MAX_VALUE.
    return new AbilityMoment(null, false, false, NEVER, 0);
  }

  /** Whether breath stopped within {@code ticks} — the "it just stopped" edge. */
  public boolean breathJustStopped(int ticks) {
    // With sinceBreath at NEVER, this is true only for ticks equal to Integer.MAX_VALUE.
    return sinceBreath <= ticks;
  }

  /** Whether the ability is already held open, by any amount. */
  public boolean committed() {
    // Zero or negative committedTicks reads as not committed.
    return committedTicks > 0;
  }

  /** Whether the ability has been held open for at least {@code ticks}. */
  public boolean committedFor(int ticks) {
    // committedFor(0) is true even when committed() is false, because committedTicks of 0 passes.
    return committedTicks >= ticks;
  }
}

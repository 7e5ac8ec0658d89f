package net.lannefen.liberanimalium.chassis.ability;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * A fauna ability, owned and ticked by its host {@link FaunaBase}. The host
 * checks {@link #canActivate(FaunaBase)}, calls {@link #onActivate} when an
 * activation is chosen, calls {@link #onTick} while it {@link #isActive()}, and
 * calls {@link #onDeactivate} when it ends. The cooldown counts down through
 * {@link #tickCooldown()}.
 */
public interface FaunaAbility {

  /** @return this ability's id, unique among its host's abilities. */
  String getId();

  /** @return the cooldown applied after deactivation, in ticks. */
  int getCooldownTicks();

  /** @return the exhaustion added per activation. */
  float getExhaustionCost();

  /** @return the animation name played while this ability is active. */
  String getActivationAnimation();

  /** @return the animation's full length in ticks. */
  int getAnimationLengthTicks();

  /**
   * @return {@code true} if this ability may be used by a fauna that does not yet
   *     meet the affection requirement for using secondary abilities. The
   *     default is {@code false}: bond-gated.
   **/
  default boolean bypassesAffectionRequirement() {
    // Abilities are bond-gated unless they override this.
    return false;
  }

  /**
   * The hard capability gate — whether the ability is usable at all right now
   * (cooldown, activity, condition of the body).
   */
  boolean canActivate(FaunaBase body);

  /**
   * Called once when activation is chosen.
   *
   * @param activator the player who initiated it, or {@code null} when the
   *                  fauna activates on its own.
   **/
  void onActivate(FaunaBase body, @Nullable Player activator);

  /** Called every server tick while {@link #isActive()}. */
  void onTick(FaunaBase body);

  /** Called once when the ability ends. */
  void onDeactivate(FaunaBase body);

  // ── Canonical state, native polarity is false / 0 ───────────────────────────

  /** @return {@code true} while the ability is running. */
  boolean isActive();

  /** @return ticks remaining until the ability is ready again. */
  int getRemainingCooldown();

  /** Set the remaining cooldown in ticks. */
  void setRemainingCooldown(int ticks);

  /** Count the cooldown down by one tick, stopping at zero. */
  default void tickCooldown() {
    // Goes through the getter and setter, so an overriding setter still applies. A cooldown of
    // zero stays zero.
    if (getRemainingCooldown() > 0) setRemainingCooldown(getRemainingCooldown() - 1);
  }

  /**
   * Whether the fauna AI may pick this ability on its own. Defaults to {@code
   * true}; override to {@code false} for abilities a player must trigger by hand.
   */
  default boolean isAIEnabled() {
    // By default the AI may pick the ability, and shouldAIActivate then decides whether it does.
    return true;
  }

  // ── AI intent — the fauna AI asks; the ability answers from its own knowledge
  // ─

  /**
   * Would the fauna AI like to start this ability right now? The foundation
   * hands it target / breath / fear facts via {@link AbilityMoment}.
   *
   * @param body   the host.
   * @param moment the state gathered this tick.
   */
  boolean shouldAIActivate(FaunaBase body, AbilityMoment moment);

  /**
   * Should a running autonomous activation be ended early? Default
   * {@code false} — it runs out.
   */
  default boolean shouldAIDeactivate(FaunaBase body, AbilityMoment moment) {
    // By default an autonomous activation is never cut short and runs until it ends on its own
    // terms.
    return false;
  }
}

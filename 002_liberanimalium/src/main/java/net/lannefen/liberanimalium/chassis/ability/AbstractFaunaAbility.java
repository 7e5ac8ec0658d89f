package net.lannefen.liberanimalium.chassis.ability;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Минимальная реализация {@link FaunaAbility} — наследуйте, переопределяя только
 * то, что действительно меняется.
 *
 * <p>Начальное состояние — {@code false}/{@code 0}: способность неактивна и
 * перезарядки нет.
 */
public abstract class AbstractFaunaAbility implements FaunaAbility {

  // ── Состояние (полярность: false / 0) ─────────────────────────────────────
  protected boolean active = false;
  /**
   * Direct writes to this field skip the clamp in setRemainingCooldown.
   */
  protected int remainingCooldown = 0;

  // ── Опрос чистого состояния ────────────────────────────────────────────────
  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public int getRemainingCooldown() {
    return remainingCooldown;
  }

  @Override
  public void setRemainingCooldown(int ticks) {
    // Negative input stores 0, so the cooldown never goes below zero through this setter.
    remainingCooldown = Math.max(0, ticks);
  }

  // ── Гейтинг — канонические проверки ───────────────────────────────────────
  @Override
  public boolean canActivate(FaunaBase body) {
    // Покалечена, мокнет, перезаряжается, уже активна или нужды не позволяют
    if (body.getSyncedIsFeatureCrippled(
        CrippledFeature.SECONDARY_ABILITY)) return false;
    if (!worksWet() && body.isInWaterRainOrBubble()) return false;
    if (getRemainingCooldown() > 0) return false;
    if (isActive()) return false;
    // A body with no needs system is not gated by it.
    if (body.getNeedsSystem() != null && !body.getNeedsSystem().canUseRangedAttack()) return false;
    return true;
  }

  /**
   * Работает ли способность в воде, под дождём или в пузырях. По умолчанию —
   * да; переопределяйте {@code false}, чтобы запретить активацию в этих
   * условиях.
   */
  protected boolean worksWet() {
    return true;
  }

  @Override
  public void onActivate(FaunaBase body, @Nullable Player activator) {
    // This base never sets active to true. A subclass that wants isActive to report running must
    // set it itself.
    if (body.getNeedsSystem() != null) {
      // Exhaustion is charged once per activation, not per tick.
      body.getNeedsSystem().addExhaustion(getExhaustionCost());
    }
  }

  @Override
  public void onTick(FaunaBase body) {
    // без-op по умолчанию — переопределяйте для продолженной работы
  }

  @Override
  public void onDeactivate(FaunaBase body) {
    // Cooldown starts at deactivation, not activation. A negative getCooldownTicks clamps to 0.
    active = false;
    setRemainingCooldown(getCooldownTicks());
  }

  @Override
  public int getAnimationLengthTicks() {
    // The defaults mean no animation: zero length and an empty name.
    return 0;
  }

  @Override
  public String getActivationAnimation() {
    return "";
  }
}

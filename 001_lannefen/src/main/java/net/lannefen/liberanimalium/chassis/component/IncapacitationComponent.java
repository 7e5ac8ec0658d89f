package net.lannefen.liberanimalium.chassis.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.effect.FaunaEffects;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.Notices;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.compat.Effects;
import net.lannefen.liberanimalium.config.WorldRules;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Incapacitation and injury staging for a tamed {@link FaunaBase}.
 *
 * <p>When health drops to {@link #DOWN_THRESHOLD_PCT} of max HP or below, the
 * body becomes incapacitated: it drops its passengers and stops its active
 * attacks. Once health climbs back to {@link #RECOVERY_THRESHOLD_PCT} of max HP
 * it recovers and, unless earlier injuries are still healing, rolls a fresh
 * set of crippled features (more of them become likely as {@link #incapCount}
 * grows).
 *
 * <p>Each crippled feature is one injury stage. Every
 * {@code 24000 + incapCount * 12000} ticks the oldest remaining stage heals:
 * stats are recalculated and the {@link FaunaEffects#INJURY} effect is
 * reapplied with amplifier {@code currentStage - 1} and the remaining mend
 * time. When no stage is left the effect is removed.
 */
public class IncapacitationComponent implements IFaunaComponent {
  /** Fraction of max HP at which the entity becomes incapacitated. */
  private static final float DOWN_THRESHOLD_PCT       = 0.15F;
  /** Fraction of max HP at which the entity recovers from incapacitation. */
  private static final float RECOVERY_THRESHOLD_PCT   = 0.35F;

  /** Base ticks per injury stage at incapCount = 0 (one in-game day). */
  private static final int STAGE_TICKS_BASE       = 24000;
  /** Extra ticks added per incapacitation episode (incapCount × this). */
  private static final int STAGE_TICKS_INCAP_BONUS = 12000;

  // ── persistent state ──────────────────────────────────────────────

  private int incapCount = 0;
  private boolean isIncapacitated = false;
  private final List<CrippledFeature> crippledFeaturesOrdered = new ArrayList<>();
  /** Number of injury stages still active. */
  private int currentStage = 0;
  /** Stage count at the start of the current healing sequence, used to
   *  scale the active-debuff fraction as stages heal one by one. */
  private int originalStageCount = 0;
  /** Ticks elapsed toward the next stage heal; resets on each advance. */
  private int stageTimerTicks = 0;

  private FaunaBase body;

  public IncapacitationComponent() {}

  @Override
  public void onAttach(FaunaBase host) {
    this.body = host;
  }

  @Override
  public void serverTick() {
    // Runs only on the server and only for a tamed body, so an untamed body is never downed and
    // its injury stages never heal.
    if (body == null || body.level().isClientSide() || !body.isTame()) return;

    if (isIncapacitated) {
      // Recover as soon as health is back at the recovery threshold.
      if (body.getHealth() >= body.getMaxHealth() * RECOVERY_THRESHOLD_PCT) {
        exitIncapacitation(body.getRandom());
      }
    } else {
      // A body at zero health is dying and is not downed. With 100 max HP it goes down at 15 or
      // below and recovers at 35 or above; the gap keeps it from flipping back each tick.
      if (WorldRules.incapacitates() && body.getHealth() > 0 && body.getHealth() <= body.getMaxHealth() * DOWN_THRESHOLD_PCT) {
        enterIncapacitation();
      }
      // Advance the stage-healing timer while at least one wound is still active.
      if (currentStage > 0) {
        // Stage healing pauses while the body is incapacitated because this branch does not run
        // then.
        tickInjuryStageTimer();
      }
    }
  }

  @Override
  public void clientTick() {}

  // ── incapacitation lifecycle ──────────────────────────────────────

  public void enterIncapacitation() {
    if (this.isIncapacitated) {
      return;
    }
    this.isIncapacitated = true;
    body.setNoGravity(false);
    body.ejectPassengers();

    stopActiveAttacks();

    pushSyncData();
  }

  public void exitIncapacitation(RandomSource rng) {
    if (!this.isIncapacitated) {
      return;
    }
    this.isIncapacitated = false;
    // The count rises on recovery, not on going down, so the first recovery rolls at tier 1 and
    // applies the base 0.20 debuff.
    incapCount++;

    // originalStageCount is left as it was, so the debuff still scales against the stage count of
    // the first roll.
    if (currentStage > 0) {
      // Injury stages from an earlier episode are still healing: keep them,
      // restart the advancement timer and rescale the penalty to the new
      // incapCount.
      stageTimerTicks = 0;
      pushSyncData();
      triggerStatRecalculation();
      reapplyInjuryEffect();
    } else {
      // No wounds left from before, so roll fresh ones.
      crippledFeaturesOrdered.clear();
      crippledFeaturesOrdered.addAll(rollCrippledFeatures(rng));
      currentStage      = crippledFeaturesOrdered.size();
      originalStageCount = currentStage;
      stageTimerTicks   = 0;
      pushSyncData();
      if (currentStage > 0) {
        triggerStatRecalculation();
        reapplyInjuryEffect();
      }
    }
  }

  // ── stage-healing timer ───────────────────────────────────────────

  private void tickInjuryStageTimer() {
    stageTimerTicks++;
    // Each episode lengthens every stage: with incapCount 2 a stage takes 24000 + 2 × 12000 =
    // 48000 ticks.
    int stageTicks = STAGE_TICKS_BASE + incapCount * STAGE_TICKS_INCAP_BONUS;
    if (stageTimerTicks >= stageTicks) {
      stageTimerTicks = 0;
      advanceStage();
    }
  }

  private void advanceStage() {
    if (currentStage <= 0) return;

    // Heal the oldest remaining injury first.
    int healedIndex = crippledFeaturesOrdered.size() - currentStage;
    if (healedIndex >= 0 && healedIndex < crippledFeaturesOrdered.size()) {
      crippledFeaturesOrdered.remove(healedIndex);
    }
    currentStage--;

    pushSyncData();
    if (currentStage > 0) {
      triggerStatRecalculation();
      reapplyInjuryEffect();
    } else {
      // All wounds healed — recalculate first (clears modifiers), then drop
      // the effect.
      triggerStatRecalculation();
      Effects.remove(body, FaunaEffects.INJURY);
    }
  }

  // ── feature rolling ───────────────────────────────────────────────

  private List<CrippledFeature> rollCrippledFeatures(RandomSource rng) {
    int count = rollCrippledCount(rng);
    // Fisher-Yates shuffle using the provided RandomSource
    List<CrippledFeature> pool = new ArrayList<>(List.of(CrippledFeature.values()));
    for (int i = pool.size() - 1; i > 0; i--) {
      int j = rng.nextInt(i + 1);
      CrippledFeature tmp = pool.get(i);
      pool.set(i, pool.get(j));
      pool.set(j, tmp);
    }
    // Taking a prefix of the shuffled pool gives distinct features, never the same one twice.
    return new ArrayList<>(pool.subList(0, count));
  }

  private int rollCrippledCount(RandomSource rng) {
    // incapCount is at least 1 here because exitIncapacitation increments it before rolling. Tier
    // 5 and above always gives 3. At tier 2, rolls below 0.5 give 1, below 0.9 give 2, and the
    // rest give 3.
    int tier = Math.min(incapCount, 5);
    float roll = rng.nextFloat();
    return switch (tier) {
      case 1    -> roll < 0.70F ? 1 : 2;
      case 2    -> roll < 0.50F ? 1 : roll < 0.90F ? 2 : 3;
      case 3    -> roll < 0.30F ? 1 : roll < 0.70F ? 2 : 3;
      case 4    -> roll < 0.10F ? 1 : roll < 0.40F ? 2 : 3;
      default   -> 3;
    };
  }

  // ── injury effect management ──────────────────────────────────────

  /**
   * Fractional stat reduction for the full (unhealed) injury level:
   * {@code 0.20 + min(4, incapCount - 1) x 0.10}.
   */
  private float computeBaseDebuffFraction() {
    // Capped at 0.60 once incapCount reaches 5.
    return 0.20F + Math.min(4, incapCount - 1) * 0.10F;
  }

  /**
   * Active debuff fraction at the current healing stage: the base fraction
   * scaled by the share of stages still remaining.
   */
  private float computeActiveDebuffFraction() {
    // Example: at incapCount 2 the base is 0.30; with 2 of 3 original stages left the debuff is
    // 0.30 × 2 / 3 = 0.20. The max(1, …) keeps the divisor nonzero.
    return computeBaseDebuffFraction()
        * ((float) currentStage / Math.max(1, originalStageCount));
  }

  /**
   * The current active debuff fraction. Zero after full recovery.
   */
  public float getDebuffFraction() {
    if (currentStage <= 0) return 0F;
    return computeActiveDebuffFraction();
  }

  private void triggerStatRecalculation() {
    StatsComponent stats = body.componentRegistry.get(StatsComponent.class);
    if (stats != null) stats.recalculateStats();
  }

  /**
   * Replaces the injury effect with one whose amplifier and duration match
   * the current {@link #currentStage} and the remaining mend time.
   */
  private void reapplyInjuryEffect() {
    // Three stages left give amplifier 2; the last stage gives 0. The duration is never below 20
    // ticks.
    int amplifier      = Math.max(0, currentStage - 1);
    int remainingTicks = Math.max(20, ticksToMend());

    // Removing first matters: addEffect alone would not lower the amplifier of an existing,
    // stronger instance.
    Effects.remove(body, FaunaEffects.INJURY);

    body.addEffect(Effects.instance(
        FaunaEffects.INJURY, remainingTicks, amplifier, false, true, true)
    );
  }

  // ── damage sparing ────────────────────────────────────────────────

  /**
   * Whether an incoming hit should be blocked right now: while incapacitated,
   * every source that {@link #spares} covers is blocked.
   */
  public boolean shouldBlockDamage(DamageSource source) {
    return isIncapacitated && spares(source);
  }

  /**
   * Whether incapacitation shields the body from {@code source}: it must be
   * tamed with the rule enabled, and the source must neither bypass
   * invulnerability nor come from the owner.
   */
  public boolean spares(DamageSource source) {
    if (body == null || !body.isTame() || !WorldRules.incapacitates() || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
    // getEntity is the causing entity, so the owner's projectiles also get through.
    return !(source.getEntity() instanceof Player p && p.getUUID().equals(body.getOwnerUUID()));
  }

  // ── helpers ───────────────────────────────────────────────────────

  private void stopActiveAttacks() {
    OmniAttackHandler handler = body.componentRegistry.get(OmniAttackHandler.class);
    if (handler == null) return;
    handler.stopBreathing();
    handler.setCharging(false);
  }

  // ── refusals ──────────────────────────────────────────────────────

  public boolean isIncapacitated() { return isIncapacitated; }

  /**
   * Whether {@code body} refuses {@code player} because {@code feature} is
   * crippled. The refusal notice is sent at most once every
   * {@link #REFUSAL_TOLD_EVERY_TICKS} ticks per feature.
   */
  public static boolean refuses(FaunaBase body, Player player, CrippledFeature feature) {
    if (!body.getSyncedIsFeatureCrippled(feature)) return false;
    IncapacitationComponent incap = body.componentRegistry.get(IncapacitationComponent.class);
    // The halved MIN_VALUE start keeps tickCount minus the stored value from overflowing.
    if (incap != null && body.tickCount - incap.refusalToldAt[feature.ordinal()] >= REFUSAL_TOLD_EVERY_TICKS) {
      incap.refusalToldAt[feature.ordinal()] = body.tickCount;
      Notices.tell(
          player,
          Component.translatable(
              CrippledFeature.refusalKey(feature),
              body.getDisplayName()
          )
      );
    }
    // The refusal holds even when the notice is held back or the component is absent.
    return true;
  }

  /** Minimum ticks between two refusal notices for the same feature. */
  private static final int REFUSAL_TOLD_EVERY_TICKS = 40;
  /** Tick of the last refusal notice, per feature. */
  private final int[] refusalToldAt =
      new int[CrippledFeature.values().length];

  // Start far in the past so the first refusal is always told.
  { Arrays.fill(refusalToldAt, Integer.MIN_VALUE / 2); }

  /**
   * The crippled features that are still healing, oldest first.
   */
  public List<CrippledFeature> crippledFeatures() {
    return List.copyOf(crippledFeaturesOrdered);
  }

  // ── mend time and persistence ─────────────────────────────────────

  public int ticksToMend() {
    if (currentStage <= 0) return 0;
    int stageTicks = STAGE_TICKS_BASE + incapCount * STAGE_TICKS_INCAP_BONUS;
    // Example: at incapCount 1 a stage is 36000 ticks; with 2 stages left and 6000 ticks elapsed
    // this is 30000 + 36000 = 66000.
    return (stageTicks - stageTimerTicks) + (currentStage - 1) * stageTicks;
  }

  @Override
  public void save(CompoundTag tag) {
    // These keys must match the ones read in load.
    tag.putBoolean("Incap_IsIncapacitated", isIncapacitated);
    tag.putInt("Incap_Count", incapCount);
    tag.putInt("Incap_CurrentStage", currentStage);
    tag.putInt("Incap_OriginalStageCount", originalStageCount);
    tag.putInt("Incap_StageTimerTicks", stageTimerTicks);

    ListTag featureList = new ListTag();
    for (CrippledFeature f : crippledFeaturesOrdered) {
      featureList.add(StringTag.valueOf(f.name()));
    }
    tag.put("Incap_CrippledFeatures", featureList);
  }

  @Override
  public void load(CompoundTag tag) {
    isIncapacitated        = tag.getBoolean("Incap_IsIncapacitated");
    incapCount             = tag.getInt("Incap_Count");
    currentStage           = tag.getInt("Incap_CurrentStage");
    originalStageCount     = tag.getInt("Incap_OriginalStageCount");
    stageTimerTicks        = tag.getInt("Incap_StageTimerTicks");

    crippledFeaturesOrdered.clear();
    // Only entries of the NBT string tag type are read.
    ListTag featureList = tag.getList("Incap_CrippledFeatures", Tag.TAG_STRING);
    for (int i = 0; i < featureList.size(); i++) {
      try {
        crippledFeaturesOrdered.add(CrippledFeature.valueOf(featureList.getString(i)));
      } catch (IllegalArgumentException ignored) {
        // Skip entries that no longer name a feature.
      }
    }

    pushSyncData();

    // If the entity was saved while wounded, recalculate the stat modifiers
    // and restore the INJURY effect only when it is missing, so an existing
    // effect keeps its remaining duration.
    if (currentStage > 0 && !body.level().isClientSide()) {
      triggerStatRecalculation();
      if (!Effects.has(body, FaunaEffects.INJURY)) {
        reapplyInjuryEffect();
      }
    }
  }

  private void pushSyncData() {
    // Sync data is written only on the server.
    if (body.level().isClientSide()) return;
    body.updateIncapSyncData(
        isIncapacitated,
        incapCount,
        getDebuffFraction(),
        crippledFeaturesOrdered
    );
  }
}

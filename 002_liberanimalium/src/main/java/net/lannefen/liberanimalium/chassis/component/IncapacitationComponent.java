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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * The body's incapacitation-and-injury lifecycle for tamed bodies.
 *
 * <ul>
 *   <li><b>Entry</b> — when health drops to {@link #DOWN_THRESHOLD_PCT} of max, the body goes down:
 *       gravity back on, passengers ejected, active attacks stopped.
 *   <li><b>Recovery &amp; injury rolling</b> — once health is back at {@link #RECOVERY_THRESHOLD_PCT}
 *       of max, the body stands up, {@link #incapCount} increments and, if no injury is active, a
 *       set of crippled features is rolled (more and worse with each incapacitation).
 *   <li><b>Injury staging</b> — each crippled feature is one stage; stages heal one at a time over
 *       {@link #STAGE_TICKS_BASE} plus {@link #STAGE_TICKS_INCAP_BONUS} per incapacitation.
 *   <li><b>Debuffs</b> — the debuff fraction scales with the incapacitation count and the share of
 *       stages still active.
 *   <li><b>Refusals</b> — {@link #refuses} bounces an order that needs a crippled feature.
 * </ul>
 */
public class IncapacitationComponent implements IFaunaComponent {

    /**
     * The gap between the two thresholds keeps the body from flipping state each tick. With max
     * health 100 it goes down at 15 or less and stands again at 35 or more.
     */
    private static final float DOWN_THRESHOLD_PCT = 0.15f;
    private static final float RECOVERY_THRESHOLD_PCT = 0.35f;

    private int incapCount = 0;
    private boolean isIncapacitated = false;

    // Injury staging. Empty = no injury. Index 0 heals first.
    private final List<CrippledFeature> crippledFeaturesOrdered = new ArrayList<>();
    private int currentStage = 0;             // 1..N, OR 0 = none crippled
    private int originalStageCount = 0;       // N at the moment the injury was rolled — used for the
                                              // debuff formula's (n/N) division
    private int stageTimerTicks = 0;

    /** Base stage duration: 24000 ticks = 1 day, plus STAGE_TICKS_INCAP_BONUS per incap. */
    private static final int STAGE_TICKS_BASE = 24000;
    private static final int STAGE_TICKS_INCAP_BONUS = 12000;

    private FaunaBase body;

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    @Override
    public void serverTick() {
        FaunaBase self = this.body;
        // Only tamed bodies go down, and all state changes happen on the server.
        if (self == null || self.level().isClientSide() || !self.isTame()) return;
        if (isIncapacitated) {
            if (self.getHealth() >= self.getMaxHealth() * RECOVERY_THRESHOLD_PCT) {
                exitIncapacitation(self.getRandom());
            }
        } else {
            // Health must stay above 0, so a killing blow does not count as going down.
            if (self.getHealth() > 0.0f && self.getHealth() <= self.getMaxHealth() * DOWN_THRESHOLD_PCT) {
                enterIncapacitation();
            }
            // Tick the injury stage timer when not incapacitated.
            if (currentStage > 0) {
                // Stages heal only while standing; the timer is frozen while down.
                tickInjuryStageTimer();
            }
        }
    }

    @Override public void clientTick() {} // the body mirrors incap state via synched data only

    // ================= ENTRY =================

    /** Drop into incapacitation: gravity back on, eject the passengers, stop active attacks.
     *  A second call while down is ignored. */
    public void enterIncapacitation() {
        if (isIncapacitated) return;
        isIncapacitated = true;
        body.setNoGravity(false);
        body.ejectPassengers();
        stopActiveAttacks();
        pushSyncData();
    }

    // ================= RECOVERY =================

    /** Stand back up and increment {@link #incapCount}. Without an active injury a crippled set is
     *  rolled; with one, the stage timer restarts and the injury effect is refreshed. */
    public void exitIncapacitation(RandomSource rng) {
        if (!isIncapacitated) return;
        isIncapacitated = false;
        // The count rises on recovery, not on entry, so the first roll already uses tier 1.
        incapCount++;
        if (currentStage > 0) {
            // Active injury: restart the current stage's timer and refresh the effect.
            stageTimerTicks = 0;
            pushSyncData();
            triggerStatRecalculation();
            reapplyInjuryEffect();
        } else {
            // No injury yet: roll the crippled set; one stage per feature.
            crippledFeaturesOrdered.clear();
            crippledFeaturesOrdered.addAll(rollCrippledFeatures(rng));
            currentStage = crippledFeaturesOrdered.size();
            originalStageCount = currentStage;
            stageTimerTicks = 0;
            pushSyncData();
            if (currentStage > 0) {
                triggerStatRecalculation();
                reapplyInjuryEffect();
            }
        }
    }

    // ================= INJURY STAGING =================

    /** Advance the stage timer one tick; when it runs out, heal one stage. */
    private void tickInjuryStageTimer() {
        stageTimerTicks++;
        // Threshold includes incapCount so each successive injury heals slower.
        int thresholdTicks = STAGE_TICKS_BASE + incapCount * STAGE_TICKS_INCAP_BONUS;
        if (stageTimerTicks >= thresholdTicks) {
            stageTimerTicks = 0;
            advanceStage();
        }
    }

    /** Heal one stage: drop the first remaining feature and refresh stats and the injury effect,
     *  or remove the effect once all stages have healed. */
    private void advanceStage() {
        if (currentStage <= 0) return;
        // Features heal from the front. Normally the list size equals currentStage, so the index
        // is 0. If the list is shorter (names dropped on load), the index is negative and nothing
        // is removed, but the stage still counts down.
        int healedIndex = (crippledFeaturesOrdered.size() - currentStage);
        if (healedIndex >= 0 && healedIndex < crippledFeaturesOrdered.size()) {
            crippledFeaturesOrdered.remove(healedIndex);
        }
        currentStage--;
        pushSyncData();
        if (currentStage > 0) {
            triggerStatRecalculation();
            reapplyInjuryEffect();
        } else {
            triggerStatRecalculation();
            Effects.remove(body, FaunaEffects.INJURY);
        }
    }

    private List<CrippledFeature> rollCrippledFeatures(RandomSource rng) {
        int count = rollCrippledCount(rng);
        List<CrippledFeature> pool = new ArrayList<>(List.of(CrippledFeature.values()));
        // Fisher-Yates shuffle — uniform sampling WITHOUT replacement.
        for (int i = pool.size() - 1; i > 0; i--) {
            // nextInt(i + 1) picks from 0..i inclusive, so each element can also stay where it is.
            int j = rng.nextInt(i + 1);
            CrippledFeature tmp = pool.get(i); pool.set(i, pool.get(j)); pool.set(j, tmp);
        }
        // The count comes from a fresh shuffle, so no feature is picked twice.
        return new ArrayList<>(pool.subList(0, count));
    }

    private int rollCrippledCount(RandomSource rng) {
        // incapCount is at least 1 here because exitIncapacitation increments it first; from the
        // fifth incapacitation on, three features are always rolled.
        int tier = Math.min(incapCount, 5);
        float roll = rng.nextFloat();
        return switch (tier) {
            case 1 -> roll < 0.7f ? 1 : 2;
            // Tier 2 splits 50% one feature, 40% two, 10% three.
            case 2 -> roll < 0.5f ? 1 : roll < 0.9f ? 2 : 3;
            case 3 -> roll < 0.3f ? 1 : roll < 0.7f ? 2 : 3;
            case 4 -> roll < 0.1f ? 1 : roll < 0.4f ? 2 : 3;
            default -> 3;
        };
    }

    // ================= DEBUFF COMPUTATION =================

    /** 20% + 10% per incap after the first, capped at the fifth incap's value. */
    private float computeBaseDebuffFraction() {
        // incapCount 1 gives 0.20, 3 gives 0.40, and 5 or more gives 0.60.
        return 0.20f + Math.min(4, incapCount - 1) * 0.10f;
    }

    /** Base fraction scaled by the share of stages still active (n/N). */
    private float computeActiveDebuffFraction() {
        float base = computeBaseDebuffFraction();
        // max(1, …) avoids dividing by zero when no original count was stored. Example: base 0.30
        // with 2 of 3 stages left gives 0.20.
        return base * ((float) currentStage / Math.max(1, originalStageCount));
    }

    /** The current debuff fraction; 0 when no stage is active. */
    public float getDebuffFraction() {
        if (currentStage <= 0) return 0.0f;
        return computeActiveDebuffFraction();
    }

    /** Recalculate the body's stats so the debuff takes effect. */
    private void triggerStatRecalculation() {
        StatsComponent stats = body.componentRegistry.get(StatsComponent.class);
        if (stats != null) stats.recalculateStats();
    }

    /** Replace the Injury effect: amplifier follows the active stage count, duration the time until
     *  fully mended (at least 20 ticks). */
    private void reapplyInjuryEffect() {
        // One remaining stage gives amplifier 0; each further stage adds one.
        int wantAmp = Math.max(0, currentStage - 1);
        int wantTicks = Math.max(20, ticksToMend());
        // The old instance is removed first so the new amplifier and duration take over instead of
        // merging with the old ones.
        Effects.remove(body, FaunaEffects.INJURY);
        body.addEffect(Effects.instance(FaunaEffects.INJURY, wantTicks, wantAmp, false, true, true));
    }

    // ================= GATE HELPERS =================

    /** While incapacitated, blocks all damage except damage caused by a player. */
    public boolean shouldBlockDamage(DamageSource source) {
        if (!isIncapacitated) return false;
        // Damage whose source entity is a player still gets through while down.
        return !(source.getEntity() instanceof Player);
    }

    /** Stops breathing and cancels any charge. */
    private void stopActiveAttacks() {
        OmniAttackHandler handler = body.componentRegistry.get(OmniAttackHandler.class);
        if (handler != null) {
            handler.stopBreathing();
            handler.setCharging(false);
        }
    }

    // ================= QUERIES =================

    public boolean isIncapacitated() { return isIncapacitated; }

    /** Whether the body refuses an order needing {@code crippled}. On refusal the player is told why,
     *  at most once every {@link #REFUSAL_TOLD_EVERY_TICKS} ticks per feature. */
    public static boolean refuses(FaunaBase body, Player player, CrippledFeature crippled) {
        if (!body.getSyncedIsFeatureCrippled(crippled)) return false;
        IncapacitationComponent incap = body.componentRegistry.get(IncapacitationComponent.class);
        // refusalToldAt starts at MIN_VALUE / 2, so this subtraction stays within int range and
        // the first refusal is always told.
        if (incap != null && body.tickCount - incap.refusalToldAt[crippled.ordinal()] >= REFUSAL_TOLD_EVERY_TICKS) {
            incap.refusalToldAt[crippled.ordinal()] = body.tickCount;
            Notices.tell(player, Component.translatable(
                    CrippledFeature.refusalKey(crippled), body.getDisplayName()));
        }
        // The order is refused even when the notice is suppressed by the cadence.
        return true;
    }

    // Re-tell cadence for the refusal notice: 40 ticks (2 seconds).
    private static final int REFUSAL_TOLD_EVERY_TICKS = 40;
    /**
     * Indexed by CrippledFeature ordinal, one slot per feature.
     */
    private final int[] refusalToldAt = new int[CrippledFeature.values().length];

    {
        // Start far enough in the past that the first refusal is always told.
        Arrays.fill(refusalToldAt, Integer.MIN_VALUE / 2);
    }

    /** Read-only view of the crippled features still active (index 0 heals first). */
    public List<CrippledFeature> crippledFeatures() { return List.copyOf(crippledFeaturesOrdered); }

    /** Ticks until every active stage has healed; 0 when none is active. */
    public int ticksToMend() {
        if (currentStage <= 0) return 0;
        // Ticks until current stage heals, then (currentStage-1) more full stages.
        int thresholdTicks = STAGE_TICKS_BASE + incapCount * STAGE_TICKS_INCAP_BONUS;
        // With incapCount 1, 6000 ticks into the current stage and 2 stages left: (36000 - 6000) +
        // 36000 = 66000.
        return (thresholdTicks - stageTimerTicks) + (currentStage - 1) * thresholdTicks;
    }

    // ================= PERSISTENCE =================

    @Override
    public void save(CompoundTag tag) {
        tag.putBoolean("Incap_IsIncapacitated", isIncapacitated);
        tag.putInt("Incap_Count", incapCount);
        tag.putInt("Incap_CurrentStage", currentStage);
        tag.putInt("Incap_OriginalStageCount", originalStageCount);
        tag.putInt("Incap_StageTimerTicks", stageTimerTicks);
        ListTag featureList = new ListTag();
        for (CrippledFeature f : crippledFeaturesOrdered) featureList.add(StringTag.valueOf(f.name()));
        tag.put("Incap_CrippledFeatures", featureList);
    }

    @Override
    public void load(CompoundTag tag) {
        // Missing keys read as false or 0, which means no injury and no incapacitation.
        this.isIncapacitated = tag.getBoolean("Incap_IsIncapacitated");
        this.incapCount = tag.getInt("Incap_Count");
        this.currentStage = tag.getInt("Incap_CurrentStage");
        this.originalStageCount = tag.getInt("Incap_OriginalStageCount");
        this.stageTimerTicks = tag.getInt("Incap_StageTimerTicks");
        crippledFeaturesOrdered.clear();
        // The NBT string tag type matches the StringTag entries written by save.
        ListTag featureList = tag.getList("Incap_CrippledFeatures", Tag.TAG_STRING);
        for (int i = 0; i < featureList.size(); i++) {
            try {
                crippledFeaturesOrdered.add(CrippledFeature.valueOf(featureList.getString(i)));
            } catch (IllegalArgumentException ignored) {
                // Unknown feature name — drop it.
            }
        }
        // Pushed after every field is restored so the synched data matches the loaded state.
        pushSyncData();
        if (currentStage > 0 && !body.level().isClientSide()) {
            triggerStatRecalculation();
            // Re-apply the Injury effect if it is missing after loading.
            if (!Effects.has(body, FaunaEffects.INJURY)) {
                reapplyInjuryEffect();
            }
        }
    }

    // ================= SYNC DATA =================

    private void pushSyncData() {
        if (body.level().isClientSide()) return;
        body.updateIncapSyncData(isIncapacitated, incapCount, getDebuffFraction(), crippledFeaturesOrdered);
    }

}

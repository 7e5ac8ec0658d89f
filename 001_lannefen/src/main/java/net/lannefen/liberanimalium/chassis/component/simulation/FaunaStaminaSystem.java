package net.lannefen.liberanimalium.chassis.component.simulation;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.reservoir.ReservoirTuning;
import net.lannefen.liberanimalium.util.Quantum;
import net.lannefen.liberanimalium.util.SaveKeys;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public class FaunaStaminaSystem {

    private static final float DEFAULT_MAX_STAMINA = 100.0f;
    private static final float DEFAULT_REGEN_RATE = 0.5f;
    private static final int REGEN_PAUSE_TICKS = 40;
    private static final int REGEN_PAUSE_ON_EMPTY = 200;

    // --- ABILITY COSTS ---

    /** Boosting, per tick. */
    public static final float COST_BOOST_PER_TICK = 0.5f;
    /** Braking, per tick. */
    public static final float COST_BRAKE_PER_TICK = 0.3f;
    /** Strafing, per tick. */
    public static final float COST_STRAFE_PER_TICK = 0.3f;
    /** Lump cost of taking off. */
    public static final float COST_TAKEOFF = 8.0f;
    /** Throttle acceleration in flight, per tick. */
    public static final float COST_THROTTLE_ACCEL_PER_TICK = 0.1f;
    /** Sustained breath, per tick. */
    public static final float COST_BREATH_PER_TICK = 1.4f;
    /** One projectile. */
    public static final float COST_PROJECTILE = 10.0f;
    /** One secondary ability use. */
    public static final float COST_SECONDARY_ABILITY = 15.0f;

    private boolean isDraining = false;
    private int regenPauseTicks = 0;
    private final FaunaBase body;

    private float currentStamina;
    private float maxStamina;
    private float regenRate;

    public FaunaStaminaSystem(FaunaBase body) {
        this.body = body;
        this.maxStamina = DEFAULT_MAX_STAMINA;
        this.regenRate = DEFAULT_REGEN_RATE;
        this.currentStamina = this.maxStamina;
    }

    public void tick() {
        if (body.level().isClientSide()) return;

        // Regen only while not draining and no pause is pending.
        if (!isDraining && regenPauseTicks <= 0) {
            // Fatigue slows regen unless the fauna is sleeping.
            boolean isSleeping = body.hasFaunaPose(PoseFlag.SLEEPING);
            float fatigue = body.faunaMind() == null ? 0f
                    : Mth.clamp(body.faunaMind().reservoirs().fatigue(), 0f, 1f);
            float spent = ReservoirTuning.SPENT_REGEN.f();
            // Awake, full fatigue cuts regen to the spent fraction; e.g. rate 0.5, spent 0.25,
            // fatigue 1 gives 0.125 per tick. Sleeping ignores fatigue.
            float effectiveRegen = regenRate * (isSleeping ? 1.0f : 1.0f - (1.0f - spent) * fatigue);
            currentStamina = Math.min(maxStamina, currentStamina + effectiveRegen);
        }

        // The pause is counted down after the regen check, so a 40-tick pause blocks exactly 40
        // ticks of regen.
        if (regenPauseTicks > 0) {
            regenPauseTicks--;
        }

        // Edge-detect stopped draining: pause regen
        boolean wasDraining = isDraining;
        isDraining = false;
        // Stopping a drain with stamina left pauses regen; max keeps a longer 200-tick pause from
        // an emptied bar from being shortened.
        if (wasDraining && currentStamina > 0) {
            regenPauseTicks = Math.max(regenPauseTicks, REGEN_PAUSE_TICKS);
        }

        updateSyncedData();
    }

    /**
     * Drains stamina at the given per-tick rate. Returns true if stamina
     * was available to deduct, false if already depleted.
     */
    public boolean drainContinuous(float cost) {
        // On the client nothing is deducted; the return is only a prediction from the synced value.
        if (body.level().isClientSide()) return syncedOrLocalStamina() > 0;
        if (currentStamina <= 0) return false;
        float oldStamina = currentStamina;
        currentStamina = Math.max(0, currentStamina - cost);
        isDraining = true;
        // Only the tick that empties the bar sets the long pause; later drains on an empty bar
        // return false before reaching here.
        if (currentStamina <= 0 && oldStamina > 0) {
            regenPauseTicks = REGEN_PAUSE_ON_EMPTY;
        }
        return true;
    }

    /**
     * All or nothing: a cost above the current stamina takes none and returns false.
     */
    public boolean tryConsume(float cost) {
        if (body.level().isClientSide()) return syncedOrLocalStamina() >= cost;
        if (currentStamina < cost) return false;
        currentStamina -= cost;
        // Overwrites rather than extends any pending pause.
        regenPauseTicks = REGEN_PAUSE_TICKS;
        return true;
    }

    public boolean hasStamina(float amount) {
        return syncedOrLocalStamina() >= amount;
    }

    /** The client's copy is never ticked, so it reads the synced value; the server its own. */
    private float syncedOrLocalStamina() {
        if (body.level().isClientSide()) {
            return body.getEntityData().get(FaunaBase.getStaminaData());
        }
        return currentStamina;
    }

    public float getStaminaPercentage() {
        return maxStamina > 0 ? (syncedOrLocalStamina() / maxStamina) : 0f;
    }

    public float getCurrentStamina() {
        return currentStamina;
    }

    public boolean isStaminaDepleted() {
        return syncedOrLocalStamina() <= 0;
    }

    public void setMaxStamina(float max) {
        this.maxStamina = Math.max(1.0f, max);
        // Lowering the maximum also trims current stamina to it.
        this.currentStamina = Math.min(this.currentStamina, this.maxStamina);
    }

    public void setRegenRate(float rate) {
        this.regenRate = Math.max(0.0f, rate);
    }

    private void updateSyncedData() {
        body.getEntityData().set(FaunaBase.getStaminaData(),
                Quantum.step(currentStamina, 0.5f));
        body.getEntityData().set(FaunaBase.getMaxStaminaData(),
                Quantum.step(maxStamina, 0.5f));
    }

    public CompoundTag save(CompoundTag tag) {
        CompoundTag staminaTag = new CompoundTag();
        staminaTag.putInt("regenPauseTicks", regenPauseTicks);
        // current is saved unquantized; maxStamina is not saved.
        staminaTag.putFloat("current", currentStamina);
        tag.put("FaunaStamina", staminaTag);
        return tag;
    }

    public void load(CompoundTag tag) {
        String key = SaveKeys.of(tag, "FaunaStamina", "dragonStamina");
        if (tag.contains(key)) {
            CompoundTag staminaTag = tag.getCompound(key);
            this.regenPauseTicks = staminaTag.getInt("regenPauseTicks");
            this.regenPauseTicks = Math.max(0, regenPauseTicks);
            if (staminaTag.contains("current")) {
                // Clamped to the maximum in effect at load time, 100 unless set earlier, since the
                // maximum itself is not saved.
                this.currentStamina = Mth.clamp(staminaTag.getFloat("current"),
                        0f, maxStamina);
            }
            updateSyncedData();
        }
    }
}

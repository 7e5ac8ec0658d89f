/*
 * Keeps a stamina pool, regenerated on server ticks at a rate scaled by the food level from the
 * body's needs system. Per-tick actions spend it through drainContinuous and one-off actions
 * through tryConsume. Both hold regeneration off for 40 ticks after use, or 200 ticks after the
 * pool runs dry. tick reads and clears the drain flag set since its previous call, then publishes
 * current and max stamina to synced entity data, which client-side queries read instead of local
 * fields.
 */
package net.lannefen.liberanimalium.chassis.component.simulation;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.util.Quantum;
import net.lannefen.liberanimalium.util.SaveKeys;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public class FaunaStaminaSystem {

	private static final float DEFAULT_MAX_STAMINA = 100.0f;
	private static final float DEFAULT_REGEN_RATE = 0.5f;
	private static final int HUNGER_REGEN_BLOCK_THRESHOLD = 20;
	private static final int REGEN_PAUSE_TICKS = 40; // 2s
	private static final int REGEN_PAUSE_ON_EMPTY = 200; // 10s

	public static final float COST_BOOST_PER_TICK = 0.5f;
	public static final float COST_BRAKE_PER_TICK = 0.3f;
	public static final float COST_STRAFE_PER_TICK = 0.3f;
	public static final float COST_TAKEOFF = 8f;
	public static final float COST_THROTTLE_ACCEL_PER_TICK = 0.1f;
	public static final float COST_BREATH_PER_TICK = 1.4f;
	public static final float COST_PROJECTILE = 10f;
	public static final float COST_SECONDARY_ABILITY = 15f;

	private final FaunaBase body;
	private float currentStamina;
	private float maxStamina;
	private float regenRate;

	private boolean isDraining = false;
	private int regenPauseTicks = 0;

	public FaunaStaminaSystem(FaunaBase body) {
		this.body = body;
		this.maxStamina = DEFAULT_MAX_STAMINA;
		this.regenRate = DEFAULT_REGEN_RATE;
		this.currentStamina = maxStamina;
	}

	public void tick() {
		if (body.level().isClientSide()) return;

		// Food at 0 bleeds stamina at the regen rate every tick, even while sleeping, regardless
		// of any pause.
		if (body.getNeedsSystem().getFoodLevel() <= 0) {
			this.currentStamina = Math.max(0, currentStamina - regenRate);
		} else if (!isDraining && regenPauseTicks <= 0) {
			int foodLevel = body.getNeedsSystem().getFoodLevel();
			boolean isHungry = foodLevel <= HUNGER_REGEN_BLOCK_THRESHOLD;
			boolean isSleeping = body.hasFaunaPose(PoseFlag.SLEEPING);

			// Food at or below 20 blocks regen unless sleeping; regen scales with food, e.g. rate
			// 0.5 at food 50 gives 0.25 per tick, and sleeping at food 10 gives only 0.05.
			if (!isHungry || isSleeping) {
				float hungerPercent = body.getNeedsSystem().getHungerPercentage();
				float effectiveRegen = regenRate * hungerPercent;
				this.currentStamina = Math.min(maxStamina, currentStamina + effectiveRegen);
			}
		}

		if (regenPauseTicks > 0) {
			regenPauseTicks--;
		}

		// The drain flag lives only until the next tick: a drain since the previous tick blocks
		// regen above and, if stamina remains, sets a pause of at least 40 ticks.
		boolean wasDraining = isDraining;
		isDraining = false;

		if (wasDraining && currentStamina > 0) {
			regenPauseTicks = Math.max(regenPauseTicks, REGEN_PAUSE_TICKS);
		}

		updateSyncedData();
	}

	public boolean drainContinuous(float cost) { // returns false when dry
		// On the client this answers from synced stamina and changes nothing.
		if (body.level().isClientSide()) return syncedOrLocalStamina() > 0;
		if (currentStamina <= 0) return false;
		float oldStamina = currentStamina;
		currentStamina = Math.max(0, currentStamina - cost);
		isDraining = true;
		// The 200-tick pause is set only on the call that empties the pool; later calls return
		// false before reaching here.
		if (currentStamina <= 0 && oldStamina > 0) regenPauseTicks = REGEN_PAUSE_ON_EMPTY;
		return true;
	}

	public boolean tryConsume(float cost) {
		if (body.level().isClientSide()) return syncedOrLocalStamina() >= cost;
		if (currentStamina < cost) return false;
		currentStamina -= cost;
		regenPauseTicks = REGEN_PAUSE_TICKS;
		return true;
	}

	public boolean hasStamina(float amount) {
		return syncedOrLocalStamina() >= amount;
	}

	private float syncedOrLocalStamina() {
		if (body.level().isClientSide()) {
			return body.getEntityData().get(FaunaBase.getStaminaData());
		}
		return currentStamina;
	}

	public float getStaminaPercentage() {
		return maxStamina > 0 ? syncedOrLocalStamina() / maxStamina : 0f;
	}

	public float getCurrentStamina() {
		return currentStamina;
	}

	public boolean isStaminaDepleted() {
		return syncedOrLocalStamina() <= 0;
	}

	public void setMaxStamina(float max) {
		this.maxStamina = Math.max(1, max);
		// Lowering the cap trims current stamina; raising it does not refill.
		this.currentStamina = Math.min(currentStamina, maxStamina);
	}

	public void setRegenRate(float rate) {
		this.regenRate = Math.max(0, rate);
	}

	private void updateSyncedData() {
		// Both values pass through Quantum.step with 0.5 before syncing, so client checks such as
		// hasStamina see that stepped figure, not the exact server value.
		body.getEntityData().set(FaunaBase.getStaminaData(), Quantum.step(currentStamina, 0.5f));
		body.getEntityData().set(FaunaBase.getMaxStaminaData(), Quantum.step(maxStamina, 0.5f));
	}

	public CompoundTag save(CompoundTag tag) {
		CompoundTag staminaTag = new CompoundTag();
		staminaTag.putInt("regenPauseTicks", regenPauseTicks);
		staminaTag.putFloat("current", currentStamina);
		tag.put("FaunaStamina", staminaTag);
		return tag;
	}

	public void load(CompoundTag tag) {
		String key = SaveKeys.of(tag, "FaunaStamina", "dragonStamina");
		if (tag.contains(key)) {
			CompoundTag staminaTag = tag.getCompound(key);
			this.regenPauseTicks = staminaTag.getInt("regenPauseTicks");
			this.regenPauseTicks = Math.max(0, this.regenPauseTicks);
			if (staminaTag.contains("current"))
				this.currentStamina = Mth.clamp(staminaTag.getFloat("current"), 0f, this.maxStamina);
			updateSyncedData();
		}
	}
}

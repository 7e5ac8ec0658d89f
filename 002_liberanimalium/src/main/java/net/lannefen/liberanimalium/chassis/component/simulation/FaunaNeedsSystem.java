/*
 * Tracks a body's food, saturation and exhaustion on the server and turns them into health
 * regeneration. Each serverTick first charges exhaustion for the distance moved since the previous
 * tick. It then trades 4 points of exhaustion for one point of saturation or, once saturation is
 * gone, food. After that it applies the hunting hysteresis and the wild drain for untamed bodies,
 * and heals every 40 ticks at a rate from the stat sheet and Vitals. Jumps, attacks and healing
 * add exhaustion through addExhaustion, meals arrive through eat or feed, and food-level changes
 * are pushed to the entity's synced hunger data.
 */
package net.lannefen.liberanimalium.chassis.component.simulation;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.compat.Food;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.util.SaveKeys;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Body metabolism: hunger, saturation, exhaustion, health regen.
 * Live runtime state lives here; biological profile (regen, metabolism)
 * comes from {@link net.lannefen.liberanimalium.chassis.FaunaBase#getStatSheet()}.
 */
public class FaunaNeedsSystem implements IFaunaComponent {

	/**
	 * Food and saturation both run 0 to 100; the thresholds below are fractions of MAX_HUNGER,
	 * e.g. 100 * 3 / 5 = 60 for the wild floor and 100 * 2 / 5 = 40 for hunger.
	 */
	public static final int MAX_HUNGER = 100;
	public static final float MAX_SATURATION = 100.0f;
	/** Food level a new body starts with. */
	public static final int SPAWN_FOOD_LEVEL = 70;

	/** Wild drain: one point every 1800 ticks. */
	private static final float WILD_DRAIN_PER_TICK = 0.00055555557f;
	/** Wild drain never takes the food level below this. */
	private static final int WILD_DRAIN_FLOOR = MAX_HUNGER * 3 / 5;

	/**
	 * Only one threshold's worth is removed per tick, so exhaustion piled up to the cap of 40 in
	 * addExhaustion takes ten ticks to work off even with no further exertion.
	 */
	private static final float EXHAUSTION_THRESHOLD = 4.0f;
	private static final int REGEN_TICK_INTERVAL = 40; // 2s

	/**
	 * Raw costs before metabolism scaling in addExhaustion: per-metre values multiply horizontal
	 * distance, per-tick values are charged on each tick their condition holds, and the rest once
	 * per event.
	 */
	public static final float EXHAUSTION_SPRINT_PER_METER = 0.1f;
	public static final float EXHAUSTION_SWIM_PER_METER = 0.01f;
	public static final float EXHAUSTION_WALK_PER_METER = 0.005f;
	public static final float EXHAUSTION_JUMP = 0.05f;
	public static final float EXHAUSTION_SPRINT_JUMP = 0.2f;
	public static final float EXHAUSTION_ATTACK = 0.1f;
	public static final float EXHAUSTION_HEAL_PER_HP = 6.0f;
	public static final float EXHAUSTION_FLY_PER_METER = 0.04f;
	public static final float EXHAUSTION_BREATH_ATTACK = 0.15f;
	public static final float EXHAUSTION_PROJECTILE_ATTACK = 2.0f;
	public static final float EXHAUSTION_FLIGHT_POWERED_PER_TICK = 0.02f;
	public static final float EXHAUSTION_FLIGHT_BOOSTING_PER_TICK = 0.05f;
	public static final float EXHAUSTION_ABILITY_TOGGLE_PER_TICK = 0.04f;
	public static final float EXHAUSTION_ABILITY_LOW = 1.0f;
	public static final float EXHAUSTION_ABILITY_MEDIUM = 2.0f;
	public static final float EXHAUSTION_ABILITY_HIGH = 4.0f;

	/**
	 * Set by onAttach; the tick, feeding and exhaustion methods all dereference it, so they must
	 * not run before the component is attached.
	 */
	private FaunaBase body;

	private int foodLevel = SPAWN_FOOD_LEVEL;
	private float saturationLevel = 0.0f;
	private float exhaustionLevel = 0.0f;
	private int tickTimer = 0;
	/**
	 * Position at the previous tick; null until the first tick and not saved, so the first tick
	 * after spawn or load only records a position and charges nothing.
	 */
	private Vec3 lastPosition = null;
	private boolean isHungry = false;
	private boolean isHunting = false;
	/**
	 * Fractional food owed to wild drain; saved so the 1800-tick cadence carries across reloads.
	 */
	private float wildDrainAccumulator = 0.0f;

	@Override
	public void onAttach(FaunaBase host) {
		this.body = host;
	}

	@Override
	public void serverTick() {
		Difficulty difficulty = body.level().getDifficulty();

		processMovementExhaustion();

		// Saturation buffers food: a threshold of exhaustion takes a saturation point first and
		// food only once saturation is zero; on Peaceful food is never lost this way, though
		// saturation still is.
		if (exhaustionLevel >= EXHAUSTION_THRESHOLD) {
			exhaustionLevel -= EXHAUSTION_THRESHOLD;

			if (saturationLevel > 0) {
				saturationLevel = Math.max(0, saturationLevel - 1.0f);
			} else if (difficulty != Difficulty.PEACEFUL) {
				foodLevel = Math.max(0, foodLevel - 1);
			}
		}

		// Hunting mode with hysteresis: starts at 60 or below, ends when full.
		if (!isHunting && foodLevel <= 60) {
			isHunting = true;
		} else if (isHunting && foodLevel >= MAX_HUNGER) {
			isHunting = false;
		}

		// Wild drain: an untamed body slowly loses food down to the floor.
		if (!body.isTame()) {
			// 1/1800 per tick reaches 1.0 after 1800 ticks and the remainder is carried. Wild
			// drain alone can bring food down to 60, which is exactly where hunting begins.
			wildDrainAccumulator += WILD_DRAIN_PER_TICK;
			if (wildDrainAccumulator >= 1.0f) {
				wildDrainAccumulator -= 1.0f;
				// At or below the floor the accumulated point is discarded, not banked for later.
				if (foodLevel > WILD_DRAIN_FLOOR) {
					if (saturationLevel > 0) {
						saturationLevel = Math.max(0, saturationLevel - 1.0f);
					} else {
						// Never drained below the floor.
						foodLevel = Math.max(WILD_DRAIN_FLOOR, foodLevel - 1);
					}
				}
			}
		}

		// With the natural regeneration game rule off, or at full or zero health, the timer
		// resets, so regen always waits a full 40 ticks after healing becomes possible again.
		boolean canNaturalRegen = body.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);
		if (canNaturalRegen && shouldHeal()) {
			tickTimer++;
			if (tickTimer >= REGEN_TICK_INTERVAL) {
				boolean asleep = body.hasFaunaPose(PoseFlag.SLEEPING);
				// E.g. regen 1.0 at food 55 gives (55 - 10) / 90 = 0.5 HP per 40 ticks, or 1.0
				// asleep; at food 10 or below nothing heals. Each HP healed costs 6 exhaustion, so
				// healing itself uses up food.
				float healAmount = body.getStatSheet().regen()
						* Vitals.healingFactor(foodLevel, asleep);
				if (healAmount > 0) {
					body.heal(healAmount);
					addExhaustion(EXHAUSTION_HEAL_PER_HP * healAmount);
				}
				tickTimer = 0;
			}
		} else {
			tickTimer = 0;
		}

		updateSyncedData();
	}

	/**
	 * Charges exhaustion from the horizontal distance between this tick's and last tick's
	 * positions; vertical movement is never charged.
	 */
	private void processMovementExhaustion() {
		Vec3 currentPos = body.position();
		if (lastPosition == null) {
			lastPosition = currentPos;
			return;
		}

		double dx = currentPos.x - lastPosition.x;
		double dz = currentPos.z - lastPosition.z;
		double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

		// Flight drains per tick; ground and water movement per metre travelled.
		if (body.isFlying()) {
			// In flight, distance is ignored: powered flight costs 0.02 per tick, boosting costs
			// 0.05 only while stamina remains, and any other flight costs nothing.
			if (body.isAccelerating()) {
				addExhaustion(EXHAUSTION_FLIGHT_POWERED_PER_TICK);
			} else if (body.isBoosting() && !body.getStaminaSystem().isStaminaDepleted()) {
				addExhaustion(EXHAUSTION_FLIGHT_BOOSTING_PER_TICK);
			}
		} else if (horizontalDistance > 0.01) {
			if (body.isInWater()) {
				addExhaustion((float) (horizontalDistance * EXHAUSTION_SWIM_PER_METER));
			} else if (body.isSprinting()) {
				addExhaustion((float) (horizontalDistance * EXHAUSTION_SPRINT_PER_METER));
			} else {
				addExhaustion((float) (horizontalDistance * EXHAUSTION_WALK_PER_METER));
			}
		}
		// Updated on every branch, flight included, so landing does not charge the whole flight
		// path at once.
		this.lastPosition = currentPos;
	}

	public void onJump() {
		if (body.isSprinting()) {
			addExhaustion(EXHAUSTION_SPRINT_JUMP);
		} else {
			addExhaustion(EXHAUSTION_JUMP);
		}
	}

	public void onAttack() {
		addExhaustion(EXHAUSTION_ATTACK);
	}

	public void onBreathAttack() {
		addExhaustion(EXHAUSTION_BREATH_ATTACK);
	}

	public void onProjectileAttack() {
		addExhaustion(EXHAUSTION_PROJECTILE_ATTACK);
	}

	@SuppressWarnings("unused")
	public boolean canUseRangedAttack() {
		// Needs never block a ranged attack.
		return true;
	}

	/**
	 * Whether a dropped stack counts as edible for this body: a food item,
	 * or food by the body's own rule.
	 */
	public boolean isEdibleKillDrop(ItemStack stack) {
		// Also accepts items that only the body's own isFood rule names, even though eat returns
		// false for items with no food properties.
		return !stack.isEmpty()
				&& (Food.of(stack.getItem()) != null || body.isFood(stack));
	}

	// ==================== FEEDING ====================

	public boolean eat(ItemStack stack) {
		// Returns false and changes nothing for an empty stack or an item without food properties;
		// the stack itself is never shrunk here.
		if (stack.isEmpty()) {
			return false;
		}
		FoodProperties food = Food.of(stack.getItem());
		if (food == null) {
			return false;
		}
		int nutrition = Food.nutrition(food);
		float saturation = Food.saturation(food);

		// Part of the meal's nutrition goes to healing; the rest fills
		// the belly.
		float spent = Vitals.nutritionSpentHealing(
				nutrition, body.getHealth(), body.getMaxHealth());
		// E.g. nutrition 6 at 15/20 HP: 5 HP missing, half the meal is 3, so 3 nutrition heals 3
		// HP and the other 3 add 15 food points; at full health all 6 add 30.
		float healed = Vitals.healthFromNutrition(spent);
		if (healed > 0.0F) {
			body.heal(healed);
			// Show hearts only for a meal that healed.
			showHealTell(healed);
		}
		// Each unspent nutrition point is worth five food points.
		foodLevel = Math.min(MAX_HUNGER,
				foodLevel + Math.round((nutrition - spent) * 5.0F));
		// Saturation never exceeds the food level, the same cap feed applies.
		saturationLevel = Math.min(foodLevel, saturationLevel + saturation);
		updateSyncedData();
		return true;
	}

	/** Heart particles for a healing meal; only sent on the server. */
	private void showHealTell(float healed) {
		if (!(body.level() instanceof ServerLevel level)) return;
		// One heart per 2 HP healed, rounded up and held to 1..8; e.g. 3 HP gives 2 hearts.
		int hearts = Mth.clamp(
				(int) Math.ceil(healed / 2.0F), 1, 8);
		var at = body.moodPoint();
		double spread = FaunaBase.moodSpread();
		level.sendParticles(ParticleTypes.HEART,
				at.x, at.y, at.z, hearts, spread, spread, spread, 0.02);
	}

	/**
	 * Unlike eat, adds food points directly with no healing share; e.g. feed(20) at food 90 gives
	 * 100, and saturation gains 10 but stays at or below 100.
	 */
	public void feed(int amount) {
		foodLevel = Math.min(MAX_HUNGER, foodLevel + amount);
		// Saturation rises by half the amount, capped at the food level.
		saturationLevel = Math.min(foodLevel, saturationLevel + amount * 0.5f);
		updateSyncedData();
	}

	public void addExhaustion(float amount) {
		// On the client this does nothing, so exhaustion only builds on the server. E.g.
		// metabolism 2 halves every cost, 0.5 doubles it, and 0 or below counts as 0.1, a tenfold
		// cost.
		if (!body.level().isClientSide()) {
			// Higher metabolism means less exhaustion; the 0.1 floor
			// avoids dividing by zero.
			float efficiency = body.getStatSheet().metabolism();
			float scaledAmount = amount * (1.0f / Math.max(0.1f, efficiency));
			// The cap of 40 is ten thresholds' worth, so one burst of cost can queue at most ten
			// saturation or food points.
			exhaustionLevel = Math.min(exhaustionLevel + scaledAmount, 40.0f);
		}
	}

	@SuppressWarnings("unused")
	public boolean canSprint() {
		return !body.getSyncedIsFeatureCrippled(CrippledFeature.RUNNING);
	}

	private boolean shouldHeal() {
		return body.getHealth() > 0 && body.getHealth() < body.getMaxHealth();
	}

	private void updateSyncedData() {
		// Below 40 counts as hungry, the same value getHungerThreshold returns.
		this.isHungry = foodLevel < MAX_HUNGER * 2 / 5;
		// Only the food level is synced; saturation and exhaustion stay on the server.
		this.body.getEntityData().set(FaunaBase.getHungerLevelData(), foodLevel);
	}

	// ==================== GETTERS/SETTERS ====================

	public int getFoodLevel() {
		return foodLevel;
	}

	public float getSaturationLevel() {
		return saturationLevel;
	}

	/** Whether the body is in hunting mode. */
	public boolean isHunting() {
		return isHunting;
	}

	public boolean isFull() {
		return foodLevel >= MAX_HUNGER;
	}

	public float getHungerPercentage() {
		return foodLevel / (float) MAX_HUNGER;
	}

	public static int getHungerThreshold() {
		return MAX_HUNGER * 2 / 5;
	}

	public void setFoodLevel(int level) {
		// Clamped to 0..100 and synced, whereas setSaturationLevel neither syncs nor caps at the
		// food level.
		this.foodLevel = Math.max(0, Math.min(MAX_HUNGER, level));
		updateSyncedData();
	}

	public void setSaturationLevel(float level) {
		this.saturationLevel = Math.max(0, Math.min(MAX_SATURATION, level));
	}

	// ==================== PERSISTENCE ====================

	@Override
	public void save(CompoundTag tag) {
		CompoundTag needsTag = new CompoundTag();
		needsTag.putInt("foodLevel", foodLevel);
		needsTag.putFloat("saturationLevel", saturationLevel);
		needsTag.putFloat("exhaustionLevel", exhaustionLevel);
		needsTag.putInt("tickTimer", tickTimer);
		needsTag.putFloat("wildDrainAcc", wildDrainAccumulator);
		tag.put("FaunaNeeds", needsTag);
	}

	@Override
	public void load(CompoundTag tag) {
		// Reads from whichever of the two keys SaveKeys.of returns; fields missing inside the tag
		// load as zero, and with no tag at all the spawn defaults stay.
		String key = SaveKeys.of(tag, "FaunaNeeds", "dragonNeeds");
		if (tag.contains(key)) {
			CompoundTag needsTag = tag.getCompound(key);
			foodLevel = needsTag.getInt("foodLevel");
			saturationLevel = needsTag.getFloat("saturationLevel");
			exhaustionLevel = needsTag.getFloat("exhaustionLevel");
			tickTimer = needsTag.getInt("tickTimer");
			wildDrainAccumulator = needsTag.getFloat("wildDrainAcc");
			updateSyncedData();
		}
	}
}

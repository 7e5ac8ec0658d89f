package net.lannefen.liberanimalium.chassis.component.simulation;

import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.compat.Food;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.MindValue;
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
 * Bookkeeper for a fauna's hunger. See {@link Vitals} for how hunger and
 * healing are tied together.
 *
 * <ul>
 *   <li><b>Activity</b> ({@link #addExhaustion}): movement, jumping, attacking,
 *       flying and breathing accrue <i>exhaustion</i>; every 4 exhaustion bleeds
 *       off one saturation point (or, once saturation is empty, one hunger point).
 *       Movement is metered from the body's own displacement in
 *       {@link #serverTick()}.</li>
 *   <li><b>Wild drain</b> ({@link #serverTick()}): a steady per-day drain,
 *       floored so the clock alone cannot starve the animal.</li>
 *   <li><b>Healing</b> ({@link #serverTick()}): natural regeneration is paid for
 *       with exhaustion.</li>
 * </ul>
 */
public class FaunaNeedsSystem implements IFaunaComponent {

    /** Full food bar. */
    public static final int MAX_HUNGER = 100;

    /** Saturation buffer ceiling. */
    public static final float MAX_SATURATION = 100f;

    /** Food level a fauna starts with. */
    public static final int SPAWN_FOOD_LEVEL = 70;

    /** Wild food drain: units per in-game day. */
    private static final MindValue DRAIN_PER_DAY =
            MindValue.of("hunger.drain_per_day", 13.0);

    /** Wild drain stops at this food level. */
    private static final MindValue DRAIN_FLOOR =
            MindValue.of("hunger.time_floor", 30.0);

    // ---- Exhaustion -> hunger/saturation ------------------------------------

    /** Exhaustion units that bleed off one saturation or hunger point. */
    private static final float EXHAUSTION_THRESHOLD = 4.0f;

    /** Natural regen runs once per this many ticks (~2 s). */
    private static final int REGEN_TICK_INTERVAL = 40;

    // ---- Exhaustion costs ---------------------------------------------------

    /** Per meter of horizontal walking. */
    public static final float EXHAUSTION_WALK_PER_METER = 0.005f;
    /** Per meter of horizontal sprinting. */
    public static final float EXHAUSTION_SPRINT_PER_METER = 0.1f;
    /** Per meter of horizontal swimming. */
    public static final float EXHAUSTION_SWIM_PER_METER = 0.01f;
    /** Standing/walking jump. */
    public static final float EXHAUSTION_JUMP = 0.05f;
    /** Sprint-jump. */
    public static final float EXHAUSTION_SPRINT_JUMP = 0.2f;
    /** One physical attack. */
    public static final float EXHAUSTION_ATTACK = 0.1f;
    /** Per health point restored by natural regeneration. */
    public static final float EXHAUSTION_HEAL_PER_HP = 6.0f;
    /** Per meter of flight. */
    public static final float EXHAUSTION_FLY_PER_METER = 0.04f;
    /** One tick of sustained breath. */
    public static final float EXHAUSTION_BREATH_ATTACK = 0.15f;
    /** One ranged attack. */
    public static final float EXHAUSTION_PROJECTILE_ATTACK = 2.0f;
    /** Powered flight, per tick. */
    public static final float EXHAUSTION_FLIGHT_POWERED_PER_TICK = 0.02f;
    /** Boosted flight, per tick. */
    public static final float EXHAUSTION_FLIGHT_BOOSTING_PER_TICK = 0.05f;
    /** Toggled ability, per tick. */
    public static final float EXHAUSTION_ABILITY_TOGGLE_PER_TICK = 0.04f;
    /** Ability cost tiers. */
    public static final float EXHAUSTION_ABILITY_LOW = 1.0f;
    public static final float EXHAUSTION_ABILITY_MEDIUM = 2.0f;
    public static final float EXHAUSTION_ABILITY_HIGH = 4.0f;

    private FaunaBase body;
    private int foodLevel              = SPAWN_FOOD_LEVEL;
    private float saturationLevel      = 0f;
    private float exhaustionLevel      = 0f;
    private int tickTimer              = 0;
    private Vec3 lastPosition          = null;
    private boolean isHungry           = false;
    private boolean isHunting          = false;
    /** Fractional-drain bank: DRAIN_PER_DAY spread evenly over the day's ticks. */
    private float drainAccumulator     = 0f;

    @Override public void onAttach(FaunaBase host) { this.body = host; }

    // ---- TICK LOGIC ---------------------------------------------------------

    @Override
    public void serverTick() {
        // Difficulty is read once per tick; only the exhaustion step below uses it, so Peaceful
        // spares hunger from activity but not from the wild drain.
        Difficulty difficulty = body.level().getDifficulty();

        // Movement is metered before the threshold check, so this tick's walking can already cost
        // a point this tick.
        processMovementExhaustion();

        // Exhaustion spends saturation first, then hunger; Peaceful spares hunger.
        if (exhaustionLevel >= EXHAUSTION_THRESHOLD) {
            exhaustionLevel -= EXHAUSTION_THRESHOLD;
            if (saturationLevel > 0f) {
                saturationLevel = Math.max(0f, saturationLevel - 1f);
            } else if (difficulty != Difficulty.PEACEFUL) {
                foodLevel = Math.max(0, foodLevel - 1);
            }
        }

        // Hysteresis: hunting starts at 60 or below and stays on until the bar is full at 100, so
        // a fauna near 60 does not flip back and forth.
        if (!isHunting && foodLevel <= 60) {
            isHunting = true;
        } else if (isHunting && foodLevel >= MAX_HUNGER) {
            isHunting = false;
        }

        // The wild drain: a steady per-day baseline that stops at the floor.
        drainAccumulator += DRAIN_PER_DAY.f() / 24000.0f;
        if (drainAccumulator >= 1f) {
            drainAccumulator -= 1f;
            int floor = DRAIN_FLOOR.i();
            // At or below the floor the drain spends nothing, not even saturation, though the
            // accumulator still counts down.
            if (foodLevel > floor) {
                if (saturationLevel > 0f) {
                    saturationLevel = Math.max(0f, saturationLevel - 1f);
                } else {
                    // Clamped to the floor so the time drain alone never takes food below it.
                    foodLevel = Math.max(floor, foodLevel - 1);
                }
            }
        }

        boolean canNaturalRegen = body.level().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION);

        if (canNaturalRegen && shouldHeal()) {
            tickTimer++;
            // The timer only advances while healing is possible; it resets when the rule is off or
            // health is full or zero, so each round of healing waits a full 40 ticks.
            if (tickTimer >= REGEN_TICK_INTERVAL) {
                boolean asleep = body.hasFaunaPose(PoseFlag.SLEEPING);
                float healAmount = body.getStatSheet().regen()
                        * Vitals.healingFactor(foodLevel, asleep);
                // Nothing is healed or charged when the healing factor is zero; heal 1 HP and it
                // costs 6 exhaustion, past one threshold of 4.
                if (healAmount > 0f) {
                    body.heal(healAmount);
                    // Regeneration is paid for with exhaustion.
                    addExhaustion(EXHAUSTION_HEAL_PER_HP * healAmount);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }

        updateSyncedData();
    }

    private void processMovementExhaustion() {
        Vec3 currentPos = body.position();
        // The first tick only records a position, so a fresh or loaded fauna is not charged for a
        // jump from nowhere.
        if (lastPosition == null) {
            lastPosition = currentPos;
            return;
        }

        double dx = currentPos.x - lastPosition.x;
        double dz = currentPos.z - lastPosition.z;
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Flight costs per tick by flight mode and ignores horizontal distance; boosting costs
        // nothing once stamina is depleted.
        if (body.isFlying()) {
            // Powered flight and boosting cost a per-tick rate; passive gliding is free.
            if (body.isAccelerating()) {
                addExhaustion(EXHAUSTION_FLIGHT_POWERED_PER_TICK);
            } else if (body.isBoosting() && !body.getStaminaSystem().isStaminaDepleted()) {
                addExhaustion(EXHAUSTION_FLIGHT_BOOSTING_PER_TICK);
            }
        } else if (horizontalDistance > 0.01) {
            if (body.isInWater()) {
                // Water wins over sprinting: a sprinting swimmer pays the swim rate, e.g. 10 m
                // costs 0.1 swimming versus 1.0 sprinting.
                addExhaustion((float) (horizontalDistance * EXHAUSTION_SWIM_PER_METER));
            } else if (body.isSprinting()) {
                addExhaustion((float) (horizontalDistance * EXHAUSTION_SPRINT_PER_METER));
            } else {
                addExhaustion((float) (horizontalDistance * EXHAUSTION_WALK_PER_METER));
            }
        }
        lastPosition = currentPos;
    }

    /** One jump; sprint-jumps cost more than standing jumps. */
    public void onJump() {
        if (body.isSprinting()) {
            addExhaustion(EXHAUSTION_SPRINT_JUMP);
        } else {
            addExhaustion(EXHAUSTION_JUMP);
        }
    }

    /** One physical attack swing. */
    public void onAttack() {
        addExhaustion(EXHAUSTION_ATTACK);
    }

    /** One tick of sustained breath. */
    public void onBreathAttack() {
        addExhaustion(EXHAUSTION_BREATH_ATTACK);
    }

    /** One ranged attack/projectile. */
    public void onProjectileAttack() {
        addExhaustion(EXHAUSTION_PROJECTILE_ATTACK);
    }

    public boolean canUseRangedAttack() {
        return true;
    }

    // ---- FEEDING ------------------------------------------------------------

    /** True when this stack is food (see {@link Food}) or food for this animal. */
    public boolean isEdibleKillDrop(ItemStack stack) {
        return !stack.isEmpty()
                && (Food.of(stack.getItem()) != null || body.isFood(stack));
    }

    /**
     * Eat a food stack. The part of its nutrition needed to heal wounds is spent
     * on healing; the rest fills the food bar. Returns {@code false} for empty
     * stacks and items without {@link FoodProperties}.
     */
    public boolean eat(ItemStack stack) {
        if (stack.isEmpty()) return false;
        FoodProperties food = Food.of(stack.getItem());
        if (food == null) return false;

        int nutrition = Food.nutrition(food);
        float saturation = Food.saturation(food);

        // Nutrition goes to healing first; e.g. nutrition 6 with 2 spent healing leaves 4, which
        // adds round(4 × 5) = 20 to the 100-point bar.
        float spent = Vitals.nutritionSpentHealing(
                nutrition, body.getHealth(), body.getMaxHealth());
        float healed = Vitals.healthFromNutrition(spent);
        if (healed > 0f) {
            body.heal(healed);
            showHealTell(healed);
        }

        foodLevel = Math.min(MAX_HUNGER,
                foodLevel + Math.round((nutrition - spent) * 5.0f));
        // Saturation never exceeds the current food level.
        saturationLevel = Math.min(foodLevel, saturationLevel + saturation);

        updateSyncedData();
        return true;
    }

    /** Heart particles at the mood point, scaled to the amount healed. */
    private void showHealTell(float healed) {
        if (!(body.level() instanceof ServerLevel server)) return;
        // One heart per 2 health healed, rounded up and kept between 1 and 8: healing 5 shows 3,
        // healing 0.5 still shows 1.
        int hearts = Mth.clamp((int) Math.ceil(healed / 2f), 1, 8);
        Vec3 at = body.moodPoint();
        double spread = FaunaBase.moodSpread();
        server.sendParticles(ParticleTypes.HEART,
                at.x, at.y, at.z, hearts, spread, spread, spread, 0.02);
    }

    /** Credits food directly, without the healing split of {@link #eat}. */
    public void feed(int amount) {
        this.foodLevel = Math.min(MAX_HUNGER, this.foodLevel + amount);
        // Saturation gains half the amount, e.g. feed(10) adds 5, again capped at the food level.
        this.saturationLevel = Math.min(this.foodLevel, this.saturationLevel + amount * 0.5f);
        updateSyncedData();
    }

    public void addExhaustion(float amount) {
        // Server only; on the client this is a no-op so exhaustion is not counted twice.
        if (!body.level().isClientSide()) {
            float efficiency = body.getStatSheet().metabolism();
            // Higher metabolism lowers the cost: efficiency 2 halves it, and the 0.1 floor limits
            // the increase to ten times and avoids dividing by zero.
            float scaledAmount = amount * (1.0f / Math.max(0.1f, efficiency));
            this.exhaustionLevel = Math.min(this.exhaustionLevel + scaledAmount, 40.0f);
        }
    }

    // ---- HELPERS ------------------------------------------------------------

    public boolean canSprint() {
        return !body.getSyncedIsFeatureCrippled(CrippledFeature.RUNNING);
    }

    private boolean shouldHeal() {
        return body.getHealth() > 0f && body.getHealth() < body.getMaxHealth();
    }

    private void updateSyncedData() {
        // Every food change should pass through here so the hunger flag and the value synced to
        // clients stay current.
        this.isHungry = this.foodLevel < getHungerThreshold();
        body.getEntityData().set(FaunaBase.getHungerLevelData(), this.foodLevel);
    }

    // ---- ACCESSORS ----------------------------------------------------------

    public int getFoodLevel()           { return foodLevel; }
    public float getSaturationLevel()   { return saturationLevel; }
    public boolean isHunting()          { return isHunting; }
    public boolean isFull()             { return foodLevel >= MAX_HUNGER; }
    public float getHungerPercentage()  { return foodLevel / (float) MAX_HUNGER; }

    public static int getHungerThreshold() {
        return 40;
    }

    public void setFoodLevel(int level)         { this.foodLevel = Math.max(0, Math.min(MAX_HUNGER, level)); updateSyncedData(); }
    /**
     * Clamped to 0..100 only; unlike eat and feed, this setter does not cap saturation at the food
     * level and does not sync.
     */
    public void setSaturationLevel(float level) { this.saturationLevel = Math.max(0f, Math.min(MAX_SATURATION, level)); }

    // ---- PERSISTENCE --------------------------------------------------------

    @Override
    public void save(CompoundTag tag) {
        CompoundTag needsTag = new CompoundTag();
        needsTag.putInt("foodLevel", foodLevel);
        needsTag.putFloat("saturationLevel", saturationLevel);
        needsTag.putFloat("exhaustionLevel", exhaustionLevel);
        needsTag.putInt("tickTimer", tickTimer);
        needsTag.putFloat("wildDrainAcc", drainAccumulator);
        tag.put("FaunaNeeds", needsTag);
    }

    @Override
    public void load(CompoundTag tag) {
        String key = SaveKeys.of(tag, "FaunaNeeds", "dragonNeeds");
        if (tag.contains(key)) {
            CompoundTag needsTag = tag.getCompound(key);
            // Keys absent from the tag read as 0, so an incomplete record starts with an empty bar
            // and no banked drain.
            this.foodLevel          = needsTag.getInt("foodLevel");
            this.saturationLevel    = needsTag.getFloat("saturationLevel");
            this.exhaustionLevel    = needsTag.getFloat("exhaustionLevel");
            this.tickTimer          = needsTag.getInt("tickTimer");
            this.drainAccumulator   = needsTag.getFloat("wildDrainAcc");
            // Refreshes the hunger flag and the synced food level from the loaded value.
            updateSyncedData();
        }
    }
}

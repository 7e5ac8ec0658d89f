package net.lannefen.liberanimalium.chassis;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.EntityFooting;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.gameplay.TamingPredicate;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;
import net.lannefen.liberanimalium.chassis.component.CarryComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.phys.Vec3;

public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    /**
     * A lookup returns null for a component the body lacks, so every caller here checks before
     * use.
     */
    public final FaunaComponentRegistry componentRegistry;
    private FaunaMind faunaMind;
    private WorldSense worldSense;

    @Override public RigSpec animRig() {
        // The binding is looked up on every call.
        RigSpec binding = AnimationBindingLoader.get(animBindingKey()).rig;
        // a multi-part body derives its own rig from the binding's
        var multipart = componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? binding : multipart.rigFor(binding);
    }

    @Override public StepsSpec animSteps() { return AnimationBindingLoader.get(animBindingKey()).steps; }

    /**
     * The animation clock is the entity's tick count.
     */
    @Override public int animTick() { return tickCount; }

    @Override public boolean animStepsAllowed() { return getStateContext().getBindingResolver().stepsAllowed(); }

    @Override public boolean animStepsMoving() { return getStateContext().getBindingResolver().stepsMoving(); }

    @Override public boolean animGrounded() {
        // Flying always rules out grounded, and climbing counts as grounded whatever the transport
        // mode says.
        return !isFlying() && (getTransportMode() == TransportMode.GROUNDED || isClimbing());
    }


    /** Ground projection used by the ground footing; may be absent. */
    @Nullable
    private UnaryOperator<Vec3> groundRide;
    /**
     * The old ground point starts at the origin until it is first set.
     */
    private Vec3 groundOld = Vec3.ZERO;

    private final Footing groundFooting = new EntityFooting(this) {
        @Override public Vec3 groundOld() { return FaunaBase.this.groundOld(); }

        /** The climb engine's ride while it offers one, else the body's ground ride. */
        @Override public UnaryOperator<Vec3> ride() {
            ClimbEngine climb = FaunaBase.this.componentRegistry.get(ClimbEngine.class);
            // A climb engine that offers no ride leaves the body's own ground ride in force.
            UnaryOperator<Vec3> left = climb == null ? null : climb.leftRide();
            return left != null ? left : FaunaBase.this.groundRide();
        }
    };

    /** The distance within which a snatch can find its mark. */
    private static final double SNATCH_REACH = 1.0;
    /**
     * Stages are compared by order, as in the mount check, so their values must keep rising from
     * baby to elder.
     */
    public static final int STAGE_BABY = 0;
    public static final int STAGE_JUVENILE = 1;
    public static final int STAGE_ADULT = 2;
    public static final int STAGE_ELDER = 3;

    /** The footing the rig uses this tick: shoulder, climb or ground. */
    public Footing footing() {
        // Riding a player takes precedence over climbing.
        if (getVehicle() instanceof Player owner)
            return ShoulderFooting.of(this, owner);
        // a climbing body stands on the climb engine's footing when it has one
        if (isClimbing()) {
            ClimbEngine climb = componentRegistry.get(ClimbEngine.class);
            // A climbing body whose engine is not footed falls through to the ground footing.
            if (climb != null && climb.footed()) return climb.footing();
        }
        return groundFooting;
    }

    @Override public Footing animFooting() { return footing(); }

    /** The components themselves serve as the animation values. */
    @Override public Object animAttitude() { return componentRegistry.get(AttitudeComponent.class); }

    @Override public Object animLimbReach() { return componentRegistry.get(LimbReachComponent.class); }

    /**
     * Without a mind, nothing is saved.
     */
    @Override public void saveMind(CompoundTag tag) { if (faunaMind != null) faunaMind.save(tag); }

    /**
     * Without a mind, the tag is ignored.
     */
    @Override public void loadMind(CompoundTag tag) { if (faunaMind != null) faunaMind.load(tag); }

    public void updateDynamicGameEventListener(BiConsumer<DynamicGameEventListener<?>, ServerLevel> consumer) {
        FaunaNoiseListener ears = componentRegistry.get(FaunaNoiseListener.class);
        // A body without a noise listener never calls the consumer.
        if (ears != null) ears.updateDynamicGameEventListener(consumer);
    }

    @Override public List<SensedBody> scanNearby(double radius) { return worldSense().scanNearby(radius); }

    @Override public List<SensedItem> scanItems(double radius) { return worldSense().scanItems(radius); }

    /**
     * Whether an untamed animal courting {@code player} wants to be touched by them right now.
     *
     * @param player the entity reaching out
     * @return {@code true} when the touch is welcome
     */
    private boolean wantsTouchFrom(LivingEntity player) {
        // Only players can be welcome; any other entity is refused.
        if (!(player instanceof Player p)) return false;
        FaunaMind mind = faunaMind();
        // A tame animal never courts touch, and a body without a mind never wants it.
        if (mind == null || isTame()) return false;
        Knowledge knowledge = mind.knowledge();
        if (!knowledge.courting(this, knowledge.about(p.getUUID()))) return false;
        Courtship courtship = knowledge.courtship();
        // Mount courtship is checked before play. A mount touch needs the growth stage to be at
        // least the mount stage and an empty main hand, and the off hand does not matter.
        if (courtship.atMount(p.getUUID(), rideable()))
            return getGrowthStage() >= mountStage() && p.getMainHandItem().isEmpty();
        if (!courtship.playing(p.getUUID())) return false;
        Ladder.StageDef stage = mind.ladderFor().stageOf(Check.Engagement.TOUCH);
        if (stage == null) return false;
        // an animal that hates grooming refuses every touch
        if (tamingMatrix().act("groom") == Valence.HATES) return false;
        Check asked = courtship.asking(p.getUUID());
        if (asked == null || asked.engages() != Check.Engagement.TOUCH) return false;
        // a stage that requires crouching refuses a standing player
        if (stage.crouched() && !p.isShiftKeyDown()) return false;
        TamingPredicate gate = TamingPredicate.forKey(stage.item());
        // Without a taming predicate for the stage's item, both hands must be empty.
        return gate == null ? p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
                : gate.test(this, p);
    }

    /* ============================== The Gullet ============================== */

    /** @return the craving for {@code stack}. */
    public float cravingFor(ItemStack stack) { return craving(stack); }

    /** @return the relish factor for {@code stack}. */
    public float relishFor(ItemStack stack) { return relish(stack); }

    /**
     * How much the animal enjoys {@code stack} regardless of hunger; 1 unless overridden.
     *
     * @param stack the proffered item
     * @return the relish factor
     */
    protected float relish(ItemStack stack) { return 1.0F; }

    @Override public boolean eatItem(UUID itemId) {
        if (!(level() instanceof ServerLevel level)) return false;
        // A drop that is gone or dead is refused, as is any drop while the animal is already
        // eating.
        if (!(level.getEntity(itemId) instanceof ItemEntity drop) || !drop.isAlive() || isEating()) return false;
        startEating(drop);
        // Starting may not begin a meal, so success is read back from the eating state rather than
        // assumed.
        return isEating();
    }

    @Override public boolean snatch(UUID playerId) {
        if (!(level() instanceof ServerLevel level)) return false;
        CarryComponent carry = componentRegistry.get(CarryComponent.class);
        // An animal already carrying something cannot snatch again.
        if (carry == null || carry.isCarrying()) return false;
        if (!(level.getEntity(playerId) instanceof Player player) || !player.isAlive()
                || player.isCreative() || player.isSpectator()) return false;
        // the animal must be touching the player, within a one-block margin
        if (!getBoundingBox().inflate(SNATCH_REACH).intersects(player.getBoundingBox())) return false;
        ItemStack food = heldFood(player);
        // Nothing is taken unless the player holds food in either hand and the carry accepts it.
        if (food.isEmpty() || !carry.takeFrom(food, player.getUUID())) return false;
        // The animal turns to the player only after a successful take.
        getLookControl().setLookAt(player);
        return true;
    }

    @Override @Nullable public UUID loot() {
        CarryComponent carry = componentRegistry.get(CarryComponent.class);
        // A body without a carry component has no loot, and the result is null.
        return carry == null ? null : carry.victim();
    }

    @Override public boolean eatLoot() {
        // Eating loot happens only on the server, and only when something is carried and no meal
        // is already under way.
        if (level().isClientSide() || isEating() || getCarriedItem().isEmpty()) return false;
        UUID victim = loot();
        // The meal is copied and the victim read before eating starts, so craving and relish see
        // the item as it was carried, whatever starting the meal does to the carried stack.
        ItemStack meal = getCarriedItem().copy();
        startEatingCarried();
        FaunaMind mind = faunaMind();
        // the player the food was taken from is remembered only when the meal actually started
        if (isEating() && victim != null && mind != null
                && level() instanceof ServerLevel level && level.getEntity(victim) instanceof Player feeder)
            mind.perception().deliver(this, new Kindness(victim, kindOfAttacker(feeder),
                    feeder.position(), mind.age(), Delivery.DROPPED, cravingFor(meal), relishFor(meal)));
        return isEating();
    }

    @Override public void dropLoot() {
        CarryComponent carry = componentRegistry.get(CarryComponent.class);
        // A body without a carry component drops nothing.
        if (carry != null) carry.dropHere();
    }

    @Override public boolean takeItem(UUID itemId) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!(level.getEntity(itemId) instanceof ItemEntity drop) || !drop.isAlive()) return false;
        CarryComponent carry = componentRegistry.get(CarryComponent.class);
        if (carry == null) return false;
        // The gift is copied and its thrower read before the carry takes the drop, so the kindness
        // describes the item as it lay on the ground.
        ItemStack gift = drop.getItem().copy();
        Entity thrower = drop.getOwner();
        if (!carry.take(drop)) return false;
        FaunaMind mind = faunaMind();
        // A drop with no living owner credits nobody, though the item is still taken.
        if (mind != null && thrower instanceof LivingEntity giver)
            mind.perception().deliver(this, new Kindness(giver.getUUID(), kindOfAttacker(giver),
                    giver.position(), mind.age(), Delivery.GIFT, cravingFor(gift)));
        return true;
    }

    @Override public void stash() {
        CarryComponent carry = componentRegistry.get(CarryComponent.class);
        // A body without a carry component stashes nothing.
        if (carry != null) carry.stash();
    }

    /**
     * The craving for {@code stack} — a taming-matrix row for the item or one of its tags
     * takes precedence over the tier craving.
     */
    private float craving(ItemStack stack) {
        // An empty stack is never craved, and the matrix is not consulted.
        if (stack.isEmpty()) return 0.0f;
        // The item's own key is tried first, and then its tags through the predicate; a null row
        // means the matrix is silent on this item.
        Valence row = tamingMatrix().row(Regs.itemKey(stack.getItem()),
                key -> stack.is(TagKey.create(Registries.ITEM, key)));
        return row == null ? tierCraving(stack) : cravingOf(row);
    }

    /** Maps a matrix valence to a craving weight. */
    private float cravingOf(Valence meaning) {
        // The switch covers every valence, so a new Valence constant will not compile until it is
        // given a weight here.
        return switch (meaning) {
            case CRAVES -> 1.0f;
            case LIKES -> 0.66f;
            case NEUTRAL, RESPECTS -> 0.12f;
            case DISLIKES, HATES -> 0.0f;
        };
    }


    /**
     * The food {@code owner} holds; when both hands hold food, the more craved one,
     * the main hand on ties.
     */
    private ItemStack heldFood(LivingEntity owner) {
        ItemStack main = owner.getMainHandItem();
        ItemStack off = owner.getOffhandItem();
        boolean mainFood = isFood(main);
        boolean offFood = isFood(off);
        // On equal craving the main hand wins.
        if (mainFood && offFood) return craving(main) >= craving(off) ? main : off;
        if (mainFood) return main;
        return offFood ? off : ItemStack.EMPTY;
    }

    /**
     * The kind of whatever hit us.
     *
     * @param attacker the entity that dealt the blow, or {@code null}
     * @return its classified kind, {@link Kind#UNKNOWN} for anonymous damage
     */
    public Kind kindOfAttacker(@Nullable Entity attacker) {
        // Damage with no attacker is never classified through the world sense.
        return attacker == null ? Kind.UNKNOWN : worldSense().kindOf(attacker);
    }

    /* ============================== The Strike ============================== */

    @Override public boolean strike(UUID targetId) {
        return swingAt(targetId, false);
    }

    @Override public boolean shove(UUID targetId) {
        return swingAt(targetId, true);
    }

    /**
     * The swing path shared by strike and shove: resolve the target, check reach, face it
     * and swing.
     *
     * @param targetId the intended victim
     * @param inPlay   {@code true} for a playful shove, {@code false} for a real attack
     */
    private boolean swingAt(UUID targetId, boolean inPlay) {
        if (!(level() instanceof ServerLevel level)) return false;
        if (!(level.getEntity(targetId) instanceof LivingEntity target)
                || !target.isAlive() || !target.canBeSeenAsEnemy()) return false;
        IMeleeAttackHandler melee = componentRegistry.get(IMeleeAttackHandler.class);
        if (melee == null) return false;
        // The strike expression plays once a melee handler exists, before the reach checks, so it
        // shows even when the swing is then refused for reach.
        express(ExpressionKey.body(ExpressionKey.Body.STRIKE));
        // no reach, no swing
        double reach = melee.meleeReach();
        // Without any reach the target is not even looked at.
        if (reach <= 0.0D) return false;
        // reach is measured from the mouth to the nearest point of the target
        Vec3 mouth = CombatReach.biteOrigin(this, target.position());
        Vec3 nearest = CombatReach.closestPoint(target, mouth);
        // Squared distances are compared so no square root is needed; a reach of 2 allows a
        // squared distance of up to 4.
        if (mouth.distanceToSqr(nearest) > reach * reach) return false;
        // The turn toward the target is capped at 30 degrees in yaw and pitch.
        getLookControl().setLookAt(target, 30.0F, 30.0F);
        return inPlay ? melee.shove(target) : melee.attack(target);
    }

    @Override public double strikeRange() {
        IMeleeAttackHandler melee = componentRegistry.get(IMeleeAttackHandler.class);
        if (melee == null) return 0.0D;
        double reach = melee.meleeReach();
        if (reach <= 0.0D) return 0.0D;
        // the reach counts from the jaws, so add how far they sit from the body
        return reach + jawSpan();
    }

    /** Distance from the body to its farthest head part, or to the eyes when it has none. */
    private double jawSpan() {
        double span = 0.0D;
        for (FaunaPartEntity head : headParts())
            span = Math.max(span, head.position().distanceTo(position()));
        // With no head parts, or with all of them at the body's origin, the span falls back to the
        // eye offset.
        return span > 0.0D ? span : getEyePosition().distanceTo(position());
    }

    public void feedOnKill(float preyMaxHealth) {
        // feeds in proportion to the prey's max health
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        if (needs == null) return;
        // For example, prey with 20 max health feeds 50, and 7 feeds 18 because 17.5 rounds up.
        needs.feed(Math.round(preyMaxHealth * 2.5f));
    }

    /** Hunger from 0 to 1: the missing share of the food level out of 100. */
    @Override public float hungerLevel() {
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        // The result stays within 0..1 only while the food level stays within 0..100; a food level
        // of 40 gives 0.6.
        return needs == null ? 0.0f : 1.0f - needs.getFoodLevel() / 100.0f;
    }

    /** Ordinal of the free stance. */
    public static final int COMMAND_FREE = Stance.FREE.ordinal();

    /**
     * Subclasses may override this default.
     */
    protected int mountedBondInterval() { return 120; }

    /**
     * Subclasses may override this default of 350 ticks.
     */
    protected int unsaddledRideTicks() { return 350; }

    // ===== synched data =====

    /** Growth stage (STAGE_BABY..STAGE_ELDER). */
    private static final EntityDataAccessor<Integer> DATA_GROWTH_STAGE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GROWTH_PROGRESS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    /** Length of the post-spawn animation, in ticks. */
    public static final int SPAWN_ANIMATION_DURATION = 30;
    private static final EntityDataAccessor<Integer> DATA_SPAWN_SCALE_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ORDER_HELD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_ITEM =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.ITEM_STACK);
    /** Synched head yaw and pitch. */
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /** Stamina and its maximum. */
    private static final EntityDataAccessor<Float> DATA_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);


    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    /** Secondary-ability cooldown and its maximum. */
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    /** Incapacitation flags, count and debuff. */
    private static final EntityDataAccessor<Integer> DATA_INCAP_FLAGS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_COUNT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_INCAP_DEBUFF =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    // roost position
    public static final EntityDataAccessor<Optional<BlockPos>> DATA_ROOST_POS =
        SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING =
        SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
}

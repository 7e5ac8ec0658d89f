package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import mod.azure.azurelib.common.util.MoveAnalysis;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.RiderSteeringSource;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;
import net.lannefen.liberanimalium.chassis.component.BondingLedgerComponent;
import net.lannefen.liberanimalium.chassis.component.CarryComponent;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaSpineCascadeComponent;
import net.lannefen.liberanimalium.chassis.component.GenotypeComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.GrowthComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.RoostTenancyComponent;
import net.lannefen.liberanimalium.chassis.component.StatsComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.LootInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PerchInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.RidingInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.ride.render.RiderComponent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Base entity class for all tameable fauna.
 */
public abstract class FaunaBase extends TamableAnimal
        implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle,
                Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {
    /**
     * Holds an enum ordinal, so reordering the transport-mode enum changes what stored and synced
     * values mean.
     */
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /**
     * Whether the mind's current command holds; written each server tick and synced.
     */
    private static final EntityDataAccessor<Boolean> DATA_ORDER_HELD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    /**
     * The position of the animal's roost, if it has one. Synced.
     */
    public static final EntityDataAccessor<Optional<BlockPos>> DATA_ROOST_POS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    private FaunaStaminaSystem staminaSystem;
    private final FaunaHeadTrackingSystem headTrackingSystem;

    protected final FaunaStateContext stateContext;

    /**
     * The variant this body uses, or null when it's the species default.
     */
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;

    /**
     * Ticks of roar still to run; roaring stops when it reaches zero.
     */
    private int roarTicks;

    public final FaunaComponentRegistry componentRegistry;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The species definition, built in {@link #buildProfile()} during construction.
     */
    private FaunaProfile profile;

    private final FaunaDispatcher dispatcher;

    public final MoveAnalysis moveAnalysis;

    private AzAnimator<UUID, FaunaBase> animator;

    public static final float HOVER_SPEED_THRESHOLD = 0.15F;
    public static final int TRANSITION_DURATION = 15;
    public int deadzoneDelayTimer = 0;
    public boolean inDeadzone = true;
    private int flightModeTransitionTimer = 0;
    private float capturedTransitionRoll = 0.0F;
    private boolean wasFreeLookingOnLastTick = false;
    private int wallHitPoseTicks = 0;
    private final RiderSteeringSource riderSource = new RiderSteeringSource(this);
    private int wingRollDeblendTicks = 0;

    public int getWingRollDeblendTicks() {
        return wingRollDeblendTicks;
    }

    public void setWingRollDeblendTicks(int ticks) {
        wingRollDeblendTicks = ticks;
    }

    public AzAnimator<UUID, FaunaBase> getAnimatorOrNull() {
        return animator;
    }

    public void setAnimator(AzAnimator<UUID, FaunaBase> animator) {
        this.animator = animator;
    }

    /**
     * The right-click handlers, built by {@link #buildInteractionHandlers()}.
     */
    private final List<IFaunaInteractionHandler> interactionHandlers = new ArrayList<>();

    /**
     * Once a second at 20 ticks per second.
     */
    private static final int ABSENT_CHECK_TICKS = 20;

    /** The animal's perception and memory, ticked on the server. */
    private FaunaMind faunaMind;

    /** What it senses about the world around it. Created on first use by {@link #worldSense()}. */
    private WorldSense worldSense;

    /**
     * How far an animal reaches to work a door.
     */
    private static final double DOOR_REACH = 2.5;

    @Nullable
    private Object subLevelUnder;

    @Nullable
    private Vec3 subLevelPlace;

    @Nullable
    private Vec3 ridePlace;

    @Nullable
    private Vec3 heldAt;

    /**
     * Build the right-click chain: loot always, then perch and riding where the profile allows them.
     * A species widens the chain by overriding this and calling super.
     */
    protected List<IFaunaInteractionHandler> buildInteractionHandlers() {
        // The list comes out as loot, then perch, then riding. A fresh list is built on each call,
        // so an override may append to what super returns.
        List<IFaunaInteractionHandler> chain = new ArrayList<>();
        chain.add(new LootInteractionHandler());
        if (profile.canPerch) {
            chain.add(new PerchInteractionHandler());
        }
        if (profile.canBeRidden) {
            chain.add(new RidingInteractionHandler());
        }
        return chain;
    }

    /**
     * Host hook for host-specific player interactions. Default no-op.
     */
    protected void tickHostInteractions() {
    }

    /**
     * Host-specific per-tick behaviour. Default no-op.
     */
    protected void tickHost() {
    }

    /**
     * Host hook for finishing spawn setup. Default no-op.
     */
    protected void finalizeHostSpawn() {
    }

    /**
     * Whether tack is currently on the body.
     */
    public boolean isSaddled() {
        // The base body never reports tack.
        return false;
    }

    /**
     * Host hook for removing tack. Default no-op.
     */
    protected void shedTack() {
    }

    public FaunaBase(EntityType<? extends TamableAnimal> entityType, Level level) {
        super(entityType, level);
        lookControl = new FaunaLookControl(this);
        // Runs before any component is registered, because the registrations below branch on
        // profile flags. Overridden hooks called from this constructor run before the subclass's
        // own field initializers, so a subclass field is still null or zero inside buildProfile,
        // registerHostComponents, registerSpeciesComponents and buildInteractionHandlers.
        profile = buildProfile();
        componentRegistry = new FaunaComponentRegistry(this);

        componentRegistry.register(new FaunaNeedsSystem());
        componentRegistry.register(new BondingLedgerComponent());
        componentRegistry.register(new CarryComponent());
        componentRegistry.register(new GrowthComponent());
        componentRegistry.register(new GenotypeComponent());
        componentRegistry.register(new StatsComponent());
        componentRegistry.register(new CommandComponent());
        componentRegistry.register(new CombatComponent());
        componentRegistry.register(new RoostTenancyComponent());

        // Host hook for species-specific components.
        registerHostComponents(componentRegistry);

        // Flyers and swimmers get the full rider-input set; others skip throttle, roll,
        // flight rotation and dive-break.
        if (profile.canFly || profile.hasMode(LocomotionMode.SWIM)) {
            // Swimmers that cannot fly get rider input, throttle and flight rotation, but no roll
            // or dive-break.
            componentRegistry.register(new RiderInputComponent());
            componentRegistry.register(new ThrottleComponent());
            if (profile.canFly) componentRegistry.register(new RollComponent());
            componentRegistry.register(new FaunaFlightRotationComponent());
            if (profile.canFly) componentRegistry.register(new DiveBreakComponent());
        } else if (profile.canBeRidden) {
            // Rideable walkers keep rider input only.
            componentRegistry.register(new RiderInputComponent());
        }
        // Registered for all species.
        componentRegistry.register(new FaunaSpineCascadeComponent());

        // Locomotion: one engine per mode the profile has; {@link LocomotionOrchestrator}
        // arbitrates between them.
        if (profile.hasMode(LocomotionMode.WALK)) componentRegistry.register(new WalkEngine());
        if (profile.hasMode(LocomotionMode.FLY)) componentRegistry.register(new FlightEngine());
        if (profile.hasMode(LocomotionMode.SWIM)) componentRegistry.register(new WaterEngine());
        if (profile.hasMode(LocomotionMode.DIVE)) componentRegistry.register(new DiveModule());
        if (profile.hasMode(LocomotionMode.CLIMB)) componentRegistry.register(new ClimbEngine());
        // Registered even when the profile has no locomotion modes.
        componentRegistry.register(new LocomotionOrchestrator());

        // Bodies that cannot walk start in the transport mode of their resting mode.
        if (!profile.hasMode(LocomotionMode.WALK)) {
            // The synced default suits walkers, so only non-walkers overwrite it, and only after
            // every engine has been registered.
            entityData.set(DATA_TRANSPORT_MODE, restingMode().toTransportMode().ordinal());
        }

        componentRegistry.register(new AttitudeComponent());

        componentRegistry.register(new LimbReachComponent());

        componentRegistry.register(new GripComponent());

        componentRegistry.register(new RiderComponent());

        componentRegistry.register(new IncapacitationComponent());
        componentRegistry.register(new FaunaQteComponent());

        componentRegistry.register(new FaunaNoiseListener());
        net.lannefen.liberanimalium.body.SpeciesAssets.noteSpecies(speciesId(),
                net.lannefen.liberanimalium.body.SpeciesAssets.hostOf(this));

        componentRegistry.register(new FaunaMultipartComponent());
        // Claim the part ids before species components are registered.
        reservePartIds();
        registerSpeciesComponents(componentRegistry);

        // Stays null until here, and customServerAiStep checks for that.
        faunaMind = new FaunaMind(this);

        // One full block, which modeAt() adds to when deciding whether a point is still on the
        // ground.
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0);

        // Fail loud on construction rather than at the first interaction in-game.
        for (IFaunaInteractionHandler handler : buildInteractionHandlers()) {
            // The handler list is built once, here; buildInteractionHandlers is not called again
            // at interaction time.
            if (handler == null) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + ".buildInteractionHandlers() returned a null handler: a handler kept in a field "
                        + "must be created inside that method, not at the field's declaration");
            }
            interactionHandlers.add(handler);
        }
        // These five are created last, so anything reached earlier in construction still sees them
        // as null; fatigueLevel() checks for that.
        dispatcher = new FaunaDispatcher(this);
        moveAnalysis = new MoveAnalysis(this);
        staminaSystem = new FaunaStaminaSystem(this);
        headTrackingSystem = new FaunaHeadTrackingSystem(this);
        stateContext = new FaunaStateContext(this);
    }

    @Override
    public net.minecraft.world.entity.ai.Brain.Provider<?> brainProvider() {
        // A vanilla brain with no memory types and no sensors; perception and memory live in the
        // FaunaMind instead.
        return net.minecraft.world.entity.ai.Brain.provider(java.util.List.of(), java.util.List.of());
    }

    /**
     * Forget players that are out of sight, unless they are present in the level and neither in
     * creative nor spectating.
     */
    private void forgetAbsentPlayers() {
        // Walks a copy, since forget() may change the collection being iterated. List.copyOf also
        // rejects null elements.
        for (var rep : java.util.List.copyOf(faunaMind.knowledge().all())) {
            if (rep.isPlayer() && !rep.visible()) {
                var who = level().getPlayerByUUID(rep.id());
                if (who == null || who.isCreative() || who.isSpectator()) {
                    faunaMind.forget(rep.id(), true);
                }
            }
        }
    }

    /**
     * Server AI tick: count down the roar, tick the mind and sync whether its command holds,
     * then run vanilla's step.
     */
    @Override
    protected void customServerAiStep() {
        // Stops the roar once, on the tick the count reaches zero; a count already at zero stays
        // there without calling setRoaring. Starting from 3, the third server tick ends it.
        if (roarTicks > 0 && --roarTicks == 0) this.setRoaring(false);
        if (faunaMind != null) {
            net.lannefen.liberanimalium.fauna.core.FaunaTicker.tick(faunaMind);
            // Runs when tickCount is a multiple of 20, once a second at the normal 20 ticks per
            // second.
            if (tickCount % ABSENT_CHECK_TICKS == 0) forgetAbsentPlayers();
            tickEstrangement();
            // Written after the mind has ticked, so clients see this tick's answer.
            entityData.set(DATA_ORDER_HELD, faunaMind.commandHolds());
        }
        // The vanilla step runs after the mind, so it sees this tick's state.
        super.customServerAiStep();
    }

    /**
     * The mind driving this body.
     */
    @Override
    public FaunaMind faunaMind() {
        return faunaMind;
    }

    @Override
    public java.util.UUID faunaId() {
        return getUUID();
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public java.util.UUID ownerId() {
        return getOwnerUUID();
    }

    @Override
    public Order order() {
        CommandComponent command = componentRegistry.get(CommandComponent.class);
        // A command freed less than 60 ticks ago still reads as STAY.
        if (command.freeForTicks() < 60) {
            return Order.STAY;
        }
        return Order.of(command.getStance());
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public Vec3 home() {
        BlockPos home = componentRegistry.get(CommandComponent.class).home();
        // Centres the block horizontally: x + 0.5 and z + 0.5, with y at the block's bottom.
        return home == null ? null : Vec3.atBottomCenterOf(home);
    }

    @Override
    public long freeFor() {
        return componentRegistry.get(CommandComponent.class).freeForTicks();
    }

    @Override
    public boolean steered() {
        return steeredByRider();
    }

    @Override
    public boolean carrying() {
        // True with any passenger aboard.
        return isVehicle();
    }

    @Override
    public boolean riddenBy(java.util.UUID candidate) {
        // Matches any passenger, not only the one steering.
        for (Entity passenger : getPassengers()) {
            if (passenger.getUUID().equals(candidate)) return true;
        }
        return false;
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public Vec3 ownerPosition() {
        java.util.UUID owner = getOwnerUUID();
        // Only a server level can look up the owner, so on the client this is always null.
        if (owner == null || !(super.level() instanceof ServerLevel server)) return null;
        Entity entity = server.getEntity(owner);
        return entity == null ? null : entity.position();
    }

    /**
     * Horizontal speed as a share of top air speed, never below the stall fraction or 0.1.
     */
    private double carriedShare() {
        Vec3 v = getDeltaMovement();
        // The 0.001 floor keeps a zero top speed from dividing by zero. At speed 0.3 and top speed
        // 1.2 the share is 0.25; with a stall fraction of 0.4 it is lifted to 0.4.
        double top = Math.max(0.001, topSpeed(MoveMode.AIR));
        return Math.max(Math.hypot(v.x, v.z) / top, Math.max(stallFraction(), 0.1));
    }

    @Override
    public boolean ownerCrouching() {
        java.util.UUID owner = getOwnerUUID();
        // Off the server, or with no owner loaded, this reads as not crouching.
        if (owner == null || !(super.level() instanceof ServerLevel server)) return false;
        Entity entity = server.getEntity(owner);
        return entity != null && entity.isShiftKeyDown();
    }

    /**
     * A stalking body emits step sounds only; otherwise vanilla decides.
     */
    @Override
    protected Entity.MovementEmission getMovementEmission() {
        // SOUNDS keeps step sounds but drops movement game events, so a stalking body sets off no
        // vibration listeners while moving.
        return hasFaunaPose(PoseFlag.STALKING) ? Entity.MovementEmission.SOUNDS : super.getMovementEmission();
    }

    @Override
    public MoveMode modeAt(Vec3 point) {
        Level level = super.level();
        BlockPos at = BlockPos.containing(point);
        // Any fluid, not only water, makes the point read as WATER.
        if (!level.getFluidState(at).isEmpty()) return MoveMode.WATER;
        // A NaN height means no supporting surface was found, and the point reads as AIR. With a
        // step height of 1.0, a point up to 2.0 above the support still reads as GROUND.
        double support = groundHeightNear(point, point.y, 0);
        // Within a step and a block above a standing surface counts as ground.
        return (!Double.isNaN(support) && point.y - support <= maxUpStep() + 1.0)
                ? MoveMode.GROUND
                : MoveMode.AIR;
    }

    @Override
    public net.lannefen.liberanimalium.fauna.api.SpeciesProfile species() {
        // A variant with its own profile answers instead of the species default.
        if (variantId != null) {
            // An unknown variant, or one without its own profile, falls back to the species
            // default.
            net.lannefen.liberanimalium.variant.CreatureVariant v = net.lannefen.liberanimalium.variant.CreatureVariants.get(variantId);
            if (v != null && v.profile() != null) return v.profile();
        }
        return net.lannefen.liberanimalium.fauna.api.SpeciesProfiles.get(speciesId());
    }

    @Override
    public Vec3 bodyPosition() {
        return position();
    }

    @Override
    public boolean bodyOnGround() {
        return onGround();
    }

    @Override
    public Vec3 velocity() {
        return getDeltaMovement();
    }

    @Override
    public Vec3 eyePosition() {
        List<FaunaPartEntity> heads = headParts();
        // The first head part's eyes win over the main body's eyes.
        return heads.isEmpty() ? getEyePosition() : heads.get(0).getEyePosition();
    }

    @Override
    public Vec3 lookDirection() {
        return getLookAngle();
    }

    @Override
    public net.minecraft.world.phys.AABB bounds() {
        return getBoundingBox();
    }

    @Override
    public float health() {
        return getHealth();
    }

    @Override
    public float maxHealth() {
        return getMaxHealth();
    }

    @Override
    public MoveMode currentMode() {
        // Every transport mode other than AIRBORNE and AQUATIC reads as GROUND.
        return switch (getTransportMode()) {
            case AIRBORNE -> MoveMode.AIR;
            case AQUATIC -> MoveMode.WATER;
            default -> MoveMode.GROUND;
        };
    }

    @Override
    public boolean inWater() {
        return isInWater();
    }

    @Override
    public boolean stoodOn() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        // Null-safe so an absent multipart component reads as not stood on.
        return multipart != null && multipart.stoodOn();
    }

    /**
     * Collidable only while something stands on it.
     */
    @Override
    public boolean canBeCollidedWith() {
        // While nothing stands on it, other entities pass through it rather than colliding with
        // its box.
        return stoodOn();
    }

    /** The level as a server level; only valid on the server. */
    @Override
    public net.minecraft.server.level.ServerLevel serverLevel() {
        // Throws ClassCastException when called on the client.
        return (net.minecraft.server.level.ServerLevel) super.level();
    }

    @Override
    public net.minecraft.world.entity.LivingEntity entity() {
        return this;
    }

    /**
     * The neighbour source for a path to {@code goal}, taken from a {@link net.lannefen.liberanimalium.body.nav.pathfinding.NavSnapshot}.
     */
    @Override
    public net.lannefen.liberanimalium.fauna.move.NavSolver.NeighborSource navSource(BlockPos goal) {
        return net.lannefen.liberanimalium.body.nav.pathfinding.NavSnapshot.of(this, goal);
    }

    @Override
    public boolean onDeck() {
        return worldSense().onDeck();
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public BlockPos deckGoal(BlockPos world) {
        return worldSense().deckGoal(world);
    }

    @Override
    public Vec3 keepPlace(Vec3 world) {
        return Decks.keep(this, world);
    }

    @Override
    @org.jetbrains.annotations.Nullable
    public Vec3 placeNow(Vec3 kept) {
        return Decks.now(level(), kept);
    }

    @Override
    public java.util.Map<MoveMode, Float> effectiveModeCost() {
        java.util.EnumMap<MoveMode, Float> out = new java.util.EnumMap<>(MoveMode.class);
        net.lannefen.liberanimalium.fauna.api.SpeciesProfile.Movement m = species().movement();
        for (MoveMode mode : MoveMode.values()) {
            boolean bodyCan =
                    switch (mode) {
                        case GROUND -> profile.hasMode(LocomotionMode.WALK);
                        case AIR -> canFly();
                        case WATER -> profile.hasMode(LocomotionMode.SWIM);
                        case CLIMB -> false;
                    };
            // Every mode gets a key. A mode the body cannot use, or one with no cost entry, costs
            // positive infinity.
            out.put(mode, bodyCan ? m.cost().getOrDefault(mode, Float.POSITIVE_INFINITY) : Float.POSITIVE_INFINITY);
        }
        return out;
    }

    @Override
    public boolean lineOfSight(Vec3 from, Vec3 to) {
        return worldSense().lineOfSight(from, to);
    }

    @Override
    public boolean sightLine(Vec3 from, Vec3 to) {
        return worldSense().sightLine(from, to);
    }

    @Override
    public boolean headClear() {
        return worldSense().headClear();
    }

    /**
     * Whether the head is clear and there is a sight line from this animal's eyes to
     * {@code other}'s eyes.
     */
    public boolean sees(net.minecraft.world.entity.Entity other) {
        return headClear() && sightLine(eyePosition(), other.getEyePosition());
    }

    /**
     * What kind of thing {@code other} is, as this animal's senses read it.
     */
    public net.lannefen.liberanimalium.fauna.api.Kind kindOf(net.minecraft.world.entity.Entity other) {
        return worldSense().kindOf(other);
    }

    @Override
    public float fatigueLevel() {
        // Inverts stamina into fatigue: 25% stamina reads as 0.75. Until the stamina system exists
        // it reads 0.
        return staminaSystem == null ? 0f : Mth.clamp(1f - staminaSystem.getStaminaPercentage(), 0f, 1f);
    }

    @Override
    public boolean asleep() {
        return hasFaunaPose(PoseFlag.SLEEPING);
    }

    @Override
    public long dayTime() {
        return level().getDayTime();
    }

    /** Created on first use. */
    private WorldSense worldSense() {
        if (worldSense == null) {
            // The appraisal calls back into this instance, so species overrides of craving,
            // isFood, heldFood and wantsTouchFrom take effect.
            worldSense = new WorldSense(this, this, new WorldSense.Appraisal() {
                @Override public float craving(net.minecraft.world.item.ItemStack stack) { return FaunaBase.this.craving(stack); }
                @Override public boolean isFood(net.minecraft.world.item.ItemStack stack) { return FaunaBase.this.isFood(stack); }
                @Override public net.minecraft.world.item.ItemStack heldFood(LivingEntity other) { return FaunaBase.this.heldFood(other); }
                @Override public boolean wantsTouchFrom(LivingEntity other) { return FaunaBase.this.wantsTouchFrom(other); }
            });
        }
        return worldSense;
    }

    /** The terrain around this animal, as its senses read it. */
    @Override
    public net.lannefen.liberanimalium.fauna.api.Terrain terrain() {
        return worldSense().terrain();
    }

    @Override
    public java.util.Optional<net.lannefen.liberanimalium.fauna.api.Halter.Roost> roost() {
        BlockPos at = getRoostPosition();
        if (at == null || !(level() instanceof ServerLevel server)) return java.util.Optional.empty();
        // The loaded check comes first, so the lookup does not reach into unloaded chunks. A
        // missing or foreign block entity gives no roost.
        if (!server.isLoaded(at) || !(server.getBlockEntity(at) instanceof net.lannefen.liberanimalium.roost.RoostBlockEntity beacon)) {
            return java.util.Optional.empty();
        }
        // Reports the roost's root block and footprint, which may differ from the synced position.
        BlockPos root = beacon.root().getBlockPos();
        return java.util.Optional.of(new net.lannefen.liberanimalium.fauna.api.Halter.Roost(root, beacon.footprintMin(), beacon.footprintMax()));
    }

    /**
     * When the beaten animal's roost is loaded and within this animal's territory radius, the
     * roost is forfeited to this animal.
     */
    @Override
    public void wonAgainst(java.util.UUID loser) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel server)) return;
        if (!(server.getEntity(loser) instanceof FaunaBase beaten)) return;
        BlockPos home = beaten.getRoostPosition();
        if (home == null || !server.isLoaded(home)) return;
        // Measured from the roost block's centre to this animal's feet; only a distance strictly
        // greater than the radius keeps the roost with its owner.
        if (net.minecraft.world.phys.Vec3.atCenterOf(home).distanceTo(position())
                > species().social().territoryRadius()) return;
        if (server.getBlockEntity(home) instanceof net.lannefen.liberanimalium.roost.RoostBlockEntity beacon) {
            beacon.forfeit(beaten, this);
        }
    }

    public @org.jetbrains.annotations.Nullable BlockPos getRoostPosition() {
        // An empty synced value reads as null.
        return entityData.get(DATA_ROOST_POS).orElse(null);
    }
}

package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.RiderSteeringSource;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener;
import net.lannefen.liberanimalium.body.nav.pathfinding.NavSnapshot;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;
import net.lannefen.liberanimalium.chassis.component.CarryComponent;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.FinComponent;
import net.lannefen.liberanimalium.chassis.component.GenotypeComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.LeadComponent;
import net.lannefen.liberanimalium.chassis.component.LegTurnComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.RoostTenancyComponent;
import net.lannefen.liberanimalium.chassis.component.StatsComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.LootInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PerchInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.RidingInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.move.NavSolver;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.ride.render.RiderComponent;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Convenience base that wires the Liber Animalium systems into a Minecraft mob.
 * Extend this to construct a creature with AI, locomotion, navigation, and a 3D rig.
 */
public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle, net.lannefen.liberanimalium.interop.Decks.Standing,
                   Gullet, Wings, Arms, Halter, RiggedBody {

    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer>
            DATA_TRANSPORT_MODE = net.minecraft.network.syncher.SynchedEntityData
            .defineId(FaunaBase.class, net.minecraft.network.syncher.EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean>
            DATA_ORDER_HELD = net.minecraft.network.syncher.SynchedEntityData
            .defineId(FaunaBase.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    public static final net.minecraft.network.syncher.EntityDataAccessor<java.util.Optional<net.minecraft.core.BlockPos>>
            DATA_ROOST_POS = net.minecraft.network.syncher.SynchedEntityData
            .defineId(FaunaBase.class, net.minecraft.network.syncher.EntityDataSerializers.OPTIONAL_BLOCK_POS);

    private net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem staminaSystem;
    private final FaunaHeadTrackingSystem headTrackingSystem;
    protected final FaunaStateContext stateContext;

    /** Variant whose profile, when present, replaces the species default in {@link #species()}. */
    @org.jetbrains.annotations.Nullable
    private net.minecraft.resources.ResourceLocation variantId;

    /** Ticks left before the roaring flag is cleared. */
    private int    roarTicks;

    public final FaunaComponentRegistry componentRegistry;

    private static final Logger LOGGER = Logs.get();

    private FaunaProfile profile;

    private final FaunaDispatcher dispatcher;

    private FaunaAnimator<?> animator;

    /**
     * Null until setAnimator has been called.
     */
    public FaunaAnimator<?> getAnimatorOrNull() {
        return animator;
    }
    
    public void setAnimator(FaunaAnimator<?> animator) {
        this.animator = animator;
    }

    // ── Flight tuning ────────────────────────────────────────────────────

    /**
     * Horizontal speed (blocks/tick) above which an airborne body considers itself "gliding" rather than "hovering".
     */
    public static final float HOVER_SPEED_THRESHOLD = 0.15F;

    public int  deadzoneDelayTimer = 0;
    public boolean inDeadzone = true;

    private int wallHitPoseTicks = 0;

    private final RiderSteeringSource riderSource = new RiderSteeringSource(this);

    private final List<IFaunaInteractionHandler> interactionHandlers = new ArrayList<>();

    /** Interval, in ticks, between scans for players who have left. */
    private static final int ABSENT_CHECK_TICKS = 20;

    /**
     * Overridable hook to declare which interaction handlers this fauna uses and in what order.
     * Called once from the constructor; every entry must be non-null.
     */
    protected java.util.List<IFaunaInteractionHandler> buildInteractionHandlers() {
        java.util.List<IFaunaInteractionHandler> chain = new java.util.ArrayList<>();
        // Loot handling always comes first in the chain.
        chain.add(new LootInteractionHandler());
        // Perching is offered only when the body's profile allows it.
        if (profile.canPerch) chain.add(new PerchInteractionHandler());
        // Riding is offered only when the body's profile allows it.
        if (profile.canBeRidden) chain.add(new RidingInteractionHandler());
        return chain;
    }

    /** Per-species extension point for interaction tick logic. Default no-op. */
    protected void tickHostInteractions() {
        // Default no-op. Override in species subclasses.
    }

    /** Per-species extension point for tick work of the species' own. Default no-op. */
    protected void tickHost() {}

    /** Per-species extension point run when the body is freshly spawned. Default no-op. */
    protected void finalizeHostSpawn() {}

    /** Whether this body is currently saddled. Overridden by rideable species. */
    public boolean isSaddled() { return false; }

    /** Per-species extension point run when the body is released to the wild. Default no-op. */
    protected void shedTack() {}

    // ── Construction ─────────────────────────────────────────────────────

    public FaunaBase(EntityType<? extends TamableAnimal> entityType, Level level) {
        super(entityType, level);
        lookControl = new FaunaLookControl(this);
        // The profile must be built first. The component choices below and
        // buildInteractionHandlers both read its flags.
        profile = buildProfile();
        componentRegistry = new FaunaComponentRegistry(this);
        componentRegistry.register(new FaunaNeedsSystem());
        componentRegistry.register(new CarryComponent());
        componentRegistry.register(new GenotypeComponent());
        componentRegistry.register(new StatsComponent());
        componentRegistry.register(new CommandComponent());
        componentRegistry.register(new CombatComponent());
        componentRegistry.register(new RoostTenancyComponent());
        componentRegistry.register(new LeadComponent());
        componentRegistry.register(new PettingComponent());
        registerHostComponents(componentRegistry);
        // Bodies that fly or swim always get rider input, throttle, lock and flight rotation, even
        // when they cannot be ridden. Roll, fin and dive break are added only for flyers.
        if (!profile.canFly && !profile.hasMode(LocomotionMode.SWIM)) {
            // Ground-only bodies take rider input only when they can be ridden.
            if (profile.canBeRidden) {
                componentRegistry.register(new RiderInputComponent());
                componentRegistry.register(new LockComponent());
            }
        } else {
            componentRegistry.register(new RiderInputComponent());
            componentRegistry.register(new ThrottleComponent());
            componentRegistry.register(new LockComponent());
            if (profile.canFly) componentRegistry.register(new RollComponent());
            if (profile.canFly) componentRegistry.register(new FinComponent());
            componentRegistry.register(new FaunaFlightRotationComponent());
            if (profile.canFly) componentRegistry.register(new DiveBreakComponent());
        }
        componentRegistry.register(new LegTurnComponent());
        if (profile.hasMode(LocomotionMode.WALK)) componentRegistry.register(new WalkEngine());
        if (profile.hasMode(LocomotionMode.FLY)) componentRegistry.register(new FlightEngine());
        if (profile.hasMode(LocomotionMode.SWIM)) componentRegistry.register(new WaterEngine());
        if (profile.hasMode(LocomotionMode.DIVE)) componentRegistry.register(new DiveModule());
        if (profile.hasMode(LocomotionMode.CLIMB)) componentRegistry.register(new ClimbEngine());
        componentRegistry.register(new LocomotionOrchestrator());
        // A body that cannot walk starts in the transport mode of its resting locomotion.
        if (!profile.hasMode(LocomotionMode.WALK)) {
            // The synced value is the enum ordinal, so reordering the transport modes changes what
            // stored and synced values mean.
            entityData.set(DATA_TRANSPORT_MODE, restingMode().toTransportMode().ordinal());
        }
        componentRegistry.register(new AttitudeComponent());
        componentRegistry.register(new LimbReachComponent());
        componentRegistry.register(new GripComponent());
        componentRegistry.register(new RiderComponent());
        componentRegistry.register(new IncapacitationComponent());
        componentRegistry.register(new FaunaQteComponent());
        componentRegistry.register(new FaunaNoiseListener());
        SpeciesAssets.noteSpecies(speciesId(), SpeciesAssets.hostOf(this));
        componentRegistry.register(new FaunaMultipartComponent());
        reservePartIds();
        registerSpeciesComponents(componentRegistry);
        faunaMind = new FaunaMind(this);
        // This also sets the step height used by modeAt's ground test.
        getAttribute(Attributes.STEP_HEIGHT).setBaseValue(1.0);
        // This runs inside the constructor, before subclass field initialisers, so a handler
        // assigned at a field's declaration is still null here and is rejected. The kept order is
        // the order of the built chain.
        for (IFaunaInteractionHandler handler : buildInteractionHandlers()) {
            if (handler == null) {
                throw new IllegalStateException(getClass().getSimpleName()
                        + ".buildInteractionHandlers() returned a null handler: a handler kept in a field must be created inside that method, not at the field's declaration");
            }
            interactionHandlers.add(handler);
        }
        // These are created last. Any method reaching the stamina system during construction must
        // allow for it to be null.
        dispatcher = new FaunaDispatcher(this);
        staminaSystem = new FaunaStaminaSystem(this);
        headTrackingSystem = new FaunaHeadTrackingSystem(this);
        stateContext = new FaunaStateContext(this);
    }

    private FaunaMind faunaMind;
    private WorldSense worldSense;

    /** How close a body must stand to clear a latched door. */
    private static final double DOOR_REACH = 2.5;

    @Nullable
    private Object subLevelUnder;

    @Nullable
    private Vec3 subLevelPlace;

    @Nullable
    private Vec3 ridePlace;

    /** Where the body was when the grip shut. */
    @Nullable
    private Vec3 heldAt;

    /**
     * The body's view of the world: terrain, sight and headroom queries, plus the appraisal of food and
     * touch. Built lazily on first use.
     */
    private WorldSense worldSense() {
        if (worldSense == null) {
            // Built on first use rather than in the constructor. The appraisal forwards each call
            // to this body, so subclass overrides of craving, isFood, heldFood and wantsTouchFrom
            // take effect.
            worldSense = new WorldSense(this, this,
                    new WorldSense.Appraisal() {
                        @Override public float craving(ItemStack stack) { return FaunaBase.this.craving(stack); }
                        @Override public boolean isFood(ItemStack stack) { return FaunaBase.this.isFood(stack); }
                        @Override public ItemStack heldFood(LivingEntity exclude) { return FaunaBase.this.heldFood(exclude); }
                        @Override public boolean wantsTouchFrom(LivingEntity player) { return FaunaBase.this.wantsTouchFrom(player); }
                    });
        }
        return worldSense;
    }

    @Override public Terrain terrain() { return worldSense().terrain(); }

    public Brain.Provider<?> brainProvider() {
        // An empty brain, with no memory types and no sensors.
        return Brain.<FaunaBase>provider(List.of(), List.of());
    }

    /**
     * Forgets unseen players who have left the level or are in creative or spectator mode. Called every
     * {@link #ABSENT_CHECK_TICKS} ticks from customServerAiStep.
     */
    private void forgetAbsentPlayers() {
        for (net.lannefen.liberanimalium.fauna.know.Representation r
                : java.util.List.copyOf(faunaMind.knowledge().all())) {
            if (!r.isPlayer() || r.visible()) continue;
            net.minecraft.world.entity.player.Player p =
                    this.level().getPlayerByUUID(r.id());
            // A null lookup means the player is not on this level. Such players are forgotten, as
            // are creative and spectator players.
            if (p == null || p.isCreative() || p.isSpectator()) {
                faunaMind.forget(r.id(), true);
            }
        }
    }

    @Override
    protected void customServerAiStep() {
        // The timer counts down only while it is positive and clears the flag on the tick it
        // reaches zero, so zero means no timer is running and it never goes negative.
        if (roarTicks > 0 && --roarTicks == 0) setRoaring(false);
        if (this.faunaMind != null) {
            net.lannefen.liberanimalium.fauna.core.FaunaTicker.tick(this.faunaMind);
            // This runs on ticks 0, 20, 40 and so on. Other ticks do no player scan.
            if (this.tickCount % ABSENT_CHECK_TICKS == 0) forgetAbsentPlayers();
            tickEstrangement();
            // This mirrors the mind's commandHolds into synced data once per server tick, after
            // the mind has ticked.
            this.entityData.set(DATA_ORDER_HELD, this.faunaMind.commandHolds());
        }
        // The mind runs before the vanilla AI step on every server tick.
        super.customServerAiStep();
    }

    // ── Accessors for the mind ───────────────────────────────────────────

    @Override public FaunaMind faunaMind() { return faunaMind; }

    @Override public UUID faunaId() { return getUUID(); }

    @Override public @org.jetbrains.annotations.Nullable UUID ownerId() { return getOwnerUUID(); }

    /** STAY until the body has been free for 60 ticks, then the commanded stance. */
    @Override public Order order() {
        CommandComponent cmd = componentRegistry.get(CommandComponent.class);
        // A body free for 59 ticks still reports STAY. At 60 ticks it switches to the commanded
        // stance.
        if (cmd.freeForTicks() < 60) return Order.STAY;
        return Order.of(cmd.getStance());
    }

    /** The commanded home at the bottom centre of its block, or null when there is none. */
    @Override public @org.jetbrains.annotations.Nullable Vec3 home() {
        BlockPos h = componentRegistry.get(CommandComponent.class).home();
        // For example, a home at (10, 64, -3) gives (10.5, 64, -2.5).
        return h == null ? null : Vec3.atBottomCenterOf(h);
    }

    @Override public long freeFor() { return componentRegistry.get(CommandComponent.class).freeForTicks(); }

    /** Steered while a rider controls the body. */
    @Override public boolean steered() { return steeredByRider(); }

    /** Carrying whenever anything rides the body. */
    @Override public boolean carrying() { return isVehicle(); }

    /** Whether the entity with this id is one of the body's passengers. */
    @Override
    public boolean riddenBy(java.util.UUID player) {
        for (net.minecraft.world.entity.Entity passenger : getPassengers()) {
            // A null id never matches, because equals(null) is false.
            if (passenger.getUUID().equals(player)) return true;
        }
        return false;
    }

    /** Where the owner is on this server level, or null when it is not found there. */
    @Override public @org.jetbrains.annotations.Nullable Vec3 ownerPosition() {
        UUID beaconId = getOwnerUUID();
        // Always null on a client level, and when the owner entity is not loaded on this level.
        if (beaconId != null && super.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            return sl.getEntity(beaconId) instanceof Entity e ? e.position() : null;
        }
        return null;
    }

    /**
     * Horizontal speed as a share of the top air speed, never below the stall fraction or 0.1.
     */
    private double carriedShare() {
        Vec3 v = getDeltaMovement();
        // The 1e-3 floor keeps the division finite when the top air speed is zero.
        double top = Math.max(1e-3, topSpeed(MoveMode.AIR));
        // This is clamped below by the larger of stallFraction and 0.1. With a top speed of 0.5
        // and a stall fraction of 0.05, a horizontal speed of 0.1 gives 0.2, while 0.02 gives 0.04
        // and is raised to 0.1.
        return Math.max(Math.hypot(v.x, v.z) / top, Math.max(stallFraction(), 0.1));
    }

    /** Whether the owner, when found on this server level, is sneaking. */
    @Override
    public boolean ownerCrouching() {
        UUID id = getOwnerUUID();
        // The owner counts as not sneaking when it is absent, unloaded or only on a client level.
        Entity beacon = id != null && super.level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(id) : null;
        return beacon != null && beacon.isShiftKeyDown();
    }

    /** A stalking body emits movement sounds only. */
    @Override protected net.minecraft.world.entity.Entity.MovementEmission getMovementEmission() {
        // SOUNDS keeps footstep sounds but emits no game events for the body's movement.
        return hasFaunaPose(PoseFlag.STALKING)
                ? net.minecraft.world.entity.Entity.MovementEmission.SOUNDS
                : super.getMovementEmission();
    }

    /**
     * The mode of the world at a point: water in any fluid, ground when support lies within the body's
     * step height plus one block below, air otherwise.
     */
    @Override public MoveMode modeAt(Vec3 p) {
        net.minecraft.world.level.Level level = super.level();
        // Any non-empty fluid state counts as water, including lava.
        if (!level.getFluidState(net.minecraft.core.BlockPos.containing(p)).isEmpty()) return MoveMode.WATER;
        double floor = groundHeightNear(p, p.y, 0);
        // NaN means no support was found, which falls through to air. With the step height of 1.0
        // set in the constructor, the threshold is 2 blocks: a floor at 64 makes 65.9 ground and
        // 66.1 air.
        if (!Double.isNaN(floor) && p.y - floor <= maxUpStep() + 1) return MoveMode.GROUND;
        return MoveMode.AIR;
    }

    @Override public SpeciesProfile species() {
        if (variantId != null) {
            net.lannefen.liberanimalium.variant.CreatureVariant v =
                    net.lannefen.liberanimalium.variant.CreatureVariants.get(variantId);
            // An unknown variant, or a variant without a profile, falls back to the species
            // default.
            if (v != null && v.profile() != null) return v.profile();
        }
        return net.lannefen.liberanimalium.fauna.api.SpeciesProfiles.get(speciesId());
    }

    // ── Body probes ────────────────────────────────────────────────────

    @Override public Vec3 bodyPosition() { return position(); }

    @Override public boolean bodyOnGround() { return onGround(); }

    @Override public Vec3 velocity() { return getDeltaMovement(); }

    // ── Senses ─────────────────────────────────────────────────────────

    /** The first head part's eye position, or the body's own when it has no head parts. */
    @Override public Vec3 eyePosition() {
        java.util.List<net.lannefen.liberanimalium.body.part.FaunaPartEntity> heads = headParts();
        return heads.isEmpty() ? getEyePosition() : heads.get(0).getEyePosition();
    }

    @Override public Vec3 lookDirection() { return getLookAngle(); }

    @Override public net.minecraft.world.phys.AABB bounds() { return getBoundingBox(); }

    @Override public float health() { return getHealth(); }

    @Override public float maxHealth() { return getMaxHealth(); }

    // ── Locomotion ─────────────────────────────────────────────────────

    @Override
    public MoveMode currentMode() {
        TransportMode tm = getTransportMode();
        // Every transport mode other than AIRBORNE and AQUATIC reads as ground.
        return switch (tm) {
            case AIRBORNE -> MoveMode.AIR;
            case AQUATIC -> MoveMode.WATER;
            default -> MoveMode.GROUND;
        };
    }

    @Override public boolean inWater() { return isInWater(); }

    /** True while something stands on the multipart body. */
    @Override public boolean stoodOn() {
        FaunaMultipartComponent multipart = this.componentRegistry.get(FaunaMultipartComponent.class);
        return multipart != null && multipart.stoodOn();
    }

    /** Collidable only while something stands on the body. */
    public boolean canBeCollidedWith() { return stoodOn(); }

    @Override public net.minecraft.server.level.ServerLevel serverLevel() {
        // The unchecked cast throws ClassCastException on a client level, so this must only be
        // called server-side.
        return (net.minecraft.server.level.ServerLevel) super.level();
    }

    @Override public net.minecraft.world.entity.LivingEntity entity() { return this; }

    // ── Navigation and decks ───────────────────────────────────────────

    @Override public NavSolver.NeighborSource navSource(BlockPos goal) { return NavSnapshot.of(this, goal); }

    @Override public NavSolver.NeighborSource pocketSource(int radius) { return NavSnapshot.around(this, radius); }

    @Override public boolean gripped() { return Grip.held(this); }

    @Override public boolean onDeck() { return worldSense().onDeck(); }

    @Override public @org.jetbrains.annotations.Nullable BlockPos deckGoal(BlockPos world) {
        return worldSense().deckGoal(world);
    }

    @Override public Vec3 keepPlace(Vec3 world) { return Decks.keep(this, world); }

    @Override public @org.jetbrains.annotations.Nullable Vec3 placeNow(Vec3 kept) { return Decks.now(level(), kept); }

    /** The species' cost per mode, infinite for every mode the body cannot use. */
    @Override public Map<MoveMode, Float> effectiveModeCost() {
        java.util.EnumMap<MoveMode, Float> out = new java.util.EnumMap<>(MoveMode.class);
        SpeciesProfile.Movement move = species().movement();
        for (MoveMode m : MoveMode.values()) {
            boolean bodyCan = switch (m) {
                case GROUND -> profile.hasMode(LocomotionMode.WALK);
                case AIR -> canFly();
                case WATER -> profile.hasMode(LocomotionMode.SWIM);
                // Climbing is never offered as a mode here.
                case CLIMB -> false;
            };
            // A mode the species gives no cost for counts as infinite, and so does any mode the
            // body cannot use. AIR is gated on canFly() rather than on the FLY locomotion mode.
            out.put(m, bodyCan ? move.cost().getOrDefault(m, Float.POSITIVE_INFINITY)
                    : Float.POSITIVE_INFINITY);
        }
        return out;
    }

    // ── Sight ──────────────────────────────────────────────────────────
    // Sight queries are answered by the body's WorldSense.
    @Override public boolean lineOfSight(Vec3 from, Vec3 to) {
        return worldSense().lineOfSight(from, to);
    }

    @Override public boolean sightLine(Vec3 from, Vec3 to) {
        return worldSense().sightLine(from, to);
    }

    @Override public boolean headClear() {
        return worldSense().headClear();
    }

    public boolean sees(Entity target) {
        // The head must be clear before the sight line counts. The line runs from the first head
        // part's eyes when there is one.
        return headClear() && sightLine(eyePosition(), target.getEyePosition());
    }

    /** Classifies another entity through the body's WorldSense. */
    public net.lannefen.liberanimalium.fauna.api.Kind kindOf(Entity entity) {
        return worldSense().kindOf(entity);
    }

    @Override
    public float fatigueLevel() {
        // The stamina system is null until late in the constructor, and fatigue reads as 0 until
        // then. Fatigue is the missing share of stamina: 25% stamina gives 0.75.
        return staminaSystem == null ? 0f : net.minecraft.util.Mth.clamp(1f - staminaSystem.getStaminaPercentage(), 0f, 1f);
    }

    /** Asleep while the sleeping pose is set. */
    @Override public boolean asleep() { return hasFaunaPose(PoseFlag.SLEEPING); }

    // ── Environment ────────────────────────────────────────────────────

    @Override public long dayTime() { return level().getDayTime(); }

    // ── Halter ───────────────────────────────────────────────────────────────────────────────

    @Override
    public java.util.Optional<Halter.Roost> roost() {
        BlockPos p = getRoostPosition();
        // Empty on a client level, when there is no roost, when the roost chunk is not loaded, or
        // when the block there is not a roost.
        if (p == null || !(level() instanceof net.minecraft.server.level.ServerLevel sl)
                || !sl.isLoaded(p)) return java.util.Optional.empty();
        return sl.getBlockEntity(p) instanceof RoostBlockEntity rb
                ? java.util.Optional.of(new Halter.Roost(rb.root().getBlockPos(), rb.footprintMin(), rb.footprintMax()))
                : java.util.Optional.empty();
    }

    @Override
    public void wonAgainst(java.util.UUID loser) {
        // Roosts change hands only on the server.
        if (!(level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // Only a beaten fauna with a loaded roost forfeits it.
        if (!(sl.getEntity(loser) instanceof FaunaBase rival)) return;
        BlockPos home = rival.getRoostPosition();
        if (home == null || !sl.isLoaded(home)) return;
        // The winner must be within territory range of that roost.
        double holds = species().social().territoryRadius();
        // The distance is measured from the roost block's centre to the winner. A winner standing
        // exactly at the territory radius still takes the roost.
        if (net.minecraft.world.phys.Vec3.atCenterOf(home).distanceTo(position()) > holds) return;
        if (sl.getBlockEntity(home) instanceof RoostBlockEntity rb) {
            rb.forfeit(rival, this);
        }
    }

    /** Where this being roosts ({@code null} when it has none). */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.core.BlockPos getRoostPosition() {
        // An absent roost is synced as an empty Optional and returned as null.
        return this.entityData.get(DATA_ROOST_POS).orElse(null);
    }

    /** Sets or clears the synced roost position. */
    public void setRoostPosition(@org.jetbrains.annotations.Nullable net.minecraft.core.BlockPos pos) {
        // Null clears the roost by storing an empty Optional.
        this.entityData.set(DATA_ROOST_POS, java.util.Optional.ofNullable(pos));
    }

    // ── Taming ─────────────────────────────────────────────────────────

    @Override
    public Ladder stagePool() { return species().taming().pool(); }

    @Override
    public TamingMatrix tamingMatrix() { return species().taming().matrix(); }
}

package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.event.EventTable;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.CullBox;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignalSync;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingResolver;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
import net.lannefen.liberanimalium.body.locomotion.FlightGait;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.Plunge;
import net.lannefen.liberanimalium.body.locomotion.RiderSteeringSource;
import net.lannefen.liberanimalium.body.locomotion.SteeringIntent;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition;
import net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.nav.pathfinding.NavSnapshot;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.AttackMotion;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FaunaStateEvaluator;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.ability.FaunaAbility;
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
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.LootInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PerchInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent;
import net.lannefen.liberanimalium.chassis.component.interaction.RidingInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.compat.SyncedDataSink;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Armament;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Beckoned;
import net.lannefen.liberanimalium.fauna.api.Buck;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.Kindness;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Order;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.SensedBody;
import net.lannefen.liberanimalium.fauna.api.SensedItem;
import net.lannefen.liberanimalium.fauna.api.Signals;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Terrain;
import net.lannefen.liberanimalium.fauna.api.Urged;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.move.NavSolver;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.network.FaunaExpressionEventMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.progression.FaunaInteractionEvents;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.QteTuning;
import net.lannefen.liberanimalium.qte.games.TameCircleQte;
import net.lannefen.liberanimalium.render.BoneSpots;
import net.lannefen.liberanimalium.render.vfx.ColdBreath;
import net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager;
import net.lannefen.liberanimalium.render.vfx.SleepBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimWake;
import net.lannefen.liberanimalium.ride.render.RiderComponent;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.lannefen.liberanimalium.sound.VoiceGate;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.lannefen.liberanimalium.util.PerfClock;
import net.lannefen.liberanimalium.util.Quantum;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Convenience base that wires the Liber Animalium systems into a Minecraft mob.
 * Extend this to construct a creature with AI, locomotion, navigation, and a 3D rig.
 * <p>
 * Base for every animal entity here. Subclasses supply the profile through buildProfile and may
 * add components through registerSpeciesComponents. Shared state lives in the synced entity data
 * declared below.
 * <p>
 * The base that every fauna entity extends. Shared behaviour is routed
 * through {@link FaunaComponentRegistry}.
 * <p>
 * Abstract base for the mod's animals. Synced state lives in the DATA_ accessors below, and most
 * setters pass values through Quantum.step before writing them.
 */
public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle, net.lannefen.liberanimalium.interop.Decks.Standing,
                   Gullet, Wings, Arms, Halter, RiggedBody {

    /**
     * Holds TransportMode ordinals, so reordering that enum changes which mode a synced value
     * means.
     */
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
	// Visual head tracking subsystem
    private final FaunaHeadTrackingSystem headTrackingSystem;
	// State context for modular locomotion evaluation
    protected final FaunaStateContext stateContext;

    /** Variant whose profile, when present, replaces the species default in {@link #species()}. */
    @org.jetbrains.annotations.Nullable
    private net.minecraft.resources.ResourceLocation variantId;

    /** Ticks left before the roaring flag is cleared. */
    private int    roarTicks;

    /** Registo dos componentes desta espécie. */
    public final FaunaComponentRegistry componentRegistry;

    private static final Logger LOGGER = Logs.get();

	// Final profile
    private FaunaProfile profile;

	// The fauna's behavioral dispatcher.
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

	/** Wall-hit pose timer; the pose clears on the server when it runs out. */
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

    /**
     * May be null; every reader here checks before use.
     */
    private FaunaMind faunaMind;
    private WorldSense worldSense;

    /** How close a body must stand to clear a latched door. */
    private static final double DOOR_REACH = 2.5;

    /** The sub-level last found under this body, if any. */
	/** Sub-level sampled beneath the local driver; resumed in travel. */
    @Nullable
    private Object subLevelUnder;

    // This body's place in the plot of the sub-level under it, if any.
	/** Pinned place on a sub-level. */
    @Nullable
    private Vec3 subLevelPlace;

    // While ridden by a player, the body's place in the plot of the sub-level it was on.
    @Nullable
    private Vec3 ridePlace;

    // The position a rider-driven move started from; absMoveTo puts the body back there.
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
        UUID owner = getOwnerUUID();
        // Always null on a client level, and when the owner entity is not loaded on this level.
        if (owner != null && super.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            return (Object) sl.getEntity(owner) instanceof Entity e ? e.position() : null;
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
        Entity owner = id != null && super.level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(id) : null;
        return owner != null && owner.isShiftKeyDown();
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

	/** Recall hold timer. */
    // Set from the species' call hold when the body calls on the ground.
    private int callHold;

    /**
     * Facing of this body's rig, written by {@link FaunaBodyControl}. {@code NaN} until set.
     */
    // The body's own facing; NaN while unset.
    private float bodyFacing = Float.NaN;

    // Where the head looks, or where the body looks without head tracking.
    @Override
    public Vec3 sightDirection() {
        // Without head tracking, the body's own look direction is used.
        return headTrackingSystem == null ? lookDirection() : headTrackingSystem.headLookDirection();
    }

    @Override
    public boolean isBlockedAt(Vec3 point) {
        return worldSense().isBlockedAt(point);
    }

    // A closed wooden door is opened on the server when the body may open doors and stands
    // within reach of it; the passage through the (opened) door is then measured.
    @Override
    public @Nullable Vec3 passDoor(BlockPos cell) {
        BlockState state = level().getBlockState(cell);
        if (!(state.getBlock() instanceof DoorBlock door)) return null;
        if (!door.isOpen(state)) {
            if (!profile.opensDoors
                    || !(level() instanceof ServerLevel)
                    || !DoorBlock.isWoodenDoor(state)) return null;
            // The reach is half the body's width plus 2.5. For example, a width of 1.0 gives a
            // reach of 3.0 blocks from the door's bottom centre.
            double reach = getBbWidth() * 0.5 + DOOR_REACH;
            Vec3 doorAt = placeNow(Vec3.atBottomCenterOf(cell));
            // If placeNow gives no point, the door is left closed.
            if (doorAt == null || doorAt.distanceToSqr(position()) > reach * reach) return null;
            door.setOpen(this, level(), state, cell, true);
            // The state is read again after opening, because the passage is measured on the open
            // door.
            state = level().getBlockState(cell);  // the opened state, for the passage measure
        }
        return BodyFit.doorPassage(state, level(), cell);
    }

    @Override
    public float stepHeight() {
        return super.maxUpStep();
    }

    // The tick in which move() last moved the body; -1 before the first.
    private int movedTick = -1;
	/** Whether the last {@link #travel} call ran vanilla movement. */
    // True once vanilla travel ran this tick, so the sub-level tail does not run it again.
    private boolean vanillaTravelled;
    // True while the sub-level tail runs vanilla travel itself.
    private boolean travelTail;
    private static final double RIDE_PLACE_REACH_SQR = 256.0;
	/** Whether the facing has been sent. */
    // True once the server has sent a position and facing to lerp to.
    private boolean facingSent;
    private @Nullable UnaryOperator<Vec3> groundRide;

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Ridden on a held place, the rider's movement is applied directly and the start is kept.
        if (type == MoverType.PLAYER && ridePlace != null) {
            // Only the first rider move since the last absMoveTo records the start, so several
            // moves in a row all return to the same point.
            if (heldAt == null) heldAt = position();
            setPos(position().add(movement));
            return;
        }
        // Pistons and shulker boxes do not push an incapacitated body.
        if ((type == MoverType.PISTON || type == MoverType.SHULKER_BOX)
                && getSyncedIsIncapacitated()) return;
        // This is recorded only after the early returns, so a held ride move or a blocked push
        // does not count as a move this tick for finishOnSubLevels.
        movedTick = tickCount;
        GripComponent.moveThrough(this, () -> super.move(type, movement));
    }

    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // With a held ride place the body stays where the rider's move started, whatever the target.
        if (ridePlace != null) {
            // The requested x, y and z are ignored here. Without a recorded start, the body keeps
            // its current position, and the start is used once and then cleared.
            Vec3 back = heldAt != null ? heldAt : position();
            heldAt = null;
            super.absMoveTo(back.x, back.y, back.z, yRot, xRot);
            return;
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    // Runs vanilla travel and records that it ran this tick.
    private void vanillaTravel(Vec3 travelVector) {
        vanillaTravelled = true;
        super.travel(travelVector);
    }

    // Vanilla travel run from the sub-level tail does not count as local control.
    @Override
    public boolean isControlledByLocalInstance() {
        return !travelTail && super.isControlledByLocalInstance();
    }

    /** True when sub-levels are present and this side moves the body itself. */
    private boolean drivesOnSubLevels() {
        return SubLevels.present() && !isPassenger() && isControlledByLocalInstance();
    }

    /**
     * Ends the tick on sub-levels: a grounded body that did not move this tick still falls,
     * vanilla travel runs if it did not already, the sub-level under the body and the body's
     * place on it are read, and a grounded body turns with that sub-level.
     */
    private void finishOnSubLevels() {
        boolean grounded = !isFlying() && getTransportMode() == TransportMode.GROUNDED
                && !getLocomotionOrchestrator().isTransitionActive();
        if (grounded && movedTick != tickCount) {
            move(MoverType.SELF, new Vec3(0D, WalkEngine.fall(0D), 0D));
        }
        if (!vanillaTravelled) {
            // The flag is reset in finally, so a throwing travel cannot leave
            // isControlledByLocalInstance reporting false afterwards.
            travelTail = true;
            try {
                super.travel(Vec3.ZERO);
            } finally {
                travelTail = false;
            }
        }
        // The sub-level is read only after the fall step and travel, so it matches the body's
        // final position this tick.
        subLevelUnder = SubLevels.under(this);
        subLevelPlace = SubLevels.plot(subLevelUnder, position());
        // Only a grounded body turns with the sub-level, so a flying or transitioning body keeps
        // its own facing.
        float turn = grounded ? SubLevels.turn(subLevelUnder) : 0F;
        if (turn != 0F) turnWithSubLevel(turn);
    }

    @Override
    public @Nullable Vec3 subLevelPlace() {
        return subLevelPlace;
    }

    // Takes the ride place sent for this body; a place too far from the body is dropped.
    public void acceptRidePlace(@Nullable Vec3 place) {
        if (level().isClientSide()) return;
        Vec3 world = place == null ? null : SubLevels.world(SubLevels.at(level(), place), place);
        // 256 is 16 blocks squared. A place whose world point is more than 16 blocks from the
        // body, or cannot be resolved, is dropped.
        boolean held = world != null && world.distanceToSqr(position()) <= RIDE_PLACE_REACH_SQR;
        ridePlace = held ? place : null;
        // A kept place keeps the pending start, and a dropped one clears it so absMoveTo stops
        // snapping back.
        if (!held) heldAt = null;
    }

    // On the server, while a player rides, the body is taken off sub-level tracking and kept
    // at the world position of its ride place.
    private void holdRidePlace() {
        if (level().isClientSide() || !(getControllingPassenger() instanceof Player)) return;
        // The body leaves tracking whenever a player drives, even before a ride place exists.
        SubLevels.forget(this);
        SubLevels.untrack(this);
        if (ridePlace == null) return;
        Vec3 at = SubLevels.world(SubLevels.at(level(), ridePlace), ridePlace);
        // When the place no longer resolves to a world point, the ride place and the pending start
        // are both dropped and the body stays where it is.
        if (at == null) {
            ridePlace = null;
            heldAt = null;
            return;
        }
        setPos(at);
    }

    // Hands the body between sub-level tracking and a rider: the client pins a body it does
    // not control, the server records a ride place when a player starts riding and resumes
    // tracking on that sub-level when the ride ends.
    private void handOverOnSubLevel() {
        boolean ridden = getControllingPassenger() instanceof Player;
        if (level().isClientSide()) {
            // The client pins only a body it does not drive. Clearing both fields afterwards means
            // the pin is applied once per reading.
            if (subLevelPlace == null || isControlledByLocalInstance()) return;
            SubLevels.pin(this, subLevelPlace);
            subLevelUnder = null;
            subLevelPlace = null;
        } else if (ridden && ridePlace == null) {
            // The ride place is recorded once per ride, when the first tick with a player rider
            // finds none.
            ridePlace = SubLevels.plot(SubLevels.under(this), position());
            SubLevels.untrack(this);
        } else if (!ridden && ridePlace != null) {
            // The sub-level is looked up before ridePlace is cleared, because the lookup needs
            // that place.
            Object subLevel = SubLevels.at(level(), ridePlace);
            ridePlace = null;
            heldAt = null;
            SubLevels.resume(this, subLevel);
            subLevelUnder = subLevel;
        }
    }

    // Once the server has sent a facing, the lerp targets are the sent ones.
    @Override
    public float lerpTargetYRot() {
        return facingSent ? (float) lerpYRot : super.lerpTargetYRot();
    }

    @Override
    public float lerpTargetXRot() {
        return facingSent ? (float) lerpXRot : super.lerpTargetXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        // The flag is set after super.lerpTo has stored the targets that lerpTargetYRot and
        // lerpTargetXRot return.
        facingSent = true;
    }

    /**
     * Starts at Vec3.ZERO, so the first ground footing reads the origin until it is updated.
     */
    // The last-tick position, carried along by the sub-level under the body when there is one.
    private Vec3 groundOld = Vec3.ZERO;
    private static final float SUB_LEVEL_STEP_MARGIN = 0.125F;
    public static final double HOP_RISE = 2.0;
    private boolean hopLaunch;
    private boolean hopAirborne;
    private boolean leaping;
    private boolean boostFromFlight;
    private boolean hopFalling;
    private static final double PERCH_REACH = 3.0D;
    private static final double PERCH_HEIGHT_SHARE = 0.75D;
    private static final double SETTLE_REACH = 1.5D;
    private static final double SETTLE_CLEARANCE = 1.0E-3D;
    private static final int LANDING_RING_SAMPLES = 8;
	// The body's last movement intent, passed to the flight watchdog.
    @org.jetbrains.annotations.Nullable
    private MoveIntent faunaIntent;
    private boolean mindTrigger;

    private void readGround() {
        Vec3 old = new Vec3(xo, yo, zo);
        // A flying body is not carried, so its old position stays as it was.
        groundRide = SubLevels.present() && !isFlying() ? SubLevels.ride(SubLevels.under(this), old) : null;
        groundOld = groundRide == null ? old : groundRide.apply(old);
    }

    public @Nullable UnaryOperator<Vec3> groundRide() {
        return groundRide;
    }

    public Vec3 groundOld() {
        return groundOld;
    }

    // Turns the body, and on the client its rider, back by the sub-level's turn.
    private void turnWithSubLevel(float degrees) {
        setYRot(getYRot() - degrees);
        yBodyRot -= degrees;
        yHeadRot -= degrees;
        // An unset facing stays NaN instead of being shifted.
        if (!Float.isNaN(bodyFacing)) bodyFacing -= degrees;
        // Only the client turns its local rider along with the body.
        if (level().isClientSide() && getControllingPassenger() instanceof Player rider) {
            rider.setYRot(rider.getYRot() - degrees);
            rider.yBodyRot -= degrees;
            rider.yHeadRot -= degrees;
        }
    }

    // With sub-levels present the body steps a little higher.
    @Override
    public float maxUpStep() {
        float step = super.maxUpStep();
        // For example, a base step of 0.6 becomes 0.725 on sub-levels.
        return SubLevels.present() ? step + SUB_LEVEL_STEP_MARGIN : step;
    }

    // Calls to every mind within the call's reach: fauna hear it directly, others through
    // their perception.
    private void call() {
        if (!(level() instanceof ServerLevel server)) return;
        // The call hold is set only when the call starts on the ground.
        if (onGround()) callHold = species().calls().hold();
        // The reach is twice the call loudness. For example, a loudness of 16 reaches minds within
        // 32 blocks.
        double reach = SenseTuning.LOUDNESS.get(SoundKind.CALL).floatValue() * 2.0F;
        Vec3 from = position();
        FaunaWorldEvents.forEachMindWithin(server, this, reach, mind -> {
            AnimalHandle listener = mind.handle();
            // Only fauna listeners classify the caller, and any other listener gets a null kind.
            Kind me = listener.entity() instanceof FaunaBase other ? other.kindOf(this) : null;
            HeardSound sound = new HeardSound(SoundKind.CALL, from, getUUID(), mind.age(),
                    (float) listener.bodyPosition().distanceTo(from), me);
            if (listener.entity() instanceof FaunaBase fauna) fauna.hear(sound);
            else mind.perception().deliver(listener, sound);
        });
    }

    /**
     * Settles the body on top of the given block, server-side and only while on the ground,
     * when the block has a collision shape, lies within reach and the body fits there.
     */
    @Override
    public boolean settleOn(BlockPos target) {
        if (level().isClientSide() || !onGround()) return false;
        VoxelShape shape = level().getBlockState(target).getCollisionShape(level(), target);
        if (shape.isEmpty()) return false;
        // The seat is centred on the block at the top of its collision shape. For example, a
        // bottom slab at y 64 gives a seat at y 64.5.
        Vec3 seat = new Vec3(target.getX() + 0.5D, target.getY() + shape.max(Direction.Axis.Y), target.getZ() + 0.5D);
        Vec3 step = seat.subtract(this.position());
        // The seat must lie within 1.5 blocks both horizontally and vertically.
        if (step.horizontalDistance() > SETTLE_REACH || Math.abs(step.y) > SETTLE_REACH) return false;
        // The box is lifted by 0.001, so resting contact with the seat's top face is not counted
        // as a collision.
        if (!level().noCollision(this, getBoundingBox().move(step).move(0D, SETTLE_CLEARANCE, 0D)))
            return false;
        setPos(seat);
        // Velocity is cleared so leftover motion does not carry the body off the seat.
        this.setDeltaMovement(Vec3.ZERO);
        return true;
    }

    // Perches on the owner's shoulder when both are free to and the owner is close enough.
    @Override
    public boolean perchOn(UUID owner) {
        if (level().isClientSide() || !profile.canPerch) return false;
        Player player = level().getPlayerByUUID(owner);
        if (player == null || !isOwnedBy(player)) return false;
        if (!player.getPassengers().isEmpty()) return false;
        if (isPassenger() || isVehicle() || !onGround() || isInWater()) return false;
        // The reach grows with body width. For example, a width of 0.5 allows perching from 3.5
        // blocks.
        if (distanceTo(player) > PERCH_REACH + getBbWidth()) return false;
        if (mustLeavePerch(player)) return false;
        // Forcing the ride still passes through the boarding check in startRiding.
        if (!startRiding(player, true)) return false;
        // The passenger packet goes to the owner as well as to tracking players, so the owner's
        // own client sees the perch.
        tellOwnerItsPassengers(player);
        return true;
    }

    @Override
    public boolean perched() {
        return getVehicle() instanceof Player;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        return Vehicles.mayBoard(this, vehicle, boardingCooldown) && super.startRiding(vehicle, force);
    }

    @Override
    public void leavePerch() {
        if (!(getVehicle() instanceof Player owner)) return;
        stopRiding();
        tellOwnerItsPassengers(owner);
    }

    public void beckon(Player player) {
        FaunaMind mind = faunaMind();
        if (mind != null) mind.perception().post(this, new Beckoned(player.getUUID()));
    }

    /**
     * Pays an act toward a player who already keeps this body, at the mind's present desire for
     * it. Server only; nothing without a mind.
     */
    public void kept(UUID player, Courtship.Act act, float units) {
        FaunaMind mind = faunaMind();
        if (mind == null || level().isClientSide()) return;
        mind.knowledge().keep(player, act, units, Courtship.desire(act, mind.knowledge().wants(), 1.0F, 0.0F));
    }

    /** Whether one of this body's interaction handlers claims what {@code player} holds in either hand. */
    public boolean claimsHeld(Player player) {
        for (IFaunaInteractionHandler handler : interactionHandlers) {
            if (handler.claims(this, player, player.getMainHandItem())
                    || handler.claims(this, player, player.getOffhandItem())) return true;
        }
        return false;
    }

    public void urge(Player owner, Entity target, boolean calm) {
        FaunaMind mind = faunaMind();
        if (mind == null || level().isClientSide()) return;
        mind.perception().deliver(this,
                new Urged(owner.getUUID(), target.getUUID(), kindOfAttacker(target), target.position(), calm,
                        mind.age()));
    }

    // Conditions in which a perched body may not stay on, or get onto, its owner.
    private boolean mustLeavePerch(Player owner) {
        return !owner.isAlive() || owner.isSpectator() || owner.isPassenger() || owner.isInWater()
                || owner.isInPowderSnow || owner.isSleeping() || owner.getAbilities().flying || owner.isFallFlying()
                || owner.isAutoSpinAttack() || owner.hurtTime > 0 || hurtTime > 0;
    }

    // Sets down every pet perched on the owner; true if any was set down.
    public static boolean setDownPet(Player owner) {
        boolean any = false;
        // The list is copied because leavePerch changes the owner's passengers during the loop.
        for (Entity passenger : List.copyOf(owner.getPassengers())) {
            if (passenger instanceof FaunaBase pet && pet.perched() && pet.isOwnedBy(owner)) {
                pet.leavePerch();
                any = true;
            }
        }
        return any;
    }

    public void releaseToWild() {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // A body with no owner is left untouched.
        if (was == null) return;
        letGoOfOwner();
        // The free stance is forced before the owner is cleared. The old owner's UUID was captured
        // first, so the mind and onOwnerChanged can still name it.
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Stance.FREE.defaultModifier());
        setOwnerUUID(null);
        setTame(false);
        FaunaMind mind = faunaMind();
        if (mind != null) mind.knowledge().letGo(was);
        onOwnerChanged(was, null);
    }

    public void transferTo(Player newOwner) {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // Nothing happens when the body has no owner or the new owner already owns it. The tame
        // state and the command are kept on transfer.
        if (was == null || was.equals(newOwner.getUUID())) return;
        letGoOfOwner();
        setOwnerUUID(newOwner.getUUID());
        onOwnerChanged(was, newOwner.getUUID());
    }

    private void letGoOfOwner() {
        leavePerch();
        ejectPassengers();
    }

    protected void onOwnerChanged(UUID was, @org.jetbrains.annotations.Nullable UUID now) {}

    @Override
    public void rideTick() {
        super.rideTick();
        if (getVehicle() instanceof Player owner) {
            seatOnShoulder(owner);
            // Only the server decides whether a perch ends, while both sides seat the body.
            if (!level().isClientSide() && mustLeavePerch(owner)) leavePerch();
            return;
        }
        Vehicles.leaveAtWill(this, faunaIntent);
    }

    // Places the body on the owner's right shoulder, or the left one when the right is taken.
    private void seatOnShoulder(Player owner) {
        double side = owner.getShoulderEntityLeft().isEmpty() ? 1.0D : -1.0D;
        // The sideways offset is half the two widths added together. For example, an owner 0.6
        // wide and a pet 0.4 wide give 0.5.
        double lateral = side * (owner.getBbWidth() + getBbWidth()) * 0.5D;
        // This converts degrees to radians.
        float yaw = owner.yBodyRot * Mth.DEG_TO_RAD;
        // The body sits at three quarters of the owner's height. For example, a height of 1.8
        // gives 1.35 above the feet.
        setPos(owner.getX() + Mth.cos(yaw) * lateral, owner.getY() + owner.getBbHeight() * PERCH_HEIGHT_SHARE,
                owner.getZ() + Mth.sin(yaw) * lateral);
        setYRot(owner.yBodyRot);
        yBodyRot = owner.yBodyRot;
    }

    // Sends the owner's passenger list to the owner's own client.
    private static void tellOwnerItsPassengers(Player owner) {
        if (owner instanceof ServerPlayer player)
            player.serverLevel().getChunkSource().broadcastAndSend(player, new ClientboundSetPassengersPacket(owner));
    }

    @Override
    public boolean isInWall() {
        // A perched body overlaps its owner, so it is not treated as stuck in a wall.
        return !perched() && super.isInWall();
    }

    public boolean canRiderInteract() {
        return perched();
    }

    public boolean hopping() {
        return hopAirborne;
    }

    @Override
    public double hopHeight() {
        return profile.canJump ? HOP_RISE : 0D;
    }

    @Override
    public boolean hop(double rise) {
        // A hop may ask for up to 0.125 above the hop height. For example, it may ask for 2.125
        // when the hop height is 2.0.
        if (hopHeight() <= 0D || !onGround() || rise > hopHeight() + SUB_LEVEL_STEP_MARGIN) return false;
        Vec3 velocity = getDeltaMovement();
        setDeltaMovement(velocity.x, WalkEngine.hopSpeed(rise), velocity.z);
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = false;
        hopFalling = false;
        express(ExpressionKey.body(ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    // A full-height hop toward a mark (the living target if found, else the given point),
    // refused when the run beyond the body's bite reach is longer than a leap can carry.
    @Override
    public boolean leap(@Nullable UUID target, Vec3 at) {
        if (hopHeight() <= 0D || !onGround()) return false;
        Vec3 mark = at;
        if (target != null && level() instanceof ServerLevel server
                && server.getEntity(target) instanceof LivingEntity prey && prey.isAlive())
            mark = prey.position();
        Vec3 flat = new Vec3(mark.x - getX(), 0.0D, mark.z - getZ());
        double distance = flat.length();
        Vec3 jaws = CombatReach.biteOrigin(this, mark);
        // The carry is the run left after the bite reach, and never less than zero. For example, a
        // mark 5 blocks away with the bite origin 1.5 blocks out gives a carry of 3.5.
        double carry = distance - Math.min(distance, Math.hypot(jaws.x - getX(), jaws.z - getZ()));
        if (carry > WalkEngine.leapReach(hopHeight())) return false;
        double rise = WalkEngine.hopSpeed(hopHeight());
        // The horizontal speed spreads the carry over the airtime. For example, a carry of 3.5
        // over 10 air ticks gives 0.35 per tick. A mark straight above or below gives no
        // horizontal push.
        Vec3 along = distance < 1.0E-6D ? Vec3.ZERO
                : flat.scale(carry / distance / WalkEngine.airTicks(rise));
        setDeltaMovement(along.x, rise, along.z);
        if (flat.lengthSqr() >= 1.0E-6D) {
            // This turns the flat heading into yaw degrees, which is why 90 is subtracted.
            setYRot((float) (Mth.atan2(flat.z, flat.x) * 57.2957763671875D) - 90.0F);
            yBodyRot = getYRot();
        }
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = true;
        hopFalling = false;
        express(ExpressionKey.body(ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    @Override
    public double groundHeightNear(Vec3 point, double fromY, double maxRise) {
        return worldSense().groundHeightNear(point, fromY, maxRise);
    }

    @Override
    public @org.jetbrains.annotations.Nullable BlockPos findStandableNear(BlockPos approx) {
        // A body that swims but cannot walk looks for water instead.
        if (!profile.hasMode(LocomotionMode.WALK) && profile.hasMode(LocomotionMode.SWIM))
            return worldSense().findSwimmableNear(approx, profile.hasMode(LocomotionMode.DIVE));
        return worldSense().findStandableNear(approx);
    }

    @Override
    public BlockPos findSwimmableNear(BlockPos approx) {
        // This returns null when the body cannot swim.
        return profile.hasMode(LocomotionMode.SWIM)
                ? worldSense().findSwimmableNear(approx, false)
                : null;
    }

    // On the ground the stat sheet's turn rate, in air or water the flight turn rate; at least 1.
    @Override
    public double turnRateDegrees(double speedPerTick) {
        var mode = currentMode();
        // Any mode other than air or water uses the ground turn rate. Both rates are floored at 1
        // degree per tick, and a negative speed counts as 0.
        if (mode != MoveMode.AIR && mode != MoveMode.WATER)
            return Math.max(1.0D, getStatSheet().groundTurn());
        return Math.max(1.0D, FlightEngine.maxTurnSpeed(this, Math.max(0.0D, speedPerTick)));
    }

    // The share of top flying speed below which the body stalls.
    @Override
    public float stallFraction() {
        double cruise = this.getAttributeValue(Attributes.FLYING_SPEED);
        // The threshold is 0.15 as a float. At or below it, the whole speed range counts as a
        // stall. Otherwise the share is 0.15 divided by cruise, so a cruise of 0.3 gives 0.5.
        if (cruise <= HOVER_SPEED_THRESHOLD)
            return 1.0f;
        return (float) (HOVER_SPEED_THRESHOLD / cruise);
    }

    @Override
    public double airGapBelow(Vec3 point) {
        return worldSense().airGapBelow(point);
    }

    @Override
    public boolean overWater(Vec3 point) {
        return worldSense().overWater(point);
    }

    @Override
    public double landHeightUnder(Vec3 point) {
        // This is the top motion-blocking height of the column, ignoring leaves.
        return serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(point.x), Mth.floor(point.z));
    }

    // Open air below the point, down to upTo: the column is scanned downward for the first
    // block with a collision shape or fluid.
    @Override
    public double airUnder(Vec3 point, double upTo) {
        Level level = super.level();
        int x = Mth.floor(point.x);
        int z = Mth.floor(point.z);
        int top = Mth.floor(point.y);
        int bottom = Mth.floor(point.y - upTo);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The scan includes the cell holding the point and the cell at point.y minus upTo.
        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()
                    || !level.getFluidState(cursor).isEmpty())
                return Math.max(0.0D, Math.min(upTo, point.y - (y + 1)));
        }
        // If no block or fluid is found down to the bottom cell, the whole range counts as open
        // air.
        return upTo;
    }

    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    private final Arms riddenArms = new Arms() {
        @Override
        public double strikeRange() {
            return FaunaBase.this.strikeRange();
        }

        @Override
        public boolean strike(UUID target) {
            FaunaBase.this.letGoOfMindTrigger();
            return false;
        }

        @Override
        public Armament armament() {
            return FaunaBase.this.armament();
        }

        @Override
        public void holdTrigger(boolean pressed) {
            FaunaBase.this.letGoOfMindTrigger();
        }

        @Override
        public void dropTrigger() {
            FaunaBase.this.letGoOfMindTrigger();
        }

        @Override
        public boolean canAimAt(Vec3 worldPoint) {
            return FaunaBase.this.canAimAt(worldPoint);
        }

        @Override
        public boolean electAbility(@Nullable UUID intendedTarget, boolean hostile, boolean threatAdmitted, int chaseTicks) {
            FaunaBase.this.letGoOfMindTrigger();
            return false;
        }
    };

    /** Number of loafing bodies, counted server-side. */
    /**
     * Shared by every instance in the JVM. It moves on real LOAFING bit changes in setPose and as a
     * loafing body joins or leaves the level, so raising and dropping stay paired.
     */
    private static final AtomicInteger LOAFERS = new AtomicInteger();

    @Override
    public @org.jetbrains.annotations.Nullable BlockPos landingSiteNear(BlockPos center, int radius) {
        // ring is the horizontal ring radius, stepped by the air lattice size. radius bounds how
        // far out the search goes, not height.
        int stride = MoveTuning.airLatticeStep(getBbWidth());
        for (int ring = 0; ring <= radius; ring += stride) {
            for (int i = 0; i < LANDING_RING_SAMPLES; i++) {
                // Eight probes at 45° steps. With ring = 4 and i = 1: sin and cos of π/4 times 4 is
                // about 2.83, which rounds to an offset of (3, 0, 3).
                double a = i * (Math.PI / 4);
                BlockPos ask = ring == 0 ? center : center.offset(
                        (int) Math.round(Math.sin(a) * ring), 0, (int) Math.round(Math.cos(a) * ring));
                BlockPos site = findStandableNear(ask);
                if (site != null && canAlightAt(site)) return site;
                // At radius 0 all eight angles give the same cell, so the center is tried once.
                if (ring == 0) break;
            }
        }
        return null;
    }

    @Override
    public double topSpeed(MoveMode mode) {
        FaunaStatSheet st = getStatSheet();
        return switch (mode) {
            case AIR -> st.airSpeed();
            case WATER -> WaterEngine.topSpeed(this, st);
            default -> st.groundSpeed();
        };
    }

    @Override
    public int modeChangeTicks() {
        return TakeoffTransition.launchWindowTicks(this);
    }

    @Override
    public boolean canTakeOff() {
        if (!isModeAvailable(LocomotionMode.FLY)) return false;
        if (currentMode() == MoveMode.AIR) return true;
        return TakeoffTransition.hasHeadroomAbove(this, TakeoffTransition.headroom(this));
    }

    private boolean canAlightAt(BlockPos site) {
        // Inclusive top of the column that must be clear. At y = 64 with clearance 2 and height
        // 2.3: 64 + 2 + 3 - 1 = 68.
        int top = site.getY() + MoveTuning.skyClearance(getBbWidth()) + Mth.ceil(getBbHeight()) - 1;
        return BodyFit.columnClear(level(), new BlockPos.MutableBlockPos(),
                BodyFit.cells(getBbWidth()), site.getX(), site.getY(), top, site.getZ());
    }

    @Override
    public boolean takingOff() {
        LocomotionOrchestrator lo = this.getLocomotionOrchestrator();
        return lo != null && lo.isTakeoffActive();
    }

    @Override
    public boolean incapacitated() {
        return isIncapacitated();
    }

    @Override
    public void requestMoveMode(MoveMode mode) {
        LocomotionOrchestrator lo = this.getLocomotionOrchestrator();
        // While a rider steers, AI mode requests are ignored.
        if (lo == null || steeredByRider()) return;
        switch (mode) {
            case GROUND -> {
                // Leaving the air goes through the LAND transition rather than an instant mode
                // switch. Only a grounded body is switched straight to WALK.
                if (currentMode() == MoveMode.AIR && !onGround()) {
                    lo.requestTransition(LocomotionTransition.LAND, ModeChangeCause.LANDING);
                } else if (profile.hasMode(LocomotionMode.WALK)) {
                    lo.requestMode(LocomotionMode.WALK,
                            ModeChangeCause.LANDING);
                }
            }
            case AIR -> {
                if (currentMode() == MoveMode.AIR) return;
                if (!isModeAvailable(LocomotionMode.FLY)) return;
                lo.requestTransition(LocomotionTransition.TAKEOFF,
                        ModeChangeCause.AI_TAKEOFF);
            }
            case WATER -> lo.requestMode(LocomotionMode.SWIM,
                    ModeChangeCause.WATER_ENTER);
            default -> { }
        }
    }

    @Override
    public float navRange() {
        // Never below 64, even if FOLLOW_RANGE is lower.
        return Math.max(64f, (float) getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    @Override
    public double nearestPlayerDistance(double within) {
        Player p = serverLevel().getNearestPlayer(getX(), getY(), getZ(), within, null);
        // Double.MAX_VALUE when no player is within range, so callers can compare without a null
        // check.
        return p == null ? Double.MAX_VALUE : p.position().distanceTo(position());
    }

    @Override
    public void applyMove(MoveIntent intent) {
        // Only stores the intent. driveFromFauna turns it into steering.
        this.faunaIntent = intent;
    }

    private void driveFromFauna(MoveIntent mi) {
        LocomotionOrchestrator lo = getLocomotionOrchestrator();
        if (lo == null) return;

        // Drops out of FLY once flight is impossible, but never during a running transition, so
        // takeoff or landing is not cut short.
        if (lo.activeMode() == LocomotionMode.FLY
                && !canFly() && !lo.isTransitionActive()) {
            lo.requestMode(LocomotionMode.WALK,
                    ModeChangeCause.GROUNDED);
        }

        // While something stands on it, the body holds still but keeps the requested mode.
        if (stoodOn()) {
            mi = MoveIntent.hold(mi.mode());
        }

        // Idle: zero speed, current yaw kept, only the clamped vertical component passed on.
        if (!mi.moving()) {
            float idleUp = (float) Mth.clamp(mi.direction().y, -1.0, 1.0);
            lo.tick(new SteeringIntent(
                            0f, 0f, getYRot(), 0f, idleUp, false),
                    LocomotionOrchestrator.IntentSource.AI);
            return;
        }

        float worldYaw = WalkEngine
                .pathYaw(mi.direction().x, mi.direction().z);

        boolean wantAir = mi.mode() == MoveMode.AIR;
        boolean sprint = mi.running() && species().movement().canSprint();

        float fwd = mi.speed();
        double dirY = mi.direction().y;

        float vertical = (float) Mth.clamp(dirY, -1.0, 1.0);
        float nose = 0f;
        // In the air, forward speed has a floor of 0.1. Climb is carried by nose pitch, clamped to
        // ±65°, so the vertical input is zeroed.
        if (wantAir) {
            fwd = Math.max(fwd, 0.1f);
            nose = Mth.clamp(FlightGait.noseFor(dirY, carriedShare()), -65f, 65f);
            vertical = 0f;
        }

        lo.tick(new SteeringIntent(
                        fwd, 0f, worldYaw, nose, vertical, sprint),
                LocomotionOrchestrator.IntentSource.AI);
    }

    @Override
    public Armament armament() {
        OmniAttackHandler oa = componentRegistry.get(OmniAttackHandler.class);
        if (oa == null || !oa.hasAttack()) return Armament.NONE;
        // Usable time is the lower of fuel and stamina. A positive reach is extended by jaw span
        // (reach 6, span 1.5 gives 7.5). No reach or zero reach means unlimited.
        return new Armament(true, oa.canAttack(),
                Math.min(oa.fuelTicksRemaining(), oa.staminaTicksRemaining()),
                oa.isStream(),
                oa.chargeTicks(),
                oa.definition().reach()
                        .filter(r -> r > 0f)
                        .map(r -> r + jawSpan())
                        .orElse(Double.POSITIVE_INFINITY),
                oa.blastRadius(),
                oa.pathRadius());
    }

    @Override
    public void holdTrigger(boolean pressed) {
        // A rider's press is not recorded as the mind's trigger, so letGoOfMindTrigger cannot
        // cancel it.
        if (!steeredByRider()) {
            mindTrigger = pressed;
        }
        OmniAttackHandler oa = componentRegistry.get(OmniAttackHandler.class);
        if (oa != null) {
            oa.handlePlayerAttack(pressed);
        }
        express(ExpressionKey.body(pressed ? ExpressionKey.Body.TRIGGER_PRESS : ExpressionKey.Body.TRIGGER_RELEASE));
    }

    @Override
    public void dropTrigger() {
        mindTrigger = false;
        OmniAttackHandler oa = componentRegistry.get(OmniAttackHandler.class);
        if (oa != null) {
            oa.cancelCharge();
        }
        express(ExpressionKey.body(ExpressionKey.Body.TRIGGER_RELEASE));
    }

    private void letGoOfMindTrigger() {
        // Does nothing unless the mind itself holds the trigger.
        if (!mindTrigger) {
            return;
        }
        mindTrigger = false;
        OmniAttackHandler oa = componentRegistry.get(OmniAttackHandler.class);
        if (oa != null) {
            oa.cancelCharge();
            oa.handlePlayerAttack(false);
        }
    }

    @Override
    public boolean canAimAt(Vec3 worldPoint) {
        return headTrackingSystem != null && headTrackingSystem.canAimAt(worldPoint);
    }

    @Override
    public void gazeAt(@Nullable Vec3 worldPoint) {
        if (headTrackingSystem == null) return;
        if (worldPoint == null) headTrackingSystem.clearTarget(FaunaHeadTrackingSystem.LookPriority.AMBIENT);
        else headTrackingSystem.lookAt(worldPoint, FaunaHeadTrackingSystem.LookPriority.AMBIENT);
    }

    @Override
    public void gazeAt(@Nullable Vec3 worldPoint, @Nullable UUID entityId) {
        if (headTrackingSystem == null) return;
        // Entities are looked up only on the server. A null point, or a missing or dead entity,
        // falls back to point gaze, and a null point clears it.
        Entity e = entityId == null || !(level() instanceof ServerLevel sl) ? null : sl.getEntity(entityId);
        if (worldPoint == null || e == null || !e.isAlive()) {
            gazeAt(worldPoint);
            return;
        }
        headTrackingSystem.lookAt(e, FaunaHeadTrackingSystem.LookPriority.AMBIENT);
    }

    @Override
    public void applyLook(@Nullable Vec3 worldPoint) {
        if (headTrackingSystem == null) return;
        if (worldPoint == null) headTrackingSystem.clearTarget(FaunaHeadTrackingSystem.LookPriority.ENTITY);
        else headTrackingSystem.lookAt(worldPoint, FaunaHeadTrackingSystem.LookPriority.ENTITY);
    }

    @Override
    public boolean electAbility(@Nullable UUID intendedTarget, boolean hostile, boolean threatAdmitted, int chaseTicks) {
        CombatComponent c = componentRegistry.get(CombatComponent.class);
        if (c == null) return false;
        LivingEntity ent = null;
        if (intendedTarget != null && super.level() instanceof ServerLevel sl
                && sl.getEntity(intendedTarget) instanceof LivingEntity le && le.isAlive()) {
            ent = le;
        }
        OmniAttackHandler oa = componentRegistry.get(OmniAttackHandler.class);
        // With no breath handler, the last release counts as infinitely long ago.
        int ticksSince = oa == null ? Integer.MAX_VALUE : oa.ticksSinceBreathReleased();
        return c.elect(new AbilityMoment(ent, hostile, threatAdmitted, ticksSince, chaseTicks));
    }

    @Override
    public void setPose(PoseFlag pose, boolean active) {
        // The server owns pose bits. The controlling client uses predictFaunaPose instead.
        if (level().isClientSide()) {
            return;
        }
        // One bit per ordinal, so PoseFlag is limited to 32 values. Reordering the enum changes
        // the meaning of synced bits.
        int mask = 1 << pose.ordinal();
        int flags = entityData.get(DATA_FAUNA_POSES);
        int next = active ? flags | mask : flags & ~mask;
        // Side effects fire only on an actual change, so repeated calls do not double-count
        // LOAFERS or re-express.
        if (next != flags) {
            entityData.set(DATA_FAUNA_POSES, next);
            if (pose == PoseFlag.LOAFING) LOAFERS.addAndGet(active ? 1 : -1);
            if (pose == PoseFlag.BUCKING && active) beginRodeoStruggle();
            express(ExpressionKey.pose(pose, active ? ExpressionKey.Edge.RAISE : ExpressionKey.Edge.DROP));
        }
    }

    public void predictFaunaPose(PoseFlag pose, boolean active) {
        // Local prediction for the controlling client only. It writes the bit with no counters,
        // struggle or expressions.
        if (!level().isClientSide() || !isControlledByLocalInstance()) {
            return;
        }
        int mask = 1 << pose.ordinal();
        int flags = entityData.get(DATA_FAUNA_POSES);
        int next = active ? flags | mask : flags & ~mask;
        if (next != flags) {
            entityData.set(DATA_FAUNA_POSES, next);
        }
    }

    public void wallHitPoseFor(int ticks) {
        if (level().isClientSide()) {
            return;
        }
        setPose(PoseFlag.WALL_HIT, true);
        // At least 1, so a zero or negative request still sets a positive count.
        wallHitPoseTicks = Math.max(1, ticks);
    }

    public boolean hasFaunaPose(PoseFlag pose) {
        return (entityData.get(DATA_FAUNA_POSES) & (1 << pose.ordinal())) != 0;
    }

    @Override
    public boolean hasPose(PoseFlag pose) {
        return hasFaunaPose(pose);
    }

    @Override
    public void applySignals(Signals signals) {
        if (level().isClientSide()) {
            return;
        }
        setSyncedTemperamentPacked(AnimSignalSync.packTraits(signals.traits()));
        // bit 2 of the dynamic flags marks begging
        setSyncedAnimSignalsPacked(AnimSignalSync.packDynamic(
                signals.wariness(), AnimSignalSync.activityIndex(signals.activity()),
                bodySignalFlags() | (signals.begging() ? 2 : 0)));
        setSyncedSocialSignalsPacked(AnimSignalSync.packSocial(signals.stance(), signals.regard()));
    }

    // Body-state bits for the dynamic signal word: 8 = eating, 0x20 = refusal pulse
    private int bodySignalFlags() {
        int flags = 0;
        if (isEating()) {
            flags |= 8;
        }
        if (isRefusalPulse()) {
            flags |= 0x20;
        }
        return flags;
    }

    @Override
    public void express(ExpressionKey key) {
        if (level().isClientSide()) {
            return;
        }
        FaunaNetwork.sendToClientsTracking(new FaunaExpressionEventMessage(getId(), key.key()), this);
        // A call plays only if the species has one for this key and callHold has run out.
        if (species().calls().has(key.key()) && canCall()) {
            call();
        }
    }

    @Override
    public void express(ExpressionKey key, UUID about) {
        express(key);
        // A non-null subject also triggers a roar at it.
        if (about != null) {
            roar(about);
        }
    }

    private void roar(UUID about) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        setRoaring(true);
        // Reach is twice the ROAR loudness, so loudness 16 reaches 32 blocks.
        roarTicks = ROAR_PULSE_TICKS;
        double reach = SenseTuning.LOUDNESS.get(SoundKind.ROAR).floatValue() * 2.0F;
        Vec3 from = position();
        FaunaWorldEvents.forEachMindWithin(sl, this, reach, m -> {
            AnimalHandle listener = m.handle();
            LivingEntity listenerEntity = listener.entity();
            // Only FaunaBase listeners classify the roarer. Others get a null kind.
            Kind here = listenerEntity instanceof FaunaBase fb
                    ? fb.kindOf(this) : null;
            HeardSound ev = new HeardSound(SoundKind.ROAR, from, getUUID(), m.age(),
                    (float) listener.bodyPosition().distanceTo(from), here, about);
            // FaunaBase listeners go through hear so they can also glance toward the sound.
            if (listener.entity() instanceof FaunaBase other) other.hear(ev);
            else m.perception().deliver(listener, ev);
        });
    }

    public boolean hear(HeardSound ev) {
        FaunaMind m = faunaMind();
        // False when there is no mind or perception rejects the sound. A glance follows only
        // delivered sounds.
        if (m == null || !m.perception().deliver(this, ev)) {
            return false;
        }
        // No glance while asleep or incapacitated, or at a sound from its own vehicle.
        if (!asleep() && !getSyncedIsIncapacitated() && headTrackingSystem != null
                && !(getVehicle() != null && getVehicle().getUUID().equals(ev.sourceId()))) {
            float strength = m.perception().strengthOf(this, ev);
            // Glance length is 40 ticks times strength; strength 0.5 gives 20. Anything under 6
            // ticks (strength below about 0.14) is skipped.
            int span = Math.round(40f * strength);
            if (span >= 6) {
                headTrackingSystem.glanceAt(ev.position(), span, strength);
            }
        }
        return true;
    }

    protected boolean canCall() {
        return callHold <= 0;
    }

    @Override
    public boolean held() {
        return callHold > 0;
    }

    public boolean spares(LivingEntity candidate, @org.jetbrains.annotations.Nullable LivingEntity preferred) {
        // Without a mind, only entities of the same type are spared.
        if (faunaMind == null) return candidate.getType() == getType();
        Knowledge k = faunaMind.knowledge();
        if (k.caresAbout(candidate.getUUID())) return true;
        Representation them = k.of(candidate.getUUID());
        Representation threat = preferred == null ? null : k.of(preferred.getUUID());
        // Goodwill must exceed the preferred target's anger, or 0 if there is none. An unknown
        // candidate is never spared.
        return them != null && k.goodwill(them) > (threat == null ? 0f : threat.anger());
    }

    @Override
    public String animSpeciesId() {
        return speciesId();
    }

    @Override
    public String animClipPrefix() {
        return "animation." + speciesId() + ".";
    }

    public String animBindingKey() {
        return speciesId();
    }

    @Override
    public void playVoice(String key) {
        // A key with a colon is a registry sound id, played only on the client. Other keys go to
        // the local helper.
        if (key.indexOf(':') >= 0) {
            SoundEvent reg = Regs.sound(
                    ResourceLocation.tryParse(key));
            if (reg != null && level().isClientSide) {
                SoundClientHelper.playFollowing(this, reg, 1f, 1f);
            }
            return;
        }
        FaunaSoundHelper.playLocal(this, key);
    }

    @Override
    public boolean hasClip(String fullName) {
        FaunaDispatcher d = getDispatcher();
        return d != null && d.ready() && d.hasAnimation(fullName);
    }

    @Override
    public void playClip(String channel, String fullName) {
        FaunaDispatcher d = getDispatcher();
        // No-op until the dispatcher is ready.
        if (d == null || !d.ready()) return;
        getStateContext().getBindingResolver().interrupt(channel, fullName, this);
    }

    @Override
    public Vec3 animPosition() {
        return position();
    }

    @Override
    public void animWash(int count) {
        if (level().isClientSide()) {
            FaunaFlightParticleHelper.burst(this, count);
        }
    }

    @Override
    public Vec3 animBoneSpot(String bone) {
        // Bone positions exist only on the client. The server always gets null.
        if (!level().isClientSide()) {
            return null;
        }
        return BoneSpots.get(this, bone, level().getGameTime());
    }

    @Override
    public Level animLevel() {
        return level();
    }

    @Override
    public EventTable animEvents() {
        return AnimationBindingLoader.get(animBindingKey()).events;
    }

    @Override
    public List<String> animPartBones() {
        List<String> bones = new ArrayList<>();
        for (PartSpec p : bodyPlan().parts()) {
            bones.add(p.bone());
            // Elongated parts contribute both end bones.
            if (p.elongated()) {
                bones.add(p.toward());
            }
        }
        return bones;
    }

    @Override
    public RigSpec animRig() {
        RigSpec base = AnimationBindingLoader.get(animBindingKey()).rig;
        FaunaMultipartComponent mpc = componentRegistry.get(FaunaMultipartComponent.class);
        // A multipart component may reshape the base rig.
        return mpc == null ? base : mpc.rigFor(base);
    }

    // --- API de animação ---

    @Override
    public StepsSpec animSteps() {
        return AnimationBindingLoader.get(animBindingKey()).steps;
    }

    @Override
    public int animTick() {
        return this.tickCount;
    }

    @Override
    public boolean animStepsAllowed() {
        AnimationBindingResolver r = getStateContext().getBindingResolver();
        // Held feet veto steps from both the binding resolver and the drive stage.
        return (r.stepsAllowed() || DriveStage.stepsAllowed(this)) && !r.feetHeld();
    }

    @Override
    public boolean animStepsMoving() {
        AnimationBindingResolver r = getStateContext().getBindingResolver();
        return (r.stepsMoving() || DriveStage.stepsMoving(this)) && !r.feetHeld();
    }

    @Override
    public boolean animGrounded() {
        // Flying always rules out grounded, even while climbing.
        return !this.isFlying() && (this.getTransportMode() == TransportMode.GROUNDED
                || this.isClimbing());
    }

    /** Footing de chão; o ride prefere o do {@link ClimbEngine}, quando este o dá. */
    private final net.lannefen.liberanimalium.anim.rig.Footing groundFooting =
            new net.lannefen.liberanimalium.anim.rig.EntityFooting(this) {
                @Override
                public net.minecraft.world.phys.Vec3 groundOld() {
                    return FaunaBase.this.groundOld();
                }
                @Override
                public java.util.function.UnaryOperator<net.minecraft.world.phys.Vec3> ride() {
                    ClimbEngine climb = FaunaBase.this.componentRegistry.get(ClimbEngine.class);
                    java.util.function.UnaryOperator<net.minecraft.world.phys.Vec3> left =
                            climb == null ? null : climb.leftRide();
                    // The climb engine's leftRide is consulted whatever the climbing state, and
                    // any non-null value wins over groundRide.
                    return left != null ? left : FaunaBase.this.groundRide();
                }
            };

    /** Folga da caixa de colisão para catar da mão do jogador. */
    private static final double SNATCH_REACH = 1.0;

    /** Footing actual: ao ombro do jogador que o leva, o da escalada, ou o de chão. */
    public net.lannefen.liberanimalium.anim.rig.Footing footing() {
        // Being carried by a player takes precedence over climbing. Only a Player vehicle counts;
        // other vehicles fall through.
        if (this.getVehicle() instanceof net.minecraft.world.entity.player.Player owner) {
            return ShoulderFooting.of(this, owner);
        }
        if (this.isClimbing()) {
            ClimbEngine climb = this.componentRegistry.get(ClimbEngine.class);
            // A climber that is not footed falls back to the ground footing.
            if (climb != null && climb.footed())
                return climb.footing();
        }
        return this.groundFooting;
    }

    @Override
    public net.lannefen.liberanimalium.anim.rig.Footing animFooting() {
        return footing();
    }

    @Override
    public Object animAttitude() {
        return this.componentRegistry.get(net.lannefen.liberanimalium.chassis.component.AttitudeComponent.class);
    }

    @Override
    public Object animLimbReach() {
        return this.componentRegistry.get(LimbReachComponent.class);
    }

    /**
     * Salva o estado mental da criatura.
     *
     * @param tag a tag NBT a ser preenchida com o estado da mente
     */
    @Override
    public void saveMind(CompoundTag tag) {
        // With no mind, nothing is written and the tag is left as passed.
        if (faunaMind != null) {
            faunaMind.save(tag);
        }
    }

    /**
     * Carrega o estado mental da criatura.
     *
     * @param tag a tag NBT contendo o estado da mente
     */
    @Override
    public void loadMind(CompoundTag tag) {
        // With no mind, the stored mind data is ignored.
        if (faunaMind != null) {
            faunaMind.load(tag);
        }
    }

    /** Importa vínculos do formato antigo: {@code BondLedger} com uuid → int. */
    private void loadOldBond(CompoundTag tag) {
        // Without a mind, or without the old key, nothing is imported.
        if (faunaMind == null || !tag.contains("BondLedger"))
            return;
        CompoundTag dump = tag.getCompound("BondLedger");
        for (String key : dump.getAllKeys()) {
            try {
                // CompoundTag.getInt yields 0 for a key that is not an int, so such entries seed a
                // bond of 0.
                faunaMind.knowledge().social().seedBond(
                        UUID.fromString(key), dump.getInt(key));
            } catch (IllegalArgumentException torn) {
                // chave que não é um UUID: salta-se a entrada
            }
        }
    }

    /**
     * Actualiza o DynamicGameEventListener das orelhas (FaunaNoiseListener)
     * no sistema de eventos de jogo.
     *
     * @param consumer consumidor que recebe o listener de evento e o ServerLevel
     */
    public void updateDynamicGameEventListener(
            java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, net.minecraft.server.level.ServerLevel> consumer) {
        net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener ears = componentRegistry
                .get(net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener.class);
        if (ears != null) {
            // Without an ears component no listener is handed to the consumer.
            ears.updateDynamicGameEventListener(consumer);
        }
    }

    /** Corpos à volta, dentro do raio, pelo {@link WorldSense}. */
    @Override
    public List<SensedBody> scanNearby(double radius) {
        return worldSense().scanNearby(radius);
    }

    @Override
    public List<SensedItem> scanItems(double radius) {
        return worldSense().scanItems(radius);
    }

    /**
     * Se o bicho aceita o toque deste jogador: só um bicho não domado, em corte
     * com ele, e só no toque que o ladder pede.
     */
    private boolean wantsTouchFrom(LivingEntity who) {
        if (!(who instanceof Player p))
            return false;
        FaunaMind mind = faunaMind();
        if (mind == null || isTame())
            return false;
        Knowledge know = mind.knowledge();
        if (!know.courting(this, know.about(p.getUUID())))
            return false;
        Courtship court = know.courtship();
        // à montaria: só com a mão principal vazia
        if (court.atMount(p.getUUID(), rideable()))
            return p.getMainHandItem().isEmpty();
        if (!court.playing(p.getUUID()))
            return false;
        Ladder.StageDef st = mind.ladderFor().stageOf(Check.Engagement.TOUCH);
        if (st == null)
            return false;
        // A matrix that hates grooming refuses any touch, whatever the ladder stage asks.
        if (tamingMatrix().act("groom") == Valence.HATES)
            return false;
        // The player's current prompt must itself be a touch, not just any stage that has one.
        Check prompted = court.asking(p.getUUID());
        if (prompted == null || prompted.engages() != Check.Engagement.TOUCH)
            return false;
        if (st.crouched() && !p.isShiftKeyDown())
            return false;
        // Until the first touch lands, a hand-out stage defers to the petting component; without
        // that component the touch is refused.
        if (Courtship.handOut(st) && !court.touched(p.getUUID())) {
            net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent hand =
                    componentRegistry.get(
                            net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent.class);
            return hand != null && hand.handOut(p.getUUID());
        }
        // sem predicado no estágio, pede as duas mãos vazias
        net.lannefen.liberanimalium.body.gameplay.TamingPredicate given =
                net.lannefen.liberanimalium.body.gameplay.TamingPredicate.forKey(st.item());
        return given == null
                ? p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
                : given.test(this, p);
    }

    /** Se a marca de toque para este jogador é a da mão. */
    public boolean wantsHand(UUID courter) {
        net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent hand =
                componentRegistry.get(
                        net.lannefen.liberanimalium.chassis.component.interaction.PettingComponent.class);
        // False without a petting component.
        return hand != null && hand.markFor(courter)
                == net.lannefen.liberanimalium.chassis.component.interaction.HoldMark.HAND;
    }

    /** {@link #craving} exposto. */
    public float cravingFor(ItemStack stack) { return craving(stack); }

    /** {@link #relish} exposto. */
    public float relishFor(ItemStack stack) { return relish(stack); }

    /** O prazer da comida; por omissão 1. */
    protected float relish(ItemStack food) { return 1f; }

    /** Começa a comer o item do chão; {@code true} só se o comer começou agora. */
    @Override
    public boolean eatItem(UUID itemId) {
        // All item and combat actions run only on the server; on the client they return false with
        // no effect.
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        if (!(sl.getEntity(itemId) instanceof ItemEntity ie) || !ie.isAlive())
            return false;
        // An animal already eating is not switched to a new item.
        if (isEating())
            return false;
        startEating(ie);
        // startEating may not begin a meal, so the result is read back from isEating rather than
        // assumed.
        return isEating();
    }

    /**
     * Cata a comida da mão de um jogador que esteja encostado: só com a boca
     * livre, e nunca de um jogador em criativo ou espectador.
     */
    @Override
    public boolean snatch(UUID holder) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry = componentRegistry
                .get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // A full mouth blocks a snatch; a species without a carry component can never snatch.
        if (carry == null || carry.isCarrying())
            return false;
        if (!(sl.getEntity(holder) instanceof net.minecraft.world.entity.player.Player p)
                || !p.isAlive() || p.isCreative() || p.isSpectator())
            return false;
        // The box grows by SNATCH_REACH on every side, so a player up to one block from the
        // collision box can be robbed.
        if (!getBoundingBox().inflate(SNATCH_REACH).intersects(p.getBoundingBox()))
            return false;
        ItemStack food = heldFood(p);
        if (food.isEmpty() || !carry.takeFrom(food, p.getUUID()))
            return false;
        // The animal turns to the player only after the item was actually taken.
        getLookControl().setLookAt(p);
        return true;
    }

    /** O UUID de quem foi roubado o que o bicho leva na boca, se algum. */
    @org.jetbrains.annotations.Nullable
    @Override
    public UUID loot() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // Null both without a carry component and when nothing carried was stolen.
        return carry == null ? null : carry.victim();
    }

    @Override
    public boolean eatLoot() {
        // Refused on the client, while already eating, or with an empty mouth.
        if (super.level().isClientSide() || isEating() || getCarriedItem().isEmpty())
            return false;
        UUID victim = loot();
        // cópia antes de comer: o comer gasta a stack
        ItemStack meal = getCarriedItem().copy();
        startEatingCarried();
        FaunaMind mind = faunaMind();
        // Kindness reaches the mind only if eating really started and the victim is still a player
        // present in this server level; an absent victim gives no credit.
        if (isEating() && victim != null && mind != null
                && super.level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(victim) instanceof net.minecraft.world.entity.player.Player giver)
            mind.perception().deliver(this, new Kindness(victim, kindOfAttacker(giver),
                    giver.position(), mind.age(), Delivery.DROPPED, cravingFor(meal), relishFor(meal)));
        return isEating();
    }

    @Override
    public void dropLoot() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        if (carry != null)
            carry.dropHere();
    }

    /** Apanha um item do chão; {@code false} sem efeito se o item não existe ou o carry o recusa. */
    @Override
    public boolean takeItem(UUID itemId) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        if (!(sl.getEntity(itemId) instanceof ItemEntity ie) || !ie.isAlive())
            return false;
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        if (carry == null)
            return false;
        // copiado antes de o carry absorver a entidade
        ItemStack gift = ie.getItem().copy();
        net.minecraft.world.entity.Entity thrower = ie.getOwner();
        // A refused take leaves the item on the ground and sends nothing to the mind.
        if (!carry.take(ie))
            return false;
        // a dádiva só chega à mente se a posse passou de facto
        FaunaMind mind = faunaMind();
        // Owners that are missing or not living give no kindness, though the item is still taken.
        if (mind != null && thrower instanceof LivingEntity giver)
            mind.perception().deliver(this, new Kindness(giver.getUUID(), kindOfAttacker(giver),
                    giver.position(), mind.age(), Delivery.GIFT, cravingFor(gift)));
        return true;
    }

    /** Guarda o que transporta, salvo se o drive "bring" está desbloqueado. */
    @Override
    public void stash() {
        net.lannefen.liberanimalium.chassis.component.CarryComponent carry =
                componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class);
        // Species without a bring gate always stash; with the gate, stashing stops only once it is
        // unlocked.
        boolean bringing = faunaMind != null
                && species().drives().gates().containsKey("bring")
                && faunaMind.context().unlocked("bring");
        if (carry != null && !bringing)
            carry.stash();
    }

    /** O craving do item: a linha do {@code TamingMatrix} primeiro, o tier só se a matriz
     *  não tem linha para ele. */
    private float craving(ItemStack stack) {
        // An empty stack has no craving, whatever the matrix says.
        if (stack.isEmpty())
            return 0f;
        Valence row = tamingMatrix().row(
                Regs.itemKey(stack.getItem()),
                key -> stack.is(TagKey.create(Registries.ITEM, key)));
        // The tier value is used only when the matrix has no row, whether by item key or by item
        // tag.
        return row == null ? tierCraving(stack) : cravingOf(row);
    }

    /** Valência → craving: crava cheio, gosta bem, neutro ou respeita pouco,
     *  desgosta ou odeia nada. */
    private float cravingOf(Valence meaning) {
        // This switch has no default, so adding a Valence constant stops it compiling until a
        // craving is chosen for it.
        return switch (meaning) {
            case CRAVES -> 1.0f;
            case LIKES -> 0.66f;
            case NEUTRAL -> 0.12f;
            // DISLIKES and HATES both give nothing; RESPECTS weighs the same as NEUTRAL.
            case DISLIKES -> 0.0f;
            case RESPECTS -> 0.12f;
            case HATES -> 0.0f;
        };
    }

    /** A comida na mão do outro: com comida nas duas, a de maior craving (empate: a
     *  principal). Vazio se nenhuma é comida. */
    private ItemStack heldFood(LivingEntity player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        boolean m = isFood(main);
        boolean o = isFood(off);
        // Ties go to the main hand because of >=, so equal cravings never pick the offhand.
        if (m && o) return craving(main) >= craving(off) ? main : off;
        if (m) return main;
        return o ? off : ItemStack.EMPTY;
    }

    /** Classifica o atacante pelo {@link WorldSense}; {@code UNKNOWN} se nulo. */
    public Kind kindOfAttacker(@org.jetbrains.annotations.Nullable Entity attacker) {
        // A null attacker is UNKNOWN without asking the world sense.
        return attacker == null ? Kind.UNKNOWN : worldSense().kindOf(attacker);
    }

    @Override
    public boolean strike(UUID targetId) { return swingAt(targetId, false); }

    @Override
    public boolean shove(UUID targetId) { return swingAt(targetId, true); }

    /**
     * Golpe num alvo vivo: recusa sem se mover se o alvo está fora do alcance,
     * medido do focinho até ao ponto mais próximo do alvo. {@code inPlay}
     * empurra em vez de atacar.
     */
    private boolean swingAt(UUID target, boolean inPlay) {
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel sl))
            return false;
        // Dead targets and those that cannot be seen as enemies are refused before any component
        // is asked.
        if (!(sl.getEntity(target) instanceof LivingEntity foe)
                || !foe.isAlive() || !foe.canBeSeenAsEnemy())
            return false;
        IMeleeAttackHandler combat = componentRegistry.get(IMeleeAttackHandler.class);
        if (combat == null)
            return false; // a espécie não tem ataque corpo a corpo
        // The strike expression is sent before the reach checks, so it plays even when the swing
        // is then refused for zero or short reach.
        express(ExpressionKey.body(ExpressionKey.Body.STRIKE));
        double reach = combat.meleeReach();
        if (reach <= 0)
            return false;
        Vec3 jaw = CombatReach.biteOrigin(this, foe.position());
        Vec3 hit = CombatReach.closestPoint(foe, jaw);
        // Squared distances avoid a square root: a reach of 3 allows the jaw to be up to 3 blocks
        // from the target's nearest point, compared as 9.
        if (jaw.distanceToSqr(hit) > reach * reach)
            return false;
        // Turning is capped at 30 degrees per tick for both yaw and pitch.
        this.getLookControl().setLookAt(foe, 30.0F, 30.0F);
        return inPlay
                ? combat.shove(foe)
                : combat.attack(foe);
    }

    /** O alcance do golpe, medido do centro: o alcance corpo a corpo mais a distância
     *  até à cabeça; {@code 0} se o bicho não ataca. */
    @Override
    public double strikeRange() {
        IMeleeAttackHandler combat = componentRegistry.get(IMeleeAttackHandler.class);
        if (combat == null)
            return 0;
        double reach = combat.meleeReach();
        if (reach <= 0)
            return 0;
        // Unlike swingAt, which measures from the bite origin, this is measured from the centre: a
        // reach of 2.0 plus a head 1.5 away gives 3.5.
        return reach + jawSpan();
    }

    /** Distância do centro à parte de cabeça mais afastada; sem partes, a dos olhos. */
    private double jawSpan() {
        double span = 0;
        for (net.lannefen.liberanimalium.body.part.FaunaPartEntity head : headParts()) {
            span = Math.max(span, head.position().distanceTo(position()));
        }
        // A span of 0 means there are no head parts or all sit on the centre, so the eye offset is
        // used instead.
        return span > 0 ? span : getEyePosition().distanceTo(position());
    }

    /** A presa morta alimenta: 100 pontos de comida por refeição inteira ({@code mealHealth},
     *  10 por omissão). */
    public void feedOnKill(float preyMaxHealth) {
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        if (needs == null)
            return;
        SpeciesGameplayProfile own = gameplay();
        float meal = own != null ? own.mealHealth() : 10f;
        // Food points scale with prey health over mealHealth: a 20-health kill with mealHealth 10
        // feeds 200, with 40 it feeds 50. A mealHealth of 0 gives an infinite ratio, which
        // Math.round turns into Integer.MAX_VALUE.
        needs.feed(Math.round(100f * preyMaxHealth / meal));
    }

    /** A fome em [0,1]: 1 − comida/100; 0 sem necessidades. */
    @Override
    public float hungerLevel() {
        FaunaNeedsSystem needs = componentRegistry.get(FaunaNeedsSystem.class);
        // Food level 100 gives hunger 0 and 25 gives 0.75. Without a needs system the animal
        // always reads as fully fed.
        return needs == null ? 0f : 1f - needs.getFoodLevel() / 100f;
    }

    /**
     * Stances are stored and synced as enum ordinals, so reordering Stance changes what existing
     * values mean.
     */
    /** Ordinal do comando livre. */
    public static final int COMMAND_FREE = Stance.FREE.ordinal();

    /** Intervalo entre ganhos de vínculo em montaria; por omissão 120. */
    protected int mountedBondInterval() {
        return 120;
    }

    /** Duração da montaria sem sela; por omissão 350. */
    protected int unsaddledRideTicks() {
        // At 20 ticks per second, 350 ticks is 17.5 seconds.
        return 350;
    }

    // --- Dados sincronizados ---

    /**
     * Every accessor declared in this class must get a default in defineData. The entity data
     * builder rejects an entity whose declared ids were never defined.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    // Dive break flag, synced to clients
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_ITEM = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    /** Which rung of the look priorities the animal is following (the LookPriority ordinal), synced. */
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BYTE);
    /** Id of the player acting as this body's part reporter, synced. */
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_STAMINA = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
	// Server-synced secondary ability cooldown values
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_FLAGS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_COUNT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_INCAP_DEBUFF = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);

    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Float> DATA_YAW_SPEED = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    /** Synced roll input. */
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    static final EntityDataAccessor<Boolean> DATA_IS_FREE_LOOKING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    /** Growth stage (STAGE_BABY..STAGE_ELDER), progress and spawn-in scale-up, for a {@link net.lannefen.liberanimalium.chassis.component.GrowthComponent}. */
    private static final EntityDataAccessor<Integer> DATA_GROWTH_STAGE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GROWTH_PROGRESS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SPAWN_SCALE_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
	// Horizontal speed synced from the server
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Integer> DATA_LOCK_TARGET = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> DATA_GUARD_TARGET = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> DATA_FINS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
	// Synced pitch, set while no one controls the flying body
    /** Synced pitch in degrees. */
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
	// Synced roll from the server that client observers ease toward
    /** Synced roll in degrees. */
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    /** Signed roll gain for the dodge flourish. */
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Byte> DATA_GRIP_STATE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BYTE
    );
    public static final EntityDataAccessor<Integer> DATA_GRIP_HELD = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Vector3f> DATA_RIDER_MOTION = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.VECTOR3
    );
    public static final EntityDataAccessor<Vector3f> DATA_GRIP_PULL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.VECTOR3
    );
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<CompoundTag> DATA_STUCK_ARROWS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.COMPOUND_TAG
    );
    /** Synced throttle in [0, 2]. */
    public static final EntityDataAccessor<Float> DATA_THROTTLE_LEVEL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> BREATH_CURRENT_FUEL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> BREATH_IS_BREATHING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> BREATH_COOLDOWN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> BREATH_FULL_RECHARGE_COOLDOWN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> BREATH_WINDUP_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> PROJ_TICK_SINCE_LAST_FIRE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> PROJ_FIRING_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> PROJ_IS_CHARGING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_PHASE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_SLOT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );

    /**
     * All three conditions must hold: stance STAY, modifier REST in the low three bits, and the
     * order held. Bits above the low three of the modifier are ignored, so extra flags packed
     * there do not affect the check.
     */
    public boolean getSyncedIsOrderedToSit() {
        int stance = entityData.get(DATA_COMMAND);
        int modifier = (entityData.get(DATA_COMMAND_MODIFIER)) & 7;
        return (
            stance == Stance.STAY.ordinal() &&
            modifier == Modifier.REST.ordinal() &&
            entityData.get(DATA_ORDER_HELD)
        );
    }

    public boolean getSyncedOrderHeld() {
        return entityData.get(DATA_ORDER_HELD);
    }

    public boolean getSyncedIsIncapacitated() {
        // Bit 0 of the incap flags is the incapacitated flag, kept apart from the per-feature
        // bits.
        return (entityData.get(DATA_INCAP_FLAGS) & (1)) != 0;
    }

    /**
     * Returns the value last written by updateIncapSyncData, 0 until then.
     */
    public float getSyncedDebuffFraction() {
        return entityData.get(DATA_INCAP_DEBUFF);
    }

    /**
     * Feature bits start at bit 1, so a feature with ordinal 2 is tested against mask 1 << 3 = 8.
     * Java masks int shift counts to five bits, so only ordinals 0 to 30 get a bit of their own.
     */
    public boolean getSyncedIsFeatureCrippled(CrippledFeature feature) {
        return (entityData.get(DATA_INCAP_FLAGS) & (1 << (feature.ordinal() + 1))) != 0;
    }

    /**
     * Replaces all incap fields at once rather than merging with the old flags. An empty list
     * leaves only bit 0 set or clear. A feature listed twice sets the same bit, so duplicates are
     * harmless.
     */
    public void updateIncapSyncData(
        boolean incapacitated,
        int count,
        float debuffFraction,
        java.util.List<CrippledFeature> crippledFeatures
    ) {
        // Bit 0 marks incapacitation; each crippled feature sets the bit at its ordinal + 1
        int flags = incapacitated ? 1 : 0;
        for (CrippledFeature f : crippledFeatures) {
            flags |= (1 << (f.ordinal() + 1));
        }
        entityData.set(DATA_INCAP_FLAGS, flags);
        entityData.set(DATA_INCAP_COUNT, count);
        entityData.set(DATA_INCAP_DEBUFF, debuffFraction);
    }

    public static EntityDataAccessor<Integer> getGrowthStageData() {return DATA_GROWTH_STAGE;}
    public static EntityDataAccessor<Integer> getGrowthProgressData() {return DATA_GROWTH_PROGRESS;}
    public static EntityDataAccessor<Integer> getSpawnScaleTicksData() {return DATA_SPAWN_SCALE_TICKS;}

    public static EntityDataAccessor<Integer> getCommandData() {
        return DATA_COMMAND;
    }

    public static EntityDataAccessor<Integer> getCommandModifierData() {
        return DATA_COMMAND_MODIFIER;
    }

    public static EntityDataAccessor<CompoundTag> getGenotypeData() {
        return DATA_GENOTYPE;
    }

    public static EntityDataAccessor<Float> getStaminaData() {
        return DATA_STAMINA;
    }

    public static EntityDataAccessor<Float> getMaxStaminaData() {
        return DATA_MAX_STAMINA;
    }

    public boolean isQteActive() {
        return this.entityData.get(DATA_QTE_ACTIVE);
    }

    public void setQteActive(boolean active) {
        this.entityData.set(DATA_QTE_ACTIVE, active);
    }

    public static EntityDataAccessor<Integer> getSecondaryCooldownData() {
        return DATA_SECONDARY_COOLDOWN;
    }

    public static EntityDataAccessor<Integer> getSecondaryCooldownMaxData() {
        return DATA_SECONDARY_COOLDOWN_MAX;
    }

    public static EntityDataAccessor<Integer> getHungerLevelData() {
        return DATA_HUNGER_LEVEL;
    }

    /**
     * Static getters hand out the accessors so component code can read and write these fields
     * without the accessors being public.
     */
    public FaunaDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Generic passthrough to the entity data, for accessors defined here or by subclasses.
     */
    public <T> T getData(EntityDataAccessor<T> accessor) {
        return entityData.get(accessor);
    }

    /**
     * A set on the server is sent to tracking clients. A set on a client changes only that
     * client's copy and is overwritten by the next server update.
     */
    public <T> void setData(EntityDataAccessor<T> accessor, T value) {
        entityData.set(accessor, value);
    }

    private int stateTransitionCooldown = 0;

    private FaunaWingTrailManager wingTrailManager;

    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();

    /**
     * These three calls require a StatsComponent in the registry, because the result of get is
     * dereferenced directly.
     */
    public FaunaStatSheet getStatSheet() {
        return componentRegistry.get(StatsComponent.class).getStatSheet();
    }

    public void recalculateStats() {
        componentRegistry.get(StatsComponent.class).recalculateStats();
    }

    public void applyStats() {
        componentRegistry.get(StatsComponent.class).applyStats();
    }

	// Ticks ridden without a saddle
    private int noSaddleRideTicks = 0;

    protected abstract FaunaProfile buildProfile();

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {}

    // Reserves a block of consecutive entity ids so the parts can take the ids right after this entity
    private void reservePartIds() {
        int count = getParts().length;
        // With no parts, the id assigned at construction is kept and no ids are consumed.
        if (count == 0) {
            return;
        }
        setId(ENTITY_COUNTER.getAndAdd(count + 1) + 1);
    }

    /**
     * Falls back to an immutable empty list when the entity has no multipart component, so callers
     * never see null.
     */
    public List<FaunaPartEntity> headParts() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? List.of() : multipart.getHeadParts();
    }

    public FaunaProfile profile() {
        return profile;
    }

    /**
     * These checks read the profile, so they must not run before the profile has been assigned.
     */
    public boolean supportsFlying() {
        return profile.hasMode(LocomotionMode.FLY);
    }

    public boolean supportsRiding() {
        return profile.canBeRidden;
    }

    public boolean supportsJumping() {
        return profile.canJump;
    }

    /**
     * Baseline attribute values shared by all species. Only attributes added to the supplier pass
     * the hasAttribute check in onAddedToLevel.
     */
    public static AttributeSupplier.Builder createFaunaAttributes() {
        return TamableAnimal.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.ATTACK_DAMAGE, 2.0)
            .add(Attributes.MOVEMENT_SPEED, 0.2)
            .add(Attributes.FLYING_SPEED, 0.4)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
    }

    /**
     * AttributeMap.getInstance creates an attribute's instance on first request. Walking the
     * registered attributes makes sure every one the supplier knows about has an instance once the
     * entity is in a level. The returned instance itself is not needed.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // A body that rejoins the level while loafing counts again.
        if (!level().isClientSide() && hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.incrementAndGet();
        }
        for (Holder<Attribute> attr : Regs.attributes()) {
            if (getAttributes().hasAttribute(attr)) {
                getAttributes().getInstance(attr);
            }
        }
    }

    public boolean abilityLoopActive() { return false; }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Only the server keeps the loafer count; every way of leaving the level lowers it.
        if (!level().isClientSide() && hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.decrementAndGet();
        }
    }

    /**
     * Subclasses extend defineData instead of this method. An override of defineData must call
     * super so the accessors declared here still receive defaults.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        defineData(builder::define);
    }

    /**
     * Each define supplies the starting value a newly created entity syncs to clients. Enum-backed
     * fields start at an ordinal, so they depend on the enum's order.
     */
    protected void defineData(SyncedDataSink data) {
        data.define(DATA_VARIANT_SKIN, "");
        data.define(DATA_VARIANT_ID, "");
        data.define(DATA_GENOTYPE, new CompoundTag());
        data.define(DATA_ART_VERSION, 1);
        // Ordinal of the starting transport mode, read back the same way it is written.
        data.define(DATA_TRANSPORT_MODE, TransportMode.GROUNDED.ordinal());
        data.define(DATA_ATTACK_MOTION, 0);
        data.define(DATA_TEMPERAMENT, 0);
        data.define(DATA_ANIM_SIGNALS, 0);
        data.define(DATA_SOCIAL_SIGNALS, 0);
        data.define(DATA_FAUNA_POSES, 0);
        // Default command is free movement with the GROUND modifier. The order-held flag starts
        // true, so a change of stance alone is enough to make getSyncedIsOrderedToSit true.
        data.define(DATA_COMMAND, COMMAND_FREE);
        data.define(DATA_COMMAND_MODIFIER, Modifier.GROUND.ordinal());
        data.define(DATA_ORDER_HELD, true);
        data.define(DATA_CARRIED_ITEM, ItemStack.EMPTY);
        data.define(DATA_SLEEP_DISTURB_TICKS, 0);
        data.define(DATA_ABILITY_COOLDOWN_TICKS, 0);
        data.define(DATA_IS_BOOSTING, false);
        data.define(DATA_IS_DIVE_BREAKING, false);
        data.define(DATA_IS_SPRINTING, false);
        data.define(DATA_IS_ROARING, false);
        data.define(DATA_HEAD_YAW, 0.0F);
        data.define(DATA_HEAD_PITCH, 0.0F);
        data.define(DATA_LOOK_RUNG, (byte) 0);
        data.define(DATA_PART_REPORTER, -1);
        // Hunger starts at the threshold reported by the needs system rather than at 0.
        data.define(DATA_HUNGER_LEVEL, FaunaNeedsSystem.getHungerThreshold());
        // Stamina starts full, equal to its maximum of 100.
        data.define(DATA_STAMINA, 100.0F);
        data.define(DATA_MAX_STAMINA, 100.0F);
        data.define(DATA_QTE_ACTIVE, false);
        data.define(DATA_SECONDARY_COOLDOWN, 0);
        data.define(DATA_SECONDARY_COOLDOWN_MAX, 0);
        data.define(DATA_INCAP_FLAGS, 0);
        data.define(DATA_INCAP_COUNT, 0);
        data.define(DATA_INCAP_DEBUFF, 0.0F);
        data.define(DATA_ROOST_POS, Optional.empty());
        data.define(BREATH_CURRENT_FUEL, 0);
        data.define(BREATH_IS_BREATHING, false);
        data.define(BREATH_COOLDOWN, 0);
        data.define(BREATH_FULL_RECHARGE_COOLDOWN, 0);
        data.define(BREATH_WINDUP_TICKS, 0);
        data.define(PROJ_TICK_SINCE_LAST_FIRE, 0);
        data.define(PROJ_FIRING_TICKS, 0);
        data.define(PROJ_IS_CHARGING, false);
        data.define(MELEE_ATTACK_PHASE, 0);
        // These handler statics are only assigned here, so they stay unset until the first
        // instance defines its data. Every instance writes the same accessor, so repeated
        // assignment is harmless.
        OmniMeleeAttackHandler.EDA_MELEE_PHASE = MELEE_ATTACK_PHASE;
        data.define(MELEE_ATTACK_SLOT, 0);
        OmniMeleeAttackHandler.EDA_MELEE_SLOT = MELEE_ATTACK_SLOT;
        data.define(DATA_IS_BRAKING, false);
        // Target and held-grip fields start at -1, not 0. Ids handed out by the entity counter
        // start at 1, so -1 never matches a live entity.
        data.define(DATA_LOCK_TARGET, -1);
        data.define(DATA_FINS, false);
        data.define(DATA_GUARD_TARGET, -1);
        data.define(DATA_YAW_SPEED, 0.0F);
        data.define(DATA_ROLL_INPUT, 0.0F);
        data.define(DATA_IS_FREE_LOOKING, false);
        // No growth runs in this body unless a GrowthComponent is registered: it stands adult.
        data.define(DATA_GROWTH_STAGE, 2);
        data.define(DATA_GROWTH_PROGRESS, 0);
        data.define(DATA_SPAWN_SCALE_TICKS, 0);
        data.define(DATA_HORIZONTAL_SPEED, 0.0F);
        data.define(DATA_SYNCED_PITCH, 0.0F);
        data.define(DATA_SYNCED_ROLL, 0.0F);
        data.define(DATA_DODGE_ROLL, 0.0F);
        data.define(DATA_RIDER_MOTION, new Vector3f());
        data.define(DATA_GRIP_STATE, (byte) 0);
        data.define(DATA_GRIP_HELD, -1);
        data.define(DATA_GRIP_PULL, new Vector3f());
        data.define(DATA_GRIP_LOAD, 0.0F);
        data.define(DATA_STUCK_ARROWS, new CompoundTag());
        data.define(DATA_THROTTLE_LEVEL, 0.0F);
        data.define(DATA_IS_ACCELERATING, false);
        data.define(DATA_IS_DECELERATING, false);
    }

	// -- Subsystems and stats -------------------------------------------------

    /** The animator-facing view of the head and eyes. */
	// Client-side eye state.
	private final EyeState eyeState = new EyeState();

	private void generateWildGenetics(ServerLevelAccessor level) {
		// One-shot read: a preset is for this spawn only, so the field is cleared
		// on entry. The early return below still lands here, keeping the reset.
		GeneticsPreset preset = spawnPreset;
		spawnPreset = GeneticsPreset.NONE;
		// Keep genetics that already exist.
		if (hasGenotype()) {
			return;
		}

		String species = speciesId();

		// Any failure is logged and swallowed, so the spawn goes on without a genotype rather than
		// aborting.
		try {
			SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(species);
			GeneticsSpawner.SpawnResult result = new GeneticsSpawner(this.random)
					.generateWildGenotype(config, species, level.getBiome(blockPosition()), preset);

			// The per-spawn debug log is only written when tracing.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(result.debugLog);
			}

			setGenotypeAndDraws(result.genotype, result.paletteDraws);

			// Stats are recomputed only after a new genotype is stored. An existing genotype skips
			// this step.
			recalculateStats();

		} catch (Exception e) {
			LOGGER.error("[GENETICS ERROR] Failed to generate genotype for {}: {}", species, e.getMessage(), e);
		}
	}

	// A one-shot preset read by the next generateWildGenetics call, then reset
	private GeneticsPreset spawnPreset = GeneticsPreset.NONE;

	/**
	 * The preset applies only to the next generateWildGenetics call, so it must be set before
	 * finalizeSpawn. Later spawns fall back to NONE.
	 */
	public void presetSpawnGenetics(GeneticsPreset preset) {
		this.spawnPreset = preset;
	}

	@Override
	public SpawnGroupData finalizeSpawn(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @org.jetbrains.annotations.Nullable SpawnGroupData pSpawnData) {
		// Host spawn work first, then wild genetics.
		position();
		finalizeHostSpawn();
		generateWildGenetics(pLevel);
		// Missing group data becomes adult-only group data before the vanilla spawn runs.
		return super.finalizeSpawn(pLevel, pDifficulty, pReason, adultsOnly(pSpawnData));
	}

	// Without group data, spawn adults only.
	private static SpawnGroupData adultsOnly(@org.jetbrains.annotations.Nullable SpawnGroupData data) {
		// The false flag asks for no babies in the group.
		return data != null ? data : new AgeableMob.AgeableMobGroupData(false);
	}

	@Override
	public void tick() {
		PerfClock.Section section = level().isClientSide() ? CLOCK_CLIENT_TICK : CLOCK_TICK;
		long clock = section.start();
		try {
			// The local driver's client samples the sub-level beneath it and unpins itself.
			if (level().isClientSide() && isVehicle() && isControlledByLocalInstance()) {
				// The sub-level is sampled once and kept until travel stops driving on sub-levels
				// and clears it.
				if (subLevelUnder == null) {
					subLevelUnder = SubLevels.under(this);
				}
				SubLevels.unpin(this);
				facingSent = false;
			}
			tickTimed();
			holdRidePlace();
			// Sample the ground and the ride pace.
			readGround();
			readRidePace();
			// Then the grip component settles the body after movement, timed on its own clock.
			GripComponent grip = grip();
			if (grip != null) {
				PerfClock.Section gripClock = level().isClientSide() ? CLOCK_CLIENT_GRIP : CLOCK_GRIP;
				long gripStart = gripClock.start();
				grip.afterMove();
				gripClock.end(gripStart);
			}
		} finally {
			// The finally block closes the section even when the tick throws, so every start has
			// an end.
			section.end(clock);
		}
	}

	private static final PerfClock.Section CLOCK_TICK = PerfClock.server("body.tick");
	private static final PerfClock.Section CLOCK_AI = PerfClock.server("body.aiStep");
	private static final PerfClock.Section CLOCK_TRAVEL = PerfClock.server("body.travel");
	private static final PerfClock.Section CLOCK_COMPONENTS = PerfClock.server("body.components");
	private static final PerfClock.Section CLOCK_CLIENT_COMPONENTS = PerfClock.client("body.components");
	private static final PerfClock.Section CLOCK_CLIENT_TICK = PerfClock.client("body.tick");
	private static final PerfClock.Section CLOCK_GRIP = PerfClock.server("body.grip");
	private static final PerfClock.Section CLOCK_CLIENT_GRIP = PerfClock.client("body.grip");
	private static final PerfClock.Section CLOCK_CLIENT_AI = PerfClock.client("body.aiStep");
	private static final PerfClock.Section CLOCK_CLIENT_TRAVEL = PerfClock.client("body.travel");
	// Base render distance in blocks, scaled by the view scale
	private static final double DRAW_RANGE = 640.0;

	/**
	 * Order matters here. The context is updated and rider input is captured before the server
	 * components and the behavior tick read them, and vanilla physics runs after both. Clients
	 * return before the stamina and server-only logic.
	 */
	private void tickTimed() {
		// Client-Side VFX Ticking
		if (level().isClientSide()) {
			ExpressionEventClient.tick(this, this.getId(), this.level().getGameTime());
			ColdBreath.tick(this);
			SleepBubbles.tick(this);
			SwimBubbles.tick(this);
		}

		tickHostInteractions();

		// -- Logic and Locomotion Ticking -------------------------------------------
		if (this.stateTransitionCooldown > 0) {
			this.stateTransitionCooldown--;
		}

		// The pre-decrement clears the pose in the same tick the counter reaches zero, so a timer
		// set to 1 clears on the next server tick. A counter already at zero is left alone and
		// never clears the pose.
		if (!this.level().isClientSide() && this.wallHitPoseTicks > 0 && --this.wallHitPoseTicks == 0) {
			this.setPose(PoseFlag.WALL_HIT, false);
		}

		// Prepare the context for the cycle
		this.stateContext.update();

		// Read the rider's live input before any handler samples it.
		RiderInputComponent riderInput = componentRegistry.get(RiderInputComponent.class);
		if (riderInput != null) {
			riderInput.captureInput();
		}

		// Server components tick before the behavior tick.
		if (!level().isClientSide()) {
			long clock = CLOCK_COMPONENTS.start();
			this.componentRegistry.tickServer();
			CLOCK_COMPONENTS.end(clock);
		}

		// The behavior tick.
		FaunaTick.fire(this);

		// Vanilla Physics Evaluation
		super.tick();

		// Update head tracking engine
		headTrackingSystem.tick();

		// Eye state, client only.
		if (level().isClientSide()) {
			eyeState.tick(this);
		}

		ClimbEngine ce = componentRegistry.get(ClimbEngine.class);
		if (ce != null && isClimbing() && !ce.movedThisTick()) ce.follow();

		if (supportsThreeDMedium()) {
			// Toggling free look starts a 15-tick transition.
			if (isFreeLooking() != wasFreeLookingOnLastTick) {
				flightModeTransitionTimer = 15;
				wasFreeLookingOnLastTick = isFreeLooking();
			}
			if (flightModeTransitionTimer > 0) flightModeTransitionTimer--;
			RollComponent roll = componentRegistry.get(RollComponent.class);
			if (roll != null) {
				// I. Input accumulation; no roll input while dodging or rolling over.
				roll.tickRollAccumulation(roll.dodging() || roll.rollingOver() ? 0.0f : getRollInput(), isFlying(), onGround(), getThrottleLevel());
				// II. Dodge windup and execution; only the controlling client passes the rider's ask.
				int ask = riderInput == null ? 0 : riderInput.takeDodgeAsk();
				// Only the controlling client passes the ask on. The server and observing clients
				// always pass 0.
				roll.tickDodge(level().isClientSide() && isControlledByLocalInstance() ? ask : 0);
			}
			FaunaFlightRotationComponent dfrc = componentRegistry.get(FaunaFlightRotationComponent.class);
			if (dfrc != null) {
				dfrc.tick();
				// Arm or disarm rolling for this side.
				armThreeD(dfrc);
			}

			// Horizontal speed; the full speed while climbing
			Vec3 vel = RiderMotion.of(this);
			// For a velocity of (0.3, 0.4, 0), this is 0.3 on the ground and 0.5 while climbing,
			// because vertical motion counts only while climbing.
			float hSpeed = isClimbing() ? (float) vel.length() : (float) Math.sqrt(vel.x * vel.x + vel.z * vel.z);

			// Quantized before syncing
			this.entityData.set(DATA_HORIZONTAL_SPEED, Quantum.step(hSpeed, 0.005f));

			ThrottleComponent throttle = componentRegistry.get(ThrottleComponent.class);
			if (throttle != null) {
				throttle.tickGroundedReset();
			}

			// Observing clients ease toward the synced roll; the server publishes it.
			if (level().isClientSide() && !isControlledByLocalInstance()) {
				if (dfrc != null && inThreeDMedium()) {
					float synced = this.entityData.get(DATA_SYNCED_ROLL);
					// Without a roll component, the synced roll is used as is.
					dfrc.stepRoll(roll == null ? synced : roll.watched(synced));
				}
			} else if (!level().isClientSide() && (isVehicle() || inThreeDMedium()) && dfrc != null) {
				// The roll is published only while the body is ridden or in a 3D medium. The
				// controlling client matches neither branch and publishes nothing.
				this.entityData.set(DATA_SYNCED_ROLL, Quantum.step(dfrc.getRoll(), 0.1f));
			}

			// Also called while not flying, so the helper drops the wake baseline on landing.
			if (level().isClientSide()) {
				FaunaFlightParticleHelper.spawnWaterTrailParticles(this);
			}
		}

		if (level().isClientSide()) {
			SwimWake.tick(this);
		}

		if (level().isClientSide()) {
			getWingTrailManager().tick();
			long clientClock = CLOCK_CLIENT_COMPONENTS.start();
			this.componentRegistry.tickClient();
			CLOCK_CLIENT_COMPONENTS.end(clientClock);
			// Clients stop here, so everything below runs on the server only, and the client-side
			// checks that follow always pass.
			return; // Client-only early return
		}

		this.staminaSystem.tick();

		// Flight stamina drains, server only.
		if (!level().isClientSide() && inThreeDMedium()) {
			// Boost and brake drain.
			if (isBoosting()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_BOOST_PER_TICK);
			if (isBraking()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_BRAKE_PER_TICK);
			// Rolling with strafe input drains while a rider steers.
			if (steeredByRider()) {
				FaunaFlightRotationComponent dfrcDodge = componentRegistry.get(FaunaFlightRotationComponent.class);
				RiderInputComponent dodgeInput = componentRegistry.get(RiderInputComponent.class);
				// Strafe within ±0.1 counts as no input.
				if (dfrcDodge != null && dfrcDodge.isRolling() && dodgeInput != null && Math.abs(dodgeInput.getStrafe()) > 0.1f) {
					this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_STRAFE_PER_TICK);
				}
			}
			// Accelerating drains only while a rider steers.
			if (isAccelerating() && steeredByRider()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_THROTTLE_ACCEL_PER_TICK);
		}

		if (!level().isClientSide() && supportsFlying()) { // Yaw speed is computed regardless of rider
			// Track turning speed so the body can lean into the turn.
			float yawSpeed = Mth.wrapDegrees(getYRot() - this.yRotO);
			float rollInput = 0f;
			if (isFlying()) {
				if (steeredByRider()) {
					FaunaFlightRotationComponent dfrcTell = componentRegistry.get(FaunaFlightRotationComponent.class);
					RiderInputComponent tellInput = componentRegistry.get(RiderInputComponent.class);
					// Strafe feeds the lean only while the body is not rolling. Without a rider,
					// or when not flying, it stays 0.
					if (tellInput != null && (dfrcTell == null || !dfrcTell.isRolling())) rollInput = tellInput.getStrafe();
				}
			}
			setYawSpeed(yawSpeed);
			setRollInput(rollInput);

			// Sync the calculated pitch while no one controls the flight
			if (isFlying() && getControllingPassenger() == null) {
				float cp = this.entityData.get(DATA_SYNCED_PITCH);
				float tp = this.stateContext.getCalculatedPitch();
				// Pitch is resent only once it drifts more than one degree from the synced value,
				// so small changes do not send data every tick. A drift of 0.8 degrees stays
				// unsent.
				if (Math.abs(cp - tp) > 1.0f) {
					this.entityData.set(DATA_SYNCED_PITCH, tp);
				}
			}
		}

		this.dispatcher.tickBlink();

		tickHost();

		// Riding a tamed animal adds a little to the bond every mountedBondInterval ticks.
		if (isTame() && tickCount % mountedBondInterval() == 0) for (Entity passenger : getPassengers()) if (passenger instanceof Player player) {
			// Every passenger who is a player gains, not only the controller. At 20 ticks per
			// second, the default of 120 ticks is six seconds.
			kept(player.getUUID(), Courtship.Act.RIDE, 1.0f);
		}

		if (isVehicle()) {
			LivingEntity rider = getControllingPassenger();
			// Water also counts as takeoff surface.
			boolean canAttemptTakeoff = onGround() || isInWater();
			// This block only explains a refused takeoff to the rider. It requests no mode change
			// itself.
			if (supportsFlying() && canAttemptTakeoff && isBoosting() && !isFlying() && this.stateTransitionCooldown == 0) {
				// A crippled flyer refuses; an unbonded rider is told why.
				if (!canFly()) {
					if (rider instanceof Player player) {
						IncapacitationComponent.refuses(this, player, CrippledFeature.FLYING);
					}
				} else if (!isFlightUnlockedFor(rider)) {
					if (rider instanceof Player player) Notices.tell(player, Component.translatable("liberanimalium.flight.not_bonded", getDisplayName()));
				}
			}
		} else {
			// An unridden flyer on the ground lands, unless its mind is routing or a grip keeps it aloft.
			boolean aiActive = this.faunaMind != null && (this.faunaMind.route().hasRoute() || this.faunaMind.route().solving());
			// An unridden flyer lands only when it is on the ground, no route is held or being
			// solved, no transition cooldown is running, and no grip keeps it aloft.
			if (isFlying() && onGround() && !aiActive && stateTransitionCooldown == 0 && !GripComponent.keepsAloft(this)) getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
			if (getTransportMode() == TransportMode.GROUNDED) { }
		}
		if (getSleepDisturbTicks() > 0) setSleepDisturbTicks(getSleepDisturbTicks() - 1);
		if (callHold > 0) callHold--;
		if (getAbilityCooldownTicks() > 0) setAbilityCooldownTicks(getAbilityCooldownTicks() - 1);
		this.entityData.set(DATA_SECONDARY_COOLDOWN, this.componentRegistry.get(CombatComponent.class).getSecondaryAbilityRemainingCooldown());
		this.entityData.set(DATA_SECONDARY_COOLDOWN_MAX, this.componentRegistry.get(CombatComponent.class).getSecondaryAbilityMaxCooldown());
	}

	@Override
	public void heal(float pHealAmount) {
		super.heal(pHealAmount);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distanceSqr) {
		// At a view scale of 1.0, the body draws within 640 blocks. Comparing squares (409600)
		// avoids a square root.
		double range = FaunaBase.DRAW_RANGE * getViewScale();
		return distanceSqr < range * range;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
		// Multipart bodies cull by the component's box. Others use the bounding box padded by a
		// margin taken from the width.
		if (multipart != null && isMultipartEntity()) return multipart.cullBox();
		return getBoundingBox().inflate(CullBox.margin(getBbWidth()));
	}

	@Override
	public void aiStep() {
		PerfClock.Section section = level().isClientSide() ? CLOCK_CLIENT_AI : CLOCK_AI;
		long clock = section.start();
		// Only the vanilla aiStep is timed, so the work below falls outside the section.
		super.aiStep();
		section.end(clock);
		updateSwingTime(); // Advance the swing animation
		// Flight watchdog, server only.
		if (!this.level().isClientSide()) {
			FlightWatch.serverTick(this, this.faunaIntent);
		}
		if (!this.level().isClientSide()) {
			StuckArrows.tick(this);
		}
		if (!this.level().isClientSide()) {
			// A limit of zero or less turns the unsaddled-ride timer off. Only consecutive ticks
			// count, because any tick that is saddled, unridden or untamed resets the counter.
			// With a limit of 100, the rider is thrown off on the 101st tick.
			int limit = unsaddledRideTicks();
			if (limit > 0 && !this.isSaddled() && this.isVehicle() && this.isTame()) {
				noSaddleRideTicks++;
				if (noSaddleRideTicks > limit) {
					if (getControllingPassenger() instanceof Player player && !player.getAbilities().instabuild) {
						// Instabuild players keep their seat, but the counter still resets, so the
						// check repeats every limit ticks.
						ejectPassengers();
					}
					noSaddleRideTicks = 0;
				}
			} else {
				noSaddleRideTicks = 0;
			}
		}

		// Water entry and exit transitions.
		if (!this.level().isClientSide() && !steeredByRider()) {
			// Water transitions are skipped while a rider steers.
			boolean hasSwim = this.profile.hasMode(LocomotionMode.SWIM);
			boolean aquatic = getTransportMode() == TransportMode.AQUATIC;
			boolean transitioning = getLocomotionOrchestrator().isTransitionActive();
			boolean settles = !steeredByRider() && settlesOnWater();
			// A plunging flyer that does not settle skims instead of entering the water.
			boolean skimming = isFlying() && !settles && Plunge.flies(this);
			// No request is made while a transition is active, so the same entry or exit is not
			// asked for again each tick.
			if (hasSwim && !aquatic && !transitioning && !skimming && (settles || deepEnoughToSwim())) {
				getLocomotionOrchestrator().requestTransition(LocomotionTransition.WATER_ENTER, ModeChangeCause.WATER_ENTER);
			} else if (hasSwim && aquatic && !transitioning && shallowEnoughToWalk()) {
				getLocomotionOrchestrator().requestTransition(LocomotionTransition.WATER_EXIT, ModeChangeCause.WATER_EXIT);
			}
		}

		if (!this.level().isClientSide()) {
			// Priority 1: Player Control (AI is suspended if a player is steering)
			if (isVehicle() && getControllingPassenger() instanceof Player && canBeControlledBy()) {
				// The player steers; no state evaluation.
			} else {
				// Priority 2: the state evaluator
				FaunaStateEvaluator.evaluate(this, stateContext);
			}
			AttackMotion.publish(this);
		}
	}

	// -- Bodywork ---------------------------------------------------------------

	private String lastTravelBranch = "none";
	private boolean bareClick;
	private boolean wasEstranged;
	private int flightModeTransitionTimer;
	private boolean wasFreeLookingOnLastTick;
	private static final String NOT_OFFERED = "not_offered";
	private static final float BREAKOUT_HARDNESS = 3f;
	private static final float BREAKOUT_STONE_HARDNESS = 2f;
	private static final int BREAKOUT_PERIOD = 40;
	private static final double BREAKOUT_REACH = 1.5;
	private long lastBroke;

	private static final double GIFT_RANGE = 24.0;
	private static final double RESCUE_RANGE = 256.0;
	private static final float RESCUE_FALL = 1.5f;
	private static final double RESCUE_DROP = 12.0;
	private static final float RESCUE_SURE = 6f;
    /**
     * Ticks with no player near enough, as counted by
     * {@link net.lannefen.liberanimalium.spawn.DespawnRule}; persisted so the countdown survives
     * chunk unload. Reset to zero while the body must persist.
     */
	private int unwatchedTicks;

	public String lastTravelBranch() {
	    return lastTravelBranch;
	}

	/** Subclasses return true to hold the body still in travel. */
	protected boolean heldStill() {
		return false;
	}

	@Override
	public void travel(Vec3 pTravelVector) {
		PerfClock.Section section = level().isClientSide() ? CLOCK_CLIENT_TRAVEL : CLOCK_TRAVEL;
		long clock = section.start();
		try {
			boolean drives = drivesOnSubLevels();
			if (drives) {
				SubLevels.resume(this, subLevelUnder);
			} else {
				// Clearing the sampled sub-level lets the next ridden client tick sample a fresh
				// one.
				subLevelUnder = null;
				subLevelPlace = null;
				SubLevels.forget(this);
			}
			// This is reset on every call so it reflects only this travel. A body held still
			// leaves it false.
			vanillaTravelled = false;
			if (heldStill()) {
				setDeltaMovement(Vec3.ZERO);
				setSpeed(0);
			}
			else {
				// An incapacitated body loses horizontal motion and any upward speed, so it can
				// still fall but cannot rise or drift.
				if (getSyncedIsIncapacitated()) setDeltaMovement(0.0, Math.min(0.0, getDeltaMovement().y), 0.0);
				travelTimed(pTravelVector);
			}
			if (drives) finishOnSubLevels();
		} finally {
			section.end(clock);
		}
	}

	/** Arms rolling only on the controlling client while a rider steers in a 3D medium; every other side disarms it. */
	private void armThreeD(FaunaFlightRotationComponent dfrc) {
		boolean driven = inThreeDMedium() && steeredByRider();
		if (!level().isClientSide()) {
			// When driven, the server leaves the flag as the component already holds it. The
			// server only ever clears it.
			if (!driven) dfrc.setRolling(false);
		} else if (this.isControlledByLocalInstance()) {
			// Barrel rolls need the config switch, except in water
			dfrc.setRolling(driven && (isAquatic() || RideSettings.isBarrelRollEnabled()));
		} else {
			dfrc.setRolling(false);
		}
	}

	/** A long enough fall by a flyer becomes flight. */
	private void catchFall() {
		// The fall must exceed 6 blocks, so exactly 6.0 does not trigger.
		if (onGround() || fallDistance <= 6.0f) return;
		if (getTransportMode() == TransportMode.AIRBORNE || !supportsFlying() || isClimbing() || isInWater() || this.getLocomotionOrchestrator().isTransitionActive()) return;
		getLocomotionOrchestrator().requestMode(LocomotionMode.FLY, ModeChangeCause.FALL);
		// The orchestrator can refuse the request, so flight is confirmed before the pitch and
		// throttle are touched.
		if (!isFlying()) return; // the mode request was refused
		Vec3 v = getDeltaMovement();
		// Pitch along the direction of the fall
		setXRot(Mth.clamp((float) Math.toDegrees(Math.atan2(-v.y, v.horizontalDistance())), -90f, 90f));
		// Matching the old pitch to the new one keeps the change from being interpolated across
		// this tick.
		xRotO = getXRot();
		// The throttle picks up the fall speed
		ThrottleComponent throttle = this.componentRegistry.get(ThrottleComponent.class);
		if (throttle != null) throttle.catchFall(v.length());
		FaunaFlightRotationComponent dfrc = this.componentRegistry.get(FaunaFlightRotationComponent.class);
		// On the client, rolling is rearmed right after the switch to flight.
		if (dfrc != null && level().isClientSide()) armThreeD(dfrc);
	}

	/**
	 * Travel dispatch: hop bookkeeping, QTE and call freezes, riding as a passenger, being held,
	 * the fauna intent, rider steering, and finally vanilla travel.
	 */
	private void travelTimed(Vec3 travelVector) {
		lastTravelBranch = "none";
		// The hop-launch flag is read into a local and cleared at once, so a launch commits for
		// exactly one tick. The landing check below skips that tick because the animal may still
		// be on the ground as it leaves.
		boolean hopping = hopLaunch;
		hopLaunch = false;
		// Landing ends the hop.
		if (hopAirborne && !hopping && onGround()) {
			hopAirborne = false;
			leaping = false;
			express(ExpressionKey.body(ExpressionKey.Body.HOP_END));
		// HOP_FALL once, on the first tick moving down.
		} else if (hopAirborne && !hopping && !hopFalling && getDeltaMovement().y <= 0) {
			hopFalling = true;
			express(ExpressionKey.body(ExpressionKey.Body.HOP_FALL));
		}
		// Water or lava ends the mid-hop lock.
		if (leaping && (isInWater() || isInLava())) {
			leaping = false;
		}

		// QTE freeze.
		if (isQteActive()) {
			setDeltaMovement(Vec3.ZERO);
			setSpeed(0.0f);
			return;
		}
		// Call freeze — on the ground, unless a rider steers.
		if (callHold > 0 && onGround() && !steeredByRider()) {
			lastTravelBranch = "call";
			setDeltaMovement(Vec3.ZERO);
			setSpeed(0.0f);
			return;
		}

		// Riding as a passenger.
		if (isPassenger()) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}
		// Held by a grip.
		if (Grip.held(this)) {
			setDeltaMovement(Vec3.ZERO);
			return;
		}

		// Fall catch runs where the physics runs: the client when a rider steers from it,
		// the server otherwise.
		boolean physicsHere = level().isClientSide() ? steeredByRider() && isControlledByLocalInstance()
				: !steeredByRider();
		if (physicsHere) {
			catchFall();
		}

		// Not rider-steered: follow the fauna intent.
		if (!steeredByRider() && faunaIntent != null && !isNoAi()) {
			lastTravelBranch = "FAUNA";
			if (hopping) {
				// Hop launch: commit the launch velocity.
				move(MoverType.SELF, getDeltaMovement());
				return;
			}
			if (leaping) {
				// Mid-hop: keep the launch velocity, with gravity applied through fall().
				Vec3 v = getDeltaMovement();
				setDeltaMovement(v.x, WalkEngine.fall(v.y), v.z);
				move(MoverType.SELF, getDeltaMovement());
				return;
			}
			driveFromFauna(faunaIntent);
			return;
		}

		if (isVehicle() && canBeControlledBy() && isControlledByLocalInstance()) { // Path — rider-directed locomotion
			LivingEntity rider = getControllingPassenger();
			if (rider == null) {
				vanillaTravel(travelVector);
				return;
			}
			var riderInput = componentRegistry.get(RiderInputComponent.class);
			if (riderInput == null) {
				vanillaTravel(travelVector);
				return;
			}
			if (isClimbing()) {
				getLocomotionOrchestrator()
						.tick(riderSource.climbIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
				return;
			}
			// A flier on the ground lands, unless boosting, mid-transition or kept aloft by a grip.
			if (isFlying() && onGround() && !isBoosting() && !getLocomotionOrchestrator().isTransitionActive()
					&& !GripComponent.keepsAloft(this)) {
				getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
			}
			// Flight no longer available — back to walking.
			if (isFlying() && !canFly() && !getLocomotionOrchestrator().isTransitionActive()) {
				getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.GROUNDED);
			}
			// Remember whether the current boost started in flight; cleared once boosting stops.
			if (!isBoosting()) {
				// A boost that starts in flight stays marked as from-flight for as long as the
				// boost is held. Dropping into water while still boosting therefore keeps swimming
				// and does not launch a takeoff.
				boostFromFlight = false;
			} else if (isFlying()) {
				boostFromFlight = true;
			}
			boolean canSwim = profile.hasMode(LocomotionMode.SWIM);
			boolean aquatic = getTransportMode() == TransportMode.AQUATIC;
			boolean settles = settlesOnWater();
			// Flying over water without settling is skimming, not swimming.
			boolean skimming = isFlying() && !settles && Plunge.flies(this);
			// The exit and entry rules differ. An AQUATIC animal keeps swimming until the water is
			// shallow enough to walk, while a non-aquatic one starts only when it settles on water
			// or the water is deep enough. A depth between the two keeps whichever mode is
			// current.
			boolean swimming = canSwim && !skimming
					&& (aquatic ? !shallowEnoughToWalk()
							: settles || deepEnoughToSwim());
			// A boost from the water (not carried over from flight) takes off instead of swimming.
			if (swimming && !getLocomotionOrchestrator().isTransitionActive()) {
				var orch = getLocomotionOrchestrator();
				// The && chain short-circuits, so requestTransition is only attempted when the
				// other conditions hold. Its result decides whether this tick swims.
				boolean takingOff = isBoosting() && !boostFromFlight && canFly() && !isUnderWater()
						&& orch.requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.TAKEOFF);
				if (!takingOff) {
					if (!aquatic) // AQUATIC already is in the swim mode.
						orch.requestMode(LocomotionMode.SWIM, ModeChangeCause.SPLASH_DOWN);
					orch.tick(riderSource.swimIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
				}
			} else if (isFlying()) {
				getLocomotionOrchestrator().tick(riderSource.flightIntent(rider), LocomotionOrchestrator.IntentSource.RIDER);
			} else {
				// Leaving water on foot.
				if (aquatic && profile.hasMode(LocomotionMode.WALK) && !getLocomotionOrchestrator().isTransitionActive()) {
					getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.WATER_EXIT);
				}
				// The impulse flag is cleared here, so the pending velocity is moved by plain
				// physics for only this one tick.
				if (hasImpulse) {
					// Pending impulse (e.g. knockback): a plain move this tick instead of rider steering.
					hasImpulse = false;
					move(MoverType.SELF, getDeltaMovement());
				} else {
					SteeringIntent ground = riderSource.groundIntent(rider);
					getLocomotionOrchestrator().tick(ground, LocomotionOrchestrator.IntentSource.RIDER);
					// Steering into a climbable wall on land starts climbing.
					if (!aquatic && !getLocomotionOrchestrator().isTransitionActive()
							&& ClimbEngine.reachesFor(this, ground.forward())) {
						getLocomotionOrchestrator().requestMode(LocomotionMode.CLIMB, ModeChangeCause.CLIMB_ON);
						var climb = componentRegistry.get(ClimbEngine.class);
						// The mode request can fail, so the hold is taken only if the animal is
						// climbing now.
						if (climb != null && isClimbing()) {
							climb.takeHold(rider);
						}
					}
				}
			}
		} else { // Path — vanilla travel
			float maxSpeed = (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
			// Without sprinting the speed is a fifth of the attribute: 0.3 becomes 0.06.
			float multiplier = isSprinting() ? 1.0f : 0.2f;
			setSpeed(maxSpeed * multiplier);
			lastTravelBranch = "VANILLA";
			vanillaTravel(travelVector);
		}
	}

	/**
	 * Right-click interaction routing:
	 * <ol>
	 *   <li><b>Client</b>: succeeds for the controlling rider, an empty hand, a tame animal or food
	 *       (SUCCESS when tame, CONSUME otherwise); fails for anything else.</li>
	 *   <li><b>Server</b>: passes for the controlling rider; then tries {@link #interactionHandlers}
	 *       in order; then falls back to the superclass.</li>
	 * </ol>
	 */
	@Override
	public InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
		ItemStack itemstack = player.getItemInHand(hand);
		if (level().isClientSide()) {
			// && binds tighter than ||, so this reads (is a vehicle and this player controls it)
			// or empty hand or tame or food; any one of them is enough to succeed on the client.
			boolean couldInteract = isVehicle() && player.equals(getControllingPassenger()) || itemstack.isEmpty() || isTame()
					|| isFood(itemstack);
			if (!couldInteract) {
				return InteractionResult.FAIL;
			}
			// SUCCESS swings the arm on the client and CONSUME does not, so an untamed animal
			// takes the click without the swing.
			return isTame() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
		}
		if (isVehicle() && player.equals(getControllingPassenger())) {
			// The controlling rider's click passes here, before any handler or taming logic runs.
			return InteractionResult.PASS;
		}
		for (IFaunaInteractionHandler handler : interactionHandlers) {
			net.minecraft.world.InteractionResult result = handler.handle(this, player, hand);
			// The first handler that does not PASS ends routing, so handler order decides
			// priority.
			if (result != net.minecraft.world.InteractionResult.PASS) {
				return result;
			}
		}
		// Sneaking with an empty hand is refused.
		if (player.isShiftKeyDown() && itemstack.isEmpty()) {
			return InteractionResult.FAIL;
		}
		return super.mobInteract(player, hand);
	}

	/** Routes to {@link CombatComponent#activateSecondaryAbility}. */
	public final void activateSecondaryAbility(net.minecraft.world.entity.player.Player player) {
		this.componentRegistry.get(CombatComponent.class).activateSecondaryAbility(player);
	}

	// ==================== Mounting ====================

	/**
	 * Mount gate: riding needs riding support, the mount growth stage and a living body. A tame animal
	 * also needs a saddle; on the server a tame animal must not be estranged and an untamed one must
	 * pass the courtship check, and the player is told why when refused.
	 */
	public boolean canBeMountedBy(net.minecraft.world.entity.player.Player player) {
		if (!supportsRiding()) {
			return false;
		}
		if (getGrowthStage() < mountStage() || getHealth() <= 0) {
			return false;
		}
		if (!level().isClientSide()) {
			// The estranged check comes before the saddle check, so an estranged tame animal
			// reports estrangement even without a saddle.
			if (isTame() && isEstranged()) { // server only
				Notices.tell(player, Component.translatable("liberanimalium.taming.estranged", getName()));
				return false;
			}
			// A tame animal without a saddle refuses and says why; an untamed one goes through courtship instead.
			if (isTame()) {
				if (!isSaddled()) {
					Notices.tell(player, Component.translatable("liberanimalium.needs_saddle"));
					return false;
				}
			} else {
				String blocked = rodeoBlockedBy(player);
				if (blocked != null) {
					Notices.tell(player, Component.translatable("liberanimalium.courtship.mount." + blocked));
					return false;
				}
			}
		} else if (isTame() && !isSaddled()) {
			return false;
		}
		return true;
	}

	/** True while this tame animal is estranged from its owner, as its mind knows it. */
	public boolean isEstranged() {
		if (!isTame()) {
			return false;
		}
		FaunaMind mind = faunaMind();
		return mind != null && mind.knowledge().estranged();
	}

	/** True while she refuses tack — that is, while estranged. */
	public boolean refusesTack() {
		return isEstranged();
	}

	/** On becoming estranged: shed the tack and throw the rider, once. */
	private void tickEstrangement() {
		boolean now = isEstranged();
		// This fires on the edge only: tack and rider are shed on the first call that sees
		// estrangement. wasEstranged is updated on every call, so the shed repeats only after
		// estrangement ends and starts again.
		if (now && !wasEstranged) {
			shedTack();
			throwRider();
		}
		wasEstranged = now;
	}

	/**
	 * Why an untamed animal won't let this player mount yet, or null when she will.
	 */
	@org.jetbrains.annotations.Nullable
	private String rodeoBlockedBy(net.minecraft.world.entity.player.Player player) {
		FaunaMind mind = faunaMind();
		if (mind == null) {
			// A missing mind reports the same reason as unfinished courtship.
			return NOT_OFFERED;
		}
		// Courtship with this player must have reached the mounting stage.
		if (!mind.knowledge().courtship().atMount(player.getUUID(), rideable())) {
			return NOT_OFFERED;
		}
		net.lannefen.liberanimalium.fauna.know.Representation about = mind.knowledge().about(player.getUUID());
		if (about != null && net.lannefen.liberanimalium.fauna.know.Bend.isFighting(about.relation().type())) {
			return "fighting";
		}
		if (this.isSleeping()) {
			return "asleep";
		}
		return null;
	}


	/** The bond this body's mind holds for the player, in permille; 0 without a mind. */
	public int getBond(UUID playerUUID) {
		FaunaMind mind = faunaMind();
		return mind == null ? 0 : (int) mind.knowledge().social().of(playerUUID).bond();
	}

	/** The discrete bond level for the player, from {@link net.lannefen.liberanimalium.fauna.know.SocialBookTuning#bondLevel}. */
	public int bondLevel(UUID playerUUID) {
		return net.lannefen.liberanimalium.fauna.know.SocialBookTuning.bondLevel(getBond(playerUUID));
	}

	/**
	 * Whether flight is unlocked for this rider.
	 * <p>
	 * Always {@code true} client-side. On the server a player rider needs the animal to be tame
	 * and owned by them; any other rider is allowed.
	 */
	public boolean isFlightUnlockedFor(@org.jetbrains.annotations.Nullable Entity rider) {
		if (level().isClientSide()) {
			return true;
		}
		if (rider instanceof Player player) {
			// isTame is checked first, so an untamed animal with no owner is refused a player
			// rider without comparing UUIDs.
			return isTame() && player.getUUID().equals(getOwnerUUID());
		}
		return true;
	}

	/** Raises one player's bond in the mind's social book to at least {@code bond}. */
	public void setBond(UUID playerUUID, int bond) {
		FaunaMind mind = faunaMind();
		if (mind != null) mind.knowledge().social().seedBond(playerUUID, bond);
	}

	/**
	 * The facts the despawn decision rests on. The verdict itself lives in
	 * {@link DespawnRule#mayDespawn}, which {@link #removeWhenFarAway} applies.
	 */
	public net.lannefen.liberanimalium.spawn.DespawnRule.Facts despawnFacts() {
		return new net.lannefen.liberanimalium.spawn.DespawnRule.Facts(
				holdsRoost(),
				isTame(),
				isPersistenceRequired(),
				faunaMind != null && faunaMind.knowledge().courtship().size() > 0,
				isLeashed(),
				net.lannefen.liberanimalium.fauna.core.PairSession.involves(faunaId()),
				tickCount);
	}

	/** True while a roost anchor is set. */
	public boolean holdsRoost() {
		return entityData.get(DATA_ROOST_POS).isPresent();
	}

	@Override
	public boolean removeWhenFarAway(double distanceToClosestPlayer) {
		// The distance is ignored; the verdict rests only on the facts.
		return net.lannefen.liberanimalium.spawn.DespawnRule.mayDespawn(despawnFacts());
	}

	/**
	 * Hook for a gift or meal handed over by {@code giver}. The bond itself is earned in the mind,
	 * from the {@link net.lannefen.liberanimalium.fauna.api.Kindness} the callers deliver; subclasses
	 * override this to note the gift.
	 */
	public void awardGift(LivingEntity giver, ItemStack stack, Delivery delivery) {
	}

	/** The stack the player offers from this hand. */
	public ItemStack handStack(Player player, InteractionHand hand) {
		return player.getItemInHand(hand);
	}

    //=========================================
    // DATA ACCESSORS (Synched for Client)
    //=========================================

    /**
     * Game time of the last despawn check, so the gap across an unloaded chunk can be folded into
     * {@link #unwatchedTicks}. {@link Long#MIN_VALUE} = never stamped.
     */
    private long lastTicked = Long.MIN_VALUE;


    public void checkDespawn() {
        long now = this.level().getGameTime();
        // The gap is the number of game ticks missed between two checks. A check at 1000 followed
        // by one at 1001 gives 0, and one at 1600 gives 599. The first check after spawn gives 0,
        // and a clock that ran backwards is clamped to 0.
        long gap = lastTicked == Long.MIN_VALUE ? 0 : Math.max(0, now - lastTicked - 1);
        // This is stamped before any early return below, so a later check never folds in time that
        // passed while the body was persistent, event-answered or alone.
        lastTicked = now;

        // The census runs every 100 ticks and comes ahead of every early return, so persistent and
        // event-answered bodies are still counted.
        if (this.tickCount % 100 == 0) {
            net.lannefen.liberanimalium.spawn.Census.note(this.serverLevel(), this);
        }

        // When the event has answered, nothing below runs: the count is neither reset nor
        // advanced, and the body is never discarded here.
        if (net.lannefen.liberanimalium.platform.Services.despawnEventAnswered(this)) return;

        if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
            this.discard();
            return;
        }

        if (this.isPersistenceRequired() || this.requiresCustomPersistence()) {
            unwatchedTicks = 0;
            return;
        }

        // A negative range and no filter find the nearest player anywhere in the level.
        net.minecraft.world.entity.player.Player player =
                this.serverLevel().getNearestPlayer(this.getX(), this.getY(), this.getZ(), -1, null);
        // With no player in the level, the countdown holds as it is, and the gap just measured is
        // not folded in later.
        if (player == null) {
            return;
        }

        net.lannefen.liberanimalium.spawn.SpawnSettings.Despawn despawn =
                net.lannefen.liberanimalium.spawn.SpawnSettings.of(
                        net.lannefen.liberanimalium.body.SpeciesAssets.hostOf(this)).despawn();
        double distance = player.distanceTo(this);

        // Missed time counts only when the body is beyond the safe radius now. The survival chance
        // is taken from the count before the gap is added, so keep this order.
        if (gap > 0 && distance > despawn.safeRadius()) {
            double survives = net.lannefen.liberanimalium.spawn.DespawnRule.survives(unwatchedTicks, gap, despawn);
            // The sum is done in long and capped, so a huge gap saturates at Integer.MAX_VALUE
            // instead of wrapping negative.
            unwatchedTicks = (int) Math.min(Integer.MAX_VALUE, (long) unwatchedTicks + gap);
            // removeWhenFarAway takes the squared distance.
            if (random.nextDouble() >= survives && this.removeWhenFarAway(distance * distance)) {
                this.discard();
                return;
            }
        }

        // This is the ordinary per-check update, run whether or not a gap was folded in above.
        unwatchedTicks = net.lannefen.liberanimalium.spawn.DespawnRule.unwatched(unwatchedTicks, distance, despawn);
        if (net.lannefen.liberanimalium.spawn.DespawnRule.timeUp(unwatchedTicks, random.nextDouble(), despawn)
                && this.removeWhenFarAway(distance * distance)) {
            this.discard();
        }
    }

    /**
     * The item the animal is carrying.
     */
    public ItemStack getCarriedItem() {
        return this.entityData.get(DATA_CARRIED_ITEM);
    }

    /**
     * Sets what the animal is carrying; null clears it.
     */
    public void setCarriedItem(ItemStack stack) {
        // The synced slot stores ItemStack.EMPTY rather than null, so getCarriedItem never returns
        // null for a cleared slot.
        this.entityData.set(DATA_CARRIED_ITEM, stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * Accessor of Wing Trail Manager, created on first use.
     */
    public FaunaWingTrailManager getWingTrailManager() {
        if (this.wingTrailManager == null) {
            this.wingTrailManager = new FaunaWingTrailManager(this);
        }
        return this.wingTrailManager;
    }

    @Override
    public void tame(net.minecraft.world.entity.player.Player pPlayer) {
        super.tame(pPlayer);
        // This drops any path from before the taming.
        this.navigation.stop();
        this.level().broadcastEntityEvent(this, (byte) 7);
    }

    protected BodyRotationControl createBodyControl() {
        return new FaunaBodyControl(this);
    }

    protected PathNavigation createNavigation(Level pLevel) {
        GroundPathNavigation nav = new GroundPathNavigation(this, pLevel);
        nav.setCanOpenDoors(true);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Helper method to acquire orchestrator.
     */

    public LocomotionOrchestrator getLocomotionOrchestrator() {
        return this.componentRegistry.get(LocomotionOrchestrator.class);
    }

    /**
     * @return whether flight is currently available to this body.
     */
    public boolean canFly() {
        return this.isModeAvailable(LocomotionMode.FLY);
    }

    /**
     * Does this body have this locomotion medium available: the medium is part of the species'
     * profile ({@link FaunaProfile#hasMode}) <em>and</em> the body can currently use it.
     */
    public boolean isModeAvailable(LocomotionMode mode) {
        // A mode missing from the species profile is never available, whatever the body's state.
        if (!this.profile.hasMode(mode)) return false;
        return switch (mode) {
            // Crippled flight, incapacitation or sleep ground the body.
            case FLY -> !this.getSyncedIsIncapacitated()
                    && !this.getSyncedIsFeatureCrippled(CrippledFeature.FLYING)
                    && !this.asleep();
            // Swimming and diving stay open to a sleeping body or one with crippled flight; only
            // incapacitation closes them.
            case SWIM, DIVE -> !this.getSyncedIsIncapacitated();
            // A sleeping body can't begin to climb, nor one whose physics sheet has no climb entry.
            case CLIMB -> !this.getSyncedIsIncapacitated() && !this.asleep()
                    && PhysicsSheet.loaded() && PhysicsSheet.of(this).climb() != null;
            // Walking, once in the profile, is always available, even when incapacitated.
            case WALK -> {
                yield true;
            }
        };
    }

    /** Tick of the last {@link #claimBodyFacingTick} — {@code Integer.MIN_VALUE} = never. */
    private int bodyFacingTick = Integer.MIN_VALUE;

    public float getBodyFacing() {
        return this.bodyFacing;
    }

    public void setBodyFacing(float yaw) {
        this.bodyFacing = yaw;
    }

    /**
     * Returns {@code true} for only the first caller each tick — the one that gets to write
     * {@link #setBodyFacing} this tick.
     */
    public boolean claimBodyFacingTick() {
        int tick = this.tickCount;
        // One claim per tickCount value. Integer.MIN_VALUE as the start lets the first claim
        // succeed even at tick 0.
        if (this.bodyFacingTick == tick) return false;
        this.bodyFacingTick = tick;
        return true;
    }

    //=========================================
    // MASS-RATIO BODY PUSH
    // A lighter body takes more of a push than a heavier one, by the ratio of their mass proxies.
    //=========================================

    /** Volume-like stand-in for mass: bounding-box width × width × height. */
    private static double massProxy(net.minecraft.world.entity.Entity e) {
        // A box 2 wide and 3 high gives 2 × 2 × 3 = 12, and a 1 × 1 box gives 1.
        return e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
    }

    private static final double MOOD_RISE = 0.35;

    private static final double MOOD_SPREAD = 0.3;

    private static final float FALL_SHRUGGED = 5F;

    @Override
    protected void doPush(net.minecraft.world.entity.Entity pEntity) {
        shareOfPush(pEntity, () -> super.doPush(pEntity));
    }

    @Override
    public void push(net.minecraft.world.entity.Entity pEntity) {
        shareOfPush(pEntity, () -> super.push(pEntity));
    }

    /**
     * Runs the vanilla push exchange, then keeps only this body's mass-ratio share of the velocity
     * it received.
     */
    private void shareOfPush(net.minecraft.world.entity.Entity other, Runnable exchange) {
        double massSelf = massProxy(this);
        double massOther = massProxy(other);
        double total = massSelf + massOther;
        // Two zero-size boxes would divide by zero, so the vanilla exchange runs unscaled.
        if (total <= 0) {
            exchange.run();
            return;
        }
        // The share is the other body's part of the total. A body of 12 pushed by one of 1 keeps
        // 1/13 ≈ 0.08 of what it received, and the light body keeps 12/13.
        double share = massOther / total;

        // Only the velocity added by the exchange is scaled. Motion the body already had is kept
        // whole.
        net.minecraft.world.phys.Vec3 velBefore = this.getDeltaMovement();
        exchange.run();
        net.minecraft.world.phys.Vec3 received = this.getDeltaMovement().subtract(velBefore);
        this.setDeltaMovement(velBefore.add(received.scale(share)));
    }

    @Override
    public boolean isPickable() {
        // While the local player rides, the mount is not pickable, so the rider's aim passes
        // through to what lies beyond.
        return super.isPickable() &&
                this.getPassengers().stream()
                        .noneMatch(passenger -> passenger instanceof Player player && player.isLocalPlayer());
    }

    @Override
    public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) {
        // A rider's attacks on its own mount are skipped.
        return this.hasPassenger(attacker) || super.skipAttackInteraction(attacker);
    }

    /**
     * Blocks damage the incapacitation component or the species' immunities reject; otherwise the
     * body reacts to the hit and the damage goes to super.
     */
    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        var incap = this.componentRegistry.get(IncapacitationComponent.class);
        // Blocked and immune hits return before any reaction below, so they neither wake the body
        // nor interrupt its locomotion.
        if (incap != null && incap.shouldBlockDamage(pSource)) {
            return false;
        }
        if (profile.immuneTo(pSource) || this.immunity().covers(pSource)) {
            return false;
        }

        this.express(ExpressionKey.body(ExpressionKey.Body.HURT));

        // Hit by the one it robbed: drop the loot.
        java.util.UUID robbed = this.loot();
        // The loot is dropped only when the hit's source entity is the one whose UUID the loot
        // records. Sourceless damage never drops it.
        if (robbed != null && pSource.getEntity() != null && robbed.equals(pSource.getEntity().getUUID())) {
            this.dropLoot();
        }

        // Getting hit disturbs a resting body and delays its abilities.
        this.setSleepDisturbTicks(500);
        this.setAbilityCooldownTicks(100);
        // Damage aborts a committed mode transition.
        this.getLocomotionOrchestrator().interruptTransition(net.lannefen.liberanimalium.body.locomotion.ModeChangeCause.DAMAGE);

        // This runs after the interrupt above, so a body hit in the air asks for flight again,
        // with DAMAGE as the cause.
        if (this.isFlying()) {
            this.getLocomotionOrchestrator().requestMode(LocomotionMode.FLY,
                    net.lannefen.liberanimalium.body.locomotion.ModeChangeCause.DAMAGE);
        }

        // Taking a hit wakes a resting body.
        this.componentRegistry.get(CommandComponent.class).wakeFromRest();

        // Stick the projectiles that actually struck, keyed on super's result.
        return net.lannefen.liberanimalium.body.StuckArrows.struck(this, pSource, super.hurt(pSource, pAmount));
    }

    public boolean hurtThrough(FaunaPartEntity part, DamageSource source, float amount) {
        // Part hits take the same path as hits on the body, with the amount unchanged. The part
        // itself is not used.
        return this.hurt(source, amount);
    }

    //=========================================
    // IMMUNITY
    // What an animal's gameplay profile declares it unharmed by: fire, lava, the berry bush,
    // or damage sources the immunity covers.
    //=========================================

    /**
     * What this species is immune to, or {@link SpeciesGameplayProfile.Immunity#NONE} when it has
     * no gameplay profile.
     */
    public SpeciesGameplayProfile.Immunity immunity() {
        var gameplay = this.gameplay();
        return gameplay == null ? SpeciesGameplayProfile.Immunity.NONE : gameplay.immune();
    }

    /** A fire-immune body never reports itself burning. */
    @Override
    public boolean isOnFire() {
        return !this.immunity().fire() && super.isOnFire();
    }

    /**
     * A fire-immune body never takes fire ticks.
     */
    @Override
    public void setRemainingFireTicks(int ticks) {
        super.setRemainingFireTicks(this.immunity().fire() ? 0 : ticks);
    }

    /**
     * A lava-immune body takes no lava damage.
     */
    @Override
    public void lavaHurt() {
        if (!this.immunity().lava()) {
            super.lavaHurt();
        }
    }

    /**
     * A spike-immune body is not slowed by sweet berry bushes.
     */
    @Override
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        // Only sweet berry bushes are skipped; every other sticking block still slows a
        // spike-immune body.
        if (state.is(Blocks.SWEET_BERRY_BUSH) && this.immunity().spikes()) return;
        super.makeStuckInBlock(state, motionMultiplier);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource pSource) {
        return super.isInvulnerableTo(pSource);
    }

    //=========================================
    // FRIENDLY FIRE PREVENTION UTILITY
    // Central authority for determining if a target is friendly to this animal.
    //=========================================

    /**
     * Determines if a target entity is friendly to this animal. A friendly target is:
     * <ul>
     *     <li>The animal's owner (player that tamed it)</li>
     *     <li>A passenger currently riding this animal</li>
     *     <li>Another FaunaBase with the same owner (co-tamed partner)</li>
     * </ul>
     * An untamed animal has no friendly targets, and one the mind knows as a foe is never friendly.
     *
     * @param target the entity to check friendliness against
     * @return true if the target should NOT be attacked
     */
    public boolean isFriendlyTarget(net.minecraft.world.entity.Entity target) {
        if (target == null) return false;
        UUID ownerUUID = this.getOwnerUUID();
        if (ownerUUID == null) return false; // Untamed: everything is hostile

        // Someone this body is fighting is never friendly.
        if (this.faunaMind != null) {
            // The foe check comes before the owner check, so even the owner is not friendly while
            // the mind records a fight with them.
            net.lannefen.liberanimalium.fauna.know.Representation known = this.faunaMind.knowledge().of(target.getUUID());
            if (known != null && net.lannefen.liberanimalium.fauna.know.Bend.isFighting(known.relation().type())) {
                return false;
            }
        }

        // The animal's own tamer
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) return true;

        // A currently seated passenger
        if (this.getPassengers().contains(target)) return true;

        // Another tamed animal with the same owner is a friendly wingman or partner
        if (target instanceof FaunaBase body && body.isTame()) {
            UUID otherOwnerUUID = body.getOwnerUUID();
            if (otherOwnerUUID != null && otherOwnerUUID.equals(ownerUUID)) return true;
        }

        return false;
    }

    /**
     * Static utility for projectiles and other entities to check if a shooter's projectile
     * would hit a friendly target. Safe to call with any shooter type (shooters that are not
     * tame fauna all return false).
     *
     * @param shooter the entity that owns the projectile
     * @param target  the entity hit by the projectile
     * @return true if the target is friendly to a tame fauna shooter
     */
    public static boolean isFriendlyFire(net.minecraft.world.entity.Entity shooter, net.minecraft.world.entity.Entity target) {
        // Only a tame fauna shooter can report friendly fire.
        if (shooter instanceof FaunaBase body && body.isTame()) {
            return body.isFriendlyTarget(target);
        }
        return false;
    }

    @Override
    /**
     * A tamed animal never targets another tamed animal.
     */
    public void setTarget(@org.jetbrains.annotations.Nullable LivingEntity pTarget) {
        // A tamed target is ignored without a change, so the previous target stays set. Null still
        // passes through and clears it.
        if (this.isTame() && pTarget instanceof TamableAnimal tamed && tamed.isTame()) {
            return;
        }
        super.setTarget(pTarget);
    }


    /**
     * Who this body's mind is fighting, if that entity is alive — server side; null otherwise
     * (and always null on the client).
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity engagedTarget() {
        if (this.faunaMind == null) return null;
        // On the client this always returns null.
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return null;
        java.util.UUID engaged = this.faunaMind.engagedId();
        if (engaged == null) return null;
        // Null when the entity is unloaded, is not living, or is dead.
        return serverLevel.getEntity(engaged) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * The mob the weapon check measures against: the melee handler's committed victim while one
     * is set, otherwise {@link #engagedTarget()}.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity weaponTarget() {
        IMeleeAttackHandler melee = this.componentRegistry.get(IMeleeAttackHandler.class);
        LivingEntity committed = melee == null ? null : melee.committedVictim();
        return committed != null ? committed : this.engagedTarget();
    }

    /**
     * Species melee hit dispatch — delegates to the CombatComponent.
     * <p>The actual logic lives in {@link CombatComponent#doHurtTarget(net.minecraft.world.entity.Entity)}.</p>
     */
    public boolean doHurtTarget(net.minecraft.world.entity.Entity pEntity) {
        return this.componentRegistry.get(CombatComponent.class).doHurtTarget(pEntity);
    }

    /**
     * Species kill dispatch — delegates to the CombatComponent.
     * <p>The actual logic lives in {@link CombatComponent#killedEntity}.</p>
     */
    public boolean killedEntity(net.minecraft.server.level.ServerLevel pLevel, LivingEntity pEntity) {
        return this.componentRegistry.get(CombatComponent.class).killedEntity(pLevel, pEntity);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);

        this.saveMind(compound);

        // Version 1 is always written. The read side sends any save below 1, including one with no
        // version key, through legacy migration.
        compound.putInt("FaunaDataVersion", 1);
        compound.putInt("EntityArtVersion", this.entityData.get(DATA_ART_VERSION));

        // Component Domain Saves
        this.componentRegistry.saveAll(compound);

        if (this.variantId != null) {
            compound.putString("FaunaVariant", this.variantId.toString());
        }

        compound.putInt("FaunaUnwatched", unwatchedTicks);
        // Left out when never stamped, so a reload restores Long.MIN_VALUE and the first check
        // folds in no gap. When present, the time spent unloaded becomes the next gap.
        if (lastTicked != Long.MIN_VALUE) compound.putLong("FaunaLastTicked", lastTicked);

        this.staminaSystem.save(compound);
        compound.putInt("TransportMode", this.entityData.get(DATA_TRANSPORT_MODE));

        if (this.supportsThreeDMedium()) {
            compound.putBoolean("IsGoingDown", this.isBraking());
            compound.putBoolean("IsFreeLooking", this.isFreeLooking());
            compound.putFloat("ThrottleLevel", this.getThrottleLevel());

            RollComponent roll = this.componentRegistry.get(RollComponent.class);
            if (roll != null) {
                roll.save(compound);
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        // A missing key reads as 0, starting the countdown fresh.
        this.unwatchedTicks = compound.getInt("FaunaUnwatched");
        this.lastTicked = compound.contains("FaunaLastTicked") ? compound.getLong("FaunaLastTicked") : Long.MIN_VALUE;

        // An unparsable id reads as null, so the variant is skipped as if absent.
        this.variantId = compound.contains("FaunaVariant")
                ? ResourceLocation.tryParse(compound.getString("FaunaVariant"))
                : null;
        if (this.variantId != null) {
            this.entityData.set(DATA_VARIANT_ID, this.variantId.toString());
            var variant = net.lannefen.liberanimalium.variant.CreatureVariants.get(this.variantId);
            if (variant != null) {
                this.entityData.set(DATA_VARIANT_SKIN, variant.skin());
                // The mind is created here, ahead of loadMind, so the saved mind data has a mind
                // to load into.
                if (variant.profile() != null) this.faunaMind = new FaunaMind(this);
            }
        }

        this.loadMind(compound);
        this.loadOldBond(compound);

        // Component Domain Loads
        this.componentRegistry.loadAll(compound);

        // Check format upgrades, falling back to the legacy key
        int dataVersion = compound.getInt(net.lannefen.liberanimalium.util.SaveKeys.of(compound, "FaunaDataVersion", "DragonDataVersion"));

        if (dataVersion < 1) {
            this.migrateLegacyData();
        } else {
            // ===== ART VERSION MIGRATION =====
            // Check if existing entity needs genetics regeneration from version bump
            int savedArtVersion = compound.getInt("EntityArtVersion");

            // Update the entity data with saved art version
            this.entityData.set(DATA_ART_VERSION, savedArtVersion);

            // Check if this entity needs migration
            this.checkAndMigrateArtVersion();
        }

        // migrateLegacyData has already set a transport mode. A saved value, when present,
        // overrides it here.
        if (compound.contains("TransportMode")) {
            this.entityData.set(DATA_TRANSPORT_MODE, compound.getInt("TransportMode"));
        }

        // Load Physical Medium States
        if (this.supportsThreeDMedium()) {
            this.setBraking(compound.getBoolean("IsGoingDown"));
            this.setFreeLooking(compound.getBoolean("IsFreeLooking"));
            this.setThrottleLevel(compound.getFloat("ThrottleLevel"));

            var roll = this.componentRegistry.get(RollComponent.class);
            if (roll != null) {
                roll.load(compound);
            }
        }

        // The bounding box is resized to match the state just loaded.
        this.refreshDimensions();

        this.staminaSystem.load(compound);
    }

    /**
     * Migrates legacy save data: regenerates wild genetics and resets transport mode and command.
     */
    private void migrateLegacyData() {
        // Genetics are regenerated on the server only.
        if (this.level().isClientSide()) return;

        String bodyType = speciesId();

        try {
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
            GeneticsSpawner spawner = new GeneticsSpawner(this.random);
            var result = spawner.generateWildGenotype(config, bodyType);

            this.setGenotypeAndDraws(result.genotype, result.paletteDraws);
            LOGGER.debug("[MIGRATION] Successfully updated older body genetics for {}", bodyType);

        } catch (Exception e) {
            LOGGER.error("[MIGRATION ERROR] Failed to regenerate legacy genetics for {}: {}", bodyType, e.getMessage());
        }

        // Initialize state
        this.entityData.set(DATA_TRANSPORT_MODE, this.restingMode().toTransportMode().ordinal());
        this.componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Modifier.GROUND);
    }

    /**
     * Checks if this entity's art version is outdated, or it carries art no loaded pack has, and
     * regenerates its genetics if so. Only runs on server side for entities with genetics.
     */
    private void checkAndMigrateArtVersion() {
        // Only check for entities with genetics
        if (!this.hasGenotype() || this.level().isClientSide()) {
            return;
        }

        String bodyType = speciesId();

        // Get current config version
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
        int currentConfigVersion = config.getArtVersion();
        int savedArtVersion = this.entityData.get(DATA_ART_VERSION);

        // A colour or marking the body carries may no longer be in any loaded pack.
        boolean lostArt = this.carriesLostArt(bodyType, config);

        // Only regenerate if art version is outdated or art was lost.
        if (savedArtVersion < currentConfigVersion || lostArt) {
            try {
                // Generate new genetics
                GeneticsSpawner spawner = new GeneticsSpawner(this.random);
                var result = spawner.generateWildGenotype(config, bodyType);

                // Update both genotype and palette draws, then the stats derived from them.
                this.setGenotypeAndDraws(result.genotype, result.paletteDraws);
                this.recalculateStats();

                if (lostArt) {
                    LOGGER.debug("[GENETICS] Regenerated genetics for {}: a colour or marking it carried is in no loaded pack", bodyType);
                } else {
                    LOGGER.debug("[ART MIGRATION] Regenerated genetics for {} from v{} to v{}",
                            bodyType, savedArtVersion, currentConfigVersion);
                }

            } catch (Exception e) {
                LOGGER.warn("[ART MIGRATION] Failed to regenerate genetics for {}: {}",
                        bodyType, e.getMessage());
            }
        }
    }

    /**
     * Is any colour this body carries no longer expressible by the packs that are actually loaded.
     *
     * <p>Compared after {@link PaletteDraws#retainExpressed}. A species with no genetics config or
     * no palette pools is never reported.</p>
     */
    private boolean carriesLostArt(String bodyType, SpeciesGeneticsConfig config) {
        PaletteDraws palettes = this.getPaletteDraws();
        if (palettes == null || !SpeciesGeneticsConfigRegistry.has(bodyType)) return false;
        if (!PalettePoolRegistry.hasPools(bodyType)) return false;
        palettes.retainExpressed(config);
        return palettes.hasLostArt();
    }

    // ---- Shared Synched Data ----
    // ---- Dodge Roll ----
    // ---- Grip ----

    // === STATE / VELOCITY MANAGEMENT FIELDS ===

    // ---- body systems ------------------------------------------------------

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The stateContext guard covers calls that arrive before the subclass constructor has
        // assigned the field. Clients learn mode and dive-break changes only through this sync, so
        // they copy them into their own stateContext here.
        if (level().isClientSide() && stateContext != null) {
            if (DATA_TRANSPORT_MODE.equals(key)) {
                TransportMode newMode = TransportMode.fromOrdinal(entityData.get(DATA_TRANSPORT_MODE));
                stateContext.setTransportMode(newMode);
            } else if (DATA_IS_DIVE_BREAKING.equals(key)) {
                stateContext.setDiveBreaking(entityData.get(DATA_IS_DIVE_BREAKING));
            }
        }
        if (DATA_VARIANT_ID.equals(key)) {
            // Size and stats resolve through the variant, so both are refreshed
            // when the synced id changes.
            refreshDimensions();
            recalculateStats();
        }
        // The componentRegistry check is here for the same reason: this can run before the
        // registry exists.
        if (DATA_GRIP_LOAD.equals(key) && level().isClientSide() && componentRegistry != null) {
            recalculateStats();
        }
        // The instance that controls the body has already played its own roll, so only other
        // watchers replay it. The sign of the synced value gives the direction and its magnitude
        // the strength; 0 means no roll.
        if (DATA_DODGE_ROLL.equals(key) && level().isClientSide() && componentRegistry != null
                && !isControlledByLocalInstance()) {
            float gain = entityData.get(DATA_DODGE_ROLL);
            RollComponent rolls = componentRegistry.get(RollComponent.class);
            if (gain != 0.0F && rolls != null)
                rolls.watchDodge(gain > 0.0F ? 1 : -1, Math.abs(gain));
        }
        if (DATA_GENOTYPE.equals(key)) {
            CompoundTag tag = entityData.get(DATA_GENOTYPE);
            componentRegistry.get(GenotypeComponent.class).handleGenotypeSync(tag);
        }
        // The roar test passes only when the flag turns on. The platform check keeps the
        // client-only helper from running on a platform without a client.
        if (DATA_IS_ROARING.equals(key) && level().isClientSide && isRoaring()) {
            // Camera shake for a roar, only on a client platform.
            if (Services.platform().isClient()) {
                SoundClientHelper.handleRoarCameraShake(this);
            }
        }
    }

    // ---- mood particles --------------------------------------------------------------------------

    @Override
    public void handleEntityEvent(byte eventId) {
        // Only these ids draw mood particles, hearts or smoke. Every other id goes to the usual
        // handling.
        if (eventId == 18 || eventId == 7)
            showMood(ParticleTypes.HEART);
        else if (eventId == 6)
            showMood(ParticleTypes.SMOKE);
        else
            super.handleEntityEvent(eventId);
    }

    /** Where mood particles rise from — just above the first head part, or above the body without one. */
    public Vec3 moodPoint() {
        List<FaunaPartEntity> heads = headParts();
        AABB box = heads.isEmpty() ? getBoundingBox()
                : heads.get(0).getBoundingBox();
        // A box spanning x 0..2 gives x = 1; y sits 0.35 above the box top.
        return new Vec3((box.minX + box.maxX) * 0.5, box.maxY + MOOD_RISE,
                (box.minZ + box.maxZ) * 0.5);
    }

    /** Spread of the particle burst around {@link #moodPoint()}. */
    public static double moodSpread() {
        return MOOD_SPREAD;
    }

    private void showMood(ParticleOptions particle) {
        Vec3 at = moodPoint();
        double spread = moodSpread();
        // Seven particles per burst. Horizontal offsets are Gaussian, but the vertical offset is
        // nextDouble times spread, so it ranges from 0 up to 0.3 above the point and never below
        // it.
        for (int i = 0; i < 7; i++) {
            level().addParticle(particle,
                    at.x + random.nextGaussian() * spread, at.y + random.nextDouble() * spread,
                    at.z + random.nextGaussian() * spread, random.nextGaussian() * 0.02,
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    // ---- falling --------------------------------------------------------------------------------

    /**
     * Every landing plays the fall-impact expression; damage is only dealt
     * when the computed fall damage is positive.
     */
    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier,
                                            DamageSource source) {
        // Plays before the damage test, so even harmless landings and fliers' landings get the
        // impact expression.
        express(ExpressionKey.body(ExpressionKey.Body.FALL_IMPACT));
        if (calculateFallDamage(fallDistance, multiplier) <= 0) {
            return false;
        }
        return super.causeFallDamage(fallDistance, multiplier, source);
    }

    /** Fliers take no fall damage; others get five extra blocks of leeway. */
    @Override
    protected int calculateFallDamage(float fallDistance, float damageMultiplier) {
        if (supportsFlying()) {
            return 0;
        }
        // Five blocks are taken off before the usual calculation. A 12-block fall is treated as 7,
        // while a fall of 5 or less passes a zero or negative distance down. That is why
        // causeFallDamage tests for a result at or below zero.
        return super.calculateFallDamage(fallDistance - FALL_SHRUGGED, damageMultiplier);
    }

    /** Creatures are willing to walk off ledges of at least eight blocks. */
    @Override
    public int getMaxFallDistance() {
        // Returns at least 8 even when the usual limit is lower; a larger usual limit is kept.
        return Math.max(8, super.getMaxFallDistance());
    }

    // ---- dying --------------------------------------------

    /**
     * A blow the incapacitation component spares leaves the body at one health
     * and incapacitated instead of dead. Any other death plays the death sound,
     * frees the roost, drops whatever is gripped and then dies normally.
     */
    @Override
    public void die(DamageSource damageSource) {
        IncapacitationComponent incap =
                this.componentRegistry.get(IncapacitationComponent.class);
        // Sparing happens only on the server. Health is reset to 1 so the body survives, and the
        // early return skips the death sound, the roost release, the grip drop and super.die.
        if (incap != null && !level().isClientSide() && incap.spares(damageSource)) {
            setHealth(1.0F);
            incap.enterIncapacitation();
            return;
        }

        FaunaSoundHelper.playSound(this, SoundEventKey.DEATH);

        // Release the roost so it no longer holds a dead creature.
        BlockPos roost = getRoostPosition();
        // isLoaded is checked before getBlockEntity, so a roost in an unloaded chunk is never
        // reached. Its slot is then left as it is.
        if (roost != null && level() instanceof ServerLevel server
                && server.isLoaded(roost)
                && server.getBlockEntity(roost) instanceof RoostBlockEntity home) {
            home.release(faunaId());
        }
        // Whatever is held drops on death.
        GripComponent grip = grip();
        if (grip != null && !level().isClientSide()) {
            grip.release(GripComponent.Release.DROP);
        }

        super.die(damageSource);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        GripComponent grip = grip();
        if (grip != null) {
            // Runs on both sides and before super.remove, so the grip learns of the removal while
            // the body is still in place; shouldDestroy tells it whether the body is gone for
            // good.
            grip.bodyRemoved(reason.shouldDestroy());
        }
        super.remove(reason);
    }

    @org.jetbrains.annotations.Nullable
    public GripComponent grip() {
        return this.componentRegistry == null ? null : this.componentRegistry.get(GripComponent.class);
    }

    private static final int ROAR_PULSE_TICKS = 40;
    /** Game time until which the refusal pulse lasts. */
    private long refusalPulseUntilTick;
    private static final double THROW_PUSH = 0.9;
    private static final double THROW_LIFT = 0.55;
    /** Last rung line said to a courter, its courter, and (below) the game time it was said. */
    @Nullable
    private Component courtLine;
    @Nullable
    private UUID courtLineFor;

    public static boolean anyLoafing() {
        return LOAFERS.get() > 0;
    }

    // ---- body-core -------------------------------------------------------
    public FaunaNeedsSystem getNeedsSystem() {
        return componentRegistry.get(FaunaNeedsSystem.class);
    }

    public FaunaStaminaSystem getStaminaSystem() {
        return this.staminaSystem;
    }

    /** True while the incapacitation component holds this body incapacitated. */
    public boolean isIncapacitated() {
        IncapacitationComponent ic =
                this.componentRegistry.get(IncapacitationComponent.class);
        return ic != null && ic.isIncapacitated();
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        // An incapacitated body is not treated as a target.
        return !BodyStance.incapacitated(this)
                && super.canBeSeenAsEnemy();
    }

    /** True below 40% of maximum health. */
    public boolean isLowHealth() {
        // With a maximum of 50, low health means below 20.
        return getHealth() < (getMaxHealth() * 0.40f);
    }

    /** The tracked mouth point, or null without a multipart component. */
    @org.jetbrains.annotations.Nullable
    public Vec3 trackedMouth() {
        FaunaMultipartComponent multipart = this.componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? null : multipart.trackedPoint("mouth");
    }

    public BoneAccessCache getBoneAccessCache() {
        return boneAccessCache;
    }

    public VoiceGate voiceGate() {
        return this.voiceGate;
    }

    /** The variant this body wears, or null. The server keeps the id itself;
     *  clients parse the synced one. */
    @org.jetbrains.annotations.Nullable
    public ResourceLocation variantId() {
        // An empty synced string means no variant. tryParse returns null for malformed text, so
        // clients may also see null.
        if (!level().isClientSide()) {
            return this.variantId;
        }
        String synced = this.entityData.get(DATA_VARIANT_ID);
        return synced.isEmpty() ? null : ResourceLocation.tryParse(synced);
    }

    /** The gameplay tuning for this body: the variant's profile when a known
     *  variant is worn, else the species profile (which may be null). */
    @org.jetbrains.annotations.Nullable
    public SpeciesGameplayProfile gameplay() {
        ResourceLocation id = variantId();
        CreatureVariant variant = id == null ? null
                : CreatureVariants.get(id);
        // An unknown id behaves like no variant and falls back to the species profile.
        return variant != null
                ? VariantGameplay.of(variant, speciesId())
                : SpeciesGameplayRegistry.getProfile(speciesId());
    }

    /** This body's scale as its gameplay profile gives it — 1.0 without one. */
    public float bodyScale() {
        SpeciesGameplayProfile gameplay = gameplay();
        return gameplay == null ? 1.0F : gameplay.scale();
    }

    public String variantSkin() {
        return this.entityData.get(DATA_VARIANT_SKIN);
    }

    /**
     * The variant id is stored twice: in the field for the server and as a synced string for
     * clients. Both are set before refreshDimensions and recalculateStats because size and stats
     * resolve through the variant.
     */
    public void applyVariant(CreatureVariant variant) {
        this.variantId = variant.id();
        this.entityData.set(DATA_VARIANT_ID, variant.id().toString());
        // An empty name leaves any existing custom name alone. A non-empty one is used as a
        // translation key that falls back to the raw text.
        if (!variant.name().isEmpty()) {
            setCustomName(Component.translatableWithFallback(
                    variant.name(), variant.name()));
        }
        this.entityData.set(DATA_VARIANT_SKIN, variant.skin());
        if (!variant.genetics().isNone()) {
            presetSpawnGenetics(variant.genetics());
        }
        // A fresh FaunaMind is built only when the variant carries a profile; otherwise the
        // current one is kept.
        if (variant.profile() != null) {
            this.faunaMind = new FaunaMind(this);
        }
        this.refreshDimensions();
        this.recalculateStats();
    }

    public Genotype getGenotype() {
        return this.componentRegistry.get(GenotypeComponent.class).getGenotype();
    }

    public boolean hasGenotype() {
        return this.componentRegistry.get(GenotypeComponent.class).hasGenotype();
    }

    public PaletteDraws getPaletteDraws() {
        return this.componentRegistry.get(GenotypeComponent.class).getPaletteDraws();
    }

    public void setGenotypeAndDraws(Genotype genotype,
                                    PaletteDraws paletteDraws) {
        this.componentRegistry.get(GenotypeComponent.class).setGenotypeAndDraws(genotype, paletteDraws);
        // The art version comes from the species genetics config and is synced alongside each new
        // genotype.
        this.entityData.set(DATA_ART_VERSION, SpeciesGeneticsConfigRegistry.getConfig(speciesId()).getArtVersion());
    }

    /**
     * Always passes true as the second argument.
     */
    public void setTame(boolean tamed) {
        this.setTame(tamed, true);
    }

    // ---- Sleep Disturbance ----

    public int getSleepDisturbTicks() {
        return this.entityData.get(DATA_SLEEP_DISTURB_TICKS);
    }

    // ---- transport mode ----

    public TransportMode getTransportMode() {
        return TransportMode.fromOrdinal(this.entityData.get(DATA_TRANSPORT_MODE));
    }

    /**
     * Sets the transport mode. Airborne falls back to grounded when the body
     * can't fly, and a mode the profile lacks falls back to the resting mode.
     * Nothing changes when the mode is already set and navigation exists.
     */
    public void setTransportMode(TransportMode mode) {
        // The fallbacks apply in order. An airborne request from a body that cannot fly becomes
        // GROUNDED, and that is then replaced by the resting mode if the profile lacks it.
        if (mode == TransportMode.AIRBORNE && !canFly()) {
            mode = TransportMode.GROUNDED;
        }
        if (!profile.hasMode(LocomotionMode.fromTransportMode(mode))) {
            mode = restingMode().toTransportMode();
        }

        TransportMode oldMode = TransportMode.fromOrdinal(this.entityData.get(DATA_TRANSPORT_MODE));
        // The early return needs navigation to exist, so a call made before navigation is set
        // always writes the mode.
        if (oldMode == mode && this.navigation != null) {
            return;
        }

        this.entityData.set(DATA_TRANSPORT_MODE, mode.ordinal());
        this.stateContext.setTransportMode(mode);
        if (!this.level().isClientSide()) {
            // Gravity is switched only on the server. Clients get the position from the server
            // instead of simulating it.
            this.setNoGravity(mode == TransportMode.AIRBORNE);
        }
        this.hasImpulse = false;
        // The cooldown is set on every real mode change.
        this.stateTransitionCooldown = 10;
    }

    /**
     * True when the water is deep enough to swim in: the submerged share
     * reaches the physics sheet's enter share times the weight class's float
     * line. Without a loaded sheet, plain {@code isInWater}.
     */
    public boolean deepEnoughToSwim() {
        if (!PhysicsSheet.loaded()) {
            return isInWater();
        }
        PhysicsSheet sheet = PhysicsSheet.of(this);
        float floatLine = sheet.weight(getWeightClass()).floatLine();
        // With enterShare 0.6 and floatLine 0.5, swimming starts at a submerged share of 0.3 or
        // more.
        return WaterDepth.share(this)
                >= sheet.water().enterShare() * floatLine;
    }

    /**
     * Whether a flier is skimming the surface: moving at the sheet's
     * {@code skimSpeed} share of its flying speed or better (half when the
     * sheet isn't loaded).
     */
    public boolean skimsWater() {
        if (!isFlying()) {
            return false;
        }
        float share = PhysicsSheet.loaded()
                ? PhysicsSheet.of(this).water().skimSpeed() : 0.5F;
        Vec3 v = getDeltaMovement();
        // With share 0.5 and a flying speed of 0.4, skimming needs a speed of at least 0.2 per
        // tick.
        return v.length() >= share * getAttributeValue(Attributes.FLYING_SPEED);
    }

    /**
     * True when a flying body that can swim and isn't skimming is in water
     * with a water column deep enough for its height to settle on.
     */
    public boolean settlesOnWater() {
        if (!isFlying() || !isInWater() || !profile.hasMode(LocomotionMode.SWIM) || skimsWater()) {
            return false;
        }
        // Height is floored at 0.1 so a degenerate box still needs some water. A 1.8-high body
        // probes ceil(1.8)+1 = 3 blocks below.
        double height = Math.max(0.1, getBbHeight());
        double column = WaterDepth.depth(this)
                + WaterDepth.below(this, (int) Math.ceil(height) + 1);
        if (!PhysicsSheet.loaded()) {
            // Without a sheet, the water column must reach half the height: 0.9 for a 1.8-high
            // body.
            return column >= height * 0.5;
        }
        PhysicsSheet sheet = PhysicsSheet.of(this);
        return column >= sheet.water().enterShare()
                * sheet.weight(getWeightClass()).floatLine() * height;
    }

    /**
     * True when a walking body on the ground has its submerged share below
     * the sheet's exit share times its float line; without a loaded sheet,
     * when it is out of water.
     */
    public boolean shallowEnoughToWalk() {
        if (profile.hasMode(LocomotionMode.WALK) && onGround()) {
            if (!PhysicsSheet.loaded()) {
                return !isInWater();
            }
            PhysicsSheet sheet = PhysicsSheet.of(this);
            float floatLine = sheet.weight(getWeightClass()).floatLine();
            // Uses exitShare rather than enterShare, so leaving water can use a different line
            // than entering it.
            return WaterDepth.share(this) < sheet.water().exitShare() * floatLine;
        }
        return false;
    }

    /**
     * This body's underwater breath budget, in ticks: its gameplay profile's
     * value when set, else the physics sheet's, else the vanilla default.
     */
    @Override
    public int getMaxAirSupply() {
        // The profile can still be null here, so the vanilla value covers that window.
        if (profile == null) {
            return super.getMaxAirSupply();
        }
        SpeciesGameplayProfile own = gameplay();
        // Only a positive breathTicks overrides. Zero or less falls through to the sheet or to
        // vanilla.
        if (own != null && own.breathTicks() > 0) {
            return own.breathTicks();
        }
        if (PhysicsSheet.loaded()) {
            return PhysicsSheet.of(this).water().breathTicks();
        }
        return super.getMaxAirSupply();
    }

    public LocomotionMode restingMode() {
        if (profile.hasMode(LocomotionMode.WALK)) {
            return LocomotionMode.WALK;
        }
        if (profile.hasMode(LocomotionMode.SWIM)) {
            return LocomotionMode.SWIM;
        }
        // FLY is the last fallback and is returned even when the profile lacks it.
        return LocomotionMode.FLY;
    }

    public int getLayerTransportModeOrdinal() {
        return this.entityData.get(DATA_TRANSPORT_MODE);
    }

    /**
     * A raw write that skips the fallbacks, the stateContext update and the gravity switch done by
     * setTransportMode. Only the client sync branch mirrors it into stateContext.
     */
    public void setLayerTransportModeOrdinal(int ordinal) {
        this.entityData.set(DATA_TRANSPORT_MODE, ordinal);
    }

    public int getLayerAttackOrdinal() {
        return this.entityData.get(DATA_ATTACK_MOTION);
    }

    public int getSyncedTemperamentPacked() {
        return this.entityData.get(DATA_TEMPERAMENT);
    }

    public void setSyncedTemperamentPacked(int packed) {
        this.entityData.set(DATA_TEMPERAMENT, packed);
    }

    public int getSyncedAnimSignalsPacked() {
        return this.entityData.get(DATA_ANIM_SIGNALS);
    }

    public void setSyncedAnimSignalsPacked(int packed) {
        this.entityData.set(DATA_ANIM_SIGNALS, packed);
    }

    public int getSyncedSocialSignalsPacked() {
        return this.entityData.get(DATA_SOCIAL_SIGNALS);
    }

    public void setSyncedSocialSignalsPacked(int packed) {
        this.entityData.set(DATA_SOCIAL_SIGNALS, packed);
    }

    public void setLayerAttackOrdinal(int ordinal) {
        this.entityData.set(DATA_ATTACK_MOTION, ordinal);
    }

    public void setSleepDisturbTicks(int ticks) {
        this.entityData.set(DATA_SLEEP_DISTURB_TICKS, ticks);
    }

    public int getAbilityCooldownTicks() {
        return this.entityData.get(DATA_ABILITY_COOLDOWN_TICKS);
    }

    public void setAbilityCooldownTicks(int ticks) {
        this.entityData.set(DATA_ABILITY_COOLDOWN_TICKS, ticks);
    }

    // ---- Ability system (delegated to CombatComponent) ----

    public FaunaAbility getSecondaryAbility() {
        return this.componentRegistry.get(CombatComponent.class).getSecondaryAbility();
    }

    public void setSecondaryAbility(FaunaAbility ability) {
        this.componentRegistry.get(CombatComponent.class).setSecondaryAbility(ability);
    }
    // ---- Transport mode helpers ----

    public boolean isFlying() {
        // Reads the synced value, so it gives the same answer on both sides.
        return getTransportMode() == TransportMode.AIRBORNE;
    }

    public boolean isAquatic() {
        return getTransportMode() == TransportMode.AQUATIC;
    }

    public boolean isClimbing() {
        return getTransportMode() == TransportMode.CLIMBING;
    }

    // ---- Passenger positioning ----------------------------------------

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Entities that are not this body's passengers keep the usual placement.
        if (!hasPassenger(passenger)) {
            super.positionRider(passenger, callback);
            return;
        }
        if (isClimbing()) {
            // While climbing, the rider is centred on the body's box.
            Vec3 centre = getBoundingBox().getCenter();
            // The passenger's height is halved so its middle sits on the box centre. For a
            // 1.8-high rider, its feet go 0.9 below the centre.
            callback.accept(passenger, centre.x,
                    centre.y - passenger.getBbHeight() * 0.5, centre.z);
            return;
        }
        Vec3 seat = Entities.seat(this, passenger);
        callback.accept(passenger, seat.x, seat.y, seat.z);
    }

    // === 3D-medium helpers — flying or swimming ============================

    /** Currently in a 3D medium — flying or swimming. */
    public boolean inThreeDMedium() {
        return isFlying() || isAquatic();
    }

    /** May enter a 3D medium — supports flying, or has a swim mode at all. Use for permission gating, as opposed
     * to {@link #inThreeDMedium()} for current state. */
    public boolean supportsThreeDMedium() {
        // Swimming counts when the profile lists SWIM at all, whatever the current mode. Use this
        // for permission; use inThreeDMedium for the present state.
        return supportsFlying() || profile.hasMode(LocomotionMode.SWIM);
    }

    // Ability State Tracking

    // ── Mount control ────────────────────────────────────────────────────────

    // ── Flight animation ───────────────────────────────────────────────────────

    /** Flight numbers for this animal, from its PhysicsSheet. */
    public PhysicsSheet.Flight flightNumbers() {
        PhysicsSheet sheet = PhysicsSheet.of(this);
        PhysicsSheet.Flight flight = sheet.flightIn(isAquatic());
        // A split-finned body out of water uses the finned flight numbers (FinComponent).
        return !isAquatic() && FinComponent.split(this) ? sheet.finned(flight) : flight;
    }

    /** The effective dive cap: the stat sheet's own cap when set and not aquatic, else the
     *  flight numbers' dive overdrive cap. */
    public float diveCap() {
        float cap = getStatSheet().diveCap();
        // A stat-sheet cap of 0 or below counts as unset. An aquatic body always uses the flight
        // numbers' dive overdrive cap.
        return (cap > 0f && !isAquatic()) ? cap : flightNumbers().diveOverdriveCap();
    }

    public PhysicsSheet.Attitude attitudeNumbers() {
        return PhysicsSheet.of(this).attitudeIn(isAquatic());
    }

    public PhysicsSheet.Throttle throttleNumbers() {
        return PhysicsSheet.of(this).throttleIn(isAquatic());
    }

    public boolean isBoosting() { return entityData.get(DATA_IS_BOOSTING); }
    public void setBoosting(boolean boosting) { entityData.set(DATA_IS_BOOSTING, boosting); }

    public boolean isBraking() { return entityData.get(DATA_IS_BRAKING); }
    public void    setBraking(boolean v) { entityData.set(DATA_IS_BRAKING, v); }
    public boolean isFreeLooking() { return entityData.get(DATA_IS_FREE_LOOKING); }
    public void    setFreeLooking(boolean v) { entityData.set(DATA_IS_FREE_LOOKING, v); }
    public int getFlightModeTransitionTimer() { return flightModeTransitionTimer; }

    public float getThrottleLevel() { return entityData.get(DATA_THROTTLE_LEVEL); }
    public void  setThrottleLevel(float v) {
        // The clamp runs before the stepping, which keeps the stored value inside the [0, 2] range
        // documented on DATA_THROTTLE_LEVEL. For example, 2.7 is stored from 2.0 and -0.3 from 0.
        entityData.set(DATA_THROTTLE_LEVEL, Quantum.step(Mth.clamp(v, 0f, 2f), 0.005f));
    }

    public boolean isAccelerating() { return entityData.get(DATA_IS_ACCELERATING); }
    public void    setAccelerating(boolean v) { entityData.set(DATA_IS_ACCELERATING, v); }
    public boolean isDecelerating() { return entityData.get(DATA_IS_DECELERATING); }
    public void    setDecelerating(boolean v) { entityData.set(DATA_IS_DECELERATING, v); }

    public float getYawSpeed() { return entityData.get(DATA_YAW_SPEED); }
    public void  setYawSpeed(float v) { entityData.set(DATA_YAW_SPEED, Quantum.step(v, 0.1f)); }

    public float getRollInput() { return entityData.get(DATA_ROLL_INPUT); }
    public void  setRollInput(float v) { entityData.set(DATA_ROLL_INPUT, Quantum.step(v, 0.005f)); }

    /** Synced pitch in degrees for animations. */
    public float getSyncedPitch() { return entityData.get(DATA_SYNCED_PITCH); }
    /** Synced roll in degrees for animations. */
    public float getSyncedRoll()  { return entityData.get(DATA_SYNCED_ROLL); }

    /** Sets the synced signed roll gain for the dodge flourish. */
    public void setDodgeRoll(float signedGain) { entityData.set(DATA_DODGE_ROLL, signedGain); }

    /** The RollComponent's accumulated roll, or 0 without one. */
    public float getAccumulatedRoll() {
        RollComponent roll = componentRegistry.get(RollComponent.class);
        // With no RollComponent this returns 0.
        return roll != null ? roll.getAccumulatedRoll() : 0.0f;
    }

    /** True while the RollComponent reports active rolling. */
    public boolean isActivelyRolling() {
        RollComponent roll = componentRegistry.get(RollComponent.class);
        // With no RollComponent this returns false.
        return roll != null && roll.isActivelyRolling();
    }

    /** Enter takeoff: checks the flight unlock and stamina, requests a TAKEOFF transition
     *  and sets the starting throttle. */
    public void executeTakeoff(float power) {
        if (!canFly()) return;

        // Riders without the flight unlock are told so and refused.
        LivingEntity flightRider = this.getControllingPassenger();
        // The unlock check comes before the stamina gate, so a refused rider costs the body no
        // stamina. The stamina gate only runs on the server.
        if (!isFlightUnlockedFor(flightRider)) {
            if (flightRider instanceof Player player) {
                Notices.tell(player,
                        Component.translatable("liberanimalium.flight.not_bonded", this.getDisplayName()));
            }
            return;
        }

        // Gate on stamina
        if (!level().isClientSide &&
                !getStaminaSystem().tryConsume(FaunaStaminaSystem.COST_TAKEOFF)) return;

        // If the orchestrator refuses the transition, the throttle and nose pitch are left
        // untouched.
        if (!getLocomotionOrchestrator().requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.TAKEOFF)) return;

        // A takeoff always starts with at least 0.2 throttle. A power of 0 gives 0.2, a power of
        // 1.5 stays 1.5, and anything above 2 is clamped by setThrottleLevel.
        float initialThrottle = Math.max(0.2f, power);
        setThrottleLevel(initialThrottle);

        // Kick the nose up into a climb angle instantly.
        this.setXRot(-45.0f);
    }

    // Animation events
    @Override public boolean isSprinting() { return entityData.get(DATA_IS_SPRINTING); }
    public void setSprinting(boolean sprinting) { entityData.set(DATA_IS_SPRINTING, sprinting); }

    public boolean isRoaring() { return entityData.get(DATA_IS_ROARING); }
    public void setRoaring(boolean roaring) { entityData.set(DATA_IS_ROARING, roaring); }

    // ── Eating (Gullet) ──────────────────────────────────────────────────────

    public void startEating(ItemEntity foodItem) {}
    public void startEatingCarried() {}
    public boolean isEating() { return false; }
    /**
     * The base class never eats, so chewing stays false unless isEating is overridden.
     */
    @Override public boolean chewing() { return isEating(); };

    // ── Refusal pulse ("NO" pose) ────────────────────────────────────────────

    public void pulseRefusal() {
        // The pulse lasts 20 game ticks, one second at the standard tick rate. Before the first
        // pulse the deadline is 0, so isRefusalPulse is false.
        this.refusalPulseUntilTick = level().getGameTime() + 20L;
    }

    public boolean isRefusalPulse() {
        return level().getGameTime() < refusalPulseUntilTick;
    }

    // ── Sit (hold/release) ───────────────────────────────────────────────────

    public boolean isOrderedToSit() {
        // Without a mind the sit order alone holds; with one, the mind must also hold the command.
        if (!componentRegistry.get(CommandComponent.class).isOrderedToSit()) return false;
        // A null mind means the sit order decides alone.
        return faunaMind == null || faunaMind.commandHolds();
    }

    // ── Carrying (Arms :: carryable) ─────────────────────────────────────────

    /** Also drops whatever the carry component holds. */
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // The carried item drops after the regular equipment.
        componentRegistry.get(CarryComponent.class).dropHere();
    }

    // ── Gated endowment ──────────────────────────────────────────────────────

    /** Endowments the profile denies are empty: not tameable / unarmed / not eating. */
    @Override
    public <T> Optional<T> endowed(Class<T> endowment) {
        if (endowment == Halter.class && !profile.tameable) return Optional.empty();
        if (endowment == Arms.class && !profile.armed) return Optional.empty();
        if (endowment == Gullet.class && !profile.eats) return Optional.empty();
        // Ridden, the rider-steered arms are handed out instead.
        if (endowment == Arms.class && steeredByRider()) return Optional.of(endowment.cast(riddenArms));
        return AnimalHandle.super.endowed(endowment);
    }

    // ── Baby stage ───────────────────────────────────────────────────────────

    /**
     * If this entity is a baby or not. Override this if you fauna can grow.
     */
    public boolean isBaby()
    {
        return false;
    }

    /**
     * Sets if this entity is a baby or not. Override this if you fauna can grow.
     *
     * @param baby whether the entity should be a baby or not.
     */
    public void setBaby(boolean baby) {}

    /** The growth stage: the synced stage a {@link net.lannefen.liberanimalium.chassis.component.GrowthComponent} keeps, adult (2) by default. */
    public int getGrowthStage() {
        return entityData.get(DATA_GROWTH_STAGE);
    }

    /** Ticks per growth stage — 30 minutes. */
    public int growthTicksPerStage() {
        // 30 minutes at 20 ticks per second: 30 × 60 × 20 = 36,000 ticks.
        return 30 * 60 * 20;
    }

    /**
     * The bounding box a body would have at a growth {@code stage}, scaled from the
     * type's own width and height. Unknown stages use the type's dimensions.
     */
    public net.minecraft.world.entity.EntityDimensions dimensionsAtStage(int stage) {
        float w = getType().getWidth();
        float h = getType().getHeight();
        return switch (stage) {
            // Scales the type's box per stage; a 2 × 3 type is 1.0 × 0.9 at stage 0, 1.4 × 1.5 at
            // stage 1 and 2.5 × 3.75 at stage 3.
            case 0 -> net.minecraft.world.entity.EntityDimensions.scalable(w * 0.5F, h * 0.3F);
            case 1 -> net.minecraft.world.entity.EntityDimensions.scalable(w * 0.7F, h * 0.5F);
            case 2 -> net.minecraft.world.entity.EntityDimensions.scalable(w, h);
            case 3 -> net.minecraft.world.entity.EntityDimensions.scalable(w * 1.25F, h * 1.25F);
            // Any stage outside 0 to 3, including negative ones, gets the type's own dimensions.
            default -> getType().getDimensions().scale(1.0F);
        };
    }

    /** Growth stage that allows mounting. */
    public int mountStage() {
        return 2;
    }

    /** Remaining ticks of the spawn-in scale-up. */
    public int getSpawnScaleTicks() {
        return entityData.get(DATA_SPAWN_SCALE_TICKS);
    }

    /**
     * The rider the body refuses, if any: an estranged body refuses anyone on its back,
     * otherwise anyone but its owner is refused.
     */
    @Override
    public @org.jetbrains.annotations.Nullable UUID unwelcomeRider() {
        Player aboard = ridingPlayer();
        if (aboard == null) return null;
        // The estranged check comes before ownership, so an estranged body refuses even its owner.
        if (isEstranged()) return aboard.getUUID();
        return isOwnedBy(aboard) ? null : aboard.getUUID();
    }

    @Override
    public boolean struggling() {
        return isQteActive();
    }

    /** The rider-throwing struggle: the tame circle QTE with rodeo tuning. */
    protected QteMinigame mountStruggle(float fierceness) {
        return new TameCircleQte(QteTuning.rodeo(fierceness, WorldRules.isQteTapAssistEnabled()));
    }

    /** The rodeo: starts this body's QTE against an unwelcome rider; the outcome reaches the mind as a Buck. */
    private void beginRodeoStruggle() {
        // Struggles are only started on the server.
        if (level().isClientSide()) return;
        FaunaQteComponent host = componentRegistry.get(FaunaQteComponent.class);
        FaunaMind mind = faunaMind();
        UUID rider = unwelcomeRider();
        // Only one struggle runs at a time. Without a QTE host, a mind, or an unwelcome rider,
        // nothing starts.
        if (host == null || mind == null || rider == null || host.isActive()) return;
        // Fierceness is the mean of the two traits. Aggression 0.8 and dominance 0.4 give 0.6.
        float fierceness = 0.5f * (mind.temper().get(Trait.AGGRESSION) + mind.temper().get(Trait.DOMINANCE));
        host.begin(mountStruggle(fierceness), (outcome, score) -> {
            // The bucking pose is cleared on every outcome, win or loss.
            setPose(PoseFlag.BUCKING, false);
            if (outcome == QteOutcome.WON) {
                FaunaInteractionEvents.post(FaunaInteractionEvents.Type.STRUGGLE_WON,
                        level().getPlayerByUUID(rider), this, null);
            }
            // The mind is fetched again when the outcome arrives. With no mind at that point the
            // Buck is not delivered, though STRUGGLE_WON has already been posted.
            FaunaMind live = faunaMind();
            if (live == null) return;
            live.perception().deliver(this, new Buck(rider, outcome == QteOutcome.WON, live.age()));
        });
    }

    /** Physically eject whoever is riding and push them away. */
    @Override
    public void throwRider() {
        // The rider is only thrown on the server.
        if (level().isClientSide()) return;
        Player rider = ridingPlayer();
        if (rider == null) return;
        // The rider is dismounted before the push, so the velocity applies to the freed player.
        rider.stopRiding();
        // Push forward and up, and mark the rider so the new velocity is sent.
        Vec3 away = Vec3.directionFromRotation(0.0f, getYRot()).scale(THROW_PUSH).add(0.0, THROW_LIFT, 0.0);
        rider.push(away.x, away.y, away.z);
        rider.hurtMarked = true;
    }

    /**
     * Adopt a courter as the owner: set the owner, mark tame, and run tame() when the
     * courter is online.
     */
    @Override
    public void adopt(UUID courter) {
        // Adoption is only applied on the server.
        if (level().isClientSide()) return;
        Player person = level().getPlayerByUUID(courter);
        // The owner and tame flag are set even when the courter is offline. tame(person) only runs
        // for an online player.
        setOwnerUUID(courter);
        setTame(true);
        if (person != null) {
            tame(person);
        }
    }

    @Override
    public boolean rideable() {
        return supportsRiding();
    }

    // ── Courtship feedback (GUI) ─────────────────────────────────────────────────────────

    /** Rung words, one phrase each ("tolerates", "accepted", "familiar"). */
    @Override
    public void tellCourter(UUID courter, int rung, int length) {
        Player who = level().getPlayerByUUID(courter);
        // Offline courters and rungs at or past length are ignored. Rung 0 is "tolerates", 1 is
        // "accepted", and every higher rung is "familiar".
        if (who == null || rung >= length) return;
        // Remembered so an ask said in the same tick can join onto this line.
        String line = rung == 0 ? "liberanimalium.courtship.tolerates"
                : rung == 1 ? "liberanimalium.courtship.accepted"
                : "liberanimalium.courtship.familiar";
        Component said = Component.translatable(line, getName());
        sayToCourter(who, rung == 0 ? "tolerates" : rung == 1 ? "accepted" : "familiar", null, said);
        courtLine = said;
        courtLineFor = courter;
        // tellAsk compares this tick with the current game time to decide whether to join onto the
        // line.
        courtLineTick = level().getGameTime();
    }

    /** Bucks landed out of the target, for the courter. */
    @Override
    public void tellBucks(UUID courter, int landed, int target) {
        Player who = level().getPlayerByUUID(courter);
        if (who == null) return;
        sayToCourter(who, "bucks", null,
                Component.translatable("liberanimalium.courtship.bucks", landed, target));
    }

    /** The one door every courtship line leaves through: chat by default. {@code check} is null
     * except for {@code ask}, {@code line} the pre-built default rendering, {@code kind}
     * one of tolerates|accepted|familiar|bucks|ask|sniff|trapped|sated|lost. */
    protected void sayToCourter(Player who, String kind, @Nullable Check check, Component line) {
        Notices.tell(who, line);
    }

    /**
     * Long.MIN_VALUE never equals a game time, so no ask joins onto a rung line before the first
     * one is said.
     */
    private long courtLineTick = Long.MIN_VALUE;

    /** Ask line: keyed by the check's namespace and word, with an item or hand suffix. */
    @Override
    public void tellAsk(UUID courter, Check check) {
        Player who = level().getPlayerByUUID(courter);
        if (who == null) return;
        String id = check.id();
        int colon = id.indexOf(':');
        String word = id.substring(colon + 1);
        Ladder.StageDef stage = stagePool().stageOf(check);
        // The namespace comes from the part of the id before the first colon. "mod:pet" gives
        // "mod.courtship.ask.pet", and a colon-less "pet" gives "faunaengine.courtship.ask.pet".
        // ".item" is added when the check's stage names an item, otherwise ".hand" when wantsHand
        // is true, otherwise nothing.
        String key = (colon < 0 ? "faunaengine" : id.substring(0, colon)) + ".courtship.ask." + word
                + (stage != null && stage.item() != null ? ".item" : wantsHand(courter) ? ".hand" : "");
        // A rung line said to this courter in the same tick goes first, with "it" in place of the name.
        boolean joined = courtLine != null && courter.equals(courtLineFor) && courtLineTick == level().getGameTime();
        // If the key has no translation, the bare word is shown.
        Component line = Component.translatableWithFallback(key, word,
                joined ? Component.translatable("liberanimalium.courtship.it") : getName());
        // The stored rung line is copied before appending, so courtLine itself never gains the ask
        // text.
        sayToCourter(who, "ask", check, joined ? courtLine.copy().append(" ").append(line) : line);
    }

    /** Sniff line for a stranger. */
    @Override
    public void tellSniff(UUID stranger) {
        Player who = level().getPlayerByUUID(stranger);
        if (who != null) {
            sayToCourter(who, "sniff", null,
                    Component.translatable("liberanimalium.courtship.sniff", getName()));
        }
    }

    /** Trapped line for a viewer. */
    @Override
    public void tellTrapped(UUID viewer) {
        Player who = level().getPlayerByUUID(viewer);
        if (who != null) {
            sayToCourter(who, "trapped", null,
                    Component.translatable("liberanimalium.courtship.trapped", getName()));
        }
    }

    /** Sated line for the courter. */
    @Override
    public void tellSated(UUID courter) {
        Player who = level().getPlayerByUUID(courter);
        if (who != null) {
            sayToCourter(who, "sated", null,
                    Component.translatable("liberanimalium.courtship.sated", getName()));
        }
    }

    /** Posts ASK_ANSWERED for the courter when online. */
    @Override
    public void tellAskAnswered(UUID courter) {
        Player who = level().getPlayerByUUID(courter);
        if (who != null) {
            FaunaInteractionEvents.post(FaunaInteractionEvents.Type.ASK_ANSWERED, who, this, null);
        }
    }

    /** Reset line: the courtship was lost. */
    @Override
    public void tellCourterReset(UUID courter) {
        Player who = level().getPlayerByUUID(courter);
        if (who != null) {
            sayToCourter(who, "lost", null,
                    Component.translatable("liberanimalium.courtship.lost", getName()));
        }
    }

    // ── Touch hold ───────────────────────────────────────────────────────────

    @Override
    public int touchHold(UUID courter) {
        return 0;
    }

    public boolean wantsToPickUp(ItemStack stack) {
        return isFood(stack);
    }

    protected EntityDimensions getDefaultDimensions(Pose pPose) {
        // The pose is ignored. The entity type's width and height are scaled uniformly by
        // bodyScale, so a scale of 2 doubles both.
        return EntityDimensions.scalable(getType().getWidth(), getType().getHeight()).scale(bodyScale());
    }

    // Secondary ability animation
    public boolean hasActiveAbilityAnimation()
    {
        // With no secondary ability, there is no animation and no window.
        if (getSecondaryAbility() == null) return false;

        String animation = getSecondaryAbility().getActivationAnimation();
        int animLength = getSecondaryAbility().getAnimationLengthTicks();
        int cooldown = getSecondaryAbility().getCooldownTicks();
        int remaining = entityData.get(DATA_SECONDARY_COOLDOWN);

        // This is true while the synced cooldown is above cooldown minus animLength, and only when
        // an animation name is set. With cooldown 100 and animLength 20, it is true for remaining
        // values 81 to 100.
        return !animation.isEmpty() && remaining > (cooldown - animLength);
    }

    public String getActiveAbilityAnimation()
    {
        if (getSecondaryAbility() == null) return "";

        return getSecondaryAbility().getActivationAnimation();
    }

    public boolean isSecondaryAbilityWindowOpen()
    {
        if (getSecondaryAbility() == null) return false;

        int animLength = getSecondaryAbility().getAnimationLengthTicks();
        int cooldown = getSecondaryAbility().getCooldownTicks();
        int remaining = entityData.get(DATA_SECONDARY_COOLDOWN);

        // This uses the same window as hasActiveAbilityAnimation but ignores whether an animation
        // name exists.
        return remaining > (cooldown - animLength);
    }

    protected void playStepSound(BlockPos pPos, BlockState pBlock) {
        if (!isFlying()) {
            // Normal Walking
            if (!isSprinting()) {
                if (!isVehicle()) {
                    playSound(SoundEvents.PIG_STEP, 0.2F, 0.5F);
                } else {
                    // When ridden, a step only sounds if it lands on a tick divisible by 3.
                    if (tickCount % 3 == 0)
                        playSound(SoundEvents.PIG_STEP, 0.2F, 0.5F);
                }
            }
            // Sprinting
            else {
                // Sprinting thins steps the same way whether ridden or not. Flying bodies make no
                // step sound.
                if (tickCount % 3 == 0)
                    playSound(SoundEvents.PIG_STEP, 0.2F, 0.5F);
            }
        }
    }

    protected void spawnSprintParticle() {}

    // ── Sound ────────────────────────────────────────────────────────────────────
    @Override
    public int getAmbientSoundInterval() {
        // This is in ticks, so 200 is ten seconds at 20 ticks per second.
        return 200;
    }

    @Override
    public void playAmbientSound()
    {
        FaunaSoundHelper.playIdleSound(this);
    }

    @Override
    protected void playHurtSound(DamageSource pSource) {
        FaunaSoundHelper.playSound(this, SoundEventKey.HURT);
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return FaunaSoundHelper.getAmbientSound(this);
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource pDamageSource) {
        return FaunaSoundHelper.getHurtSound(this);
    }

    @Override
    protected SoundEvent getDeathSound() {
        // No death sound event is supplied.
        return null;
    }

    // ── Head tracking accessors ──────────────────────────────────────────────────────
    public FaunaHeadTrackingSystem getHeadTrackingSystem() {
        return headTrackingSystem;
    }

    // Position at the previous ride pace reading
    @Nullable
    private Vec3 rideAt;

    public EyeState eyeState() {
        return eyeState;
    }

    public float getNetworkHeadYaw() {
        return entityData.get(DATA_HEAD_YAW);
    }

    public float getNetworkHeadPitch() {
        return entityData.get(DATA_HEAD_PITCH);
    }

    public void setNetworkHeadYaw(float yaw) {
        this.entityData.set(DATA_HEAD_YAW, Quantum.step(yaw, 0.1f));
    }

    public void setNetworkHeadPitch(float pitch) {
        this.entityData.set(DATA_HEAD_PITCH, Quantum.step(pitch, 0.1f));
    }

    /** Whether the synced look rung is anything but NONE. */
    public boolean hasNetworkLookTarget() {
        return getNetworkLookRung() != FaunaHeadTrackingSystem.LookPriority.NONE;
    }

    public FaunaHeadTrackingSystem.LookPriority getNetworkLookRung() {
        FaunaHeadTrackingSystem.LookPriority[] rungs = FaunaHeadTrackingSystem.LookPriority.values();
        int i = entityData.get(DATA_LOOK_RUNG);
        // Any byte outside the enum's ordinals reads as NONE.
        return (i >= 0 && i < rungs.length) ? rungs[i] : FaunaHeadTrackingSystem.LookPriority.NONE;
    }

    public void setNetworkLookRung(FaunaHeadTrackingSystem.LookPriority rung) {
        // The ordinal is narrowed to a signed byte. Ordinals above 127 would wrap negative and
        // read back as NONE.
        this.entityData.set(DATA_LOOK_RUNG, (byte) rung.ordinal());
    }

    public int partReporter() {
        return entityData.get(DATA_PART_REPORTER);
    }

    public void setPartReporter(int playerId) {
        entityData.set(DATA_PART_REPORTER, playerId);
    }

    /** The multipart component's body plan, or EMPTY without one. */
    public BodyPlan bodyPlan() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        // With no multipart component this returns BodyPlan.EMPTY.
        return multipart == null ? BodyPlan.EMPTY : multipart.plan();
    }

    @Override protected void addPassenger(net.minecraft.world.entity.Entity pPassenger) {
        super.addPassenger(pPassenger);
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            // Stops pathing and pins the move target to the current spot, so AI movement does not
            // fight a mounting player.
            this.getNavigation().stop(); this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
            this.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            if (faunaMind != null) faunaMind.route().clear();
            recalculateStats();
            handWalkOver();
        }
        handOverOnSubLevel();
    }
    @Override protected void removePassenger(net.minecraft.world.entity.Entity pPassenger) {
        // Captured before super.removePassenger, because once the rider is gone
        // getControllingPassenger no longer returns them. Only the server does this, and only when
        // ridePlace is null and the owner was steering.
        boolean steered = !this.level().isClientSide() && ridePlace == null && steeredByRider() && pPassenger == getControllingPassenger();
        super.removePassenger(pPassenger);
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            this.setSprinting(false); recalculateStats();
        }
        // A steered dismount hands the smoothed pace to physics, and keepRidePace also hands
        // control back to walking. Any other player dismount only hands walking back.
        if (steered) keepRidePace();
        else if (pPassenger instanceof net.minecraft.world.entity.player.Player) handWalkOver();
        handOverOnSubLevel();
    }
    private void handWalkOver() {
        var walk = componentRegistry.get(net.lannefen.liberanimalium.body.locomotion.WalkEngine.class);
        if (walk != null) walk.takeOver();
    }

    // Smoothed per-tick movement while the rider steers; on dismount it is handed to
    // physics so the animal keeps its pace instead of stopping dead.
    private static final double RIDE_PACE_MOST = 8.0;
    private Vec3 ridePace = Vec3.ZERO;
    private void readRidePace() {
        // The pace is read only on the server, matching the server-only handover in
        // removePassenger.
        if (this.level().isClientSide()) return;
        // Clearing rideAt makes the first reading after steering resumes count as zero movement
        // rather than a jump from an old position.
        if (!steeredByRider()) { rideAt = null; ridePace = Vec3.ZERO; return; }
        Vec3 now = this.position();
        Vec3 moved = rideAt == null ? Vec3.ZERO : now.subtract(rideAt);
        // A jump of more than 8 blocks, compared squared (64), counts as no movement, so one
        // teleport cannot fling the animal on dismount.
        if (moved.lengthSqr() > RIDE_PACE_MOST * RIDE_PACE_MOST) moved = Vec3.ZERO; // too far for one tick of riding, e.g. a teleport
        // Halves the sum of the old pace and this tick's movement. Moving 0.4 per tick from rest
        // gives 0.2, then 0.3, then 0.35, approaching 0.4.
        ridePace = ridePace.add(moved).scale(0.5);
        rideAt = now;
    }
    private void keepRidePace() {
        this.setDeltaMovement(ridePace);
        ridePace = Vec3.ZERO;
        rideAt = null;
        handWalkOver();
    }

    public net.lannefen.liberanimalium.body.state.FaunaStateContext getStateContext() {
        return this.stateContext;
    }

    public float getHorizontalSpeed() {
        return this.entityData.get(DATA_HORIZONTAL_SPEED);
    }

    public void setHorizontalSpeed(float speed) {
        this.entityData.set(DATA_HORIZONTAL_SPEED, speed);
    }
    
    public void setIsDiveBreaking(boolean diveBreaking) {
        this.entityData.set(DATA_IS_DIVE_BREAKING, diveBreaking);
    }
    
    public boolean isDiveBreaking() {
        return this.entityData.get(DATA_IS_DIVE_BREAKING);
    }
    
    @org.jetbrains.annotations.Nullable
    @Override
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        net.minecraft.world.entity.Entity first = this.getFirstPassenger();
        if (first instanceof net.minecraft.world.entity.player.Player player) {
            // Only the owner on a saddled animal steers. Any other first-seat player just rides
            // along.
            return (this.isOwnedBy(player) && isSaddled()) ? player : null;
        }
        return null;
    }

    /** The first passenger if it is a player, whether or not it steers. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.player.Player ridingPlayer() {
        return this.getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p ? p : null;
    }

    public boolean canBeControlledBy() {
        net.minecraft.world.entity.Entity e = this.getControllingPassenger();
        return e instanceof net.minecraft.world.entity.player.Player p && this.isOwnedBy(p);
    }

    public boolean steeredByRider() {
        return this.isVehicle() && this.canBeControlledBy();
    }

    protected boolean canAddPassenger(net.minecraft.world.entity.Entity pPassenger) {
        if (this.getSyncedIsIncapacitated()) return false;
        // At most getMaxPassengerCapacity riders, only players, and none while incapacitated.
        if (this.getPassengers().size() >= this.getMaxPassengerCapacity()) return false;
        return pPassenger instanceof net.minecraft.world.entity.player.Player;
    }

    protected int getMaxPassengerCapacity() { return 2; }


    // Saddleable
    public boolean isSaddleable() { return false; }
    public void equipSaddle(@org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {}

    public void equipSaddle(net.minecraft.world.item.ItemStack stack, @org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {
        equipSaddle(pSource);
    }

    public void onPlayerJump(int pJumpPower) {
        if (pJumpPower < 0) {
            pJumpPower = 0;
        } else {
            playSound(net.minecraft.sounds.SoundEvents.HORSE_JUMP, 0.4F, 1.0F);
            handleStartJump(pJumpPower);
        }
    }

    public boolean canJump() {
        if (!this.isTame() || !this.isSaddled()) return false;
        if (!(this.getControllingPassenger() instanceof net.minecraft.world.entity.player.Player)) return false;
        if (!this.onGround() && !this.isInWater()) return false;
        if (this.isClimbing()) return false;
        if (this.isUnderWater()) return false;
        // Flyers need canFly to jump. Others depend on supportsJumping.
        return this.supportsFlying() ? this.canFly() : this.supportsJumping();
    }

    public void handleStartJump(int pJumpPower) {
        if (pJumpPower < 0) pJumpPower = 0;
        // Jump power is a percentage, so 90 becomes 0.9. Only flyers act on it, by taking off.
        float power = pJumpPower / 100.0F;
        if (this.supportsFlying()) this.executeTakeoff(power);
    }

    public void handleStopJump() {}
    public int getJumpCooldown() { return 0; }

    @Override public boolean isMultipartEntity() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        return mp != null && mp.getParts().length > 0;
    }

    @Override public PartBody<?>[] getParts() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        // Without a multipart component there are no parts, and isMultipartEntity is then false.
        return mp != null ? mp.getParts() : new PartBody<?>[0];
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The final field is still null if this runs before the constructor assigns it.
        if (componentRegistry != null) {
            var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
            if (mp != null) {
                var parts = mp.getParts();
                for(int i=0; i<parts.length; i++) {
                    // Part ids follow the body's id, so id 100 with three parts gives 101, 102 and
                    // 103.
                    parts[i].setId(id + i + 1);
                }
            }
        }
    }


    // ======== AnimalHandle ========
    @Override public long gameTime() { return this.level().getGameTime(); }
    @Override public boolean peacefulWorld() { return this.level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL; }
    public boolean isClientSide() { return this.level().isClientSide(); }
    @org.jetbrains.annotations.Nullable public net.minecraft.world.entity.Entity entityById(java.util.UUID id) {
        // Lookup by UUID works only on a server level. On the client it always yields null.
        return this.level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(id) : null;
    }
    /** Identifier of this animal's species. */
    public abstract String speciesId();

    // ======== Composition hooks each species fills in ========
    /** Attaches this species' components to the registry. */
    protected void registerHostComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry registry) {}

    /** The species' weight/size class. */
    public abstract net.lannefen.liberanimalium.body.data.FaunaWeightClass getWeightClass();

    /** Default craving for a food item; species may override. */
    protected float tierCraving(net.minecraft.world.item.ItemStack stack) { return 0.12F; }
}

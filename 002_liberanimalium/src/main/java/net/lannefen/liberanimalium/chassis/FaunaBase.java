package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import mod.azure.azurelib.common.util.MoveAnalysis;
import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.rig.EntityFooting;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.body.WorldSense;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignalSync;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.gameplay.TamingPredicate;
import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.lannefen.liberanimalium.body.grip.Grip;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.DiveModule;
import net.lannefen.liberanimalium.body.locomotion.FlightEngine;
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
import net.lannefen.liberanimalium.body.nav.noise.FaunaNoiseListener;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FaunaStateEvaluator;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.body.stats.TamingStage;
import net.lannefen.liberanimalium.chassis.ability.FaunaAbility;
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
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.interaction.IFaunaInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.LootInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.PerchInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.interaction.RidingInteractionHandler;
import net.lannefen.liberanimalium.chassis.component.melee.CombatReach;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.compat.SyncedDataSink;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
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
import net.lannefen.liberanimalium.fauna.api.TamingMatrix;
import net.lannefen.liberanimalium.fauna.api.Valence;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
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
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.render.vfx.ColdBreath;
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
import net.lannefen.liberanimalium.spawn.DespawnRule;
import net.lannefen.liberanimalium.spawn.SpawnSettings;
import net.lannefen.liberanimalium.util.PerfClock;
import net.lannefen.liberanimalium.util.SaveKeys;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.core.BlockPos;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.DynamicGameEventListener;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Base entity class for all tameable fauna.
 * <p>
 * The base creature — a {@link TamableAnimal} that also exposes the
 * {@link AnimalHandle} surface its mind queries.
 * <p>
 * Base class for fauna entities.
 * <p>
 * Shared base for the rideable animals. Each tick runs the shared steps and effects on both sides,
 * and the client returns early, so stamina, bonding, cooldowns and most synced data are only
 * written on the server.
 * <p>
 * Базовый класс живого существа мода.
 * <p>
 * Bond/taming живут на {@link BondingLedgerComponent}; {@link TamingStage} выводится из него через {@link #stageFor}.
 * <p>
 * Base class for all fauna bodies.
 * <p>
 * Most behaviour is delegated to the components held in {@link #componentRegistry}.
 * </p>
 * <p>
 * Base abstract class for all fauna creatures.
 * 
 * <p>Provides shared functionality for:</p>
 * <ul>
 *   <li>AzureLib animation handling</li>
 *   <li>Genetics system with palette-based coloring</li>
 *   <li>Growth stages</li>
 *   <li>Taming and ownership mechanics</li>
 *   <li>Saddle and riding capabilities</li>
 *   <li>Locomotion modes (walking, flying, swimming, climbing)</li>
 * </ul>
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

    // roost position
	/**
	 * Synced roost anchor, if any.
	 */
    /**
     * The position of the animal's roost, if it has one. Synced.
     */
    public static final EntityDataAccessor<Optional<BlockPos>> DATA_ROOST_POS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    private FaunaStaminaSystem staminaSystem;
    private final FaunaHeadTrackingSystem headTrackingSystem;

    protected final FaunaStateContext stateContext;

    /** The variant this body was given; authoritative on the server. */
    /**
     * Null until applyVariant runs; gameplay() then falls back to the species registry.
     */
    /**
     * The variant this body uses, or null when it's the species default.
     */
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;

    /**
     * Ticks of roar still to run; roaring stops when it reaches zero.
     */
    private int roarTicks;

    /**
     * A lookup returns null for a component the body lacks, so every caller here checks before
     * use.
     */
    /**
     * The component registry for this fauna entity.
     * Contains all behavioral components (roll, combat, genetics, etc.)
     */
    public final FaunaComponentRegistry componentRegistry;
    private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Per-species profile; supplies which locomotion modes the species has at all.
	 */
    /**
     * Read without null checks by setTransportMode, the water tests and restingMode, so it must be
     * set before any of those run; getMaxAirSupply is the only guarded reader.
     */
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
	/**
	 * Rider-steering source: builds ground / swim / flight / climb intents from the controlling rider.
	 * Used by {@link #travelTimed} when the rider steers on this side.
	 */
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
	 * Right-click interaction handlers — см. {@link IFaunaInteractionHandler}. Tried in order until one does not pass.
	 */
    /**
     * The right-click handlers, built by {@link #buildInteractionHandlers()}.
     */
    private final List<IFaunaInteractionHandler> interactionHandlers = new ArrayList<>();

    /**
     * Once a second at 20 ticks per second.
     */
    private static final int ABSENT_CHECK_TICKS = 20;

	/** The animal's mind. */
    /**
     * May be null; every use in this file checks for it first.
     */
    /** The animal's perception and memory, ticked on the server. */
    private FaunaMind faunaMind;

    /** What it senses about the world around it. Created on first use by {@link #worldSense()}. */
    private WorldSense worldSense;

    /**
     * How far an animal reaches to work a door.
     */
    private static final double DOOR_REACH = 2.5;

    /** The sub-level the body last stood on, if any. */
    @Nullable
    private Object subLevelUnder;

    /** The body's position in the coordinates of the sub-level under it. */
    @Nullable
    private Vec3 subLevelPlace;

    /** While a player rides, the body's place in sub-level coordinates,
     *  held on the server. */
    /** While set, a leaving rider's pace is not carried on. */
    @Nullable
    private Vec3 ridePlace;

    /** Where the body stood before the rider's own moves — a teleport puts
     *  it back here while a ride place is held. */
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
        if (!server.isLoaded(at) || !(server.getBlockEntity(at) instanceof net.lannefen.liberanimalium.roost.RoostBlockEntity roost)) {
            return java.util.Optional.empty();
        }
        // Reports the roost's root block and footprint, which may differ from the synced position.
        BlockPos root = roost.root().getBlockPos();
        return java.util.Optional.of(new net.lannefen.liberanimalium.fauna.api.Halter.Roost(root, roost.footprintMin(), roost.footprintMax()));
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
        if (server.getBlockEntity(home) instanceof net.lannefen.liberanimalium.roost.RoostBlockEntity roost) {
            roost.forfeit(beaten, this);
        }
    }

    public @org.jetbrains.annotations.Nullable BlockPos getRoostPosition() {
        // An empty synced value reads as null.
        return entityData.get(DATA_ROOST_POS).orElse(null);
    }

    /* ──────────────────────── Registry ────────────────────────────────── */

    /* ──────────────────────── Mind ────────────────────────────────────── */

    /** Ticks until the creature may call again. */
	/**
	 * While > 0 the animal stands still on the ground unless a rider steers it.
	 */
    /** Ticks left on the hold after a call. */
    private int callHold;

	/** The beast's body yaw; NaN until set. */
    /**
     * NaN marks that no facing is set.
     */
    private float bodyFacing = Float.NaN;

    public void setRoostPosition(@Nullable BlockPos pos) {
        // A null position clears the roost and is stored as an empty Optional.
        this.entityData.set(DATA_ROOST_POS, Optional.ofNullable(pos));
    }

    /* ─── AnimalHandle bridge — pull from species / mind / FaunaBase ─── */

    @Override public Ladder stagePool() { return species().taming().pool(); }

    @Override public TamingMatrix tamingMatrix() { return species().taming().matrix(); }

    @Override public Vec3 sightDirection() {
        var eyes = this.headTrackingSystem;
        // This final field can still read null while the superclass constructor runs, so
        // lookDirection covers that window.
        return eyes == null ? lookDirection() : eyes.headLookDirection();
    }

    @Override public boolean isBlockedAt(Vec3 point) {
        return worldSense().isBlockedAt(point);
    }

    /** The passage through the door at {@code cell}, or null. A shut door
     *  is opened only when the profile's {@link FaunaProfile#opensDoors}
     *  trait allows it, the door is wooden and within reach. */
    @Override public @Nullable Vec3 passDoor(BlockPos cell) {
        BlockState state = level().getBlockState(cell);
        if (!(state.getBlock() instanceof DoorBlock door)) return null;
        if (!door.isOpen(state)) {
            // Shut doors open only on the server and only with the opensDoors trait.
            if (!profile.opensDoors || !(level() instanceof ServerLevel)) return null;
            // only what you can reach, and only doors you can swing
            if (DoorBlock.isWoodenDoor(state)) {
                // The reach is half the width plus 2.5. A width of 1.0 gives 3.0 blocks.
                double reach = getBbWidth() * 0.5 + DOOR_REACH;
                Vec3 doorAt = placeNow(net.minecraft.world.phys.Vec3.atBottomCenterOf(cell));
                // A null place for the door refuses the passage.
                if (doorAt == null || doorAt.distanceToSqr(position()) > reach * reach) return null;
                door.setOpen(this, level(), state, cell, true);
                // BlockState values are immutable, so the state is re-read after opening before
                // the passage is measured.
                state = level().getBlockState(cell);
            } else {
                return null;
            }
        }
        return BodyFit.doorPassage(state, level(), cell);
    }

    /** The vanilla step height, without the sub-level margin. */
    @Override public float stepHeight() {
        return super.maxUpStep();
    }

    /** Tick of the last move made outside a player's own input. */
    private int movedTick = -1;
    private boolean vanillaTravelled;
    private boolean travelTail;

    /** Squared distance within which a rider's reported place is accepted. */
    private static final double RIDE_PLACE_REACH_SQR = 256.0;

    /** Set once a position update has arrived through {@link #lerpTo};
     *  from then on the lerp targets are the sent angles. */
    private boolean facingSent;

    /** Ground projection used by the ground footing; may be absent. */
    /** Carries a point along with the sub-level under the body, or null. */
    private @Nullable UnaryOperator<Vec3> groundRide;

    /** While a ride place is held, a player's moves only shift the body;
     *  every other move goes through the grip component. */
    @Override
    public void move(MoverType type, Vec3 movement) {
        // While a ride place is held, the rider's own moves shift the body with setPos and skip
        // collision. The first such move records heldAt so a later teleport can undo the whole run
        // of moves.
        if (type == MoverType.PLAYER && ridePlace != null) {
            if (heldAt == null) heldAt = position();
            setPos(position().add(movement));
            // Returning here leaves movedTick untouched, so a player move never counts as the
            // tick's move for finishOnSubLevels.
            return;
        }
        // Marks that something other than the rider moved the body this tick; finishOnSubLevels
        // then skips its extra fall.
        movedTick = tickCount;
        GripComponent.moveThrough(this, () -> super.move(type, movement));
    }

    /** While a ride place is held, a teleport puts the body back where the
     *  rider's moves began. */
    @Override
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        // The passed coordinates are ignored and only the rotations are kept. heldAt is cleared so
        // the next rider move records a fresh start.
        if (ridePlace != null) {
            Vec3 back = heldAt != null ? heldAt : position();
            heldAt = null;
            super.absMoveTo(back.x, back.y, back.z, yRot, xRot);
            return;
        }
        super.absMoveTo(x, y, z, yRot, xRot);
    }

    private void vanillaTravel(Vec3 travelVector) {
        vanillaTravelled = true;
        super.travel(travelVector);
    }

    @Override
    public boolean isControlledByLocalInstance() {
        // During the travel tail this reports false, so vanilla travel treats the body as not
        // driven here and does not move it a second time.
        return !travelTail && super.isControlledByLocalInstance();
    }

    private boolean drivesOnSubLevels() {
        return SubLevels.present() && !isPassenger() && isControlledByLocalInstance();
    }

    /** End of a travel tick on sub-levels: fall when nothing moved a grounded
     *  body, run the vanilla travel tail if it was skipped, then re-read the
     *  sub-level underneath and turn with it. */
    private void finishOnSubLevels() {
        boolean grounded = !isFlying() && getTransportMode() == TransportMode.GROUNDED
                && !getLocomotionOrchestrator().isTransitionActive();
        // A grounded body that nothing moved this tick still gets one fall step. Without it the
        // body would hang in place on a sub-level.
        if (grounded && movedTick != tickCount) {
            move(MoverType.SELF, new Vec3(0.0, WalkEngine.fall(0.0), 0.0));
        }
        // The tail runs only when vanillaTravel did not run this tick. The finally block makes
        // sure travelTail never stays set after an exception.
        if (!vanillaTravelled) {
            travelTail = true;
            try {
                super.travel(Vec3.ZERO);
            } finally {
                travelTail = false;
            }
        }
        // This is re-read after all moves, so the stored place matches the final position of the
        // tick.
        subLevelUnder = SubLevels.under(this);
        subLevelPlace = SubLevels.plot(subLevelUnder, position());
        // Only a grounded body turns with the sub-level under it; a flying or transitioning body
        // keeps its heading.
        float turn = grounded ? SubLevels.turn(subLevelUnder) : 0.0F;
        if (turn != 0.0F) turnWithSubLevel(turn);
    }

    @Override
    public @Nullable Vec3 subLevelPlace() {
        return subLevelPlace;
    }

    /** Server side: keep the rider's reported place only while it lies
     *  within reach of the body. */
    public void acceptRidePlace(@Nullable Vec3 place) {
        if (level().isClientSide()) return;
        // The place arrives in sub-level coordinates and is checked in world coordinates. A null
        // place, or one whose sub-level resolves to nothing, is dropped.
        Vec3 world = place == null ? null : SubLevels.world(SubLevels.at(level(), place), place);
        // RIDE_PLACE_REACH_SQR is 256, so the reach is 16 blocks.
        boolean held = world != null && world.distanceToSqr(position()) <= RIDE_PLACE_REACH_SQR;
        ridePlace = held ? place : null;
        if (!held) heldAt = null;
    }

    /** Server side, while a player rides: keep the body at its ride place. */
    private void holdRidePlace() {
        // This runs only on the server and only under a player rider. Sub-level tracking is
        // dropped every tick so it cannot fight the held place.
        if (level().isClientSide() || !(getControllingPassenger() instanceof Player)) return;
        SubLevels.forget(this);
        SubLevels.untrack(this);
        if (ridePlace == null) return;
        Vec3 at = SubLevels.world(SubLevels.at(level(), ridePlace), ridePlace);
        // When the sub-level under the place is gone, the hold ends and the body stays where it
        // is.
        if (at == null) {
            ridePlace = null;
            heldAt = null;
            return;
        }
        setPos(at);
    }

    /** Pass the body between sub-level tracking and a player's ride. */
    private void handOverOnSubLevel() {
        boolean ridden = getControllingPassenger() instanceof Player;
        if (level().isClientSide()) {
            // On the client, a body driven by another instance is pinned at its last sub-level
            // place, and the local record is cleared.
            if (subLevelPlace == null || isControlledByLocalInstance()) return;
            SubLevels.pin(this, subLevelPlace);
            subLevelUnder = null;
            subLevelPlace = null;
        } else if (ridden && ridePlace == null) {
            ridePlace = SubLevels.plot(SubLevels.under(this), position());
            SubLevels.untrack(this);
        } else if (!ridden && ridePlace != null) {
            Object subLevel = SubLevels.at(level(), ridePlace);
            ridePlace = null;
            heldAt = null;
            SubLevels.resume(this, subLevel);
            subLevelUnder = subLevel;
        }
    }

    @Override
    public float lerpTargetYRot() {
        // Once a position update has arrived, the lerp target is the sent yaw rather than
        // vanilla's own target.
        return facingSent ? (float) lerpYRot : super.lerpTargetYRot();
    }

    @Override
    public float lerpTargetXRot() {
        return facingSent ? (float) lerpXRot : super.lerpTargetXRot();
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        super.lerpTo(x, y, z, yRot, xRot, steps);
        facingSent = true;
    }

    /**
     * The old ground point starts at the origin until it is first set.
     */
    private Vec3 groundOld = Vec3.ZERO;

    /** Extra step height while sub-levels are present. */
    private static final float SUB_LEVEL_STEP_MARGIN = 0.125F;

    /** Hop height of a species that can jump. */
    public static final double HOP_RISE = 2.0;

	/** One-shot: the current airborne burst is a hop-launch. Cleared in {@link #travelTimed}. */
    /** Set when a hop or leap starts. */
    private boolean hopLaunch;

	/** Airborne phase of a hop; cleared on landing. */
    /** True while a hop or leap is in the air. */
    private boolean hopAirborne;
	/** Mid-hop lock: motion keeps the launch velocity under gravity. Cleared on landing or in water/lava. */
    /** Whether the current hop is a leap at a target. */
    private boolean leaping;
	/** The current boost was entered from flight; cleared once boosting stops. */
    private boolean boostFromFlight;
	/** HOP_FALL already fired this arc. */
    private boolean hopFalling;

    /** How near the owner, beyond the body's width, a fauna must be to perch. */
    private static final double PERCH_REACH = 3.0;

    /** Share of the owner's height at which a perched fauna sits. */
    private static final double PERCH_HEIGHT_SHARE = 0.75;

    /** Farthest a settle may move the body, horizontally or vertically. */
    private static final double SETTLE_REACH = 1.5;

    /** Lift above the seat so the moved box does not rest inside the block
     *  it is tested against. */
    private static final double SETTLE_CLEARANCE = 0.001;

    private static final int LANDING_RING_SAMPLES = 8;

    /** The latest movement intent handed over by the mind. */
	/** Latest fauna intent; null = none. */
    private @Nullable MoveIntent faunaIntent;

    /** Whether the trigger is held by the mind; only set while no rider steers. */
    private boolean mindTrigger;

    /** Read how the sub-level under the body carries last tick's position. */
    private void readGround() {
        // The old position is carried along by the sub-level, so motion relative to it reads
        // correctly. Flying bodies are not carried.
        Vec3 old = new Vec3(xo, yo, zo);
        groundRide = SubLevels.present() && !isFlying() ? SubLevels.ride(SubLevels.under(this), old) : null;
        groundOld = groundRide == null ? old : groundRide.apply(old);
    }

    public @Nullable UnaryOperator<Vec3> groundRide() { return groundRide; }

    public Vec3 groundOld() { return groundOld; }

    /* Turn with a rotating sub-level; on the client a player rider turns too. */
    private void turnWithSubLevel(float degrees) {
        setYRot(getYRot() - degrees);
        yBodyRot -= degrees;
        yHeadRot -= degrees;
        // NaN means no facing is set, so it stays unset instead of turning into a number.
        if (!Float.isNaN(bodyFacing)) bodyFacing -= degrees;
        // Only on the client is a player rider turned along with the body.
        if (level().isClientSide() && getControllingPassenger() instanceof net.minecraft.world.entity.player.Player rider) {
            rider.setYRot(rider.getYRot() - degrees);
            rider.yBodyRot -= degrees;
            rider.yHeadRot -= degrees;
        }
    }

    /** Sub-levels add a small margin to the step height. */
    @Override public float maxUpStep() {
        float step = super.maxUpStep();
        // stepHeight() returns the value without this margin. With a vanilla step of 0.6, this
        // gives 0.725.
        return SubLevels.present() ? step + SUB_LEVEL_STEP_MARGIN : step;
    }

    /**
     * Sound a call: every mind within its reach hears it. A call made on the
     * ground also starts the species' call hold.
     */
    private void call() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only a call made on the ground starts the hold.
        if (onGround()) callHold = species().calls().hold();
        double reach = net.lannefen.liberanimalium.fauna.sense.SenseTuning.LOUDNESS
                .get(net.lannefen.liberanimalium.fauna.api.SoundKind.CALL).floatValue() * 2.0F;
        Vec3 from = position();
        FaunaWorldEvents.forEachMindWithin(sl, this, reach, mind -> {
            AnimalHandle listener = mind.handle();
            // The kind is judged from the listener's side; a listener that is not a fauna gets
            // null.
            Kind me = listener.entity() instanceof FaunaBase f2 ? f2.kindOf(this) : null;
            HeardSound heard = new HeardSound(net.lannefen.liberanimalium.fauna.api.SoundKind.CALL,
                    from, getUUID(), mind.age(), (float) listener.bodyPosition().distanceTo(from), me);
            if (listener.entity() instanceof FaunaBase f) f.hear(heard);
            else mind.perception().deliver(listener, heard);
        });
    }

    /** Put the fauna down on top of a nearby block. */
    @Override
    public boolean settleOn(BlockPos block) {
        // Settling works only on the server and only from the ground. A block with no collision
        // shape cannot be sat on.
        if (level().isClientSide() || !onGround()) return false;
        VoxelShape shape = level().getBlockState(block).getCollisionShape(level(), block);
        if (shape.isEmpty()) return false;
        // The seat is the block's centre at the top of its collision shape. For a full block at
        // (10, 64, -3), the seat is (10.5, 65, -2.5).
        Vec3 seat = new Vec3(block.getX() + 0.5, block.getY() + shape.max(net.minecraft.core.Direction.Axis.Y), block.getZ() + 0.5);
        Vec3 step = seat.subtract(position());
        // The horizontal and vertical limits are checked separately, each at 1.5 blocks.
        if (step.horizontalDistance() > SETTLE_REACH || Math.abs(step.y) > SETTLE_REACH) return false;
        // The body must fit on the block: the new AABB, nudged clear of the
        // face first as a moving entity's sweep is, may not touch anything.
        if (!level().noCollision(this, getBoundingBox().move(step).move(0.0, SETTLE_CLEARANCE, 0.0))) return false;
        setPos(seat);
        setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /** Perch on the owner, when close, on the ground and free to carry it. */
    @Override public boolean perchOn(java.util.UUID owner) {
        if (level().isClientSide() || !profile.canPerch) return false;
        net.minecraft.world.entity.player.Player player = level().getPlayerByUUID(owner);
        if (player == null || !isOwnedBy(player)) return false;
        // There is one seat: the owner carries nothing, and this body neither rides nor carries
        // anything.
        if (!player.getPassengers().isEmpty() || isPassenger() || isVehicle()) return false; // one seat
        if (!onGround() || isInWater()) return false;
        // The reach grows with the body. A width of 0.6 allows 3.6 blocks.
        if (distanceTo(player) > PERCH_REACH + getBbWidth()) return false;
        if (mustLeavePerch(player)) return false;
        // startRiding comes last so that every refusal above leaves the body where it was. The
        // owner's client is told only after a successful mount.
        if (!startRiding(player, true)) return false;
        tellOwnerItsPassengers(player);
        return true;
    }

    @Override
    public boolean perched() {
        return getVehicle() instanceof net.minecraft.world.entity.player.Player;
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        // Boarding needs Vehicles.mayBoard to agree first; super runs only after it does.
        return Vehicles.mayBoard(this, vehicle, boardingCooldown)
                && super.startRiding(vehicle, force);
    }

    /** Step down from the owner and tell the owner's client. */
    @Override
    public void leavePerch() {
        if (!(getVehicle() instanceof net.minecraft.world.entity.player.Player owner)) return;
        stopRiding();
        // The packet is sent after stopRiding, so it carries the list without this body.
        tellOwnerItsPassengers(owner);
    }

    /** Tell the mind that {@code player} beckoned. */
    public void beckon(net.minecraft.world.entity.player.Player player) {
        FaunaMind mind = faunaMind();
        if (mind != null)
            mind.perception().post(this, new net.lannefen.liberanimalium.fauna.api.Beckoned(player.getUUID()));
    }

    /** Tell the mind that the owner urged it at {@code target}. */
    public void urge(net.minecraft.world.entity.player.Player owner, net.minecraft.world.entity.Entity target, boolean calm) {
        FaunaMind mind = faunaMind();
        if (mind != null && !level().isClientSide())
            mind.perception().deliver(this, new net.lannefen.liberanimalium.fauna.api.Urged(
                    owner.getUUID(), target.getUUID(), kindOfAttacker(target),
                    target.position(), calm, mind.age()));
    }

    /**
     * Whether the owner's state, or a hurt on either of them, ends the perch.
     */
    private boolean mustLeavePerch(net.minecraft.world.entity.player.Player owner) {
        return !owner.isAlive()
                || owner.isSpectator()
                || owner.isPassenger()           // the owner rides something else
                || owner.isInWater()
                || owner.isInPowderSnow
                || owner.isSleeping()
                || owner.getAbilities().flying
                || owner.isFallFlying()
                || owner.isAutoSpinAttack()
                || owner.hurtTime > 0
                || this.hurtTime > 0;
    }

    /* ──────────────────────── Ownership ───────────────────────────────── */

    /**
     * Put down every pet perched on {@code owner}. Returns whether there was any.
     */
    public static boolean setDownPet(net.minecraft.world.entity.player.Player owner) {
        boolean any = false;
        // The list is copied because leavePerch dismounts, which changes the owner's passenger
        // list while the loop runs.
        for (net.minecraft.world.entity.Entity passenger : java.util.List.copyOf(owner.getPassengers()))
            if (passenger instanceof FaunaBase fauna && fauna.perched() && fauna.isOwnedBy(owner)) {
                fauna.leavePerch();
                any = true;
            }
        return any;
    }

    /** Set the fauna free — owner, taming and command gone. */
    public void releaseToWild() {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // A fauna with no owner is left untouched, so this call is a no-op for wild fauna.
        if (was == null) return;
        letGoOfOwner();
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Stance.FREE.defaultModifier());
        setOwnerUUID(null);
        setTame(false);
        // The hook gets the old owner and null.
        onOwnerChanged(was, null);
    }

    /** Hand the fauna over to a new owner. */
    public void transferTo(net.minecraft.world.entity.player.Player newOwner) {
        if (level().isClientSide()) return;
        UUID was = getOwnerUUID();
        // An untamed fauna, or a handover to the current owner, does nothing. The tame flag stays
        // as it is.
        if (was == null || was.equals(newOwner.getUUID())) return;
        letGoOfOwner();
        setOwnerUUID(newOwner.getUUID());
        onOwnerChanged(was, newOwner.getUUID());
    }

    /** Step off the owner, if perched, and drop any passengers. */
    private void letGoOfOwner() {
        leavePerch();
        ejectPassengers();
    }

    /** Hook for subclasses when ownership changes. */
    protected void onOwnerChanged(UUID was, @Nullable UUID now) {}

    /** While perched, sit on the owner's shoulder and leave when the owner's
     *  state demands it; on any other vehicle, leave at will. */
    @Override
    public void rideTick() {
        super.rideTick();
        if (getVehicle() instanceof net.minecraft.world.entity.player.Player owner) {
            seatOnShoulder(owner);
            // Only the server decides to leave; the client just follows the seating.
            if (!level().isClientSide() && mustLeavePerch(owner)) leavePerch();
        } else {
            Vehicles.leaveAtWill(this, faunaIntent);
        }
    }

    /** Place the fauna on one side of the owner's shoulders — the right when
     *  the left shoulder slot is free, otherwise the left — facing as the
     *  owner's body does. */
    private void seatOnShoulder(net.minecraft.world.entity.player.Player owner) {
        // If the owner's left shoulder slot is empty, the body sits at +1 (the right); otherwise
        // it sits at -1.
        double side = owner.getShoulderEntityLeft().isEmpty() ? 1.0 : -1.0;
        // The offset is half the two widths combined. For an owner of width 0.6 and a body of 0.4,
        // that is 0.5.
        double lateral = side * (owner.getBbWidth() + getBbWidth()) * 0.5;
        // The yaw is turned into radians. (cos, sin) of the yaw is perpendicular to the facing
        // (-sin, cos), so the offset is sideways.
        float yaw = owner.yBodyRot * ((float) Math.PI / 180F);
        setPos(owner.getX() + Mth.cos(yaw) * lateral,
                owner.getY() + owner.getBbHeight() * PERCH_HEIGHT_SHARE,
                owner.getZ() + Mth.sin(yaw) * lateral);
        setYRot(owner.yBodyRot);
        yBodyRot = owner.yBodyRot;
    }

    /** Send the owner's passenger list to everyone tracking the owner and to
     *  the owner as well. */
    private static void tellOwnerItsPassengers(net.minecraft.world.entity.player.Player owner) {
        // broadcastAndSend also sends the packet to the owner, whose own client must see the new
        // passenger.
        if (owner instanceof ServerPlayer sp)
            sp.serverLevel().getChunkSource().broadcastAndSend(sp, new ClientboundSetPassengersPacket(owner));
    }

    /** A perched body overlaps its owner by construction and must not read
     *  as stuck in a wall. */
    @Override
    public boolean isInWall() {
        // A perched body overlaps its owner, so it never reads as stuck in a wall.
        return !perched() && super.isInWall();
    }

    /** True while perched. */
    public boolean canRiderInteract() {
        return perched();
    }

    /** True while a hop or leap is in the air. */
    public boolean hopping() { return hopAirborne; }

    /** How high the fauna can hop; zero for species that cannot jump. */
    @Override
    public double hopHeight() { return profile.canJump ? HOP_RISE : 0.0; }

    @Override
    public boolean hop(double rise) {
        // The rise may exceed the hop height by the step margin. At the hop rise of 2.0, anything
        // above 2.125 is refused.
        if (hopHeight() <= 0.0 || !onGround()
                || rise > hopHeight() + SUB_LEVEL_STEP_MARGIN) return false;
        Vec3 velocity = getDeltaMovement();
        // Only the vertical speed is replaced; horizontal motion carries into the hop.
        setDeltaMovement(velocity.x, net.lannefen.liberanimalium.body.locomotion.WalkEngine.hopSpeed(rise), velocity.z);
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = false;
        hopFalling = false;
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
                net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    /** Leap at {@code target} (or at {@code at}) when it lies within leap reach. */
    @Override
    public boolean leap(@Nullable java.util.UUID target, net.minecraft.world.phys.Vec3 at) {
        if (hopHeight() <= 0.0 || !onGround()) return false;
        net.minecraft.world.phys.Vec3 mark = at;
        // The target overrides at only on the server and only while the target is a living, alive
        // entity; otherwise at is used.
        if (target != null && level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(target) instanceof net.minecraft.world.entity.LivingEntity quarry
                && quarry.isAlive()) mark = quarry.position();
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(mark.x - getX(), 0, mark.z - getZ());
        double distance = flat.length();
        /* The span still to cover is measured from the jaws, not from the
         * body's centre. */
        net.minecraft.world.phys.Vec3 jaws = net.lannefen.liberanimalium.chassis.component.melee.CombatReach
                .biteOrigin(this, mark);
        // covered is clipped to distance, so span never goes negative. For a distance of 5 with
        // the jaws 1.2 out, the span is 3.8.
        double covered = Math.min(distance,
                Math.hypot(jaws.x - getX(), jaws.z - getZ()));
        double span = distance - covered;
        if (span > net.lannefen.liberanimalium.body.locomotion.WalkEngine.leapReach(hopHeight())) return false;
        // A leap always uses the full hop height, whatever the span.
        double rise = net.lannefen.liberanimalium.body.locomotion.WalkEngine.hopSpeed(hopHeight());
        // The span is spread evenly over the airborne ticks. A near-zero distance gives no
        // horizontal speed and avoids a division by zero.
        net.minecraft.world.phys.Vec3 along = distance < 1.0E-6 ? net.minecraft.world.phys.Vec3.ZERO
                : flat.scale(span / distance
                / net.lannefen.liberanimalium.body.locomotion.WalkEngine.airTicks(rise));
        setDeltaMovement(along.x, rise, along.z);
        if (flat.lengthSqr() >= 1.0E-6) {
            // atan2 in degrees minus 90 is the yaw for facing along flat. For due south (0, 1),
            // that is 90 - 90 = 0.
            setYRot((float) (net.minecraft.util.Mth.atan2(flat.z, flat.x) * (180.0F / (float) Math.PI)) - 90.0F);
            yBodyRot = getYRot();
        }
        hasImpulse = true;
        hopLaunch = true;
        hopAirborne = true;
        leaping = true;
        hopFalling = false;
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
                net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.HOP_BEGIN));
        return true;
    }

    /* ──────────────────────── Pathfinding / locomotion methods ────────── */

    @Override
    public double groundHeightNear(net.minecraft.world.phys.Vec3 point, double fromY, double maxRise) {
        return worldSense().groundHeightNear(point, fromY, maxRise);
    }

    @Override
    public @Nullable BlockPos findStandableNear(BlockPos approx) {
        // Swimmers without a walk mode look for water instead.
        if (!profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK)
            && profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM)) {
            return worldSense().findSwimmableNear(approx, profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.DIVE));
        }
        return worldSense().findStandableNear(approx);
    }

    @Override
    public BlockPos findSwimmableNear(BlockPos approx) {
        // Returns null when the profile has no swim mode.
        return profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM) ? worldSense().findSwimmableNear(approx, false) : null;
    }

    /* ──────────────────────── Turning and flight ──────────────────────── */

    /** The species' ground turn rate on the ground, the flight engine's
     *  turn limit in air and water. */
    @Override
    public double turnRateDegrees(double speedPerTick) {
        net.lannefen.liberanimalium.fauna.api.MoveMode mode = currentMode();
        // The turn rate is never below one degree per tick, and the speed passed on is never
        // negative.
        return mode == net.lannefen.liberanimalium.fauna.api.MoveMode.AIR
                || mode == net.lannefen.liberanimalium.fauna.api.MoveMode.WATER
                ? Math.max(1.0, net.lannefen.liberanimalium.body.locomotion.FlightEngine.maxTurnSpeed(this, Math.max(0.0, speedPerTick)))
                : Math.max(1.0, getStatSheet().groundTurn());
    }

    /** The stall speed as a share of the top flying speed; 1 when the top
     *  speed is no higher than the stall speed. */
    @Override
    public float stallFraction() {
        double top = getAttributeValue(Attributes.FLYING_SPEED);
        // This constant is 0.15F widened to double. A top speed of 0.3 gives 0.5.
        if (top <= HOVER_SPEED_THRESHOLD) return 1.0F;
        return (float) (HOVER_SPEED_THRESHOLD / top);
    }

    @Override
    public double airGapBelow(net.minecraft.world.phys.Vec3 point) {
        return worldSense().airGapBelow(point);
    }

    @Override
    public boolean overWater(net.minecraft.world.phys.Vec3 point) {
        return worldSense().overWater(point);
    }

    @Override
    public double landHeightUnder(net.minecraft.world.phys.Vec3 point) {
        /* The column's top, skipping leaves. */
        return serverLevel().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(point.x), Mth.floor(point.z));
    }

    /** Pose flags packed as bits, one per {@code PoseFlag} ordinal. */
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /** How many bodies are currently loafing. */
    private static final AtomicInteger LOAFERS = new AtomicInteger();


    @Override
    public double airUnder(Vec3 point, double upTo) {
        Level level = super.level();
        int x = Mth.floor(point.x), z = Mth.floor(point.z);
        int top = Mth.floor(point.y), bottom = Mth.floor(point.y - upTo);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int y = top; y >= bottom; y--) {
            cursor.set(x, y, z);
            if (!level.getBlockState(cursor).getCollisionShape(level, cursor).isEmpty()
                || !level.getFluidState(cursor).isEmpty()) {
                // Any non-empty collision shape counts as reaching the top of its cell, and fluid
                // counts as ground. For example, a point at y 70.4 over a block in cell 68 gives
                // 70.4 - 69 = 1.4. If the point's own cell is solid, the result would be negative,
                // so it is clamped to 0.
                return Math.max(0, Math.min(upTo, point.y - (y + 1)));
            }
        }
        // Nothing solid or fluid down to point.y - upTo, so the full probe depth is reported.
        return upTo;
    }

    /** Searches outward in rings, eight probes per ring, for a standable site the body fits above. */
    @Override
    @Nullable
    public BlockPos landingSiteNear(BlockPos approx, int radius) {
        int stride = MoveTuning.airLatticeStep(getBbWidth());
        // Rings grow by the lattice stride, so a radius smaller than the stride probes only the
        // centre. Probes keep the Y of approx.
        for (int ring = 0; ring <= radius; ring += stride) {
            for (int i = 0; i < LANDING_RING_SAMPLES; i++) {
                double angle = i * (Math.PI / 4);
                // Probes sit 45 degrees apart with rounded offsets. Ring 4 at 45 degrees gives
                // 2.83, which rounds to an offset of (3, 0, 3).
                BlockPos probe = ring == 0 ? approx : approx.offset(
                    (int) Math.round(Math.sin(angle) * ring), 0,
                    (int) Math.round(Math.cos(angle) * ring));
                BlockPos site = findStandableNear(probe);
                if (site != null && canAlightAt(site)) return site;
                // Ring 0 has a single probe, approx itself, so the other seven angles are skipped.
                if (ring == 0) break;
            }
        }
        return null;
    }

    @Override
    public double topSpeed(MoveMode mode) {
        net.lannefen.liberanimalium.body.stats.FaunaStatSheet stats = getStatSheet();
        return switch (mode) {
            case AIR -> stats.airSpeed();
            case WATER -> net.lannefen.liberanimalium.body.locomotion.WaterEngine.topSpeed(this, stats);
            default -> stats.groundSpeed();
        };
    }

    @Override
    public int modeChangeTicks() {
        return net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition.launchWindowTicks(this);
    }

    @Override
    public boolean canTakeOff() {
        if (!isModeAvailable(LocomotionMode.FLY)) return false;
        // Headroom only matters for leaving the ground, so a creature already in AIR may always
        // take off.
        if (currentMode() == MoveMode.AIR) return true;     // already airborne
        return net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition
            .hasHeadroomAbove(this, net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition.headroom(this));
    }

    /** Whether the column above the site is clear enough for the body to settle in. */
    private boolean canAlightAt(BlockPos site) {
        // The checked band runs from the site up through sky clearance plus the rounded-up body
        // height. For example, site y 64, clearance 2 and height 2.3 (ceil 3) give a top of 64 + 2
        // + 3 - 1 = 68.
        int top = site.getY() + MoveTuning.skyClearance(getBbWidth())
            + Mth.ceil(getBbHeight()) - 1;
        return BodyFit.columnClear(level(), new BlockPos.MutableBlockPos(), BodyFit.radiusCells(getBbWidth()),
            site.getX(), site.getY(), top, site.getZ());
    }

    @Override
    public boolean takingOff() {
        LocomotionOrchestrator orchestrator = getLocomotionOrchestrator();
        return orchestrator != null && orchestrator.isTakeoffActive();
    }


    @Override
    public boolean incapacitated() { return isIncapacitated(); }

    @Override
    public void requestMoveMode(MoveMode mode) {
        LocomotionOrchestrator orchestrator = getLocomotionOrchestrator();
        // While a rider steers, the mind's mode requests are ignored.
        if (orchestrator == null || steeredByRider()) return;
        switch (mode) {
            case AIR -> {
                if (currentMode() == MoveMode.AIR) return;
                if (!isModeAvailable(LocomotionMode.FLY)) return;
                orchestrator.requestTransition(LocomotionTransition.TAKEOFF, ModeChangeCause.AI_TAKEOFF);
            }
            case GROUND -> {
                // Airborne and not yet touching down, the creature goes through the LAND
                // transition rather than switching straight to WALK. Once on the ground in AIR it
                // falls through to the WALK request.
                if (currentMode() == MoveMode.AIR && !onGround()) {
                    orchestrator.requestTransition(LocomotionTransition.LAND, ModeChangeCause.LANDING);
                    return;
                }
                if (!profile.hasMode(LocomotionMode.WALK)) return;
                orchestrator.requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
            }
            // Unlike AIR and GROUND, a WATER request is passed on without checking whether the
            // mode is available.
            case WATER -> orchestrator.requestMode(LocomotionMode.SWIM, ModeChangeCause.WATER_ENTER);
        }
    }

    @Override
    public float navRange() {
        // The range is never below 64, so a follow range of 32 still yields 64.
        return Math.max(64.0F, (float) getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    @Override
    public double nearestPlayerDistance(double max) {
        Player nearest = serverLevel().getNearestPlayer(getX(), getY(), getZ(), max, null);
        // With no player within max, MAX_VALUE makes every distance comparison treat players as
        // far away.
        return nearest == null ? Double.MAX_VALUE : nearest.position().distanceTo(position());
    }

    // —— movement commands from the mind ——

    @Override
    public void applyMove(net.lannefen.liberanimalium.fauna.api.MoveIntent intent) {
        this.faunaIntent = intent;
    }

    /**
     * Turns the mind's movement intent into a steering intent for the orchestrator.
     *
     * <p>In the air, when {@code FlightGait.noseFor} yields a nose angle, the climb is carried by a
     * pitch clamped to ±65 degrees instead of by vertical input.
     */
    private void driveFromFauna(net.lannefen.liberanimalium.fauna.api.MoveIntent i) {
        net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator orchestrator = getLocomotionOrchestrator();
        if (orchestrator == null) return;
        // A creature that can no longer fly is dropped to WALK before steering. This is skipped
        // while a transition runs, so takeoff and landing are not cut short.
        if (orchestrator.activeMode() == LocomotionMode.FLY && !canFly() && !orchestrator.isTransitionActive()) {
            orchestrator.requestMode(LocomotionMode.WALK, ModeChangeCause.GROUNDED);
        }
        // Hold position while stood on.
        if (stoodOn()) i = net.lannefen.liberanimalium.fauna.api.MoveIntent.hold(i.mode());
        if (!i.moving()) {
            // Standing still keeps the current yaw but passes the vertical component, clamped to
            // [-1, 1], so a hovering body can still rise or sink in place.
            float held = (float) Mth.clamp(i.direction().y, -1, 1);
            orchestrator.tick(new SteeringIntent(0, 0, getYRot(), 0f, held, false),
                LocomotionOrchestrator.IntentSource.AI);
            return;
        }

        float yaw = net.lannefen.liberanimalium.body.locomotion.WalkEngine.pathYaw(i.direction().x, i.direction().z);
        boolean airborne = i.mode() == MoveMode.AIR;
        // Running asks for sprint only if the species can sprint.
        boolean sprint = i.running() && species().movement().canSprint();

        float forward = i.speed();
        float vertical = (float) Mth.clamp(i.direction().y, -1, 1);
        float pitch = 0f;

        if (airborne) {
            float nose = net.lannefen.liberanimalium.body.locomotion.FlightGait.noseFor(i.direction().y, forward);
            // With a nose angle, pitch carries the climb instead of vertical input.
            if (net.lannefen.liberanimalium.body.locomotion.FlightGait.hasNose(nose)) {
                // The first noseFor call, with forward speed, only decides whether a nose angle
                // applies. The pitch itself is derived from carriedShare().
                pitch = Mth.clamp(net.lannefen.liberanimalium.body.locomotion.FlightGait.noseFor(i.direction().y, carriedShare()),
                    -65.0F,
                    65.0F);
                vertical = 0;
            }
        }
        orchestrator.tick(new SteeringIntent(forward, 0, yaw, pitch, vertical, sprint), LocomotionOrchestrator.IntentSource.AI);
    }

    @Override
    public net.lannefen.liberanimalium.fauna.api.Armament armament() {
        OmniAttackHandler breath = componentRegistry.get(OmniAttackHandler.class);
        if (breath == null || !breath.hasAttack()) return net.lannefen.liberanimalium.fauna.api.Armament.NONE;
        // Remaining ticks are whichever of fuel or stamina runs out first. A positive reach is
        // extended by the jaw span, so a reach of 12 with a span of 1.5 gives 13.5.
        return new net.lannefen.liberanimalium.fauna.api.Armament(
            true,
            breath.canAttack(),
            Math.min(breath.fuelTicksRemaining(), breath.staminaTicksRemaining()),
            breath.isStream(),
            breath.chargeTicks(),
            // a reach of zero or less counts as unlimited
            breath.definition().reach().filter(r -> r > 0).map(r -> r + jawSpan())
                .orElse(Double.POSITIVE_INFINITY));
    }

    @Override
    public void holdTrigger(boolean pressed) {
        // The mind's hold is recorded only without a steering rider, but the breath handler
        // receives the press either way.
        if (!steeredByRider()) mindTrigger = pressed;
        OmniAttackHandler breath = componentRegistry.get(OmniAttackHandler.class);
        if (breath != null) breath.handlePlayerAttack(pressed);
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(pressed
            ? net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.TRIGGER_PRESS
            : net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.TRIGGER_RELEASE));
    }

    @Override
    public void dropTrigger() {
        // Clears the mind's hold unconditionally. This cancels the charge without sending a
        // release to the breath handler.
        mindTrigger = false;
        OmniAttackHandler breath = componentRegistry.get(OmniAttackHandler.class);
        if (breath != null) breath.cancelCharge();
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.body(
            net.lannefen.liberanimalium.fauna.api.ExpressionKey.Body.TRIGGER_RELEASE));
    }

    /** Releases a trigger the mind still holds; does nothing otherwise. */
    private void letGoOfMindTrigger() {
        // Only a trigger the mind is holding is let go, so a rider's trigger is left untouched.
        if (!mindTrigger) return;
        mindTrigger = false;
        OmniAttackHandler breath = componentRegistry.get(OmniAttackHandler.class);
        if (breath != null) { breath.cancelCharge(); breath.handlePlayerAttack(false); }
    }

    /**
     * Arms used while ridden: queries pass through to this body, and every action only releases a
     * trigger the mind still holds.
     */
    private final Arms riddenArms = new Arms() {
        @Override public double strikeRange() { return FaunaBase.this.strikeRange(); }
        // While ridden, strike and electAbility never act and always report false.
        @Override public boolean strike(UUID targetId) { FaunaBase.this.letGoOfMindTrigger(); return false; }
        @Override public net.lannefen.liberanimalium.fauna.api.Armament armament() { return FaunaBase.this.armament(); }
        @Override public void holdTrigger(boolean pressed) { FaunaBase.this.letGoOfMindTrigger(); }
        @Override public void dropTrigger() { FaunaBase.this.letGoOfMindTrigger(); }
        @Override public boolean canAimAt(Vec3 point) { return FaunaBase.this.canAimAt(point); }
        @Override public boolean electAbility(@Nullable UUID engagedWith, boolean spent, boolean fleeing,
                int committedTicks) {
            FaunaBase.this.letGoOfMindTrigger();
            return false;
        }
    };

    // —— gaze and abilities ——

    @Override
    public boolean canAimAt(Vec3 point) {
        return headTrackingSystem != null && headTrackingSystem.canAimAt(point);
    }

    @Override
    public void gazeAt(Vec3 target) {
        if (headTrackingSystem == null) return;
        // A null target clears only the AMBIENT look, leaving higher-priority looks in place.
        if (target == null) headTrackingSystem.clearTarget(FaunaHeadTrackingSystem.LookPriority.AMBIENT);
        else headTrackingSystem.lookAt(target, FaunaHeadTrackingSystem.LookPriority.AMBIENT);
    }

    /** Hold the gaze <i>on the creature</i> rather than the point its centre happened to stand on —
     * so it tracks a thing that walks. Falls back to the point if the creature is missing or dead. */
    @Override
    public void gazeAt(Vec3 target, UUID creature) {
        if (headTrackingSystem == null) return;
        // Entity lookup happens only on a server level. On the client, seen is always null and the
        // gaze falls back to the point.
        Entity seen = creature != null && level() instanceof ServerLevel server ? server.getEntity(creature) : null;
        if (target == null || seen == null || !seen.isAlive()) {
            gazeAt(target);
            return;
        }
        headTrackingSystem.lookAt(seen, FaunaHeadTrackingSystem.LookPriority.AMBIENT);
    }

    @Override
    public void applyLook(Vec3 target) {
        if (headTrackingSystem == null) return;
        // The mind's direct look uses ENTITY priority, above the AMBIENT gaze.
        if (target == null) headTrackingSystem.clearTarget(FaunaHeadTrackingSystem.LookPriority.ENTITY);
        else headTrackingSystem.lookAt(target, FaunaHeadTrackingSystem.LookPriority.ENTITY);
    }

    @Override
    public boolean electAbility(@Nullable UUID engagedWith, boolean spent, boolean fleeing, int committedTicks) {
        CombatComponent combat = componentRegistry.get(CombatComponent.class);
        if (combat == null) return false;
        LivingEntity target = null;
        // The target is passed only if it is a living entity that is still alive; otherwise the
        // ability is elected with a null target.
        if (engagedWith != null && super.level() instanceof ServerLevel serverLevel
            && serverLevel.getEntity(engagedWith) instanceof LivingEntity found && found.isAlive()) {
            target = found;
        }
        OmniAttackHandler breath = componentRegistry.get(OmniAttackHandler.class);
        // Without a breath handler, MAX_VALUE reads as a breath released long ago.
        int sinceBreath = breath == null ? Integer.MAX_VALUE : breath.ticksSinceBreathReleased();
        return combat.elect(new net.lannefen.liberanimalium.chassis.ability.AbilityMoment(
            target, spent, fleeing, sinceBreath, committedTicks));
    }

    // —— apparatus: how the brain reaches the body ———————————————————————————————————————

    @Override
    public void setPose(net.lannefen.liberanimalium.fauna.api.PoseFlag flag, boolean on) {
        if (level().isClientSide()) return;
        // Java masks int shift distances to five bits, so flag ordinals must stay below 32 or they
        // share bits.
        int bit = 1 << flag.ordinal();
        int packed = entityData.get(DATA_FAUNA_POSES);
        int updated = on ? (packed | bit) : (packed & ~bit);
        // Returning on no change means only real edges sync, move the loafer count and fire
        // expressions. This keeps LOAFERS balanced across repeated calls.
        if (updated == packed) return;
        entityData.set(DATA_FAUNA_POSES, updated);
        // LOAFERS is shared by all instances and counts bodies whose LOAFING flag is raised.
        if (flag == net.lannefen.liberanimalium.fauna.api.PoseFlag.LOAFING) LOAFERS.addAndGet(on ? 1 : -1);
        // The rodeo struggle starts only when BUCKING is raised, not when it drops.
        if (flag == net.lannefen.liberanimalium.fauna.api.PoseFlag.BUCKING && on) beginRodeoStruggle();
        express(net.lannefen.liberanimalium.fauna.api.ExpressionKey.pose(flag,
            on ? net.lannefen.liberanimalium.fauna.api.ExpressionKey.Edge.RAISE
                : net.lannefen.liberanimalium.fauna.api.ExpressionKey.Edge.DROP));
    }

    /** Show a pose locally before the server confirms it — only on the client that controls this creature. */
    public void predictFaunaPose(net.lannefen.liberanimalium.fauna.api.PoseFlag flag, boolean on) {
        // The client-side prediction changes only the synced bits. It never touches the loafer
        // count, bucking or expressions.
        if (!level().isClientSide() || !isControlledByLocalInstance()) return;
        int bit = 1 << flag.ordinal();
        int packed = entityData.get(DATA_FAUNA_POSES);
        int updated = on ? (packed | bit) : (packed & ~bit);
        if (updated != packed) entityData.set(DATA_FAUNA_POSES, updated);
    }

    /** Hold the WALL_HIT pose for {@code ticks}, at least one tick. */
    public void wallHitPoseFor(int ticks) {
        if (level().isClientSide()) return;
        setPose(net.lannefen.liberanimalium.fauna.api.PoseFlag.WALL_HIT, true);
        this.wallHitPoseTicks = Math.max(1, ticks);
    }

    public boolean hasFaunaPose(net.lannefen.liberanimalium.fauna.api.PoseFlag flag) {
        return (entityData.get(DATA_FAUNA_POSES) & (1 << flag.ordinal())) != 0;
    }

    @Override
    public boolean hasPose(net.lannefen.liberanimalium.fauna.api.PoseFlag flag) {
        return hasFaunaPose(flag);
    }

    @Override
    public void applySignals(net.lannefen.liberanimalium.fauna.api.Signals signals) {
        if (level().isClientSide()) return;
        setSyncedTemperamentPacked(AnimSignalSync.packTraits(signals.traits()));
        setSyncedAnimSignalsPacked(AnimSignalSync.packDynamic(signals.wariness(),
            AnimSignalSync.activityIndex(signals.activity()),
            bodySignalFlags() | (signals.begging() ? 2 : 0)));
        setSyncedSocialSignalsPacked(AnimSignalSync.packSocial(signals.stance(), signals.regard()));
    }

    /** Signal bits the body itself sets: eating and the refusal pulse. */
    private int bodySignalFlags() {
        int flags = 0;
        if (isEating()) flags |= 8;
        if (isRefusalPulse()) flags |= 0x20;
        return flags;
    }

    @Override
    public void express(net.lannefen.liberanimalium.fauna.api.ExpressionKey key) {
        if (level().isClientSide()) return;                 // server only; tracking clients receive it
        // The expression is always broadcast; only the species call is held back by callHold.
        FaunaNetwork.sendToClientsTracking(new FaunaExpressionEventMessage(getId(), key.key()), this);
        // A species with a call for this key voices it, unless calls are on hold.
        if (species().calls().has(key.key()) && canCall()) call();
    }

    /** Expresses the key and, when it is aimed at a creature, roars about it. */
    @Override
    public void express(net.lannefen.liberanimalium.fauna.api.ExpressionKey key, @Nullable UUID about) {
        express(key);
        // The roar follows the expression and is raised only when the key is aimed at a creature.
        if (about != null) roar(about);
    }

    private void roar(UUID about) {
        if (!(level() instanceof ServerLevel server)) return;
        setRoaring(true);
        // 40 ticks is two seconds at 20 ticks per second.
        roarTicks = ROAR_PULSE_TICKS;

        // Roar reach is twice the ROAR loudness.
        double reach = net.lannefen.liberanimalium.fauna.sense.SenseTuning.LOUDNESS
            .get(net.lannefen.liberanimalium.fauna.api.SoundKind.ROAR) * 2.0F;
        Vec3 from = position();

        // Deliver the roar as a heard sound to every mind within reach.
        FaunaWorldEvents.forEachMindWithin(server, this, reach, mind -> {
            AnimalHandle listener = mind.handle();
            // This is how the listener classifies this creature. It is null for listeners that are
            // not fauna.
            Kind me = listener.entity() instanceof FaunaBase listenerFauna ? listenerFauna.kindOf(this) : null;
            HeardSound sound = new HeardSound(net.lannefen.liberanimalium.fauna.api.SoundKind.ROAR, from,
                getUUID(), mind.age(), (float) listener.bodyPosition().distanceTo(from), me, about);
            if (listener.entity() instanceof FaunaBase hearer) {
                // Fauna go through hear so they may glance; other minds only get the sound
                // delivered.
                hearer.hear(sound);                         // fauna may also glance toward it
            } else {
                mind.perception().deliver(listener, sound);
            }
        });
    }

    /**
     * Delivers a sound to this creature's mind. When heard and the creature can look, a loud enough
     * sound draws a glance toward its source. Returns whether the sound was heard.
     */
    public boolean hear(HeardSound sound) {
        net.lannefen.liberanimalium.fauna.core.FaunaMind mind = faunaMind();
        if (mind == null || !mind.perception().deliver(this, sound)) return false;
        // Heard, but no glance while asleep, incapacitated, without head tracking, or at its own vehicle.
        if (asleep() || getSyncedIsIncapacitated() || headTrackingSystem == null
            || (getVehicle() != null && getVehicle().getUUID().equals(sound.sourceId()))) return true;

        float strength = mind.perception().strengthOf(this, sound);
        // Glance ticks are 40 times strength, and fewer than 6 ticks is not worth a glance.
        // Strength 0.5 gives 20 ticks, while 0.12 gives 4.8, which rounds to 5, so no glance.
        int glance = Math.round(40.0F * strength);
        if (glance >= 6) {
            headTrackingSystem.glanceAt(sound.position(), glance, strength);
        }
        return true;
    }

    /** Whether the creature may call now. */
    protected boolean canCall() { return callHold <= 0; }

    /** Whether calls are on hold. */
    @Override
    public boolean held() { return callHold > 0; }

    /**
     * Whether to spare {@code other}: the mind's care for it if there is a mind, else whether it is
     * of the same entity type.
     */
    public boolean spares(LivingEntity other) {
        // With a mind, only its care counts and a shared entity type is ignored.
        if (faunaMind != null) return faunaMind.knowledge().caresAbout(other.getUUID());
        return other.getType() == getType();
    }

    // —— animation ——

    /** The species id used by the animation bindings. */
    @Override
    public String animSpeciesId() { return speciesId(); }

    /** Prefix of this body's animation clip names. */
    @Override
    public String animClipPrefix() { return "animation." + net.lannefen.liberanimalium.body.BabyArt.clipKey(this) + "."; }

    /** Key of this body's animation binding. */
    public String animBindingKey() { return net.lannefen.liberanimalium.body.BabyArt.bindingKey(this); }

    /**
     * Plays a voice: a namespaced id plays that sound event on the client, any other name plays
     * the named sound of this creature.
     */
    @Override
    public void playVoice(String name) {
        // Any colon marks a namespaced id. An unknown id, or a server-side call, plays nothing and
        // does not fall back to the named sound.
        if (name.indexOf(':') >= 0) {
            SoundEvent sound = Regs.sound(net.minecraft.resources.ResourceLocation.tryParse(name));
            if (sound != null && level().isClientSide) {
                level().playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), 1f, 1f, false);
            }
            return;
        }
        net.lannefen.liberanimalium.sound.FaunaSoundHelper.playLocal(this, name);
    }

    @Override
    public boolean hasClip(String fullClip) {
        FaunaDispatcher dispatcher = getDispatcher();
        return dispatcher != null && dispatcher.ready() && dispatcher.hasAnimation(fullClip);
    }

    @Override
    public void playClip(String layer, String fullClip) {
        FaunaDispatcher dispatcher = getDispatcher();
        if (dispatcher != null && dispatcher.ready()) {
            // While the dispatcher is missing or not ready, the clip request is dropped silently.
            getStateContext().getBindingResolver().interrupt(layer, fullClip, this);
        }
    }

    @Override
    public Vec3 animPosition() {
        return position();
    }

    @Override
    public void animWash(int count) {
        // Particles are client-side only.
        if (level().isClientSide()) {
            net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper.burst(this, count);
        }
    }

    @Override
    public Vec3 animBoneSpot(String bone) {
        // Bone spots exist only on the client; the server always gets null.
        if (!level().isClientSide()) return null;
        return net.lannefen.liberanimalium.render.BoneSpots.get(getId(), bone, level().getGameTime());
    }

    @Override
    public net.minecraft.world.level.Level animLevel() {
        return level();
    }

    @Override
    public net.lannefen.liberanimalium.anim.event.EventTable animEvents() {
        return net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader.get(animBindingKey()).events;
    }

    @Override
    public List<String> animPartBones() {
        List<String> bones = new ArrayList<>();
        for (PartSpec part : bodyPlan().parts()) {
            bones.add(part.bone());
            // The list is not deduplicated, so bones shared between parts appear more than once.
            if (part.elongated()) bones.add(part.toward());  // elongated parts add their end bone too
        }
        return bones;
    }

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

    /**
     * Stances travel in synced data as ordinals. Reordering the Stance constants changes which
     * stance every stored or synced value means.
     */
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
    /**
     * Each defineId takes the next id for this class, so declaration order fixes the ids and must
     * match on client and server.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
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
	/**
	 * Синхронизированный held-item.
	 */
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_ITEM =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.ITEM_STACK);
    // Synced head look: yaw, pitch and the ordinal of the chosen look rung.
    /** Synched head yaw and pitch. */
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);
    /** Id of the player reporting part hits on this animal. */
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    /** The art version the current genetics were generated for. */
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /** Stamina and its maximum. */
    private static final EntityDataAccessor<Float> DATA_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);


    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    /** Synced remaining cooldown of the secondary ability, in ticks. */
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
    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING =
        SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    public static EntityDataAccessor<Integer> getGrowthStageData() {return DATA_GROWTH_STAGE;}
    public static EntityDataAccessor<Integer> getGrowthProgressData() {return DATA_GROWTH_PROGRESS;}
    public static EntityDataAccessor<Integer> getSpawnScaleTicksData() {return DATA_SPAWN_SCALE_TICKS;}
    public static EntityDataAccessor<Integer> getCommandData() {return DATA_COMMAND;}
    public static EntityDataAccessor<Integer> getCommandModifierData() {return DATA_COMMAND_MODIFIER;}

    static final EntityDataAccessor<Boolean> DATA_IS_FREE_LOOKING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> DATA_YAW_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    /** The dodge-roll gain, synced so other clients can replay the roll. */
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Byte> DATA_GRIP_STATE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Integer> DATA_GRIP_HELD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Vector3f> DATA_RIDER_MOTION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Vector3f> DATA_GRIP_PULL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.VECTOR3);
    /** The load on the grip, synced to the client. */
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<CompoundTag> DATA_STUCK_ARROWS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);
    public static final EntityDataAccessor<Float> DATA_THROTTLE_LEVEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    // --- Breath and projectile sync data accessors ---
    public static final EntityDataAccessor<Integer> BREATH_CURRENT_FUEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> BREATH_IS_BREATHING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Integer> BREATH_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> BREATH_FULL_RECHARGE_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> BREATH_WINDUP_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> PROJ_TICK_SINCE_LAST_FIRE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> PROJ_FIRING_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> PROJ_IS_CHARGING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    public static final EntityDataAccessor<Integer> MELEE_ATTACK_PHASE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_SLOT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    public static EntityDataAccessor<CompoundTag> getGenotypeData() {return DATA_GENOTYPE;}
    public static EntityDataAccessor<Float> getStaminaData() {return DATA_STAMINA;}
    public static EntityDataAccessor<Float> getMaxStaminaData() {return DATA_MAX_STAMINA;}

    /**
     * Reads the synced value, so the client sees what the server last set.
     */
    public boolean isQteActive() {return entityData.get(DATA_QTE_ACTIVE);}
    public void setQteActive(boolean active) {entityData.set(DATA_QTE_ACTIVE, active);}

    public static EntityDataAccessor<Integer> getSecondaryCooldownData() {return DATA_SECONDARY_COOLDOWN;}
    public static EntityDataAccessor<Integer> getSecondaryCooldownMaxData() {return DATA_SECONDARY_COOLDOWN_MAX;}
    public static EntityDataAccessor<Integer> getHungerLevelData() {return DATA_HUNGER_LEVEL;}

    /** Bit 0 marks incapacitation; bit {@code ordinal + 1} marks each crippled feature. */
    public void updateIncapSyncData(boolean incapacitated, int count, float debuffFraction,
            List<CrippledFeature> crippledFeatures) {
        // For example, incapacitated with features of ordinal 0 and 2 gives 1 | 2 | 8, so the
        // stored flags are 11.
        int flags = incapacitated ? 1 : 0;
        for (CrippledFeature feature : crippledFeatures) {
            // Feature ordinals must stay at 30 or below. Java masks int shift counts to five bits,
            // so ordinal 31 gives 1 << 32, which is 1 and lands on the incapacitation bit.
            flags |= 1 << (feature.ordinal() + 1);
        }
        entityData.set(DATA_INCAP_FLAGS, flags);
        entityData.set(DATA_INCAP_COUNT, count);
        entityData.set(DATA_INCAP_DEBUFF, debuffFraction);
    }

    public boolean getSyncedIsOrderedToSit() {
        int stance = entityData.get(DATA_COMMAND);
        // Only the low three bits of the modifier are compared. A stored 11 (binary 1011) compares
        // as 3. Modifier ordinals must stay below 8 for this check to be able to match them.
        int modifier = entityData.get(DATA_COMMAND_MODIFIER) & 7;
        // Sitting needs all three together: the STAY stance, the REST modifier and a held order.
        // The defaults, FREE stance with the order held, read as not sitting.
        return stance == Stance.STAY.ordinal() && modifier == Modifier.REST.ordinal()
                && entityData.get(DATA_ORDER_HELD);
    }

    public boolean getSyncedOrderHeld() {return entityData.get(DATA_ORDER_HELD);}

    /**
     * Only bit 0 is tested, so crippled-feature bits never make this true on their own.
     */
    public boolean getSyncedIsIncapacitated() {return (entityData.get(DATA_INCAP_FLAGS) & 1) != 0;}

    public float getSyncedDebuffFraction() {return entityData.get(DATA_INCAP_DEBUFF);}

    public boolean getSyncedIsFeatureCrippled(CrippledFeature feature) {
        // This reads the same bit that updateIncapSyncData writes, at ordinal + 1. Bit 0 belongs
        // to incapacitation.
        return (entityData.get(DATA_INCAP_FLAGS) & (1 << (feature.ordinal() + 1))) != 0;
    }

    public FaunaDispatcher getDispatcher() {return dispatcher;}

    public <T> T getData(EntityDataAccessor<T> accessor) {return entityData.get(accessor);}

    public <T> void setData(EntityDataAccessor<T> accessor, T value) {entityData.set(accessor, value);}

    private int stateTransitionCooldown = 0;
	/**
	 * Per-instance wing-trail manager, created on first access via {@link #getWingTrailManager}.
	 */
    private FaunaWingTrailManager wingTrailManager;
    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();
    private int noSaddleRideTicks = 0;

    /** The stat sheet held by the stats component. */
    public FaunaStatSheet getStatSheet() {return this.componentRegistry.get(StatsComponent.class).getStatSheet();}
    public void recalculateStats() {this.componentRegistry.get(StatsComponent.class).recalculateStats();}
    public void applyStats() {this.componentRegistry.get(StatsComponent.class).applyStats();}

    /** Subclasses return their fully-declared profile. */
    protected abstract FaunaProfile buildProfile();

    /** Hook for registering species-specific components. Subclasses override to add their components. */
    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {}

    /**
     * Reserves {@code numParts + 1} entity IDs at a single {@link #ENTITY_COUNTER} site and
     * takes the first of them for this entity.
     */
    private void reservePartIds() {
        int numParts = this.getParts().length;
        // With no parts, the id the entity already holds is kept and the counter is left alone.
        if (numParts == 0) return;
        // getAndAdd returns the counter before the jump, so with the counter at 100 and 3 parts
        // the counter moves to 104, this entity takes 101 and 102 to 104 stay free for the parts.
        // The +1 keeps this entity's id above the old counter value.
        this.setId(ENTITY_COUNTER.getAndAdd(numParts + 1) + 1);
    }

    /**
     * The entity's head multipart hit-parts (empty when no multipart component is registered).
     * Delegates to the multipart component in the {@link FaunaComponentRegistry}.
     */
    public java.util.List<FaunaPartEntity> headParts() {
        FaunaMultipartComponent multipart = this.componentRegistry.get(FaunaMultipartComponent.class);
        // List.of() is immutable, so callers must not add to the list returned when no multipart
        // component is registered.
        return multipart == null ? java.util.List.of() : multipart.getHeadParts();
    }

    /** The entity's behavioral/capability blueprint. */
    public FaunaProfile profile() {
        return this.profile;
    }

    /**
     * These read profile directly, so they must not run before profile has been assigned.
     */
    public boolean supportsFlying() {return profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.FLY);}

    public boolean supportsRiding() {return profile.canBeRidden;}

    public boolean supportsJumping() {return profile.canJump;}

    /** Default attribute values for fauna. */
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

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // A body that rejoins the level while loafing counts again.
        if (!this.level().isClientSide() && this.hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.incrementAndGet();
        }
        // ensure fauna-specific attributes are materialized as instances
        // (getInstance creates them lazily, so it is forced here for every custom attribute)
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : net.lannefen.liberanimalium.platform.registry.Regs.attributes()) {
            // Attributes the supplier does not declare are skipped, so no instance is created for
            // them.
            if (this.getAttributes().hasAttribute(attr)) {
                // The returned instance is discarded; the call is made only for its side effect of
                // creating the instance.
                this.getAttributes().getInstance(attr);
            }
        }
    }

    /** Whether a species-owned ability loop is running; false by default. */
    public boolean abilityLoopActive() { return false; }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // Only the server keeps the loafer count; every way of leaving the level lowers it.
        if (!this.level().isClientSide() && this.hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.decrementAndGet();
        }
    }

    /** Registers the synced data through {@link #defineData}. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Vanilla entries are defined first by super. Every accessor created for this class with
        // defineId needs a default in defineData, or building the synced data fails.
        defineData(builder::define);
    }

    /** Defines every fauna synced data entry with its default value. */
    protected void defineData(SyncedDataSink data) {
        data.define(DATA_VARIANT_SKIN, "");
        data.define(DATA_VARIANT_ID, "");
        data.define(DATA_GROWTH_STAGE, 0);
        data.define(DATA_GROWTH_PROGRESS, 0);
        // A fresh tag per entity keeps entities from sharing one mutable default instance.
        data.define(DATA_GENOTYPE, new net.minecraft.nbt.CompoundTag());
        data.define(DATA_ART_VERSION, 1);
        // New entities start grounded. The mode travels as a TransportMode ordinal.
        data.define(DATA_TRANSPORT_MODE, TransportMode.GROUNDED.ordinal());
        data.define(DATA_ATTACK_MOTION, 0);
        data.define(DATA_TEMPERAMENT, 0);
        data.define(DATA_ANIM_SIGNALS, 0);
        data.define(DATA_SOCIAL_SIGNALS, 0);
        data.define(DATA_FAUNA_POSES, 0);
        data.define(DATA_COMMAND, COMMAND_FREE);
        data.define(DATA_COMMAND_MODIFIER, Modifier.GROUND.ordinal());
        // The held flag defaults to true. It only makes the entity count as sitting when combined
        // with STAY and REST.
        data.define(DATA_ORDER_HELD, true);
        data.define(DATA_CARRIED_ITEM, net.minecraft.world.item.ItemStack.EMPTY);
        data.define(DATA_SLEEP_DISTURB_TICKS, 0);
        data.define(DATA_ABILITY_COOLDOWN_TICKS, 0);
        data.define(DATA_IS_BOOSTING, false);
        data.define(DATA_IS_DIVE_BREAKING, false);
        data.define(DATA_IS_SPRINTING, false);
        data.define(DATA_IS_ROARING, false);
        data.define(DATA_SPAWN_SCALE_TICKS, 0);
        data.define(DATA_HEAD_YAW, 0.0f);
        data.define(DATA_HEAD_PITCH, 0.0f);
        data.define(DATA_LOOK_RUNG, (byte) 0);
        data.define(DATA_PART_REPORTER, -1);
        // Hunger starts at the needs system's threshold value, not at zero.
        data.define(DATA_HUNGER_LEVEL, FaunaNeedsSystem.getHungerThreshold());
        // Stamina starts full, equal to its maximum of 100.
        data.define(DATA_STAMINA, 100.0f);
        data.define(DATA_MAX_STAMINA, 100.0f);
        data.define(DATA_QTE_ACTIVE, false);
        data.define(DATA_SECONDARY_COOLDOWN, 0);
        data.define(DATA_SECONDARY_COOLDOWN_MAX, 0);
        data.define(DATA_INCAP_FLAGS, 0);
        data.define(DATA_INCAP_COUNT, 0);
        data.define(DATA_INCAP_DEBUFF, 0f);
        data.define(DATA_ROOST_POS, java.util.Optional.empty());
        // Breath and projectile attack data
        data.define(BREATH_CURRENT_FUEL, 0);
        data.define(BREATH_IS_BREATHING, false);
        data.define(BREATH_COOLDOWN, 0);
        data.define(BREATH_FULL_RECHARGE_COOLDOWN, 0);
        data.define(BREATH_WINDUP_TICKS, 0);
        data.define(PROJ_TICK_SINCE_LAST_FIRE, 0);
        data.define(PROJ_FIRING_TICKS, 0);
        data.define(PROJ_IS_CHARGING, false);
        // Melee attack data
        data.define(MELEE_ATTACK_PHASE, 0);
        // The handler's static accessor fields are filled from here. They point at these ids only
        // once some fauna has defined its synced data, and each later fauna writes the same
        // accessor again.
        OmniMeleeAttackHandler.EDA_MELEE_PHASE = MELEE_ATTACK_PHASE;
        data.define(MELEE_ATTACK_SLOT, 0);
        // Same as the phase accessor: this is reassigned on every definition with an identical
        // value.
        OmniMeleeAttackHandler.EDA_MELEE_SLOT = MELEE_ATTACK_SLOT;
        data.define(DATA_IS_BRAKING, false);
        data.define(DATA_IS_FREE_LOOKING, false);
        data.define(DATA_YAW_SPEED, 0.0F);
        data.define(DATA_ROLL_INPUT, 0.0F);
        data.define(DATA_HORIZONTAL_SPEED, 0.0F);
        data.define(DATA_SYNCED_PITCH, 0.0F);
        data.define(DATA_SYNCED_ROLL, 0.0F);
        data.define(DATA_DODGE_ROLL, 0.0F);
        // Fresh vectors per entity for the same reason as the tags: the defaults are mutable
        // objects.
        data.define(DATA_RIDER_MOTION, new org.joml.Vector3f());
        data.define(DATA_GRIP_STATE, (byte) 0);
        data.define(DATA_GRIP_HELD, -1);
        data.define(DATA_GRIP_PULL, new org.joml.Vector3f());
        data.define(DATA_GRIP_LOAD, 0.0F);
        // Starts empty so that an entity with no arrows syncs an empty tag.
        data.define(DATA_STUCK_ARROWS, new net.minecraft.nbt.CompoundTag());
        data.define(DATA_THROTTLE_LEVEL, 0.0F);
        data.define(DATA_IS_ACCELERATING, false);
        data.define(DATA_IS_DECELERATING, false);
    }

    /** Shared eye state of this animal. */
    private final EyeState eyeState = new EyeState();

    // Consumes the one-shot spawn preset; an already present genotype is kept.
    private void generateWildGenetics(ServerLevelAccessor level) {
        GeneticsPreset preset = this.spawnPreset;
        // The preset is cleared before the genotype check, so it is used up even when an existing
        // genotype makes this call return early.
        this.spawnPreset = GeneticsPreset.NONE;

        if (this.hasGenotype()) return;

        final String species = this.speciesId();
        try {
            var cfg = SpeciesGeneticsConfigRegistry.getConfig(species);
            var result = new GeneticsSpawner(this.random).generateWildGenotype(cfg, species, level.getBiome(this.blockPosition()), preset);
            if (LOGGER.isTraceEnabled()) LOGGER.trace(result.debugLog);
            this.setGenotypeAndDraws(result.genotype, result.paletteDraws);
            this.recalculateStats();
        } catch (Exception e) {
            LOGGER.error("[GENETICS ERROR] Failed to generate genotype for {}: {}", species, e.getMessage(), e);
        }
    }

    private GeneticsPreset spawnPreset = GeneticsPreset.NONE;

    public void presetSpawnGenetics(GeneticsPreset preset) {
        this.spawnPreset = preset;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor pLevel, DifficultyInstance pDifficulty, MobSpawnType pReason, @org.jetbrains.annotations.Nullable SpawnGroupData pSpawnData) {
        // The growth stage is set before genetics are generated, and both happen before the
        // superclass spawn logic runs.
        this.setGrowthStage(this.spawnStage());
        this.position();
        this.finalizeHostSpawn();
        this.generateWildGenetics(pLevel);
        return super.finalizeSpawn(pLevel, pDifficulty, pReason, pSpawnData);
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

    @Override
    public void tick() {
        PerfClock.Section section = this.level().isClientSide() ? CLOCK_CLIENT_TICK : CLOCK_TICK;
        long t = section.start();
        // The try/finally ends the timing section even if a step below throws.
        try {
            // Only the client that controls the ridden animal does this. It records the sub-level
            // underneath once, unpins, and marks facing as unsent for this tick.
            if (this.level().isClientSide() && this.isVehicle() && this.isControlledByLocalInstance()) {
                if (this.subLevelUnder == null) {
                    this.subLevelUnder = SubLevels.under(this);
                }
                SubLevels.unpin(this);
                this.facingSent = false;
            }
            this.tickTimed();
            this.holdRidePlace();
            this.readGround();
            this.readRidePace();
            // Grip adjusts after all movement for the tick has run, including the move inside
            // super.tick().
            net.lannefen.liberanimalium.chassis.component.GripComponent grip = this.grip();
            if (grip != null) {
                PerfClock.Section gs = this.level().isClientSide() ? CLOCK_CLIENT_GRIP : CLOCK_GRIP;
                long g = gs.start();
                grip.afterMove();
                gs.end(g);
            }
        } finally {
            section.end(t);
        }
    }

    private void tickTimed() {
        if (this.level().isClientSide()) {
            ExpressionEventClient.tick(this, this.getId(), this.level().getGameTime());
            ColdBreath.tick(this);
            SleepBubbles.tick(this);
            SwimBubbles.tick(this);
        }
        this.tickHostInteractions();
        if (this.supportsThreeDMedium()) {
            boolean freeLook = this.isFreeLooking();
            // Toggling free look starts a 15-tick transition. It captures the current roll only if
            // a roll is active, and 0 otherwise.
            if (freeLook != this.wasFreeLookingOnLastTick) {
                this.flightModeTransitionTimer = TRANSITION_DURATION;
                FaunaFlightRotationComponent dfrcTrans = this.componentRegistry.get(FaunaFlightRotationComponent.class);
                if (dfrcTrans != null && dfrcTrans.isRolling()) this.capturedTransitionRoll = dfrcTrans.getRoll();
                else this.capturedTransitionRoll = 0.0F;
                this.wasFreeLookingOnLastTick = freeLook;
                if (dfrcTrans != null) this.armThreeD(dfrcTrans);
            }
            if (this.flightModeTransitionTimer > 0) this.flightModeTransitionTimer--;
        }

        if (this.stateTransitionCooldown > 0) {
            this.stateTransitionCooldown--;
        }

        // The pre-decrement clears the wall-hit pose on the exact tick the counter reaches zero.
        // It then stays at zero, so the pose is not cleared again.
        if (!this.level().isClientSide() && this.wallHitPoseTicks > 0 && --this.wallHitPoseTicks == 0) {
            this.setPose(PoseFlag.WALL_HIT, false);
        }

        this.stateContext.update();

        // Rider input is captured before components, FaunaTick and super.tick() run, so they all
        // see the same input this tick.
        RiderInputComponent riderInput = this.componentRegistry.get(RiderInputComponent.class);
        if (riderInput != null) {
            riderInput.captureInput();
        }

        if (!this.level().isClientSide()) {
            long cp = CLOCK_COMPONENTS.start();
            this.componentRegistry.tickServer();
            CLOCK_COMPONENTS.end(cp);
        }

        FaunaTick.fire(this);
        super.tick();
        this.headTrackingSystem.tick();

        if (this.level().isClientSide()) this.eyeState.tick(this);

        net.lannefen.liberanimalium.body.locomotion.ClimbEngine climbing = this.componentRegistry.get(net.lannefen.liberanimalium.body.locomotion.ClimbEngine.class);
        // The climb engine is only told to follow when it has not already moved the animal this
        // tick.
        if (climbing != null && this.isClimbing() && !climbing.movedThisTick()) climbing.follow();

        if (this.supportsThreeDMedium()) {
            RollComponent roll = this.componentRegistry.get(RollComponent.class);
            if (roll != null) {
                // Roll input is ignored during a dodge or a roll-over, so it cannot add to the
                // manoeuvre in progress.
                roll.tickRollAccumulation(!roll.dodging() && !roll.rollingOver() ? this.getRollInput() : 0.0F, this.isFlying(), this.onGround(), this.getThrottleLevel());
                // The dodge request is taken every tick, even on sides that pass 0 below. A
                // request is therefore used up rather than carried over.
                int ask = riderInput == null ? 0 : riderInput.takeDodgeAsk();
                roll.tickDodge(this.level().isClientSide() && this.isControlledByLocalInstance() ? ask : 0);
            }
            FaunaFlightRotationComponent dfrc = this.componentRegistry.get(FaunaFlightRotationComponent.class);
            if (dfrc != null) {
                dfrc.tick();
                this.armThreeD(dfrc);
            }

            net.minecraft.world.phys.Vec3 vel = RiderMotion.of(this);
            // While climbing, the full 3D speed counts. Otherwise only the horizontal part does.
            float hSpeed = this.isClimbing() ? (float) vel.length() : (float) Math.sqrt(vel.x * vel.x + vel.z * vel.z);
            this.entityData.set(DATA_HORIZONTAL_SPEED, net.lannefen.liberanimalium.util.Quantum.step(hSpeed, 0.005F));

            ThrottleComponent tc = this.componentRegistry.get(ThrottleComponent.class);
            if (tc != null) tc.tickGroundedReset();

            // Clients that do not control the animal take roll from synced data. The server
            // publishes it only while ridden or in a 3D medium. The controlling client keeps its
            // own locally computed roll.
            if (this.level().isClientSide() && !this.isControlledByLocalInstance()) {
                if (dfrc != null && this.inThreeDMedium()) {
                    float synced = this.entityData.get(DATA_SYNCED_ROLL);
                    dfrc.stepRoll(roll == null ? synced : roll.watched(synced));
                }
            } else if (!this.level().isClientSide() && (this.isVehicle() || this.inThreeDMedium())) {
                if (dfrc != null) this.entityData.set(DATA_SYNCED_ROLL, net.lannefen.liberanimalium.util.Quantum.step(dfrc.getRoll(), 0.1F));
            }
            // Also called while not flying, so the helper drops the wake baseline on landing.
            if (this.level().isClientSide()) net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper.spawnWaterTrailParticles(this);
        }

        if (this.level().isClientSide()) {
            SwimWake.tick(this);
            this.moveAnalysis.update();
            this.getWingTrailManager().tick();
            long cc = CLOCK_CLIENT_COMPONENTS.start();
            this.componentRegistry.tickClient();
            CLOCK_CLIENT_COMPONENTS.end(cc);
            // Everything below this return runs on the server only.
            return;
        }

        this.staminaSystem.tick();

        if (!this.level().isClientSide()) {
            if (this.inThreeDMedium()) {
                // The drains stack per tick. For example, boosting while rolling with strafe above
                // 0.1 drains 0.5 + 0.3 = 0.8, and 0.1 more if also accelerating.
                if (this.isBoosting()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_BOOST_PER_TICK);
                if (this.isBraking()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_BRAKE_PER_TICK);

                if (this.steeredByRider()) {
                    FaunaFlightRotationComponent dfrcDodge = this.componentRegistry.get(FaunaFlightRotationComponent.class);
                    RiderInputComponent dodgeInput = this.componentRegistry.get(RiderInputComponent.class);
                    if (dfrcDodge != null && dfrcDodge.isRolling() && dodgeInput != null && Math.abs(dodgeInput.getStrafe()) > 0.1F) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_STRAFE_PER_TICK);
                }
                if (this.isAccelerating() && this.steeredByRider()) this.staminaSystem.drainContinuous(FaunaStaminaSystem.COST_THROTTLE_ACCEL_PER_TICK);
            }
        }

        if (!this.level().isClientSide() && this.supportsFlying()) {
            // wrapDegrees keeps the turn small across the 0/360 seam. For example, yRot 2 and
            // yRotO 358 give -356, which wraps to 4.
            float yawSpeed = Mth.wrapDegrees(this.getYRot() - this.yRotO);
            float rollInput = 0.0F;
            if (this.isFlying() && this.steeredByRider()) {
                FaunaFlightRotationComponent dfrcTell = this.componentRegistry.get(FaunaFlightRotationComponent.class);
                RiderInputComponent tellInput = this.componentRegistry.get(RiderInputComponent.class);
                // Strafe counts as roll input only when no roll is already active and the rider is
                // not free looking.
                if (tellInput != null && (dfrcTell == null || !dfrcTell.isRolling()) && !this.isFreeLooking()) rollInput = tellInput.getStrafe();
            }
            this.setYawSpeed(yawSpeed);
            this.setRollInput(rollInput);
            // Pitch is synced only for unpiloted flight, and only when it moves by more than 1
            // degree, so smaller changes are never written.
            if (this.isFlying() && this.getControllingPassenger() == null) {
                float cp = this.entityData.get(DATA_SYNCED_PITCH);
                float tp = this.stateContext.getCalculatedPitch();
                if (Math.abs(cp - tp) > 1.0F) this.entityData.set(DATA_SYNCED_PITCH, tp);
            }
        }

        this.dispatcher.tickBlink();
        this.tickHost();

        if (this.isVehicle()) {
            Entity passenger = this.getControllingPassenger();
            if (passenger instanceof Player player) {
                int interval = this.mountedBondInterval();
                // The check interval > 0 guards the modulo. Each bond gain is 1 + nextInt(11),
                // which gives 1 to 11.
                if (interval > 0 && this.isTame() && this.tickCount % interval == 0) {
                    int affectionAmount = 1 + this.random.nextInt(11);
                    this.addBond(player.getUUID(), affectionAmount);
                }
            }
        }

        if (this.isVehicle()) {
            LivingEntity rider = this.getControllingPassenger();
            boolean canAttemptTakeoff = this.onGround() || this.isInWater();

            // This branch only tells the rider why takeoff is refused: too young, crippled, or not
            // bonded. It does not start flight.
            if (this.supportsFlying() && canAttemptTakeoff && this.isBoosting() && !this.isFlying() && this.stateTransitionCooldown == 0) {
                if (!this.canFly()) {
                    if (this.getGrowthStage() < this.flightStage() && rider instanceof Player player) Notices.tell(player, Component.translatable("liberanimalium.too_young_to_fly", this.getDisplayName()));
                    else if (rider instanceof Player player1) IncapacitationComponent.refuses(this, player1, CrippledFeature.FLYING);
                } else if (!this.isFlightUnlockedFor(rider) && rider instanceof Player player) Notices.tell(player, Component.translatable("liberanimalium.flight.not_bonded", this.getDisplayName()));
            }
        } else {
            // An unridden flyer that is on the ground lands into WALK only when it has no route,
            // is not solving one, has no transition cooldown, and grip is not keeping it aloft.
            boolean aiActive = this.faunaMind != null && (this.faunaMind.route().hasRoute() || this.faunaMind.route().solving());
            if (this.isFlying() && this.onGround() && !aiActive && this.stateTransitionCooldown == 0 && !GripComponent.keepsAloft(this)) {
                this.getLocomotionOrchestrator().requestMode(LocomotionMode.WALK, ModeChangeCause.LANDING);
            }
            if (this.getTransportMode() == TransportMode.GROUNDED) {
            }
        }

        if (this.getSleepDisturbTicks() > 0) this.setSleepDisturbTicks(this.getSleepDisturbTicks() - 1);
        if (this.callHold > 0) this.callHold--;
        if (this.getAbilityCooldownTicks() > 0) this.setAbilityCooldownTicks(this.getAbilityCooldownTicks() - 1);

        // CombatComponent must be registered. The lookup is not null-checked.
        this.entityData.set(DATA_SECONDARY_COOLDOWN, this.componentRegistry.get(CombatComponent.class).getSecondaryAbilityRemainingCooldown());
        this.entityData.set(DATA_SECONDARY_COOLDOWN_MAX, this.componentRegistry.get(CombatComponent.class).getSecondaryAbilityMaxCooldown());
    }

    @Override
    public void heal(float pHealAmount) {
        super.heal(pHealAmount);
    }

    @Override
    public net.minecraft.world.phys.AABB getBoundingBoxForCulling() {
        net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent multipart = this.componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        // Multipart animals cull by the multipart box. Others use their own box, inflated by a
        // width-based margin.
        if (multipart != null && this.isMultipartEntity()) return multipart.cullBox();
        return this.getBoundingBox().inflate(net.lannefen.liberanimalium.body.CullBox.margin(this.getBbWidth()));
    }

    @Override
    public void aiStep() {
        PerfClock.Section section = this.level().isClientSide() ? CLOCK_CLIENT_AI : CLOCK_AI;
        long t = section.start();
        // Only the superclass AI step is timed, not the checks that follow it.
        super.aiStep();
        section.end(t);
        this.updateSwingTime();
        if (!this.level().isClientSide()) {
            FlightWatch.serverTick(this, this.faunaIntent);
        }

        if (!this.level().isClientSide()) StuckArrows.tick(this);

        if (!this.level().isClientSide()) {
            int limit = this.unsaddledRideTicks();
            // The counter resets as soon as any condition fails, so only consecutive unsaddled
            // riding counts. With a limit of 100, the rider is ejected on the 101st tick. Creative
            // riders are not ejected, but the counter still resets.
            if (limit > 0 && !this.isSaddled() && this.isVehicle() && this.isTame()) {
                this.noSaddleRideTicks++;
                if (this.noSaddleRideTicks > limit) {
                    if (this.getControllingPassenger() instanceof Player player && !player.getAbilities().instabuild) this.ejectPassengers();
                    this.noSaddleRideTicks = 0;
                }
            } else this.noSaddleRideTicks = 0;
        }

        if (!this.level().isClientSide() && !this.steeredByRider()) {
            boolean hasSwim = this.profile.hasMode(LocomotionMode.SWIM);
            boolean aquatic = this.getTransportMode() == TransportMode.AQUATIC;
            boolean transitioning = this.getLocomotionOrchestrator().isTransitionActive();
            boolean settles = !this.steeredByRider() && this.settlesOnWater();
            boolean skimming = this.isFlying() && !settles && net.lannefen.liberanimalium.body.locomotion.Plunge.flies(this);
            // No water transition is requested while another transition is active or while the
            // animal is skimming. Entry needs the animal to either settle on water or be deep
            // enough to swim.
            if (hasSwim && !aquatic && !transitioning && !skimming && (settles || this.deepEnoughToSwim())) this.getLocomotionOrchestrator().requestTransition(LocomotionTransition.WATER_ENTER, ModeChangeCause.WATER_ENTER);
            else if (hasSwim && aquatic && !transitioning && this.shallowEnoughToWalk()) this.getLocomotionOrchestrator().requestTransition(LocomotionTransition.WATER_EXIT, ModeChangeCause.WATER_EXIT);
        }

        if (!this.level().isClientSide()) {
            boolean playerPiloted = this.isVehicle() && this.getControllingPassenger() instanceof Player && this.canBeControlledBy();
            // While a player pilots, the state evaluator is skipped, so piloted state is not
            // overwritten by evaluation.
            if (!playerPiloted) FaunaStateEvaluator.evaluate(this, this.stateContext);
            net.lannefen.liberanimalium.body.state.AttackMotion.publish(this);
        }
    }

	/** Travel branch taken last tick; set in {@link #travelTimed}. */
    private String lastTravelBranch = "none";

    public String lastTravelBranch() {
        return this.lastTravelBranch;
    }

    protected boolean heldStill() {
        return false;
    }

    @Override
    public void travel(Vec3 pTravelVector) {
        PerfClock.Section section = this.level().isClientSide() ? CLOCK_CLIENT_TRAVEL : CLOCK_TRAVEL;
        long t = section.start();
        try {
            boolean drives = this.drivesOnSubLevels();
            if (drives) {
                SubLevels.resume(this, this.subLevelUnder);
            } else {
                // When the animal does not drive on sub-levels, the cached sub-level and place are
                // dropped, so stale references are not resumed later.
                this.subLevelUnder = null;
                this.subLevelPlace = null;
                SubLevels.forget(this);
            }
            // This flag is cleared before every travel call.
            this.vanillaTravelled = false;
            // Holding still zeroes velocity and speed and skips movement entirely. Sub-level
            // finishing still runs afterwards.
            if (this.heldStill()) {
                this.setDeltaMovement(Vec3.ZERO);
                this.setSpeed(0.0F);
            } else {
                this.travelTimed(pTravelVector);
            }
            if (drives) {
                this.finishOnSubLevels();
            }
        } finally {
            section.end(t);
        }
    }

    // Rolling is only armed while a rider steers in a 3D medium without free look.
    private void armThreeD(FaunaFlightRotationComponent dfrc) {
        // The server can only switch rolling off, never on. Non-controlling clients always keep it
        // off.
        boolean driven = this.inThreeDMedium() && this.steeredByRider() && !this.isFreeLooking();
        if (!this.level().isClientSide()) {
            if (!driven) {
                dfrc.setRolling(false);
            }
        } else if (this.isControlledByLocalInstance()) {
            // On the controlling client, rolling also needs the animal to be aquatic or barrel
            // rolls to be enabled in ride settings.
            dfrc.setRolling(driven && (this.isAquatic() || net.lannefen.liberanimalium.config.RideSettings.isBarrelRollEnabled()));
        } else {
            dfrc.setRolling(false);
        }
    }

    public static final float FALL_CATCH_BLOCKS = 6.0F;

	/** Estrangement state seen on the previous check. */
    private boolean wasEstranged;
	/** Ticks spent unwatched, for the despawn clock. */
    private int unwatchedTicks;

	// ==================== Wing-trail ====================

	/**
	 * Fall catch: an animal falling more than 6 blocks that can fly switches to flight and
	 * pitches along its fall.
	 */
	private void catchFall() {
		// No catch while grounded, at 6 blocks of fall or less, already airborne, unable to fly,
		// climbing, in water or mid-transition.
		if (onGround() || fallDistance <= FALL_CATCH_BLOCKS || getTransportMode() == TransportMode.AIRBORNE || !supportsFlying()
				|| isClimbing() || isInWater() || getLocomotionOrchestrator().isTransitionActive()) {
			return;
		}
		getLocomotionOrchestrator().requestMode(LocomotionMode.FLY, ModeChangeCause.FALL);
		// requestMode may leave the animal out of flight, for example when the transition is
		// refused. Pitch and throttle are only touched once it really flies.
		if (!isFlying()) {
			return;
		}
		// Pitch follows the velocity. Falling straight down (y = -1, horizontal 0) gives atan2(1,
		// 0) = 90°. Equal drop and drift (y = -1, horizontal 1) gives 45°. A rising velocity gives
		// a negative pitch.
		Vec3 v = getDeltaMovement();
		// Pitch along the current fall direction.
		setXRot(Mth.clamp((float) Math.toDegrees(Math.atan2(-v.y, v.horizontalDistance())), -90, 90));
		// Setting the previous pitch to the new one keeps render interpolation from sweeping from
		// the old pitch to the fall pitch over one frame.
		xRotO = getXRot();
		var throttle = componentRegistry.get(ThrottleComponent.class);
		if (throttle != null) {
			throttle.catchFall(v.length());
		}
		var dfrc = componentRegistry.get(FaunaFlightRotationComponent.class);
		if (dfrc != null && level().isClientSide()) {
			armThreeD(dfrc);
		}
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

	// ==================== Interaction ====================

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
			return "not_ready";
		}
		// Courtship with this player must have reached the mounting stage.
		if (!mind.knowledge().courtship().atMount(player.getUUID(), rideable())) {
			return "not_ready";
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

	/** Bond-ledger value для player'а. */
	public int getBond(UUID playerUUID) {
		return componentRegistry.get(BondingLedgerComponent.class).getBond(playerUUID);
	}

	/** Taming stage для player'а через ledger. */
	public TamingStage stageFor(UUID playerUUID) {
		return componentRegistry.get(BondingLedgerComponent.class).stageFor(playerUUID);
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

	/** Sets one player's bond in the ledger. */
	public void setBond(UUID playerUUID, int bond) {
		componentRegistry.get(BondingLedgerComponent.class).setBond(playerUUID, bond);
	}

	/**
	 * The facts the despawn decision rests on. The verdict itself lives in
	 * {@link DespawnRule#mayDespawn}, which {@link #removeWhenFarAway} applies.
	 */
	public DespawnRule.Facts despawnFacts() {
		return new DespawnRule.Facts(
				holdsRoost(),
				isTame(),
				isPersistenceRequired(),
				isBaby(),
				componentRegistry.get(BondingLedgerComponent.class).highestBond()
						>= net.lannefen.liberanimalium.body.stats.BondLevel.TOLERANT.getMinAffection(),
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
		return DespawnRule.mayDespawn(despawnFacts());
	}

	/** Despawn check: counts unwatched time and discards at random odds once it is up. */
	@Override
	public void checkDespawn() {
		if (net.lannefen.liberanimalium.platform.Services.despawnEventAnswered(this)) {
			return; // an event handler answered instead
		}
		if (level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
			discard();
			return;
		}
		// Persistent animals reset the unwatched clock.
		if (isPersistenceRequired() || requiresCustomPersistence()) {
			unwatchedTicks = 0;
			return;
		}
		// A negative distance means no range limit, so any player in the level counts as the
		// nearest.
		net.minecraft.world.entity.player.Player nearest = serverLevel().getNearestPlayer(getX(), getY(), getZ(), -1, null);
		if (nearest == null) {
			// With no player at all, the unwatched clock is neither advanced nor reset.
			return;
		}
		// Per-species despawn settings.
		SpawnSettings.Despawn tiers = SpawnSettings.of(SpeciesAssets.hostOf(this)).despawn();
		double distance = nearest.distanceTo(this);
		unwatchedTicks = DespawnRule.unwatched(unwatchedTicks, distance, tiers);
		if (DespawnRule.timeUp(unwatchedTicks, random.nextDouble(), tiers)
				&& removeWhenFarAway(distance * distance)) {
			discard();
		}
	}

	/**
	 * Awards a gift through the bond ledger. See
	 * {@link BondingLedgerComponent#awardGift(net.minecraft.world.entity.LivingEntity, ItemStack, Delivery)}.
	 *
	 * @return the ledger's result for the gift.
	 */
	public int awardGift(net.minecraft.world.entity.LivingEntity giver, ItemStack stack, Delivery delivery) {
		return componentRegistry.get(BondingLedgerComponent.class).awardGift(giver, stack, delivery);
	}

	/** UUID-keyed gift; 0 when there is no bond ledger. */
	public int awardGift(UUID giverId, Delivery delivery) {
		BondingLedgerComponent ledger = componentRegistry.get(BondingLedgerComponent.class);
		// A missing ledger yields 0 rather than failing.
		return ledger == null ? 0 : ledger.awardGift(giverId, delivery);
	}

	/** The synced held item. */
	public ItemStack getCarriedItem() {
		return entityData.get(DATA_CARRIED_ITEM);
	}

	/** Sets the synced held item; null becomes empty. */
	public void setCarriedItem(ItemStack stack) {
		// The synced slot never holds null; an absent item is always stored as EMPTY.
		entityData.set(DATA_CARRIED_ITEM, stack == null ? ItemStack.EMPTY : stack);
	}

	/**
	 * Wing trail manager для animal, created on first call.
	 */
	public net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager getWingTrailManager() {
		if (wingTrailManager == null) {
			wingTrailManager = new net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager(this);
		}
		return wingTrailManager;
	}

	/** Adds to one player's bond in the ledger. */
	public void addBond(UUID playerUUID, int amount) {
		componentRegistry.get(BondingLedgerComponent.class).addBond(playerUUID, amount);
	}

	// ==================== Tame override ====================

	/**
	 * {@inheritDoc}
	 * <p>
	 * Also stops the current navigation path and broadcasts entity event 7.
	 */
	@Override
	public void tame(net.minecraft.world.entity.player.Player player) {
		super.tame(player);
		// The path chosen before taming is dropped, so the animal does not keep walking it.
		navigation.stop();
		level().broadcastEntityEvent(this, (byte) 7);
	}

	/** Uses {@link FaunaBodyControl} for body rotation. */
	protected net.minecraft.world.entity.ai.control.BodyRotationControl createBodyControl() {
		return new FaunaBodyControl(this);
	}

	/**
	 * Ground navigation that can open and pass doors and float.
	 */
	@Override
	protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) {
		net.minecraft.world.entity.ai.navigation.GroundPathNavigation nav = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
		nav.setCanOpenDoors(true);
		nav.setCanFloat(true);
		nav.setCanPassDoors(true);
		return nav;
	}

	// ==================== Locomotion ====================

	/** Locomotion orchestrator from the component registry. */
	public LocomotionOrchestrator getLocomotionOrchestrator() {
		return componentRegistry.get(LocomotionOrchestrator.class);
	}

	/**
	 * Flight availability — delegates к {@link #isModeAvailable(LocomotionMode)} с {@link LocomotionMode#FLY}.
	 */
	public boolean canFly() {
		return isModeAvailable(LocomotionMode.FLY);
	}

	/** Whether a locomotion mode can be used right now. */
	public boolean isModeAvailable(LocomotionMode mode) {
		// The species profile must have the mode; then per-mode rules:
		//   - WALK        : всегда on.
		//   - FLY         : flight growth stage, not incapacitated, flying not crippled, not asleep.
		//   - SWIM/DIVE   : not incapacitated.
		//   - CLIMB       : not incapacitated, not asleep, physics sheet loaded with a climb entry.
		if (!profile.hasMode(mode)) {
			return false;
		}
		// The switch expression has no default, so adding a LocomotionMode constant fails to
		// compile until a rule is given for it.
		boolean trulyUnlocked = switch (mode) {
			case WALK -> true;
			case FLY -> getGrowthStage() >= flightStage() && !getSyncedIsIncapacitated()
					&& !getSyncedIsFeatureCrippled(CrippledFeature.FLYING) && !asleep();
			case SWIM, DIVE -> !getSyncedIsIncapacitated();
			case CLIMB -> !getSyncedIsIncapacitated() && !asleep() && PhysicsSheet.loaded()
					&& PhysicsSheet.of(this).climb() != null;
		};
		return trulyUnlocked;
	}

	// ==================== Body facing ====================

	/** Last tick that claimed the body-facing update. Compared with tickCount. */
	private int bodyFacingTick = Integer.MIN_VALUE;

	/**
	 * The value is NaN until something sets it, so readers have to handle NaN.
	 */
	public float getBodyFacing() { return this.bodyFacing; }
	public void setBodyFacing(float yaw) { this.bodyFacing = yaw; }
	/** Claims this tick's body-facing update; false if it was already claimed this tick. */
	public boolean claimBodyFacingTick() {
		// The first caller in a tick wins; later callers in the same tick get false and must not
		// write the facing.
		if (bodyFacingTick == this.tickCount) return false;
		bodyFacingTick = this.tickCount;
		return true;
	}

	// ==================== Crowd pushing — mass-proxy scaling ====================

	/**
	 * Mass proxy at which knockback stays unscaled.
	 */
	private static final double REFERENCE_MASS = 0.648;

	private static final double MOOD_RISE = 0.35;

	private static final double MOOD_SPREAD = 0.3;

	/**
	 * Mass proxy — width²·height of the bounding box.
	 */
	private static double massProxy(Entity e) {
		return e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
	}

	/** Knockback scale: {@code REFERENCE_MASS / mass} clamped to [0, 1], so nothing is knocked back
	 *  harder than vanilla; 1.0 for a non-positive mass. */
	private double massDamping() {
		double mass = massProxy(this);
		// A 2×2×2 box has proxy 8, giving 0.648 / 8 = 0.081 of vanilla knockback. Any proxy at or
		// below 0.648 clamps to 1.0, so small bodies are never pushed harder than vanilla.
		return mass <= 0 ? 1.0 : Mth.clamp(REFERENCE_MASS / mass, 0.0, 1.0);
	}

	/**
	 * Knockback scaled down by {@link #massDamping}.
	 */
	@Override
	public void knockback(double strength, double x, double z) {
		super.knockback(strength * massDamping(), x, z);
	}

	/**
	 * Vanilla push, with this body keeping only its mass share of the velocity gained.
	 */
	@Override
	protected void doPush(Entity entity) {
		shareOfPush(entity, () -> super.doPush(entity));
	}

	/**
	 * Vanilla push, with this body keeping only its mass share of the velocity gained.
	 */
	@Override
	public void push(Entity entity) {
		shareOfPush(entity, () -> super.push(entity));
	}

	/** Runs the exchange and keeps only the share {@code other / (this + other)} of the velocity
	 *  this body gained from it; the rest of its own velocity is untouched. Runs the exchange
	 *  plain when the total mass is not positive. */
	private void shareOfPush(Entity other, Runnable exchange) {
		double total = massProxy(this) + massProxy(other);
		if (total <= 0) {
			exchange.run();
			return;
		}
		// With this body at proxy 8 and the other at 0.648, share = 0.648 / 8.648 ≈ 0.075. A gain
		// of 0.5 is cut to about 0.037, so a heavy body barely yields to a light one.
		double share = massProxy(other) / total;
		// The velocity must be captured before the exchange runs, or the received part cannot be
		// isolated. Only this body's velocity is rescaled; whatever the exchange did to the other
		// entity stands.
		Vec3 velBefore = getDeltaMovement();
		exchange.run();
		Vec3 received = getDeltaMovement().subtract(velBefore);
		setDeltaMovement(velBefore.add(received.scale(share)));
	}

    // --- Components ---

    // --- Synchronized Data ---

    // --- Systems ---

    // --- State Context ---

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        // The incapacitation component may swallow the damage entirely.
        IncapacitationComponent incap = componentRegistry.get(IncapacitationComponent.class);
        // This runs before the fire check, so the component decides first for every source, fire
        // included.
        if (incap != null && incap.shouldBlockDamage(pSource)) {
            return false;
        }

        // Immune to fire
        if (pSource.is(DamageTypeTags.IS_FIRE)) {
            return false;
        }

        // Express hurt (covers all states)
        express(ExpressionKey.body(ExpressionKey.Body.HURT));

        // Being hurt by the one the loot belongs to makes the body drop it.
        UUID robbed = loot();
        // The source entity is compared by UUID against the loot's owner, so damage with no source
        // entity never drops the loot.
        if (robbed != null && pSource.getEntity() != null && robbed.equals(pSource.getEntity().getUUID())) {
            dropLoot();
        }

        // Wake up if dozing
        setSleepDisturbTicks(500);
        // Injury interrupts any ongoing ability
        setAbilityCooldownTicks(100);

        // Interrupt any ongoing locomotion transition
        getLocomotionOrchestrator().interruptTransition(ModeChangeCause.DAMAGE);

        // If in the air, go to free flight
        if (isFlying()) {
            // A hit while airborne forces free flight after any transition is interrupted.
            getLocomotionOrchestrator().requestMode(LocomotionMode.FLY, ModeChangeCause.DAMAGE);
        }

        // Requires a CommandComponent in the registry; get is dereferenced with no null check.
        componentRegistry.get(CommandComponent.class).wakeFromRest();

        // Everything above runs before super.hurt, so the hurt expression, wake-up and cooldowns
        // happen even when vanilla then rejects the damage.
        return StuckArrows.struck(this, pSource, super.hurt(pSource, pAmount));
    }

    /**
     * Applies damage aimed at one of the body sections in {@link FaunaPartEntity}.
     * The default does not care which section was hit.
     */
    public boolean hurtThrough(FaunaPartEntity part, DamageSource source, float amount) {
        // Every section takes full damage through the normal hurt path, with all its side effects.
        return hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource pSource) {
        return super.isInvulnerableTo(pSource);
    }

    /**
     * Whether this body will leave {@code target} alone: the owner, the rider,
     * or another tamed body of the same owner — unless the mind knows the
     * target as someone it is fighting.
     */
    public boolean isFriendlyTarget(Entity target) {
        if (target == null) return false;
        UUID ownerUUID = getOwnerUUID();
        // Without an owner, nothing counts as friendly.
        if (ownerUUID == null) return false;

        // The fighting check comes before the owner check, so even the owner is not friendly once
        // the mind treats them as someone it fights.
        if (faunaMind != null) {
            Representation knowledge = faunaMind.knowledge().of(target.getUUID());
            if (knowledge != null && Bend.isFighting(knowledge.relation().type())) {
                return false;
            }
        }
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return true;
        }
        // The rider, or anyone aboard.
        if (getPassengers().contains(target)) {
            return true;
        }
        // Another body of the same owner.
        if (target instanceof FaunaBase otherBody && otherBody.isTame()) {
            // Only a tamed other body gets here, and it needs an owner equal to ours.
            java.util.UUID otherOwnerUUID = otherBody.getOwnerUUID();
            return otherOwnerUUID != null && otherOwnerUUID.equals(ownerUUID);
        }
        return false;
    }

    /**
     * Whether {@code shooter} is a tamed body that would count {@code target} as friendly.
     */
    public static boolean isFriendlyFire(Entity shooter, Entity target) {
        // Only tamed bodies can cause friendly fire. A wild shooter always returns false.
        return shooter instanceof FaunaBase body && body.isTame() && body.isFriendlyTarget(target);
    }

    @Override
    public void setTarget(@org.jetbrains.annotations.Nullable LivingEntity pTarget) {
        // A tamed body bites threats, not companions.
        if (isTame() && pTarget instanceof net.minecraft.world.entity.TamableAnimal ally && ally.isTame()) {
            return;
        }
        super.setTarget(pTarget);
    }

    /**
     * The engaged target, resolved from the mind's engaged id against the
     * server level. Null without a mind, on the client, without an engaged
     * id, or when the entity is missing or dead.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity engagedTarget() {
        if (faunaMind == null) return null;
        if (super.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            var engaged = faunaMind.engagedId();
            if (engaged == null) return null;
            // Resolved by UUID each call, so an entity that unloaded or died yields null rather
            // than a stale reference.
            return serverLevel.getEntity(engaged) instanceof LivingEntity living && living.isAlive() ? living : null;
        }
        return null;
    }

    /**
     * The body's current enemy: a scheduled melee attack's committed victim
     * or, when nothing is committed, the mind's engaged target.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity weaponTarget() {
        IMeleeAttackHandler melee = componentRegistry.get(IMeleeAttackHandler.class);
        LivingEntity committed = melee == null ? null : melee.committedVictim();
        // A committed melee victim takes precedence over the mind's engaged target.
        return committed != null ? committed : engagedTarget();
    }

    public boolean doHurtTarget(Entity pEntity) {
        // Requires a CombatComponent in the registry.
        return componentRegistry.get(CombatComponent.class).doHurtTarget(pEntity);
    }

    public boolean killedEntity(ServerLevel pLevel, LivingEntity pEntity) {
        return componentRegistry.get(CombatComponent.class).killedEntity(pLevel, pEntity);
    }

    // --- NBT & Data Sync ---

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        saveMind(compound);
        // Any tag that saves a version below 1, or none at all, is migrated on load.
        compound.putInt("FaunaDataVersion", 1);
        compound.putInt("EntityArtVersion", entityData.get(DATA_ART_VERSION));
        componentRegistry.saveAll(compound);
        // When the variant is null the key is omitted, and loading then leaves the variant null.
        if (variantId != null) compound.putString("FaunaVariant", variantId.toString());
        staminaSystem.save(compound);
        compound.putInt("TransportMode", entityData.get(DATA_TRANSPORT_MODE));
        // The three-D fields are saved and loaded only under this same condition, so the two
        // methods must stay in step.
        if (supportsThreeDMedium()) {
            compound.putBoolean("IsGoingDown", isBraking());
            compound.putBoolean("IsFreeLooking", isFreeLooking());
            compound.putFloat("ThrottleLevel", getThrottleLevel());
            RollComponent roll = componentRegistry.get(RollComponent.class);
            if (roll != null) roll.save(compound);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // variantId is read before the mind, components and genetics are loaded
        this.variantId = compound.contains("FaunaVariant") ? ResourceLocation.tryParse(compound.getString("FaunaVariant")) : null;
        if (this.variantId != null) {
            this.entityData.set(DATA_VARIANT_ID, this.variantId.toString());
            CreatureVariant v = CreatureVariants.get(this.variantId);
            if (v != null) {
                this.entityData.set(DATA_VARIANT_SKIN, v.skin());
                if (v.profile() != null) {
                    // faunaMind is assigned here and nowhere else in this file. It stays null for
                    // variants without a profile.
                    this.faunaMind = new FaunaMind(this);
                }
            }
        }
        loadMind(compound);
        componentRegistry.loadAll(compound);

        // A missing version key reads as 0, which sends the tag to migrateLegacyData instead of
        // the art-version check.
        int dataVersion = compound.getInt(SaveKeys.of(compound, "FaunaDataVersion", "DragonDataVersion"));
        if (dataVersion < 1) {
            migrateLegacyData();
        } else {
            int savedArtVersion = compound.getInt("EntityArtVersion");
            // The saved art version must be in entity data before the check, because
            // checkAndMigrateArtVersion reads it from there.
            this.entityData.set(DATA_ART_VERSION, savedArtVersion);
            checkAndMigrateArtVersion();
        }

        // This runs after any migration, so a saved transport mode replaces the resting mode that
        // migrateLegacyData writes.
        if (compound.contains("TransportMode")) {
            this.entityData.set(DATA_TRANSPORT_MODE, compound.getInt("TransportMode"));
        }
        if (supportsThreeDMedium()) {
            setBraking(compound.getBoolean("IsGoingDown"));
            setFreeLooking(compound.getBoolean("IsFreeLooking"));
            setThrottleLevel(compound.getFloat("ThrottleLevel"));
            RollComponent roll = componentRegistry.get(RollComponent.class);
            if (roll != null) roll.load(compound);
        }
        // Dimensions are refreshed after the variant and components are loaded, because size may
        // depend on them.
        refreshDimensions();
        staminaSystem.load(compound);
    }

    private void migrateLegacyData() {
        String bodyType = speciesId();
        try {
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
            net.lannefen.liberanimalium.genetics.GeneticsSpawner spawner = new net.lannefen.liberanimalium.genetics.GeneticsSpawner(this.random);
            net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult result = spawner.generateWildGenotype(config, bodyType);
            setGenotypeAndDraws(result.genotype, result.paletteDraws);
            LOGGER.debug("[MIGRATION] Successfully updated older body genetics for {}", bodyType);
        } catch (Exception e) {
            // A failure is only logged, and the load continues with the genetics it had.
            LOGGER.error("[MIGRATION ERROR] Failed to regenerate legacy genetics for {}: {}", bodyType, e.getMessage());
        }

        // This writes the resting mode's ordinal, and it runs even when genetics regeneration
        // above failed.
        this.entityData.set(DATA_TRANSPORT_MODE, restingMode().toTransportMode().ordinal());
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Modifier.GROUND);
    }

    /**
     * Compare the saved art version with the config's current art version.
     * If older, or if the genetics carry art no loaded pack holds, generate
     * completely new wild genetics.
     */
    private void checkAndMigrateArtVersion() {
        // Server only — genetics are server-authoritative
        if (!hasGenotype() || level().isClientSide()) return;

        String bodyType = speciesId();
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
        int currentConfigVersion = config.getArtVersion();
        int savedArtVersion = entityData.get(DATA_ART_VERSION);

        // A saved gene that names a colour or marking no loaded pack holds
        // anymore has nothing left to paint it — regenerate.
        boolean lostArt = carriesLostArt(bodyType, config);

        // Either an older art version or lost art triggers a fresh wild genotype. The two cases
        // differ only in the log line.
        if (savedArtVersion < currentConfigVersion || lostArt) {
            try {
                net.lannefen.liberanimalium.genetics.GeneticsSpawner spawner = new net.lannefen.liberanimalium.genetics.GeneticsSpawner(this.random);
                net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult result = spawner.generateWildGenotype(config, bodyType);

                // Replace the genotype and palette draws
                setGenotypeAndDraws(result.genotype, result.paletteDraws);

                // Trigger attribute recalculations since the genetics changed
                recalculateStats();

                if (lostArt) {
                    LOGGER.debug("[GENETICS] Regenerated genetics for {}: a colour or marking it carried is in no loaded pack", bodyType);
                } else {
                    LOGGER.debug("[ART MIGRATION] Regenerated genetics for {} from v{} to v{}", bodyType, savedArtVersion, currentConfigVersion);
                }
            } catch (Exception e) {
                LOGGER.warn("[ART MIGRATION] Failed to regenerate genetics for {}: {}", bodyType, e.getMessage());
            }
        }
    }

    /**
     * Reconciles the live draws against the species config and reports whether
     * they carry art no loaded pack holds. False without draws, config or pools.
     */
    private boolean carriesLostArt(String bodyType,
                                   net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig config) {
        var draws = getPaletteDraws();
        if (draws == null || !net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry.has(bodyType)
                || !net.lannefen.liberanimalium.genetics.PalettePoolRegistry.hasPools(bodyType)) {
            return false;
        }
        // This changes the live draws before the test, so calling carriesLostArt is not a
        // read-only query.
        draws.retainExpressed(config);
        return draws.hasLostArt();
    }

    // --- Synced Data Updates ---

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> pKey) {
        super.onSyncedDataUpdated(pKey);
        // Fields may still be null if a synced value changes before the constructor has assigned
        // them, so these branches check first.
        if (level().isClientSide() && stateContext != null) {
            if (DATA_TRANSPORT_MODE.equals(pKey)) {
                // The mode is synced as an enum ordinal, so reordering TransportMode shifts every
                // synced and saved value, and an out-of-range int throws here.
                var newMode = TransportMode.values()[entityData.get(DATA_TRANSPORT_MODE)];
                stateContext.setTransportMode(newMode);
            } else if (DATA_IS_DIVE_BREAKING.equals(pKey)) {
                stateContext.setDiveBreaking(entityData.get(DATA_IS_DIVE_BREAKING));
            }
        }

        // Growth stage or variant changed — recalculate stats and refresh size
        if (DATA_GROWTH_STAGE.equals(pKey) || DATA_VARIANT_ID.equals(pKey)) {
            // This runs on both sides, so size and stats follow growth or variant changes on the
            // server as well as the client.
            refreshDimensions();
            recalculateStats();
        }

        // Grip load arrived from the server — recompute stats.
        if (DATA_GRIP_LOAD.equals(pKey) && level().isClientSide() && componentRegistry != null) {
            recalculateStats();
        }

        // Replay the dodge roll only on bodies not controlled by this instance.
        if (DATA_DODGE_ROLL.equals(pKey) && level().isClientSide() && componentRegistry != null
                && !this.isControlledByLocalInstance()) {
            float gain = entityData.get(DATA_DODGE_ROLL);
            RollComponent rolls = componentRegistry.get(RollComponent.class);
            if (gain != 0f && rolls != null) {
                // The sign of the gain gives the direction and its magnitude gives the strength.
                // For example, -0.6 replays as direction -1 with strength 0.6. A gain of 0 is
                // ignored.
                rolls.watchDodge(gain > 0f ? 1 : -1, Math.abs(gain));
            }
        }

        if (DATA_GENOTYPE.equals(pKey)) {
            CompoundTag tag = entityData.get(DATA_GENOTYPE);
            componentRegistry.get(GenotypeComponent.class).handleGenotypeSync(tag);
        }

        if (DATA_IS_ROARING.equals(pKey)) {
            if (level().isClientSide && isRoaring()) {
                // The platform check keeps the client-only helper from being reached outside a
                // client.
                if (Services.platform().isClient()) {
                    SoundClientHelper.handleRoarCameraShake(this);
                }
            }
        }

    }

    // --- Event Handling ---

    @Override
    public void handleEntityEvent(byte pId) {
        // Events 18 and 7 show hearts, event 6 shows smoke.
        if (pId == 18 || pId == 7) {
            // Any other id falls through to the vanilla handling.
            showMood(net.minecraft.core.particles.ParticleTypes.HEART);
        } else if (pId == 6) {
            showMood(net.minecraft.core.particles.ParticleTypes.SMOKE);
        } else {
            super.handleEntityEvent(pId);
        }
    }

    /**
     * The point particles rise from: just over the head — the first head part
     * when it has one, else the whole-body box.
     */
    public net.minecraft.world.phys.Vec3 moodPoint() {
        java.util.List<FaunaPartEntity> heads = headParts();
        // Only the first head part is used, even when a body has several.
        AABB box = heads.isEmpty() ? getBoundingBox() : heads.get(0).getBoundingBox();
        // Example: a head box from x 2 to 4, top at y 70, gives x 3 and y 70.35, centred over the
        // box.
        return new net.minecraft.world.phys.Vec3(
                (box.minX + box.maxX) * 0.5, box.maxY + MOOD_RISE, (box.minZ + box.maxZ) * 0.5);
    }

    /** The horizontal spread of mood particles. */
    public static double moodSpread() {
        // Matches the 0.3 spread in showMood; change both together.
        return MOOD_SPREAD;
    }

    private void showMood(net.minecraft.core.particles.ParticleOptions particle) {
        net.minecraft.world.phys.Vec3 at = moodPoint();
        // Seven particles spread horizontally with a Gaussian of scale 0.3 and upward from 0 to
        // 0.3, with slight random drift.
        for (int i = 0; i < 7; i++) {
            level().addParticle(particle,
                    at.x + random.nextGaussian() * 0.3,
                    at.y + random.nextDouble() * 0.3,
                    at.z + random.nextGaussian() * 0.3,
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    // --- Fall & Death Handling ---

    @Override
    public boolean causeFallDamage(float pFallDistance, float pMultiplier, DamageSource pSource) {
        // The impact expression plays before the damage check, so harmless falls still show it.
        express(ExpressionKey.body(ExpressionKey.Body.FALL_IMPACT));

        if (this.calculateFallDamage(pFallDistance, pMultiplier) <= 0) {
            return false;
        }

        return super.causeFallDamage(pFallDistance, pMultiplier, pSource);
    }

    @Override
    protected int calculateFallDamage(float pFallDistance, float pDamageMultiplier) {
        if (supportsFlying()) return 0;
        // Flying species never take fall damage. Others get five blocks of grace, so a fall of 8
        // is scored as 3 before vanilla's own rules apply.
        return super.calculateFallDamage(pFallDistance - 5, pDamageMultiplier);
    }

    // --- Death & Cleanup ---

    @Override
    public void die(DamageSource pDamageSource) {
        FaunaSoundHelper.playSound(this, SoundEventKey.DEATH);
        BlockPos roost = this.getRoostPosition();
        // The roost is released only when its chunk is loaded. Otherwise the roost keeps this
        // body's id.
        if (roost != null && this.level() instanceof ServerLevel serverLevel && serverLevel.isLoaded(roost)) {
            if (serverLevel.getBlockEntity(roost) instanceof RoostBlockEntity rBe) {
                rBe.release(this.faunaId());
            }
        }
        GripComponent grip = this.grip();
        // The grip is dropped only on the server. remove below still tells the grip on both sides.
        if (grip != null && !this.level().isClientSide()) {
            grip.release(GripComponent.Release.DROP);
        }
        super.die(pDamageSource);
    }

    @Override
    public void remove(Entity.RemovalReason pReason) {
        GripComponent grip = this.grip();
        if (grip != null) {
            grip.bodyRemoved(pReason.shouldDestroy());
        }
        super.remove(pReason);
    }

    /** Null while the component registry is not set up or holds no grip component. */
    @org.jetbrains.annotations.Nullable
    public GripComponent grip() {
        return this.componentRegistry == null ? null : this.componentRegistry.get(GripComponent.class);
    }


    // --- Loafing ---

    private static final int ROAR_PULSE_TICKS = 40;
    private long refusalPulseUntilTick;
    private static final double THROW_PUSH = 0.9;
    private static final double THROW_LIFT = 0.55;
    // Last courtship rung line, so an ask in the same tick can follow it.
    @Nullable
    private Component courtLine;
    @Nullable
    private UUID courtLineFor;

    /** Whether any body (in loaded memory) is loafing. */
    public static boolean anyLoafing() {
        // True while the static count is above zero.
        return LOAFERS.get() > 0;
    }

    // --- Needs & Stamina ---

    /** Exposes the needs system. */
    public FaunaNeedsSystem getNeedsSystem() {
        return componentRegistry.get(FaunaNeedsSystem.class);
    }

    /** Exposes the stamina system for goals (attack cooldown checks). */
    public FaunaStaminaSystem getStaminaSystem() { return staminaSystem; }

    /** Whether the incapacitation component reports the body incapacitated. */
    public boolean isIncapacitated() {
        IncapacitationComponent ic = componentRegistry.get(IncapacitationComponent.class);
        return ic != null && ic.isIncapacitated();
    }

    /** A body unable to act is not a threat to anyone. */
    @Override
    public boolean canBeSeenAsEnemy() {
        return !BodyStance.incapacitated(this)
                && super.canBeSeenAsEnemy();
    }

    /** Under forty percent HP. */
    public boolean isLowHealth() {
        // Example: with a maximum of 50, health below 20 counts as low.
        return getHealth() < getMaxHealth() * 0.4f;
    }

    /**
     * Where the body's mouth is in world space, or null when there is no
     * multipart component or it does not track the point.
     */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.phys.Vec3 trackedMouth() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? null : multipart.trackedPoint("mouth");
    }

    // --- Bone Access Cache ---

    /**
     * Returns the per-entity bone model part cache.
     */
    public BoneAccessCache getBoneAccessCache() {
        return boneAccessCache;
    }

    /** The rate gate for the cues this body sounds on its own. */
    public VoiceGate voiceGate() { return voiceGate; }

    /**
     * The variant id: the field on the server, the synced value on the client
     * (null when empty).
     */
    @org.jetbrains.annotations.Nullable
    public ResourceLocation variantId() {
        // The server returns its field; the client only sees the synced string.
        if (!level().isClientSide()) {
            return variantId;
        }
        String synced = entityData.get(DATA_VARIANT_ID);
        // An empty string and an unparsable id both give null.
        return synced.isEmpty() ? null : ResourceLocation.tryParse(synced);
    }

    /**
     * Resolve this entity's gameplay profile. A variant-bound entity resolves through
     * its variant ({@link VariantGameplay}); an unvaried one through the per-species
     * gameplay registry. May be null.
     */
    @org.jetbrains.annotations.Nullable
    public SpeciesGameplayProfile gameplay() {
        ResourceLocation id = variantId();
        // A stored id with no registered variant falls back to the species profile, the same as
        // having no id.
        CreatureVariant variant = id == null ? null : CreatureVariants.get(id);
        return variant != null
                ? VariantGameplay.of(variant, speciesId())
                : SpeciesGameplayRegistry.getProfile(speciesId());
    }

    /** Render/hitbox scale from the gameplay profile, else 1.0. */
    public float bodyScale() {
        SpeciesGameplayProfile gameplay = gameplay();
        return gameplay == null ? 1.0F : gameplay.scale();
    }

    /** The synced skin of the applied variant. */
    public String variantSkin() {
        return this.entityData.get(DATA_VARIANT_SKIN);
    }

    /**
    * Apply a CreatureVariant to this instance. If the variant carries genetics, they are used
    * to preset spawn genetics. If it carries a profile, the mind is rebuilt.
    */
    public void applyVariant(CreatureVariant variant) {
        // The field is set before refreshDimensions and recalculateStats so both see the new
        // variant through gameplay() and bodyScale().
        this.variantId = variant.id();
        // Sync the variant id to clients.
        this.entityData.set(DATA_VARIANT_ID, variant.id().toString());
        // A named variant names the entity; the name is tried as a translation key and
        // falls back to the literal text.
        if (!variant.name().isEmpty()) {
            this.setCustomName(Component.translatableWithFallback(variant.name(), variant.name()));
        }
        this.entityData.set(DATA_VARIANT_SKIN, variant.skin());
        if (!variant.genetics().isNone()) {
            // Genetics are preset only when the variant carries them; otherwise the current
            // genotype is kept.
            presetSpawnGenetics(variant.genetics());
        }
        if (variant.profile() != null) {
            // Only a variant with a profile replaces the mind; otherwise the existing mind stays.
            faunaMind = new FaunaMind(this);
        }
        // Runs last so the new size and stats come from the variant just applied.
        refreshDimensions();
        recalculateStats();
    }
    /**
     * Genotype for this individual.
     */
    public Genotype getGenotype() {
        // Assumes the registry always holds a GenotypeComponent; unlike the roll accessors there
        // is no null check.
        return componentRegistry.get(GenotypeComponent.class).getGenotype();
    }

    /**
     * Check if this creature has a genotype assigned.
     */
    public boolean hasGenotype() {
        return componentRegistry.get(GenotypeComponent.class).hasGenotype();
    }

    /**
     * Get the palette draws for this individual.
     * These determine which section of the palette strip to use for coloring.
     */
    public PaletteDraws getPaletteDraws() {
        return componentRegistry.get(GenotypeComponent.class).getPaletteDraws();
    }


    /**
     * Set genotype and draws directly. Tagged with the species's current art version.
     */
    public void setGenotypeAndDraws(Genotype genotype, PaletteDraws draws) {
        componentRegistry.get(GenotypeComponent.class).setGenotypeAndDraws(genotype, draws);
        // The art version is read from the species config at write time, so draws are tagged with
        // whatever version that config reports now.
        this.entityData.set(DATA_ART_VERSION,
                net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry
                        .getConfig(speciesId()).getArtVersion());
    }

    /**
     * Get the current growth stage of the creature's life cycle.
     *
     * @return The current growth stage
     */
    public int getGrowthStage() {
        return componentRegistry.get(GrowthComponent.class).getGrowthStage();
    }

    /**
     * Set the growth stage directly.
     *
     * @param stage The growth stage to set
     */
    public void setGrowthStage(int stage) {
        componentRegistry.get(GrowthComponent.class).setGrowthStage(stage);
    }

    // === Growth ===

    /** Ticks per growth stage — 30 minutes. */
    public int growthTicksPerStage() {
        // 30 minutes at 20 ticks per second: 30 × 60 × 20 = 36,000 ticks.
        return 30 * 60 * 20;
    }

    /** Growth stage that allows flight. */
    public int flightStage() {
        return STAGE_JUVENILE;
    }

    /** Growth stage that allows mounting. */
    public int mountStage() {
        return STAGE_ADULT;
    }

    /** Growth stage used at spawn. */
    protected int spawnStage() {
        return STAGE_ADULT;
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

    /**
     * Get the growth progress within the current stage.
     *
     * <p>Use with {@link #growthTicksPerStage()} to calculate growth percentage:</p>
     * <pre>{@code
     * float progress = (float) getGrowthProgress() / growthTicksPerStage();
     * }</pre>
     *
     * @return Ticks accumulated in the current growth stage
     */
    public int getGrowthProgress() {
        return componentRegistry.get(GrowthComponent.class).getGrowthProgress();
    }

    /**
     * Set the growth progress directly.
     *
     * @param progress Ticks accumulated in the current growth stage
     */
    public void setGrowthProgress(int progress) {
        componentRegistry.get(GrowthComponent.class).setGrowthProgress(progress);
    }

    // === Taming ===

    /**
     * Set the taming state of this creature.
     * Delegates to the two-argument version with the second flag set to true.
     *
     * @param tamed Whether the creature should be tamed
     */
    public void setTame(boolean tamed) {
        // The second flag is always true through this overload.
        this.setTame(tamed, true);
    }

    // === Synced animation state ===

    /**
     * The synced sleep-disturbance timer.
     */
    public int getSleepDisturbTicks() {
        return this.entityData.get(DATA_SLEEP_DISTURB_TICKS);
    }

    public TransportMode getTransportMode() {
        // The synced int indexes values() directly, so it must hold a valid ordinal; any other
        // value throws here, unlike the fromOrdinal read in setTransportMode.
        return TransportMode.values()[this.entityData.get(DATA_TRANSPORT_MODE)];
    }

    /**
     * Set the transport mode (walking, flying, swimming, climbing) in synced entity data.
     *
     * Rules for mode changes:
     * <ul>
     *   <li>Cannot enter AIRBORNE unless the creature can fly</li>
     *   <li>Cannot enter a mode the species profile doesn't have; the resting mode is used instead</li>
     * </ul>
     */
    public void setTransportMode(TransportMode mode) {
        // Cannot fly without flight unlocked
        if (mode == TransportMode.AIRBORNE && !this.canFly()) {
            // The flight gate runs first, so a refused AIRBORNE becomes GROUNDED and then still
            // passes the species gate below; a species without walking ends in its resting mode.
            mode = TransportMode.GROUNDED;
        }
        // Species capability gate: never enter a mode the species doesn't have.
        if (!this.profile.hasMode(LocomotionMode.fromTransportMode(mode))) {
            // The resting mode is always one the profile has unless the profile has none of WALK
            // and SWIM, where FLY is returned unchecked.
            mode = restingMode().toTransportMode();
        }

        TransportMode oldMode = TransportMode.fromOrdinal(this.entityData.get(DATA_TRANSPORT_MODE));
        // Unchanged modes are skipped once navigation exists; before that the mode is always written
        if (oldMode == mode && this.navigation != null) {
            return;
        }

        // Everything from here on runs only when the mode is actually written; an unchanged mode
        // keeps the current cooldown and impulse.
        this.entityData.set(DATA_TRANSPORT_MODE, mode.ordinal());
        this.stateContext.setTransportMode(mode);

        // Only set noGravity on the server.
        if (!this.level().isClientSide()) {
            // Gravity is switched off only for AIRBORNE and switched back on for every other mode,
            // including CLIMBING and AQUATIC.
            setNoGravity(mode == TransportMode.AIRBORNE);
        }

        this.hasImpulse = false;
        // Each written mode change starts a 10-tick transition cooldown.
        this.stateTransitionCooldown = 10;
    }

    /**
     * Is this fauna deep enough to swim: the submerged share of the body against the
     * sheet's entry share scaled by the weight class's float line. Without a loaded
     * sheet this falls back to {@code isInWater}.
     */
    public boolean deepEnoughToSwim() {
        if (!PhysicsSheet.loaded()) {
            return this.isInWater();
        }
        var sheet = PhysicsSheet.of(this);
        float floatLine = sheet.weight(getWeightClass()).floatLine();
        // With an entry share of 0.6 and a float line of 0.5, the body swims once 30% of it is
        // submerged.
        return WaterDepth.share(this)
                >= sheet.water().enterShare() * floatLine;
    }

    /**
     * Does a flier skim the water surface instead of entering it? True while flying at or
     * above the sheet's fraction of flying speed.
     */
    public boolean skimsWater() {
        if (!this.isFlying()) {
            return false;
        }
        // The fraction of flying speed at which the flier skims; 0.5 without a loaded sheet.
        float share = net.lannefen.liberanimalium.body.physics.PhysicsSheet.loaded()
                ? net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(this).water().skimSpeed()
                : 0.5F;
        net.minecraft.world.phys.Vec3 v = this.getDeltaMovement();
        // Compares total speed, not horizontal speed; with a flying speed of 0.4 and a share of
        // 0.5 the flier skims at 0.2 blocks per tick or more.
        return v.length() >= share * this.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FLYING_SPEED);
    }

    /**
     * Does a flier in water settle into it? Requires flying, being in water, a species that
     * can swim, not skimming, and a water column deep enough for the body.
     */
    public boolean settlesOnWater() {
        if (!this.isFlying() || !this.isInWater()
                || !this.profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM)
                || this.skimsWater()) {
            return false;
        }
        // The height floor of 0.1 keeps the thresholds above zero for very flat boxes.
        double height = Math.max(0.1, this.getBbHeight());
        // Probes below the body for ceil(height) + 1 blocks; a 1.6-high body probes 3 blocks down.
        double column = WaterDepth.depth(this)
                + WaterDepth.below(this,
                        (int) Math.ceil(height) + 1);
        if (!PhysicsSheet.loaded()) {
            // Without a sheet, the column must reach half the body height.
            return column >= height * 0.5;
        }
        // Same entry share and float line as the swim test, applied to the body height.
        var sheet = PhysicsSheet.of(this);
        float floatLine = sheet.weight(getWeightClass()).floatLine();
        // The sheet case uses the same entry share and float line as deepEnoughToSwim, but against
        // the column depth rather than the submerged share.
        return column >= sheet.water().enterShare() * floatLine * height;
    }

    /** Whether a walker on the ground is in water shallow enough to keep walking. */
    public boolean shallowEnoughToWalk() {
        if (!this.profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK)
                || !this.onGround()) {
            return false;
        }
        // Compared against the sheet's exit share scaled by the float line.
        if (!PhysicsSheet.loaded()) {
            // Without a sheet, any water at all stops the walker.
            return !this.isInWater();
        }
        var sheet = PhysicsSheet.of(this);
        float floatLine = sheet.weight(getWeightClass()).floatLine();
        // Exit uses its own share, so entering and leaving water can happen at different depths.
        return WaterDepth.share(this)
                < sheet.water().exitShare() * floatLine;
    }

    @Override
    public int getMaxAirSupply() {
        // Guard for while the profile is still unset; the vanilla air supply is used then.
        if (this.profile == null) return super.getMaxAirSupply();
        // The gameplay profile's breath ticks win when set.
        net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile own = gameplay();
        // Zero or negative breath ticks count as unset and fall through to the sheet.
        if (own != null && own.breathTicks() > 0) {
            return own.breathTicks();
        }
        // Otherwise the physics sheet's breath, if loaded.
        if (net.lannefen.liberanimalium.body.physics.PhysicsSheet.loaded()) {
            return net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(this).water().breathTicks();
        }
        return super.getMaxAirSupply();
    }

    /** Resting mode: WALK if it can walk, else SWIM if it can swim, else FLY. */
    public net.lannefen.liberanimalium.body.locomotion.LocomotionMode restingMode() {
        if (this.profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK)) {
            return net.lannefen.liberanimalium.body.locomotion.LocomotionMode.WALK;
        }
        if (this.profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM)) {
            return net.lannefen.liberanimalium.body.locomotion.LocomotionMode.SWIM;
        }
        return net.lannefen.liberanimalium.body.locomotion.LocomotionMode.FLY;
    }

    /**
     * Returns the raw ordinal from the synced TRANSPORT_MODE entity data.
     */
    public int getLayerTransportModeOrdinal() {
        return this.entityData.get(DATA_TRANSPORT_MODE);
    }

    /**
     * Writes the transport mode ordinal to the synced entity data.
     */
    public void setLayerTransportModeOrdinal(int ordinal) {
        // A raw write that skips every gate in setTransportMode: no flight or species check, no
        // state-context update, no gravity change and no transition cooldown.
        this.entityData.set(DATA_TRANSPORT_MODE, ordinal);
    }

    /**
     * The synced attack motion ordinal.
     */
    public int getLayerAttackOrdinal() {
        return this.entityData.get(DATA_ATTACK_MOTION);
    }

    /**
     * The synced packed temperament value.
     */
    public int getSyncedTemperamentPacked() {
        return this.entityData.get(DATA_TEMPERAMENT);
    }

    /** Write the packed temperament value. */
    public void setSyncedTemperamentPacked(int packed) {
        this.entityData.set(DATA_TEMPERAMENT, packed);
    }

    /** The synced packed animation signals. */
    public int getSyncedAnimSignalsPacked() {
        return this.entityData.get(DATA_ANIM_SIGNALS);
    }

    /** Write the packed animation signals. */
    public void setSyncedAnimSignalsPacked(int packed) {
        this.entityData.set(DATA_ANIM_SIGNALS, packed);
    }

    /** The synced packed social signals. */
    public int getSyncedSocialSignalsPacked() {
        return this.entityData.get(DATA_SOCIAL_SIGNALS);
    }

    /** Write the packed social signals. */
    public void setSyncedSocialSignalsPacked(int packed) {
        this.entityData.set(DATA_SOCIAL_SIGNALS, packed);
    }

    /**
     * Sets the attack motion ordinal in the synced ATTACK_MOTION entity data.
     */
    public void setLayerAttackOrdinal(int ordinal) {
        this.entityData.set(DATA_ATTACK_MOTION, ordinal);
    }

    /**
     * Write the sleep-disturbance timer into synced entity data.
     */
    public void setSleepDisturbTicks(int ticks) {
        this.entityData.set(DATA_SLEEP_DISTURB_TICKS, ticks);
    }

    /**
     * The synced ability cooldown in ticks remaining.
     */
    public int getAbilityCooldownTicks() {
        return this.entityData.get(DATA_ABILITY_COOLDOWN_TICKS);
    }

    /** Set the ability cooldown (see {@link #getAbilityCooldownTicks()}). */
    public void setAbilityCooldownTicks(int ticks) {
        this.entityData.set(DATA_ABILITY_COOLDOWN_TICKS, ticks);
    }

    public FaunaAbility getSecondaryAbility() {
        return this.componentRegistry.get(CombatComponent.class).getSecondaryAbility();
    }

    public void setSecondaryAbility(FaunaAbility secondaryAbility) {
        this.componentRegistry.get(CombatComponent.class).setSecondaryAbility(secondaryAbility);
    }

    /**
     * Check if this fauna is currently flying.
     * Delegates to TransportMode synched entity data.
     */
    public boolean isFlying() {
        return this.getTransportMode() == TransportMode.AIRBORNE;
    }

    /**
     * Check if this fauna is currently swimming.
     * Delegates to TransportMode synched entity data.
     */
    public boolean isAquatic() {
        return this.getTransportMode() == TransportMode.AQUATIC;
    }

    /**
     * Whether this creature is in the climbing transport mode.
     */
    public boolean isClimbing() {
        return this.getTransportMode() == TransportMode.CLIMBING;
    }

    /**
     * Place each rider at its seat. While climbing, riders are centred on the bounding
     * box, half their height below its centre.
     */
    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        if (!this.hasPassenger(passenger)) {
            // Entities that are not this creature's passengers get the vanilla placement.
            super.positionRider(passenger, callback);
            return;
        }
        if (this.isClimbing()) {
            var c = this.getBoundingBox().getCenter();
            // Climbing ignores the seat; the rider's centre is placed on the box centre.
            callback.accept(passenger, c.x, c.y - passenger.getBbHeight() * 0.5, c.z);
            return;
        }
        net.minecraft.world.phys.Vec3 seat =
                net.lannefen.liberanimalium.compat.Entities.seat(this, passenger);
        callback.accept(passenger, seat.x, seat.y, seat.z);
    }

    /**
     * Whether this creature is currently in a three-dimensional medium —
     * flying through air or swimming in water.
     */
    public boolean inThreeDMedium() {
        return isFlying() || isAquatic();
    }

    /**
     * True when this creature supports flying or its species profile has the swimming mode.
     */
    public boolean supportsThreeDMedium() {
        return this.supportsFlying()
                || this.profile.hasMode(LocomotionMode.SWIM);
    }

    /**
     * This entity's flight sheet numbers for its current medium.
     */
    public net.lannefen.liberanimalium.body.physics.PhysicsSheet.Flight flightNumbers() {
        // The aquatic numbers are used only while in AQUATIC mode; every other mode gets the air
        // numbers.
        return net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(this).flightIn(isAquatic());
    }

    /**
     * The dive cap: the stat sheet's value when positive and not in water, else the
     * flight sheet's dive overdrive cap.
     */
    public float diveCap() {
        float cap = getStatSheet().diveCap();
        // A positive stat-sheet cap applies only out of water; in AQUATIC mode the flight sheet
        // cap always wins.
        return (cap > 0 && !isAquatic()) ? cap : flightNumbers().diveOverdriveCap();
    }

    /** This entity's attitude tuning for its current medium. */
    public net.lannefen.liberanimalium.body.physics.PhysicsSheet.Attitude attitudeNumbers() {
        return net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(this).attitudeIn(isAquatic());
    }

    /** This entity's throttle tuning for its current medium. */
    public net.lannefen.liberanimalium.body.physics.PhysicsSheet.Throttle throttleNumbers() {
        return net.lannefen.liberanimalium.body.physics.PhysicsSheet.of(this).throttleIn(isAquatic());
    }

    public boolean isBoosting() {
        return this.entityData.get(DATA_IS_BOOSTING);
    }

    public void setBoosting(boolean boosting) {
        this.entityData.set(DATA_IS_BOOSTING, boosting);
    }

    public boolean isBraking() { return this.entityData.get(DATA_IS_BRAKING); }
    public void setBraking(boolean v) { this.entityData.set(DATA_IS_BRAKING, v); }

    public boolean isFreeLooking() { return this.entityData.get(DATA_IS_FREE_LOOKING); }
    public void setFreeLooking(boolean v) { this.entityData.set(DATA_IS_FREE_LOOKING, v); }

    public float getThrottleLevel() { return this.entityData.get(DATA_THROTTLE_LEVEL); }

    /**
     * Set the throttle level, clamped to [0..2] and quantised on write.
     */
    public void setThrottleLevel(float v) {
        // Clamped before quantising, so 2.3 is stored as 2.0 and a negative value as 0.
        this.entityData.set(DATA_THROTTLE_LEVEL,
                net.lannefen.liberanimalium.util.Quantum.step(net.minecraft.util.Mth.clamp(v, 0.0f, 2.0f), 0.005f));
    }

    public boolean isAccelerating() { return this.entityData.get(DATA_IS_ACCELERATING); }
    public void setAccelerating(boolean v) { this.entityData.set(DATA_IS_ACCELERATING, v); }

    public boolean isDecelerating() { return this.entityData.get(DATA_IS_DECELERATING); }
    public void setDecelerating(boolean v) { this.entityData.set(DATA_IS_DECELERATING, v); }

    public float getYawSpeed() { return this.entityData.get(DATA_YAW_SPEED); }

    public void setYawSpeed(float v) {
        // Quantised in steps of 0.1 but not clamped.
        this.entityData.set(DATA_YAW_SPEED, net.lannefen.liberanimalium.util.Quantum.step(v, 0.1f));
    }

    public float getRollInput() { return this.entityData.get(DATA_ROLL_INPUT); }
    public void setRollInput(float v) {
        // Quantised in steps of 0.005 but not clamped, unlike the throttle.
        this.entityData.set(DATA_ROLL_INPUT, net.lannefen.liberanimalium.util.Quantum.step(v, 0.005f));
    }

    public float getSyncedPitch() { return this.entityData.get(DATA_SYNCED_PITCH); }
    public float getSyncedRoll() { return this.entityData.get(DATA_SYNCED_ROLL); }

    /** Write the signed dodge roll value to synced entity data. */
    public void setDodgeRoll(float signedGain) { this.entityData.set(DATA_DODGE_ROLL, signedGain); }

    public int getFlightModeTransitionTimer() { return flightModeTransitionTimer; }
    public float getCapturedTransitionRoll() { return capturedTransitionRoll; }

    /** Fixed duration of flight-mode transitions. */
    public static float getTransitionDuration() { return TRANSITION_DURATION; }

    /**
     * Accumulated roll from the {@link RollComponent}, or 0 without one.
     */
    public float getAccumulatedRoll() {
        RollComponent rc = this.componentRegistry.get(RollComponent.class);
        // The roll component is optional, so a creature without one reports no roll.
        return rc != null ? rc.getAccumulatedRoll() : 0f;
    }

    /** True while the roll component reports active rolling. */
    public boolean isActivelyRolling() {
        RollComponent rc = this.componentRegistry.get(RollComponent.class);
        return rc != null && rc.isActivelyRolling();
    }

    /**
     * Execute a takeoff from ground to flight.
     * 
     * <p>Requires flight to be possible and unlocked for the controlling rider, consumes
     * stamina on the server, requests the TAKEOFF transition, then sets the initial
     * throttle and pitches the nose up.</p>
     * 
     * @param power Throttle level for takeoff (at least 0.2 is used)
     */
    public void executeTakeoff(float power) {
        // Steps run in order, and each one that fails stops the takeoff: flight ability, rider
        // bond, stamina, transition request, then throttle and pitch.
        if (!this.canFly()) {
            return;
        }

        // Flight must be unlocked for the controlling rider.
        var flightRider = this.getControllingPassenger();
        // The controlling passenger may be null for an unridden takeoff; that case is decided by
        // isFlightUnlockedFor.
        if (!this.isFlightUnlockedFor(flightRider)) {
            // Tell a refused player why.
            if (flightRider instanceof net.minecraft.world.entity.player.Player refused) {
                Notices.tell(refused,
                        Component.translatable("liberanimalium.flight.not_bonded",
                                this.getDisplayName()));
            }
            return;
        }

        // The takeoff costs stamina; consumed on the server only.
        if (!this.level().isClientSide && !this.getStaminaSystem().tryConsume(FaunaStaminaSystem.COST_TAKEOFF)) {
            return;
        }

        // Request the TAKEOFF transition from the locomotion orchestrator.
        if (!this.getLocomotionOrchestrator().requestTransition(
                net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition.TAKEOFF,
                net.lannefen.liberanimalium.body.locomotion.ModeChangeCause.TAKEOFF)) {
            return;
        }

        // Set initial throttle, with a floor of 0.2.
        float initialThrottle = Math.max(0.2F, power);
        // Throttle and pitch are set only after the orchestrator has accepted TAKEOFF; the nose is
        // then set to −45°, which is upward in Minecraft pitch.
        this.setThrottleLevel(initialThrottle);

        // Pitch the nose up for the climb.
        this.setXRot(-45.0F);
    }

    @Override
    public boolean isSprinting() {
        // Sprint state comes from this synced flag, not from the vanilla shared entity flags.
        return this.entityData.get(DATA_IS_SPRINTING);
    }

    /**
     * This replaces Entity.setSprinting, so only DATA_IS_SPRINTING is written; the vanilla shared
     * flag and LivingEntity's sprint speed modifier are not touched.
     */
    public void setSprinting(boolean sprinting) {
        this.entityData.set(DATA_IS_SPRINTING, sprinting);
    }

    public boolean isRoaring() {
        return this.entityData.get(DATA_IS_ROARING);
    }

    public void setRoaring(boolean roaring) {
        this.entityData.set(DATA_IS_ROARING, roaring);
    }

    /**
     * Eating hooks; no-ops here.
     */
    public void startEating(net.minecraft.world.entity.item.ItemEntity foodItem) { }

    public void startEatingCarried() { }

    /**
     * Always false here alongside the no-op eating hooks above.
     */
    public boolean isEating() { return false; }

    // === Refusal pulse ===
    // A short, unsynced window after food is refused.

    /** Start the refusal window for the next 20 ticks. */
    public void pulseRefusal() {
        // Based on level game time, so the window ends 20 ticks later whether or not the entity
        // ticks; unsynced, so each side keeps its own window.
        this.refusalPulseUntilTick = this.level().getGameTime() + 20L;
    }

    public boolean isRefusalPulse() {
        // The window is open only while game time is strictly below the stored end tick.
        return this.level().getGameTime() < this.refusalPulseUntilTick;
    }

    // ==========================================
    // COMPONENTS
    // ==========================================

    // ==========================================
    // SYNCED DATA ACCESSORS
    // ==========================================

    // ==========================================
    // USABILITY & WELFARE
    // ==========================================

    /** Sits only while the command component orders it and the mind lets the command hold. */
    public boolean isOrderedToSit() {
        if (!componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CommandComponent.class).isOrderedToSit()) return false;
        // A missing mind does not veto the sit order. Only a present mind can release it.
        return faunaMind == null || faunaMind.commandHolds();
    }

    // ==========================================
    // EQUIPMENT
    // ==========================================
    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        componentRegistry.get(net.lannefen.liberanimalium.chassis.component.CarryComponent.class).dropHere();
    }

    // ==========================================
    // ENDOWMENTS
    // ==========================================
    @Override
    public <T> java.util.Optional<T> endowed(Class<T> endowment) {
        // Endowments the profile lacks are withheld no matter what the default lookup would find.
        if ((endowment == net.lannefen.liberanimalium.fauna.api.Halter.class && !profile.tameable)
                || (endowment == Arms.class && !profile.armed)
                || (endowment == net.lannefen.liberanimalium.fauna.api.Gullet.class && !profile.eats)) {
            return java.util.Optional.empty();
        }
        // While a rider steers, Arms resolves to riddenArms instead of the default endowment.
        if (endowment == Arms.class && steeredByRider()) return java.util.Optional.of(endowment.cast(riddenArms));
        return net.lannefen.liberanimalium.fauna.api.AnimalHandle.super.endowed(endowment);
    }

    public boolean isBaby() {
        return componentRegistry.get(net.lannefen.liberanimalium.chassis.component.GrowthComponent.class).isBaby();
    }

    // A rider is unwelcome when the animal is estranged or the rider isn't its owner.
    @Override
    @org.jetbrains.annotations.Nullable
    public java.util.UUID unwelcomeRider() {
        net.minecraft.world.entity.player.Player rider = ridingPlayer();
        if (rider == null) return null;
        if (isEstranged()) return rider.getUUID();
        // An owner is welcome unless the animal is estranged. Anyone else is always unwelcome.
        return isOwnedBy(rider) ? null : rider.getUUID();
    }

    /** True while a QTE struggle runs. */
    @Override
    public boolean struggling() {
        return isQteActive();
    }

    /** The minigame a rider must win while the mount struggles; subclasses may override. */
    protected net.lannefen.liberanimalium.qte.QteMinigame mountStruggle(float fierceness) {
        return new net.lannefen.liberanimalium.qte.games.TameCircleQte(
                net.lannefen.liberanimalium.qte.QteTuning.rodeo(
                        fierceness, net.lannefen.liberanimalium.config.WorldRules.isQteTapAssistEnabled()));
    }

    private void beginRodeoStruggle() {
        if (level().isClientSide()) return;
        var host = componentRegistry.<net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent>get(
                net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent.class);
        var mind = faunaMind();
        java.util.UUID rider = unwelcomeRider();
        // A struggle starts only on the server, with a QTE host and a mind, for an unwelcome
        // rider, and when no struggle is already running. An owner on a non-estranged animal never
        // triggers one.
        if (host == null || mind == null || rider == null || host.isActive()) return;
        // Fierceness is the mean of aggression and dominance.
        float fierceness = 0.5F * (mind.temper().get(net.lannefen.liberanimalium.fauna.identity.Trait.AGGRESSION)
                + mind.temper().get(net.lannefen.liberanimalium.fauna.identity.Trait.DOMINANCE));
        // The callback runs when the struggle ends, which may be many ticks later. That is why it
        // clears BUCKING and fetches the mind again instead of using the one captured here.
        host.begin(mountStruggle(fierceness), (outcome, score) -> {
            setPose(PoseFlag.BUCKING, false);
            if (outcome == net.lannefen.liberanimalium.qte.QteOutcome.WON) {
                // Only a win is posted as an interaction event. The player is looked up at the
                // end, so it may no longer be in the level.
                net.lannefen.liberanimalium.progression.FaunaInteractionEvents.post(
                        net.lannefen.liberanimalium.progression.FaunaInteractionEvents.Type.STRUGGLE_WON,
                        level().getPlayerByUUID(rider), this, null);
            }
            var live = faunaMind();
            if (live == null) return; // no mind left to tell
            // Both outcomes are reported to the mind.
            live.perception().deliver(this,
                    new net.lannefen.liberanimalium.fauna.api.Buck(rider, outcome == net.lannefen.liberanimalium.qte.QteOutcome.WON, live.age()));
        });
    }

    @Override
    public void throwRider() {
        if (level().isClientSide()) return;
        net.minecraft.world.entity.player.Player rider = ridingPlayer();
        if (rider == null) return;
        rider.stopRiding();
        // Throw the rider ahead along the animal's facing and upward.
        net.minecraft.world.phys.Vec3 away = net.minecraft.world.phys.Vec3.directionFromRotation(0, getYRot())
                .scale(THROW_PUSH).add(0, THROW_LIFT, 0);
        rider.push(away.x, away.y, away.z);
        // Without this flag the server-side push would not be sent to the rider's client.
        rider.hurtMarked = true;
    }

    // ==========================================
    // TAMING CONTRACTS
    // ==========================================
    @Override
    public void adopt(java.util.UUID courter) {
        if (level().isClientSide()) return;
        net.minecraft.world.entity.player.Player person = level().getPlayerByUUID(courter);
        // Owner and tame flag are set even when the courter isn't in this level. tame(person) only
        // runs for a player who is present.
        setOwnerUUID(courter);
        setTame(true);
        if (person != null) tame(person);
    }

    @Override
    public boolean rideable() {
        return supportsRiding();
    }

    @Override
    public void tellCourter(java.util.UUID courter, int rung, int length) {
        net.minecraft.world.entity.player.Player who = level().getPlayerByUUID(courter);
        // There is no line for an absent courter or for a rung at or past the ladder length. Rungs
        // from 2 up all use the familiar line.
        if (who == null || rung >= length) return;
        String line = rung == 0 ? "liberanimalium.courtship.tolerates"
                : rung == 1 ? "liberanimalium.courtship.accepted"
                : "liberanimalium.courtship.familiar";
        net.minecraft.network.chat.Component said =
                net.minecraft.network.chat.Component.translatable(line, getName());
        sayToCourter(who, rung == 0 ? "tolerates" : rung == 1 ? "accepted" : "familiar", null, said);
        // Remember the line so an ask in the same tick can be joined to it.
        courtLine = said;
        courtLineFor = courter;
        // The tick, the line and the courter together decide whether tellAsk joins its ask to this
        // line.
        courtLineTick = level().getGameTime();
    }

    /** Sends one courtship line to the courter; subclasses may override. */
    protected void sayToCourter(net.minecraft.world.entity.player.Player who, String kind,
                                 @org.jetbrains.annotations.Nullable net.lannefen.liberanimalium.fauna.api.Check check,
                                 net.minecraft.network.chat.Component line) {
        Notices.tell(who, line);
    }

    /**
     * Starting at Long.MIN_VALUE means no game time can match before the first rung line is sent.
     */
    private long courtLineTick = Long.MIN_VALUE;

    @Override
    public void tellAsk(java.util.UUID courter, net.lannefen.liberanimalium.fauna.api.Check check) {
        net.minecraft.world.entity.player.Player who = level().getPlayerByUUID(courter);
        if (who == null) return;
        // Key namespaced by the check id ("minecraft:nether_star" → "minecraft.courtship.ask.nether_star"),
        // with an ".item" suffix when the stage names an item; the bare word is the fallback text.
        String id = check.id();
        int colon = id.indexOf(':');
        String word = id.substring(colon + 1);
        Ladder.StageDef stage = stagePool().stageOf(check);
        // An id without a colon gets indexOf -1, so the word is the whole id and the namespace is
        // liberanimalium. For example, "nether_star" becomes
        // "liberanimalium.courtship.ask.nether_star".
        String key = (colon < 0 ? "liberanimalium" : id.substring(0, colon))
                + ".courtship.ask." + word + (stage != null && stage.item() != null ? ".item" : "");
        // An ask in the same tick as this courter's rung line is appended to that line.
        boolean joined = courtLine != null && courter.equals(courtLineFor) && courtLineTick == level().getGameTime();
        // A joined ask follows a line that already names the animal, so it passes the "it" text
        // instead of the name.
        net.minecraft.network.chat.Component line = net.minecraft.network.chat.Component.translatableWithFallback(key, word,
                joined ? net.minecraft.network.chat.Component.translatable("liberanimalium.courtship.it") : getName());
        // The stored line is copied before appending, so courtLine itself stays unchanged if
        // another ask comes in the same tick.
        sayToCourter(who, "ask", check, joined ? courtLine.copy().append(" ").append(line) : line);
    }

    @Override
    public void tellAskAnswered(java.util.UUID courter) {
        net.minecraft.world.entity.player.Player who = level().getPlayerByUUID(courter);
        if (who != null) net.lannefen.liberanimalium.progression.FaunaInteractionEvents.post(
                net.lannefen.liberanimalium.progression.FaunaInteractionEvents.Type.ASK_ANSWERED, who, this, null);
    }

    @Override
    public void tellCourterReset(java.util.UUID courter) {
        net.minecraft.world.entity.player.Player who = level().getPlayerByUUID(courter);
        if (who != null) sayToCourter(who, "lost", null,
                net.minecraft.network.chat.Component.translatable("liberanimalium.courtship.lost", getName()));
    }

    @Override
    public int touchHold(UUID courter) {
        // This always reports a hold of 0.
        return 0;
    }

    public boolean wantsToPickUp(net.minecraft.world.item.ItemStack stack) {
        // Only items that isFood accepts are picked up.
        return isFood(stack);
    }

    /** Dimensions come from the growth component. */
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pPose) {
        return componentRegistry.get(net.lannefen.liberanimalium.chassis.component.GrowthComponent.class).getDimensions(pPose);
    }

    // ==========================================
    // EFFECTS & INTERACTIONS
    // ==========================================
    /** True while the secondary ability's activation animation should play. */
    public boolean hasActiveAbilityAnimation() {
        if (getSecondaryAbility() == null) return false;
        String animation = getSecondaryAbility().getActivationAnimation();
        int animLength = getSecondaryAbility().getAnimationLengthTicks();
        int cooldown = getSecondaryAbility().getCooldownTicks();
        int remaining = entityData.get(DATA_SECONDARY_COOLDOWN);
        // The window is open while the remaining cooldown stays above cooldown minus animation
        // length. For example, with a cooldown of 100 and an animation of 20, it is open for
        // remaining values 81 to 100. An empty animation name never counts as active.
        return !animation.isEmpty() && remaining > (cooldown - animLength);
    }

    /** Returns the active ability animation name, or empty string. */
    public String getActiveAbilityAnimation() {
        if (getSecondaryAbility() == null) return "";
        return getSecondaryAbility().getActivationAnimation();
    }

    /** True while the synced cooldown is still within the secondary ability's animation window. */
    public boolean isSecondaryAbilityWindowOpen() {
        if (getSecondaryAbility() == null) return false;
        int animLength = getSecondaryAbility().getAnimationLengthTicks();
        int cooldown = getSecondaryAbility().getCooldownTicks();
        int remaining = entityData.get(DATA_SECONDARY_COOLDOWN);
        // This is the same window as hasActiveAbilityAnimation, but it does not depend on an
        // animation name.
        return remaining > (cooldown - animLength);
    }

    protected void playStepSound(net.minecraft.core.BlockPos pPos, net.minecraft.world.level.block.state.BlockState pBlock) {
        if (!isFlying()) {
            if (isSprinting() || isVehicle()) {
                // Sprinting or ridden steps sound only every third tick.
                if (tickCount % 3 == 0) playSound(SoundEvents.PIG_STEP, 0.2F, 0.5F);
            } else {
                // Growth stage 0 uses a quieter, higher-pitched step.
                if (getGrowthStage() == 0) playSound(SoundEvents.WOLF_STEP, 0.1F, 1.5F);
                else playSound(SoundEvents.PIG_STEP, 0.2F, 0.5F);
            }
        }
    }

    protected void spawnSprintParticle() {}

    public int getAmbientSoundInterval() { return 200; }

    public void playAmbientSound() {
        net.lannefen.liberanimalium.sound.FaunaSoundHelper.playIdleSound(this);
    }

    protected void playHurtSound(net.minecraft.world.damagesource.DamageSource pSource) {
        net.lannefen.liberanimalium.sound.FaunaSoundHelper.playSound(this, net.lannefen.liberanimalium.sound.SoundEventKey.HURT);
    }

    protected SoundEvent getAmbientSound() { return net.lannefen.liberanimalium.sound.FaunaSoundHelper.getAmbientSound(this); }

    protected SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource pDamageSource) { return net.lannefen.liberanimalium.sound.FaunaSoundHelper.getHurtSound(this); }

    /**
     * A null death sound means no sound plays on death.
     */
    protected SoundEvent getDeathSound() { return null; }

    // ==========================================
    // HEAD TRACKING
    // ==========================================
    public FaunaHeadTrackingSystem getHeadTrackingSystem() { return headTrackingSystem; }

    // ==========================================
    // EYES & SYNCED HEAD LOOK
    // ==========================================

    /** Position at the last ride-pace sample. */
    @Nullable private net.minecraft.world.phys.Vec3 rideAt;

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
        // Quantized to steps of 0.1.
        entityData.set(DATA_HEAD_YAW, net.lannefen.liberanimalium.util.Quantum.step(yaw, 0.1F));
    }

    public void setNetworkHeadPitch(float pitch) {
        entityData.set(DATA_HEAD_PITCH, net.lannefen.liberanimalium.util.Quantum.step(pitch, 0.1F));
    }

    /** True when the synced look rung isn't NONE. */
    public boolean hasNetworkLookTarget() {
        return getNetworkLookRung() != FaunaHeadTrackingSystem.LookPriority.NONE;
    }

    /** The synced look rung; out-of-range values read as NONE. */
    public FaunaHeadTrackingSystem.LookPriority getNetworkLookRung() {
        var rungs = FaunaHeadTrackingSystem.LookPriority.values();
        int i = entityData.get(DATA_LOOK_RUNG);
        // Both a negative byte and an index past the enum read as NONE, so a bad synced value
        // can't throw.
        return i >= 0 && i < rungs.length
                ? rungs[i] : FaunaHeadTrackingSystem.LookPriority.NONE;
    }

    public void setNetworkLookRung(FaunaHeadTrackingSystem.LookPriority rung) {
        // The ordinal is synced as a byte. An ordinal above 127 would wrap negative and read back
        // as NONE.
        entityData.set(DATA_LOOK_RUNG, (byte) rung.ordinal());
    }

    // ==========================================
    // PART REPORTER
    // Synced id of the player reporting part hits on this animal.
    // ==========================================

    public int partReporter() {
        return entityData.get(DATA_PART_REPORTER);
    }

    public void setPartReporter(int playerId) {
        entityData.set(DATA_PART_REPORTER, playerId);
    }

    /** The part plan of this species, or EMPTY without a multipart component. */
    public net.lannefen.liberanimalium.body.BodyPlan bodyPlan() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        return mp == null ? net.lannefen.liberanimalium.body.BodyPlan.EMPTY : mp.plan();
    }

    // ==========================================
    // PASSENGER MANAGEMENT
    // ==========================================
    @Override
    protected void addPassenger(net.minecraft.world.entity.Entity pPassenger) {
        super.addPassenger(pPassenger);
        // A mounting player stops navigation, holds the move control at the current position with
        // speed 0, and clears the walk target so the AI doesn't pull against the rider.
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0);
            getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            // A mounted player drops any planned route.
            if (faunaMind != null) faunaMind.route().clear();
            // Stats are recalculated both on mount and on dismount, since they depend on whether a
            // player rides.
            recalculateStats();
            handWalkOver();
        }
        handOverOnSubLevel();
    }

    @Override
    protected void removePassenger(net.minecraft.world.entity.Entity pPassenger) {
        // Whether the leaving passenger was steering, read before removal.
        boolean steered = !level().isClientSide() && ridePlace == null && steeredByRider()
                && pPassenger == getControllingPassenger();
        // This must come after the steering check above, because getControllingPassenger reads the
        // first passenger and stops seeing the leaver once it is removed.
        super.removePassenger(pPassenger);
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            setSprinting(false);
            recalculateStats();
        }
        // A steering rider who leaves hands the walk engine back after their pace is carried on.
        // Other players hand it back at once. Non-player passengers skip both.
        if (steered) keepRidePace();
        else if (pPassenger instanceof net.minecraft.world.entity.player.Player) handWalkOver();
        handOverOnSubLevel();
    }

    private void handWalkOver() {
        var walk = componentRegistry.get(WalkEngine.class);
        if (walk != null) walk.takeOver();
    }

    private net.minecraft.world.phys.Vec3 ridePace = net.minecraft.world.phys.Vec3.ZERO;

    private static final double RIDE_PACE_MOST = 8.0;

    /** Smoothed per-tick movement while a rider steers. */
    private void readRidePace() {
        if (level().isClientSide()) return;
        // When not steered, the sample is dropped so the first tick of the next steered ride
        // counts as a zero step instead of measuring from a stale position.
        if (!steeredByRider()) { rideAt = null; ridePace = net.minecraft.world.phys.Vec3.ZERO; return; }
        var at = position();
        net.minecraft.world.phys.Vec3 step = rideAt == null ? net.minecraft.world.phys.Vec3.ZERO : at.subtract(rideAt);
        // lengthSqr above 64 means a move of more than 8 blocks in one tick; such a jump adds no
        // stride to the pace.
        if (step.lengthSqr() > RIDE_PACE_MOST * RIDE_PACE_MOST) step = net.minecraft.world.phys.Vec3.ZERO; // a long jump is a teleport, not a stride
        // Exponential smoothing with weight 0.5. Starting from zero with steps of 1 block along x,
        // the pace goes 0.5, then 0.75, then 0.875.
        ridePace = ridePace.add(step).scale(0.5);
        rideAt = at;
    }

    /** Carries the last ride pace on after the steering rider leaves, then hands walking back. */
    private void keepRidePace() {
        // The smoothed pace becomes the animal's motion once, then it is cleared so a later
        // dismount can't reuse it.
        setDeltaMovement(ridePace);
        ridePace = net.minecraft.world.phys.Vec3.ZERO;
        rideAt = null;
        handWalkOver();
    }

    // ==========================================
    // GROWTH / SPAWN ANIMATION (delegated to GrowthComponent)
    // ==========================================
    public void startSpawnAnimation() {
        componentRegistry.get(net.lannefen.liberanimalium.chassis.component.GrowthComponent.class).startSpawnAnimation();
    }

    public int getSpawnScaleTicks() {
        return componentRegistry.get(net.lannefen.liberanimalium.chassis.component.GrowthComponent.class).getSpawnScaleTicks();
    }

    public void setSpawnScaleTicks(int ticks) {
        componentRegistry.get(net.lannefen.liberanimalium.chassis.component.GrowthComponent.class).setSpawnScaleTicks(ticks);
    }

    // ==========================================
    // STATE & MOTION
    // ==========================================

    public FaunaStateContext getStateContext() {
        return stateContext;
    }

    public float getHorizontalSpeed() {
        return entityData.get(DATA_HORIZONTAL_SPEED);
    }

    public void setHorizontalSpeed(float speed) {
        entityData.set(DATA_HORIZONTAL_SPEED, speed);
    }

    public void setIsDiveBreaking(boolean diveBreaking) {
        entityData.set(DATA_IS_DIVE_BREAKING, diveBreaking);
    }

    public boolean isDiveBreaking() {
        return entityData.get(DATA_IS_DIVE_BREAKING);
    }

    // ==========================================
    // RIDING & CONTROLLING MECHANICS
    // ==========================================

    @Override
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        net.minecraft.world.entity.Entity entity = getFirstPassenger();
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // Only the owner steers, and only when saddled.
            return isOwnedBy(player) && isSaddled() ? player : null;
        }
        return null;
    }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.player.Player ridingPlayer() {
        return getFirstPassenger() instanceof net.minecraft.world.entity.player.Player player ? player : null;
    }

    public boolean canBeControlledBy() {
        net.minecraft.world.entity.Entity controllingPassenger = getControllingPassenger();
        // With no controller this is false. It also requires the controller to be an owning
        // player.
        return controllingPassenger instanceof net.minecraft.world.entity.player.Player player && isOwnedBy(player);
    }

    public boolean steeredByRider() {
        return isVehicle() && canBeControlledBy();
    }

    protected boolean canAddPassenger(net.minecraft.world.entity.Entity pPassenger) {
        if (getSyncedIsIncapacitated()) return false;
        if (isBaby()) return false;
        // At most getMaxPassengerCapacity passengers, two by default, and only players.
        // Incapacitated animals and babies take none.
        if (getPassengers().size() >= getMaxPassengerCapacity()) return false;
        return pPassenger instanceof net.minecraft.world.entity.player.Player;
    }

    protected int getMaxPassengerCapacity() { return 2; }

    // ==========================================
    // RIDING & JUMPING CONTRACTS
    // ==========================================

    public boolean isSaddleable() { return false; }

    public void equipSaddle(@org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {}

    public void equipSaddle(net.minecraft.world.item.ItemStack stack, @org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {
        equipSaddle(pSource);
    }

    public void onPlayerJump(int pJumpPower) {
        // Negative power plays no sound and starts no jump. Zero still plays the sound and calls
        // handleStartJump.
        if (pJumpPower < 0) pJumpPower = 0;
        else {
            playSound(SoundEvents.HORSE_JUMP, 0.4F, 1.0F);
            handleStartJump(pJumpPower);
        }
    }

    public boolean canJump() {
        if (!isTame() || !isSaddled()) return false;
        if (!(getControllingPassenger() instanceof net.minecraft.world.entity.player.Player)) return false;
        // Jumping needs ground or water under the animal, and is refused while climbing or fully
        // under water.
        if (!onGround() && !isInWater()) return false;
        if (isClimbing()) return false;
        if (isUnderWater()) return false;
        // Flyers can jump only while canFly allows it. Other animals need supportsJumping.
        return supportsFlying() ? canFly() : supportsJumping();
    }

    public void handleStartJump(int pJumpPower) {
        if (pJumpPower < 0) pJumpPower = 0;
        // The power is given in hundredths, so 90 becomes 0.9. Only flyers act on it by taking
        // off.
        float power = pJumpPower / 100.0F;

        if (supportsFlying()) executeTakeoff(power);
    }

    public void handleStopJump() {}

    public int getJumpCooldown() { return 0; }

    // ==========================================
    // MULTIPART
    // ==========================================
    @Override
    public boolean isMultipartEntity() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        // Having the component is not enough; it counts as multipart only with at least one part.
        return mp != null && mp.getParts().length > 0;
    }

    @Override
    public net.lannefen.liberanimalium.platform.part.PartBody<?>[] getParts() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        // This returns an empty array, never null, so callers can loop without a check.
        return mp != null ? mp.getParts() : new net.lannefen.liberanimalium.platform.part.PartBody<?>[0];
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The registry may not be assigned yet when the entity constructor sets the id.
        if (componentRegistry != null) {
            var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
            if (mp != null) {
                net.lannefen.liberanimalium.platform.part.PartBody<?>[] parts = mp.getParts();
                for (int i = 0; i < parts.length; i++) {
                    // Parts take consecutive ids right after the body's id. For example, with id
                    // 100 and three parts, the parts get 101, 102 and 103.
                    parts[i].setId(id + i + 1);
                }
            }
        }
    }

    // ==========================================
    // FRAMEWORK HOOKS
    // ==========================================
    @Override
    public long gameTime() { return level().getGameTime(); }

    @Override
    public boolean peacefulWorld() { return level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL; }

    public boolean isClientSide() { return level().isClientSide(); }

    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.Entity entityById(java.util.UUID id) {
        // Lookups by UUID work only on the server. On the client they return null.
        return level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(id) : null;
    }

    public abstract String speciesId();

    protected void registerHostComponents(FaunaComponentRegistry registry) {}

    public abstract FaunaWeightClass getWeightClass();

    protected float tierCraving(ItemStack stack) {
        return 0.12F;
    }
}

package net.lannefen.liberanimalium.chassis;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.CullBox;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.Plunge;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.state.AttackMotion;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FaunaStateEvaluator;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.config.RideSettings;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.vfx.ColdBreath;
import net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper;
import net.lannefen.liberanimalium.render.vfx.SleepBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimWake;
import net.lannefen.liberanimalium.util.PerfClock;
import net.lannefen.liberanimalium.util.Quantum;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

public abstract class FaunaBase extends TamableAnimal implements Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

	private static final Logger LOGGER = Logs.get();

	public final FaunaComponentRegistry componentRegistry;

	// Final profile
	private FaunaProfile profile;
	// The fauna's behavioral dispatcher.
	private final FaunaDispatcher dispatcher;
	/** Wall-hit pose timer; the pose clears on the server when it runs out. */
	private int wallHitPoseTicks = 0;
	private FaunaMind faunaMind;
	/** Sub-level sampled beneath the local driver; resumed in travel. */
	@Nullable
	private Object subLevelUnder;
	/** Pinned place on a sub-level. */
	@Nullable
	private Vec3 subLevelPlace;
	/** Whether the last {@link #travel} call ran vanilla movement. */
	private boolean vanillaTravelled;
	/** Whether the facing has been sent. */
	private boolean facingSent;
	// The body's last movement intent, passed to the flight watchdog.
	@org.jetbrains.annotations.Nullable
	private MoveIntent faunaIntent;
	/** Recall hold timer. */
	private int callHold;
	// Server-synced secondary ability cooldown values
	private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
	private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

	// Horizontal speed synced from the server
	public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
	// Synced pitch, set while no one controls the flying body
	public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
	// Synced roll from the server that client observers ease toward
	public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

	// -- Subsystems and stats -------------------------------------------------
	private int stateTransitionCooldown = 0;
	private FaunaStaminaSystem staminaSystem;

	// Visual head tracking subsystem
	private final FaunaHeadTrackingSystem headTrackingSystem;

	// State context for modular locomotion evaluation
	protected final FaunaStateContext stateContext;

	// Ticks ridden without a saddle
	private int noSaddleRideTicks = 0;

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

			if (level().isClientSide() && isFlying()) {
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
			if (isBoosting()) this.staminaSystem.drainContinuous(0.5f);
			if (isBraking()) this.staminaSystem.drainContinuous(0.3f);
			// Rolling with strafe input drains while a rider steers.
			if (steeredByRider()) {
				FaunaFlightRotationComponent dfrcDodge = componentRegistry.get(FaunaFlightRotationComponent.class);
				RiderInputComponent dodgeInput = componentRegistry.get(RiderInputComponent.class);
				// Strafe within ±0.1 counts as no input.
				if (dfrcDodge != null && dfrcDodge.isRolling() && dodgeInput != null && Math.abs(dodgeInput.getStrafe()) > 0.1f) {
					this.staminaSystem.drainContinuous(0.3f);
				}
			}
			// Accelerating drains only while a rider steers.
			if (isAccelerating() && steeredByRider()) this.staminaSystem.drainContinuous(0.1f);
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

		// Riding a tamed animal adds a little to the bond every 1200 ticks.
		if (isTame() && tickCount % 1200 == 0) for (Entity passenger : getPassengers()) if (passenger instanceof Player player) {
			// Every passenger who is a player gains, not only the controller. At 20 ticks per
			// second, 1200 ticks is one minute.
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

}

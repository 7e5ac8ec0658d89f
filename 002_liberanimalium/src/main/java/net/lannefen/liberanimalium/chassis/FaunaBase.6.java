package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;
import java.util.UUID;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import mod.azure.azurelib.common.util.MoveAnalysis;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FaunaStateEvaluator;
import net.lannefen.liberanimalium.body.state.RiderMotion;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RiderInputComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.lannefen.liberanimalium.render.vfx.ColdBreath;
import net.lannefen.liberanimalium.render.vfx.SleepBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimBubbles;
import net.lannefen.liberanimalium.render.vfx.SwimWake;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Shared base for the rideable animals. Each tick runs the shared steps and effects on both sides,
 * and the client returns early, so stamina, bonding, cooldowns and most synced data are only
 * written on the server.
 */
public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private static final Logger LOGGER = LogUtils.getLogger();
    private FaunaProfile profile;
    private final FaunaDispatcher dispatcher;
    public final MoveAnalysis moveAnalysis;
    private int flightModeTransitionTimer = 0;
    private float capturedTransitionRoll = 0.0F;
    private boolean wasFreeLookingOnLastTick = false;
    private int wallHitPoseTicks = 0;
    private FaunaMind faunaMind;
    @Nullable
    private Object subLevelUnder;
    @Nullable
    private Vec3 subLevelPlace;
    private boolean vanillaTravelled;
    private boolean facingSent;

    @org.jetbrains.annotations.Nullable
    private MoveIntent faunaIntent;
    private int callHold;
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    private int stateTransitionCooldown = 0;
    private FaunaStaminaSystem staminaSystem;
    private final FaunaHeadTrackingSystem headTrackingSystem;
    protected final FaunaStateContext stateContext;

    private int noSaddleRideTicks = 0;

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
                this.flightModeTransitionTimer = 15;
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
            if (this.level().isClientSide() && this.isFlying()) net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper.spawnWaterTrailParticles(this);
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
                if (this.isBoosting()) this.staminaSystem.drainContinuous(0.5F);
                if (this.isBraking()) this.staminaSystem.drainContinuous(0.3F);

                if (this.steeredByRider()) {
                    FaunaFlightRotationComponent dfrcDodge = this.componentRegistry.get(FaunaFlightRotationComponent.class);
                    RiderInputComponent dodgeInput = this.componentRegistry.get(RiderInputComponent.class);
                    if (dfrcDodge != null && dfrcDodge.isRolling() && dodgeInput != null && Math.abs(dodgeInput.getStrafe()) > 0.1F) this.staminaSystem.drainContinuous(0.3F);
                }
                if (this.isAccelerating() && this.steeredByRider()) this.staminaSystem.drainContinuous(0.1F);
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

    private boolean wasEstranged;
    private int unwatchedTicks;

}

package net.lannefen.liberanimalium.chassis.component.ranged;

import java.util.List;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.ImpactConfig;
import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.lannefen.liberanimalium.attack.data.ProjectileEmitter;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery;
import net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery;
import net.lannefen.liberanimalium.attack.data.impact.ExplosionImpact;
import net.lannefen.liberanimalium.attack.light.LightScribe;
import net.lannefen.liberanimalium.attack.runtime.AttackContext;
import net.lannefen.liberanimalium.attack.runtime.AttackController;
import net.lannefen.liberanimalium.attack.runtime.AttackInvoker;
import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.attack.runtime.AttackState;
import net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.debug.FaunaDebug;
import net.lannefen.liberanimalium.network.BreathEmitMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ranged attack handler driven by an AttackDefinition looked up by id. It has two shapes, stream
 * and charged. Controller results are copied into synced entity data, and the client phase clock
 * replays from that data.
 */
public class OmniAttackHandler implements IRangedAttackHandler {
    /**
     * Length of the window opened by each charged emit. It is also the glow decay divisor and the
     * FIRE duration in clocksOf. With 10 ticks left the glow is 10 / 20 = 0.5.
     */
    public static final int FIRING_WINDOW_TICKS = 20;

    private FaunaBase body;

    private ResourceLocation attackId;
    public void setAttackId(ResourceLocation id) {
        this.attackId = id;
    }

    /** Controller state; {@code null} until first created. */
    private OmniAttackState newAttackState;

    /** Ticks the charge has been held; reset to 0 when not charging. */
    public int aimingTicks = 0;

    /**
     * Advanced only in clientTick. Server-side emission uses the separate emitClock.
     */
    private final AttackPhaseClock phaseClock = new AttackPhaseClock();

    /** Phase clock driving the {@link BreathEmitMessage} broadcast in {@link #sendEmission}. */
    private final AttackPhaseClock emitClock = new AttackPhaseClock();

    /* ----- Attack resolution ----- */

    public ResourceLocation getAttackId() {
        return attackId;
    }

    /**
     * Resolved through {@link AttackManager} on each call, so the live registry is
     * always used.
     */
    @Nullable
    public AttackDefinition definition() {
        return attackId == null ? null : AttackManager.getInstance().getAttack(attackId);
    }

    public boolean hasAttack() {
        return definition() != null;
    }

    public boolean isStream() {
        AttackDefinition def = definition();
        return def != null && def.delivery() instanceof StreamDelivery;
    }

    /* ----- Lifecycle & orchestrator hooks ----- */

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
        // Seed a stream attack's fuel up to its capacity.
        if (attackId != null) {
            AttackDefinition def = definition();
            if (def != null && def.delivery() instanceof StreamDelivery sd) {
                getOrCreateState().setFuel(sd.fuel().max());
            }
        }
    }

    @Override
    public void serverTick() {
        // Live registry lookup — avoids stale definitions after reloads.
        AttackDefinition def = definition();
        if (def == null) return;

        // A submerged mouth cancels an ongoing charge.
        if (isCharging() && mouthSubmerged()) {
            cancelCharge();
        }

        AttackState state = getOrCreateState();

        // For stream, entity data is mirrored after the controller tick so clients see this tick's
        // phase. For charged, bookkeeping runs before the tick. A window opened by an emit this
        // tick therefore keeps all 20 ticks until the next bookkeeping pass.
        if (def.delivery() instanceof StreamDelivery) {
            AttackController.tick(def, buildStreamAttackContext(), state, isCharging());
            mirrorStreamState(state);
        } else {
            // Charged: keep the bookkeeping wired (cooldown, firing window, aim timer).
            tickNewPathBookkeeping();
            AttackController.tick(def, buildAttackContext(), state, isCharging());
        }

        // Server-owned light centered on the mouth; {@link LightScribe} places it from the glow.
        lightMouth(def, state);

        sendEmission(def);
    }

    /**
     * Sends the {@link BreathEmitMessage} for the current emit phase. The mouth is sent as
     * an offset from the body origin.
     */
    private void sendEmission(AttackDefinition def) {
        // Uses the same inputs as clientTick, read from the entity data that the stream mirror or
        // the charged bookkeeping wrote this tick.
        emitClock.update(
                new AttackPhaseClock.Inputs(
                        isCharging(), getFiringTicks(), getWindupTicks(), isBreathing()),
                clocksOf(def),
                body.tickCount
        );
        if (emitClock.phase() == AttackPhaseClock.Phase.IDLE) return;
        // Skip the broadcast when no emitter is {@code sourceAnchored}.
        if (!hasSourceAnchoredVisual(def)) return;
        // Deliver only to clients that track this body.
        FaunaNetwork.sendToClientsTracking(
                new BreathEmitMessage(
                        body.getId(),
                        body.tickCount,
                        emitClock.phase(),
                        emitClock.progress(),
                        getWorldBreathPosition().subtract(body.position()),
                        getBreathDirection()),
                body);
    }

    /** Whether any visual emitter of {@code def} is source-anchored. */
    private static boolean hasSourceAnchoredVisual(AttackDefinition def) {
        for (EmitterConfig emitter : def.emitters()) {
            if (emitter instanceof VisualEmitter v && v.isSourceAnchored()) return true;
        }
        return false;
    }

    @Override
    public boolean isAttacking() {
        return newAttackState != null && newAttackState.isActive();
    }

    /* ----- Player input & gating ----- */

    /**
     * Sets the charging flag from the attack key; a release while charging records
     * the release tick.
     */
    @Override
    public void handlePlayerAttack(boolean pressed) {
        // The release tick is recorded only on a charging-to-released edge. Repeated false calls
        // leave it unchanged.
        if (!pressed && isCharging()) {
            lastReleaseTick = body.tickCount;
        }
        setCharging(pressed);
    }

    /** Cancel an in-progress charge; the controller state is only cancelled for charged deliveries. */
    public void cancelCharge() {
        setCharging(false);
        AttackDefinition def = definition();
        // A stream state is not cancelled. The controller sees charging as false on its next tick
        // instead.
        if (newAttackState != null && def != null && def.delivery() instanceof ChargedDelivery) {
            AttackController.cancel(newAttackState);
        }
    }

    /**
     * Integer.MIN_VALUE is the "never released" sentinel checked in ticksSinceBreathReleased.
     */
    private int lastReleaseTick = Integer.MIN_VALUE;
    /** Ticks since the last charge release; {@link Integer#MAX_VALUE} until one or while charging. */
    public int ticksSinceBreathReleased() {
        if (lastReleaseTick == Integer.MIN_VALUE || isCharging()) return Integer.MAX_VALUE;
        return body.tickCount - lastReleaseTick;
    }

    @Override
    public boolean canAttack() {
        if (body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH)) return false;
        // Cooldown gate; a null state (before the first tick) allows it.
        if ((newAttackState == null || newAttackState.getCooldown() == 0)) {
            if (mouthSubmerged()) return false;
            return true;
        }
        return false;
    }

    public boolean mouthSubmerged() {
        return body.level().getFluidState(
                BlockPos.containing(getWorldBreathPosition())).is(FluidTags.WATER);
    }

    public void stopBreathing() {
        setBreathing(false);
        setWindupTicks(0);
        // 40 ticks between breaths. The 100-tick full recharge cooldown is set only when fuel is
        // at or below 0.
        setBreathCooldownTicks(40);

        if (getCurrentFuel() <= 0) {
            setFullRechargeCooldownTicks(100);
        }
    }

    /* ----- Geometry providers ----- */

    public Vec3 getWorldBreathPosition() {
        // Use the resolved mouth when the head is clear and visible from the eye;
        // otherwise fall back to the eye position.
        Vec3 mouth = PerEntityHeadMatrixExtractor.resolveMouthPosition(body);
        // The attack never starts from a mouth point that the eye cannot see.
        return body.headClear() && body.lineOfSight(body.getEyePosition(), mouth)
            ? mouth : body.getEyePosition();
    }

    public Vec3 getBreathDirection() {
        return aiAimDirection();
    }

    /**
     * Aim direction. A mounted player aims along their view, or leads the locked target
     * if there is one; otherwise the head-tracking look direction is used.
     */
    private Vec3 aiAimDirection() {
        if (body.getControllingPassenger() instanceof Player p) {
            Entity target = LockComponent.targetOf(body);
            // A rider with no lock-on aims along their own view. With a lock-on the aim leads the
            // target.
            return target == null ? p.getViewVector(1.0F) : lead(target);
        }
        // The debug line is logged only on the server, only while someone is watching, and at most
        // once every 10 ticks.
        if (FaunaDebug.anyoneWatching()
                && !body.level().isClientSide
                && (long) body.tickCount - lastAimLogTick >= 10) {
            lastAimLogTick = body.tickCount;
            Logs.get().debug(body.getHeadTrackingSystem().debugAimLine());
        }
        return body.getHeadTrackingSystem().headLookDirection();
    }

    /** Last tick the aim line was logged — throttled to every 10 ticks while watched. */
    private int lastAimLogTick = Integer.MIN_VALUE;

    /**
     * Aims at where {@code target} will be when the attack arrives: a constant-velocity
     * intercept resolved by iterating the flight estimate, with the target's motion taken
     * relative to the attacker. Uses the {@link #attackSpeed() speed}; with no measurable
     * speed it aims straight at the target. Falls back to the head look direction if the
     * aim vector degenerates.
     */
    private Vec3 lead(Entity target) {
        Vec3 muzzle = getWorldBreathPosition();
        Vec3 chest = target.getBoundingBox().getCenter();
        // The target's motion is measured in the attacker's frame. Both bodies moving together
        // gives zero lead.
        Vec3 relVel = target.getDeltaMovement().subtract(body.getDeltaMovement());
        float speed = attackSpeed();

        Vec3 aim = chest;
        // Speeds at or below 0.001 would make the flight time blow up. The aim then stays on the
        // target's center.
        if (speed > 0.001F) {
            // Solve I = chest + relVel·(|I − muzzle| / speed) by fixed-point iteration.
            for (int i = 0; i < 3; i++) {
                aim = chest.add(relVel.scale(aim.distanceTo(muzzle) / speed));
            }
        }
        Vec3 dir = aim.subtract(muzzle);
        // A target at the muzzle gives a near-zero vector that cannot be normalized, so the head
        // look direction is used.
        if (dir.lengthSqr() < 1.0e-6) return body.getHeadTrackingSystem().headLookDirection();
        return dir.normalize();
    }

    /** Largest {@link ExplosionImpact} diameter (2 × max power); 0 if none. */
    public double blastRadius() {
        AttackDefinition def = definition();
        if (def == null) return 0;
        double r = 0;
        for (ImpactConfig impact : def.impact()) {
            // Example: an explosion with maxPower 3 gives 6.0.
            if (impact instanceof ExplosionImpact ex) r = Math.max(r, 2.0 * ex.maxPower());
        }
        return r;
    }

    /** Largest emission radius across projectile emitters; 0 if none. */
    public double pathRadius() {
        AttackDefinition def = definition();
        if (def == null) return 0;

        double r = 0;
        for (EmitterConfig e : def.emitters()) {
            if (e instanceof ProjectileEmitter pe) {
                r = Math.max(r, pe.emission().radius());
            }
        }
        return r;
    }

    /**
     * Propagation speed of the attack — first projectile emitter, else first visual
     * emitter. Returns 0 when no emitter yields a speed.
     */
    private float attackSpeed() {
        AttackDefinition def = definition();
        if (def == null) return 0f;
        for (EmitterConfig e : def.emitters()) {
            if (e instanceof ProjectileEmitter pe) return pe.sim().speed();
        }
        for (EmitterConfig e : def.emitters()) {
            if (e instanceof VisualEmitter ve)     return ve.sim().speed();
        }
        return 0f;
    }

    public void resetFireCooldown() {
        setTicksSinceLastFire(0);
    }

    /* ----- Accessors ----- */

    public FaunaBase getBody() {
        return body;
    }

    public FaunaStaminaSystem getStaminaSystem() {
        return body.getStaminaSystem();
    }

    public AttackPhaseClock phaseClock() {
        return phaseClock;
    }

    /**
     * Glow projected from the server state; 0 with no definition or no state yet.
     */
    public float serverGlow() {
        AttackDefinition def = definition();
        if (def == null || newAttackState == null) return 0f;
        return serverGlow(def, newAttackState);
    }

    /** Current stream fuel from entity data. */
    public int getCurrentFuel() {
        return body.getData(FaunaBase.BREATH_CURRENT_FUEL);
    }

    /** Ticks of stream fuel left at the current drain (drain floored at 0.01); {@link Integer#MAX_VALUE} for non-stream. */
    public int fuelTicksRemaining() {
        AttackDefinition def = definition();
        if (def != null && def.delivery() instanceof StreamDelivery sd) {
            // The 0.01 floor prevents division by zero. Fuel 100 at drain 2.5 gives 40 ticks. Fuel
            // 100 at drain 0 gives 10000 ticks.
            float drain = Math.max(0.01f, sd.fuel().drainPerTick());
            return (int) (getCurrentFuel() / drain);
        }
        return Integer.MAX_VALUE;
    }

    /** Ticks of stamina left at the attack's drain, scaled by {@code breathCost}; {@link Integer#MAX_VALUE} with no stamina system. */
    public int staminaTicksRemaining() {
        FaunaStaminaSystem stamina = body.getStaminaSystem();
        if (stamina == null) return Integer.MAX_VALUE;
        float cost = body.getStatSheet().breathCost();
        // Stream drains continuously (1.4·cost per tick) → ticks left; charged spends a discrete chunk → all or nothing.
        AttackDefinition def = definition();
        if (def != null && def.delivery() instanceof StreamDelivery) {
            // This must match the stream context's drainContinuous amount. Cost 1.0 with 70
            // stamina gives 70 / 1.4 = 50 ticks.
            float perTick = FaunaStaminaSystem.COST_BREATH_PER_TICK * cost;
            return perTick <= 0f ? Integer.MAX_VALUE : (int) (stamina.getCurrentStamina() / perTick);
        }
        // This must match the 10·cost chunk taken by buildAttackContext's consume callback.
        return stamina.hasStamina(FaunaStaminaSystem.COST_PROJECTILE * cost) ? Integer.MAX_VALUE : 0;
    }

    /**
     * How long, in ticks, this attack needs to charge before it fires — the authored
     * {@link ChargedDelivery#chargeTimeTicks()}. {@code 0} for any other delivery or
     * with no definition.
     */
    public int chargeTicks() {
        AttackDefinition def = definition();
        return def != null && def.delivery() instanceof ChargedDelivery cd ? cd.chargeTimeTicks() : 0;
    }

    public void setCurrentFuel(int value) {
        // Negative values are stored as 0, so synced fuel is never negative.
        body.setData(FaunaBase.BREATH_CURRENT_FUEL, Math.max(0, value));
    }

    public boolean isBreathing() {
        return body.getData(FaunaBase.BREATH_IS_BREATHING);
    }

    public void setBreathing(boolean breathing) {
        body.setData(FaunaBase.BREATH_IS_BREATHING, breathing);
    }

    public int getBreathCooldownTicks() {
        return body.getData(FaunaBase.BREATH_COOLDOWN);
    }

    public void setBreathCooldownTicks(int value) {
        body.setData(FaunaBase.BREATH_COOLDOWN, value);
    }

    public int getFullRechargeCooldownTicks() {
        return body.getData(FaunaBase.BREATH_FULL_RECHARGE_COOLDOWN);
    }

    public void setFullRechargeCooldownTicks(int value) {
        body.setData(FaunaBase.BREATH_FULL_RECHARGE_COOLDOWN, value);
    }

    /**
     * Stream windup timer; 0 outside the windup phase.
     */
    public int getWindupTicks() {
        return body.getData(FaunaBase.BREATH_WINDUP_TICKS);
    }

    public void setWindupTicks(int value) {
        body.setData(FaunaBase.BREATH_WINDUP_TICKS, value);
    }

    public boolean isWindingUp() {
        return getWindupTicks() > 0;
    }

    /** Ticks since last emit, counted up to a cap in {@link #tickNewPathBookkeeping}. */
    public int getTicksSinceLastFire() {
        return body.getData(FaunaBase.PROJ_TICK_SINCE_LAST_FIRE);
    }

    public void setTicksSinceLastFire(int value) {
        body.setData(FaunaBase.PROJ_TICK_SINCE_LAST_FIRE, value);
    }

    /** Remaining firing-window ticks after an emit. */
    public int getFiringTicks() {
        return body.getData(FaunaBase.PROJ_FIRING_TICKS);
    }

    public void setFiringTicks(int value) {
        body.setData(FaunaBase.PROJ_FIRING_TICKS, value);
    }

    /** {@code true} while the attack key is held. */
    public boolean isCharging() {
        return body.getData(FaunaBase.PROJ_IS_CHARGING);
    }

    public void setCharging(boolean charging) {
        body.setData(FaunaBase.PROJ_IS_CHARGING, charging);
    }

    /** Inside the firing window after an emit ({@code > 0}). */
    public boolean isFiring() {
        return getFiringTicks() > 0;
    }

    public int getAimingTicks() {
        return aimingTicks;
    }

    /**
     * Charge time for charged deliveries; 40 otherwise.
     */
    public int getChargeBuildupTicks() {
        AttackDefinition def = definition();
        if (def != null && def.delivery() instanceof ChargedDelivery charged) {
            return charged.chargeTimeTicks();
        }
        // The 40-tick default applies to stream and any other non-charged delivery.
        return 40;
    }

    /**
     * Charged-shape bookkeeping — advances the ticks-since-fire and firing-window
     * counters and plays {@code CHARGE} sounds while charging. Stream-shape entity-data
     * is written by {@link #mirrorStreamState} instead.
     */
    private void tickNewPathBookkeeping() {
        // Count up to the definition's cooldown (at least 60).
        int ticksSinceFire = getTicksSinceLastFire();
        AttackDefinition def = definition();
        // The counter stops at the larger of 60 and the cooldown. A cooldown of 100 counts to 100;
        // a cooldown of 20 still counts to 60.
        int counted = def == null ? 60 : Math.max(60, def.delivery().cooldownTicks());
        if (ticksSinceFire < counted) {
            setTicksSinceLastFire(ticksSinceFire + 1);
        }

        // Count down the firing window.
        int firingTicks = getFiringTicks();
        if (firingTicks > 0) {
            setFiringTicks(firingTicks - 1);
        }

        if (isCharging()) {
            aimingTicks++;
            // Fires on ticks 1, 11, 21 and so on. The first tick of a charge plays the sound at
            // once.
            if (aimingTicks % 10 == 1) { // Play charge sound every 0.5s
                FaunaSoundHelper.playSound(body, SoundEventKey.CHARGE);
            }
        } else {
            // Any tick without charging resets the aim timer. A new charge starts again from tick
            // 1.
            aimingTicks = 0;
        }
    }

    /* ----- AttackController wiring ----- */

    private OmniAttackState getOrCreateState() {
        if (newAttackState == null) {
            newAttackState = new OmniAttackState();
        }
        return newAttackState;
    }

    /** Charged-shape context — consumes a stamina chunk per shot and opens the firing window on emit. */
    private AttackContext buildAttackContext() {
        return new AttackContext(
                body,
                body.level(),
                attackId,
                this::getWorldBreathPosition,
                this::aiAimDirection,
                () -> body.getStaminaSystem().tryConsume(FaunaStaminaSystem.COST_PROJECTILE * body.getStatSheet().breathCost()),
                () -> body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH),
                () -> {
                    // The emit callback opens the firing window and zeroes the ticks-since-fire
                    // counter. Both are then advanced by tickNewPathBookkeeping.
                    setFiringTicks(FIRING_WINDOW_TICKS);
                    resetFireCooldown();
                    FaunaSoundHelper.playSound(body, SoundEventKey.SHOOT);
                    if (body.getNeedsSystem() != null) {
                        body.getNeedsSystem().onProjectileAttack();
                    }
                }
        );
    }

    /**
     * Stream-shape context — drains stamina continuously at {@code 1.4·breathCost}
     * per tick.
     */
    private AttackContext buildStreamAttackContext() {
        return new AttackContext(
                body,
                body.level(),
                attackId,
                this::getWorldBreathPosition,
                this::getBreathDirection,
                () -> body.getStaminaSystem().drainContinuous(FaunaStaminaSystem.COST_BREATH_PER_TICK * body.getStatSheet().breathCost()),
                () -> body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH),
                () -> {
                    if (body.getNeedsSystem() != null) {
                        body.getNeedsSystem().onBreathAttack();
                    }
                }
        );
    }

    /**
     * Stream-shape entity-data mirror — populates {@link #setBreathing}/
     * {@link #setWindupTicks}/{@link #setCurrentFuel} from the controller state;
     * outside windup and streaming the timer goes to the full-recharge cooldown.
     */
    private void mirrorStreamState(AttackState state) {
        // Phase 3 = winding up, phase 4 = streaming.
        boolean wind = state.getPhase() == AttackController.PHASE_WINDUP;
        boolean stream = state.getPhase() == AttackController.PHASE_STREAMING;
        setWindupTicks(wind ? state.getTimer() : 0);
        setBreathing(stream);
        // Fractional fuel is truncated for the synced value. For example, 12.7 becomes 12.
        setCurrentFuel((int) state.getFuel());
        // In any other phase the controller timer is taken to be the recharge countdown.
        if (!wind && !stream) {
            setFullRechargeCooldownTicks(state.getTimer());
        }
    }

    /**
     * Glow projection from server state, in [0, 1]. Drives the mouth light.
     */
    private float serverGlow(AttackDefinition def, AttackState state) {
        if (def.delivery() instanceof StreamDelivery stream) {
            // Stream: windup ramps 0→1, streaming is full, anything else is 0.
            if (state.getPhase() == AttackController.PHASE_STREAMING) return 1f; // streaming
            if (state.getPhase() == AttackController.PHASE_WINDUP) {          // winding up
                // The glow rises as the timer falls. With windupTicks 20 and timer 5 the glow is 1
                // − 5/20 = 0.75. Math.max(1, …) keeps a zero windup from dividing by zero.
                return Mth.clamp(1f - (state.getTimer() / (float) Math.max(1, stream.windupTicks())), 0f, 1f);
            }
            return 0f;
        }
        // Charged: the charge scale while charging, then the firing-window decay.
        if (isCharging() && state.isActive()) {
            return Mth.clamp(state.getChargeScale(), 0f, 1f);
        }
        int firing = getFiringTicks();
        if (firing > 0) {
            // The glow decays linearly across the window. With 15 of 20 ticks left it is 0.75.
            return Mth.clamp(firing / (float) FIRING_WINDOW_TICKS, 0f, 1f);
        }
        return 0f;
    }

    /**
     * Places the mouth light for definitions with a source {@link LightConfig}, every
     * {@code everyTicks} ticks while the glow is positive. Server only.
     */
    private void lightMouth(AttackDefinition def, AttackState state) {
        // Only definitions whose light config is marked as a source light the mouth.
        if (def.light().isEmpty() || !def.light().get().source()) return;
        if (!(body.level() instanceof ServerLevel level)) return;
        LightConfig light = def.light().get();
        // everyTicks must be positive; 0 makes the modulo throw ArithmeticException.
        if (body.tickCount % light.everyTicks() != 0) return;
        float glow = serverGlow(def, state);
        if (glow <= 0f) return;
        LightScribe.of(level)
                .illuminate(level, getWorldBreathPosition(), body.getId(), light, glow);
    }

    /**
     * Drives the client {@link AttackPhaseClock} from the replicated entity data.
     */
    @Override
    public void clientTick() {
        AttackDefinition def = definition();
        if (def == null) return;

        AttackPhaseClock.Phase before = phaseClock.phase();
        phaseClock.update(
                new AttackPhaseClock.Inputs(
                        isCharging(), getFiringTicks(), getWindupTicks(), isBreathing()),
                clocksOf(def),
                body.tickCount
        );
        publishBreathEdges(before, phaseClock.phase());
    }

    /**
     * Fires the {@link ExpressionKey.Body#BREATH_BEGIN}/{@code BREATH_END} expression locally
     * when the phase clock enters or leaves delivery (RELEASE/FIRE).
     */
    private void publishBreathEdges(AttackPhaseClock.Phase before, AttackPhaseClock.Phase now) {
        // Only entering or leaving RELEASE/FIRE fires an expression. For example, IDLE to CHARGE
        // or RELEASE to FIRE fires nothing.
        if (before == now) return;
        boolean wasDraw = before == AttackPhaseClock.Phase.RELEASE || before == AttackPhaseClock.Phase.FIRE;
        boolean nowDraw = now    == AttackPhaseClock.Phase.RELEASE || now    == AttackPhaseClock.Phase.FIRE;
        if (nowDraw == wasDraw) return;
        ExpressionKey.Body beat = nowDraw ? ExpressionKey.Body.BREATH_BEGIN : ExpressionKey.Body.BREATH_END;
        ExpressionEventClient.fireLocal(body, body.getId(), ExpressionKey.body(beat).key(),
                body.level().getGameTime());
    }

    /**
     * Client replay of one {@link BreathEmitMessage}: spawns particles for every
     * source-anchored visual emitter that replays in {@code phase} on {@code originTick}.
     * The mouth comes from the drawn head when available, else from the shipped offset.
     */
    public void emitFromServer(int originTick, AttackPhaseClock.Phase phase, float progress, Vec3 mouthOffset, Vec3 direction) {
        AttackDefinition def = definition();
        if (def == null) return;
        PerEntityHeadMatrixExtractor.HeadPositionData head =
                PerEntityHeadMatrixExtractor.getHeadPositionData(body.getId(), body.level().getGameTime());
        // When this client has drawn head data, the locally resolved mouth is used. Otherwise the
        // server's offset is added to the client's body position.
        Vec3 worldPos = head != null && head.mouthOffset != null
                ? getWorldBreathPosition()
                : body.position().add(mouthOffset);
        // Resolved once per message and shared by every emitter below.
        Vec3 carried = AttackInvoker.carried(body);

        List<EmitterConfig> emitters = def.emitters();
        // An indexed loop is used because the emitter's position in the full list, non-visual
        // entries included, is passed on as its index.
        for (int i = 0; i < emitters.size(); i++) {
            if (!(emitters.get(i) instanceof VisualEmitter ve)) continue;
            if (!ve.isSourceAnchored()) continue;
            if (!replaysThisTick(ve, phase, originTick)) continue;
            // Seed by the body rather than by emission time, so every replay draws the same stream.
            AttackInvoker.spawnVisualParticles(body.level(), worldPos, direction, attackId, ve, i, progress,
                    runSeedOf(body), originTick, carried);
        }
    }

    /**
     * Per-body particle seed: the body's network id scrambled by an odd 64-bit constant.
     */
    public static long runSeedOf(Entity body) {
        // The id is widened to long before multiplying, so the product wraps in 64 bits. The same
        // body id always gives the same seed.
        return body.getId() * -7046029254386353131L;
    }

    /**
     * Whether {@code emitter} spawns particles on {@code tick} during {@code phase}.
     * CHARGE and FIRE pace by the emitter's emission rate; RELEASE replays every tick
     * for release- or fire-phase emitters.
     */
    public static boolean replaysThisTick(VisualEmitter emitter, AttackPhaseClock.Phase phase, int tick) {
        // A rate of 0 or less is treated as 1, which avoids a modulo by zero.
        int rate = Math.max(1, emitter.emission().rateTicks());
        return switch (phase) {
            case IDLE -> false;
            case CHARGE -> emitter.isChargePhase() && tick % rate == 0;
            // RELEASE is not paced by rate. Matching emitters replay on every tick of it.
            case RELEASE -> emitter.isReleasePhase() || emitter.isFirePhase();
            case FIRE -> emitter.isFirePhase() && tick % rate == 0;
        };
    }

    /**
     * Phase durations from the definition: charge time for {@link ChargedDelivery}, windup
     * for {@link StreamDelivery}, and the flat {@link #FIRING_WINDOW_TICKS} fire window.
     */
    public static AttackPhaseClock.Clocks clocksOf(AttackDefinition def) {
        // A delivery that is neither charged nor stream gets 0 for both charge and windup.
        int charge = def.delivery() instanceof ChargedDelivery cd ? cd.chargeTimeTicks() : 0;
        int windup = def.delivery() instanceof StreamDelivery sd ? sd.windupTicks() : 0;
        return new AttackPhaseClock.Clocks(charge, windup, FIRING_WINDOW_TICKS);
    }

    /* ----- AttackState impl ----- */

    private static class OmniAttackState implements AttackState {
        /**
         * Plain mutable holder written by AttackController. Phase 3 and phase 4 are read as windup
         * and streaming elsewhere in this class.
         */
        private int cooldown = 0;
        private float chargeScale = 0f;
        private int phase = 0;
        private int timer = 0;
        private boolean active = false;
        private float fuel = 0f;
        @Override public int getCooldown() { return cooldown; }
        @Override public void setCooldown(int t) { cooldown = t; }
        @Override public float getChargeScale() { return chargeScale; }
        @Override public void setChargeScale(float s) { chargeScale = s; }
        @Override public int getPhase() { return phase; }
        @Override public void setPhase(int p) { phase = p; }
        @Override public int getTimer() { return timer; }
        @Override public void setTimer(int t) { timer = t; }
        @Override public boolean isActive() { return active; }
        @Override public void setActive(boolean a) { active = a; }
        @Override public float getFuel() { return fuel; }
        @Override public void setFuel(float f) { fuel = f; }
    }

    @Nullable
    public AttackState serverState() {
        return newAttackState;
    }

    /* ----- NBT persistence ----- */

    @Override
    public void save(CompoundTag tag) {
        // Only the synced fuel and cooldowns are written. The controller state in newAttackState
        // is not saved.
        tag.putInt("OAH_CurrentFuel", getCurrentFuel());
        tag.putInt("OAH_BreathCooldown", getBreathCooldownTicks());
        tag.putInt("OAH_FullRechargeCooldown", getFullRechargeCooldownTicks());
    }

    @Override
    public void load(CompoundTag tag) {
        // All three values are read only when the fuel key is present. Without it, the current
        // entity data is kept unchanged.
        if (tag.contains("OAH_CurrentFuel")) {
            setCurrentFuel(tag.getInt("OAH_CurrentFuel"));
            getOrCreateState().setFuel(getCurrentFuel());
            setBreathCooldownTicks(tag.getInt("OAH_BreathCooldown"));
            setFullRechargeCooldownTicks(tag.getInt("OAH_FullRechargeCooldown"));
        }
    }
}

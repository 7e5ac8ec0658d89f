package net.lannefen.liberanimalium.chassis.component.ranged;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.lannefen.liberanimalium.anim.ExpressionEventClient;
import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.attack.data.EmitterConfig;
import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.lannefen.liberanimalium.attack.data.VisualEmitter;
import net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery;
import net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery;
import net.lannefen.liberanimalium.attack.light.LightScribe;
import net.lannefen.liberanimalium.attack.runtime.AttackController;
import net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock;
import net.lannefen.liberanimalium.attack.runtime.AttackState;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.network.BreathEmitMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class OmniAttackHandler implements IRangedAttackHandler {

    private FaunaBase body;

    private ResourceLocation attackId;

    private OmniAttackState newAttackState;

    public void setAttackId(ResourceLocation id) {
        this.attackId = id;
    }

    public int aimingTicks = 0;

    private final net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock phaseClock = new net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock();

    private final AttackPhaseClock emitClock = new AttackPhaseClock();

    public ResourceLocation getAttackId() {
        return attackId;
    }

    /** The bound attack definition, or {@code null} if no id is bound or it does not resolve. */
    public @Nullable AttackDefinition definition() {
        // The definition is looked up on every call and nothing is cached. A rebound id takes
        // effect on the next call.
        return attackId == null ? null : AttackManager.getInstance().getAttack(attackId);
    }

    /** {@code true} if the bound attack id resolves to a definition. */
    public boolean hasAttack() {
        return this.definition() != null;
    }

    public boolean isStream() {
        AttackDefinition def = this.definition();
        return def != null && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery;
    }

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
        if (this.attackId != null) {

            AttackDefinition newDef = this.definition();
            if (newDef != null
                    && newDef.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery stream) {
                // Fuel is filled to the stream maximum only when an id is already bound at attach
                // time. Setting the id later does not refill it.
                getOrCreateState().setFuel(stream.fuel().max());
            }
        }
    }

    @Override
    public void serverTick() {

        AttackDefinition newDef = this.definition();
        if (newDef == null)
            return;
        // The charge is cancelled before the controller tick, so the controller already sees
        // `isCharging()` as false in this tick.
        if (this.isCharging() && this.mouthSubmerged()) this.cancelCharge();

        AttackState state = this.getOrCreateState();

        if (newDef.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery) {

            net.lannefen.liberanimalium.attack.runtime.AttackController.tick(newDef, this.buildStreamAttackContext(), state,
                    this.isCharging());

            // The mirror runs after the controller tick, so the synced windup, breathing and fuel
            // data reflect this tick's phase.
            this.mirrorStreamState(state);
        } else {

            // Bookkeeping runs before the controller tick. A shot fired in this tick therefore
            // sets the full 20-tick firing window after the decrement, not before it. The stream
            // path skips this bookkeeping entirely.
            this.tickNewPathBookkeeping();
            net.lannefen.liberanimalium.attack.runtime.AttackController.tick(newDef, this.buildAttackContext(), state,
                    this.isCharging());
        }

        // Light and emission come after the controller tick so they use the phase it just
        // produced.
        this.lightMouth(newDef, state);

        this.sendEmission(newDef);
    }

    /** SERVER: relay this tick's attack-visual emission phase to nearby clients. */
    private void sendEmission(AttackDefinition def) {

        // This clock is separate from `phaseClock`, which `clientTick` advances. Both get the same
        // inputs and the same `clocksOf` windows, so they walk through the same phases. It is
        // updated every tick, even when nothing is sent, so its phase never lags.
        this.emitClock.update(
                new AttackPhaseClock.Inputs(this.isCharging(), this.getFiringTicks(), this.getWindupTicks(), this.isBreathing()),
                clocksOf(def), this.body.tickCount);
        // A message is sent only outside IDLE, and only if some visual emitter is source-anchored.
        // Other emitters are not replayed by `emitFromServer`.
        if (this.emitClock.phase() == AttackPhaseClock.Phase.IDLE || !hasSourceAnchoredVisual(def)) return;
        FaunaNetwork.sendToClientsTracking(
                new BreathEmitMessage(
                        this.body.getId(), this.body.tickCount, this.emitClock.phase(), this.emitClock.progress(),
                        this.getWorldBreathPosition().subtract(this.body.position()), this.getBreathDirection()),
                this.body);
    }

    /** {@code true} if any {@link VisualEmitter} is source-anchored. */
    private static boolean hasSourceAnchoredVisual(AttackDefinition def) {
        for (EmitterConfig emitter : def.emitters()) {
            if (emitter instanceof VisualEmitter visual && visual.isSourceAnchored()) return true;
        }
        return false;
    }

    @Override
    public boolean isAttacking() {
        // False until the first server tick creates the state.
        return this.newAttackState != null && this.newAttackState.isActive();
    }

    @Override
    public void handlePlayerAttack(boolean attackRequest) {

        // The release tick is recorded only on a charging-to-released edge. Repeated release
        // requests leave it unchanged.
        if (!attackRequest && this.isCharging()) {
            this.lastReleaseTick = this.body.tickCount;
        }
        this.setCharging(attackRequest);
    }

    public void cancelCharge() {
        this.setCharging(false);

        AttackDefinition def = this.definition();
        // The state may still be null if `serverTick` has not created it yet. Only a charged
        // delivery is cancelled through the controller.
        if (this.newAttackState != null && def != null
                && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery) {
            net.lannefen.liberanimalium.attack.runtime.AttackController.cancel(this.newAttackState);
        }
    }

    /** Body tick count when the charge was last released. */
    private int lastReleaseTick = Integer.MIN_VALUE;

    /** Ticks since the last charge release, or {@link Integer#MAX_VALUE} if never released or currently charging. */
    public int ticksSinceBreathReleased() {
        // The `MIN_VALUE` sentinel is checked here so the subtraction below never runs against it.
        if (this.lastReleaseTick == Integer.MIN_VALUE || this.isCharging()) {
            return Integer.MAX_VALUE;
        }
        return this.body.tickCount - this.lastReleaseTick;
    }

    @Override
    public boolean canAttack() {
        // Before any state exists, the cooldown counts as ready.
        return !this.body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH)
                && (this.newAttackState == null || this.newAttackState.getCooldown() == 0)
                && !this.mouthSubmerged();
    }

    /** {@code true} when the attack's emission point sits in water. */
    public boolean mouthSubmerged() {
        // `BlockPos.containing` floors each coordinate, so the block that holds the emission point
        // is tested.
        return this.body.level()
                .getFluidState(
                        net.minecraft.core.BlockPos.containing(this.getWorldBreathPosition()))
                .is(net.minecraft.tags.FluidTags.WATER);
    }

    public void stopBreathing() {
        this.setBreathing(false);
        this.setWindupTicks(0);
        // Stopping always starts a 40-tick cooldown. The 100-tick full recharge applies only when
        // fuel has run out.
        this.setBreathCooldownTicks(40);
        if (this.getCurrentFuel() <= 0) {
            this.setFullRechargeCooldownTicks(100);
        }
    }

    public Vec3 getWorldBreathPosition() {
        Vec3 mouth = net.lannefen.liberanimalium.body.anim.data.PerEntityHeadMatrixExtractor
                .resolveMouthPosition(this.body);
        // The eye position is used when the head is blocked or the eyes cannot see the mouth. The
        // emission point is therefore always a spot visible from the eyes.
        return this.body.headClear()
                && this.body.lineOfSight(this.body.getEyePosition(), mouth)
                ? mouth : this.body.getEyePosition();
    }

    public Vec3 getBreathDirection() {
        return this.aiAimDirection();
    }

    /** Aim direction: the controlling player's view if ridden by one, otherwise the head's look direction. */
    private Vec3 aiAimDirection() {
        if (this.body.getControllingPassenger() instanceof Player player) {
            return player.getViewVector(1.0f);
        }
        if (net.lannefen.liberanimalium.fauna.debug.FaunaDebug.anyoneWatching() && !this.body.level().isClientSide) {
            // Debug aim logging happens at most once every 10 ticks, and only on the logical
            // server while someone is watching.
            if (this.lastAimLogTick == Integer.MIN_VALUE || this.body.tickCount - this.lastAimLogTick >= 10) {
                this.lastAimLogTick = this.body.tickCount;
                LogUtils.getLogger()
                        .debug(this.body.getHeadTrackingSystem().debugAimLine());
            }
        }
        return this.body.getHeadTrackingSystem().headLookDirection();
    }

    private int lastAimLogTick = Integer.MIN_VALUE;

    public void resetFireCooldown() {
        this.setTicksSinceLastFire(0);
    }

    public FaunaBase getBody() {
        return this.body;
    }

    public net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem getStaminaSystem() {
        return this.body.getStaminaSystem();
    }

    public net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock phaseClock() {
        return this.phaseClock;
    }

    /** Emitter brightness in {@code [0,1]} derived from the attack's current phase; 0 when no attack or state exists. */
    public float serverGlow() {
        AttackDefinition def = this.definition();
        return (def == null || this.newAttackState == null) ? 0f : serverGlow(def, this.newAttackState);
    }

    public static final int FIRING_WINDOW_TICKS = 20;

    /* Synced fuel and flags. */
    public int getCurrentFuel() {
        return this.body.getData(FaunaBase.BREATH_CURRENT_FUEL);
    }

    /** Estimated ticks the attack can keep streaming before fuel runs out;
     *  {@link Integer#MAX_VALUE} for a non-stream attack. */
    public int fuelTicksRemaining() {
        AttackDefinition def = this.definition();
        if (def != null
                && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery sd) {
            // The drain is floored at 0.01 so a zero drain cannot divide by zero. For example, 100
            // fuel at a drain of 0.5 gives 200 ticks. A drain of 0 is treated as 0.01, giving
            // 10000 ticks.
            float drain = Math.max(0.01f, sd.fuel().drainPerTick());
            return (int) (this.getCurrentFuel() / drain);
        }
        return Integer.MAX_VALUE;
    }

    /** Estimated ticks the attack can keep going before stamina runs out.
     *  A stream drains 1.4 stamina per tick (scaled by breath cost); a
     *  discrete attack reports {@link Integer#MAX_VALUE} if one shot's cost
     *  is available, else 0. {@link Integer#MAX_VALUE} without a stamina system. */
    public int staminaTicksRemaining() {
        var stamina = this.body.getStaminaSystem();
        if (stamina == null) {
            return Integer.MAX_VALUE;
        }
        float scale = this.body.getStatSheet().breathCost();
        AttackDefinition def = this.definition();
        if (def != null
                && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.StreamDelivery) {

            // This rate must match the continuous drain in `buildStreamAttackContext`. With 70
            // stamina and a breath cost of 0.5, it is 0.7 per tick, giving 100 ticks.
            float perTick = FaunaStaminaSystem.COST_BREATH_PER_TICK * scale;
            // A zero or negative cost never runs out.
            if (perTick <= 0) return Integer.MAX_VALUE;
            return (int) (stamina.getCurrentStamina() / perTick);
        }

        // 10 per shot matches the discrete cost in `buildAttackContext`.
        return stamina.hasStamina(FaunaStaminaSystem.COST_PROJECTILE * scale) ? Integer.MAX_VALUE : 0;
    }

    /** The bound attack's charge-up time in ticks, or 0 for a non-charged attack. */
    public int chargeTicks() {
        AttackDefinition def = this.definition();
        return (def != null
                && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery cd)
                ? cd.chargeTimeTicks() : 0;
    }

    public void setCurrentFuel(int fuel) {
        // Stored fuel is clamped at 0, so overdrawn fuel reads as empty.
        this.body.setData(FaunaBase.BREATH_CURRENT_FUEL, Math.max(0, fuel));
    }

    public boolean isBreathing() {
        return this.body.getData(FaunaBase.BREATH_IS_BREATHING);
    }

    public void setBreathing(boolean breathing) {
        this.body.setData(FaunaBase.BREATH_IS_BREATHING, breathing);
    }

    public int getBreathCooldownTicks() {
        return this.body.getData(FaunaBase.BREATH_COOLDOWN);
    }

    public void setBreathCooldownTicks(int ticks) {
        this.body.setData(FaunaBase.BREATH_COOLDOWN, ticks);
    }

    public int getFullRechargeCooldownTicks() {
        return this.body.getData(FaunaBase.BREATH_FULL_RECHARGE_COOLDOWN);
    }

    public void setFullRechargeCooldownTicks(int ticks) {
        this.body.setData(FaunaBase.BREATH_FULL_RECHARGE_COOLDOWN, ticks);
    }

    public int getWindupTicks() {
        return this.body.getData(FaunaBase.BREATH_WINDUP_TICKS);
    }

    public void setWindupTicks(int ticks) {
        this.body.setData(FaunaBase.BREATH_WINDUP_TICKS, ticks);
    }

    public boolean isWindingUp() {
        return this.getWindupTicks() > 0;
    }

    public int getTicksSinceLastFire() {
        return this.body.getData(FaunaBase.PROJ_TICK_SINCE_LAST_FIRE);
    }

    public void setTicksSinceLastFire(int ticks) {
        this.body.setData(FaunaBase.PROJ_TICK_SINCE_LAST_FIRE, ticks);
    }

    public int getFiringTicks() {
        return this.body.getData(FaunaBase.PROJ_FIRING_TICKS);
    }

    public void setFiringTicks(int ticks) {
        this.body.setData(FaunaBase.PROJ_FIRING_TICKS, ticks);
    }

    public boolean isCharging() {
        return this.body.getData(FaunaBase.PROJ_IS_CHARGING);
    }

    public void setCharging(boolean charging) {
        this.body.setData(FaunaBase.PROJ_IS_CHARGING, charging);
    }

    public boolean isFiring() {
        return this.getFiringTicks() > 0;
    }

    public int getAimingTicks() {
        return this.aimingTicks;
    }

    public int getChargeBuildupTicks() {
        AttackDefinition def = this.definition();
        if (def != null
                && def.delivery() instanceof net.lannefen.liberanimalium.attack.data.delivery.ChargedDelivery charged) {
            return charged.chargeTimeTicks();
        }
        // Non-charged attacks report a default of 40 ticks.
        return 40;
    }

    /** Server-side only: cooldown / firing / charge timers for the new attack path. */
    private void tickNewPathBookkeeping() {
        int ticksSinceFire = this.getTicksSinceLastFire();
        AttackDefinition def = this.definition();
        // The counter saturates at the larger of 60 and the delivery cooldown. A cooldown of 100
        // counts up to 100 and stops. A cooldown of 20 still counts up to 60.
        int counted = (def == null) ? 60
                : Math.max(60, def.delivery().cooldownTicks());
        if (ticksSinceFire < counted) {
            this.setTicksSinceLastFire(ticksSinceFire + 1);
        }

        int firingTicks = this.getFiringTicks();
        if (firingTicks > 0) {
            this.setFiringTicks(firingTicks - 1);
        }

        if (this.isCharging()) {
            this.aimingTicks++;
            // `aimingTicks` is incremented first, so the charge sound plays on aiming ticks 1, 11,
            // 21 and so on.
            if (this.aimingTicks % 10 == 1)
                FaunaSoundHelper.playSound(this.body, net.lannefen.liberanimalium.sound.SoundEventKey.CHARGE);
        } else {
            this.aimingTicks = 0;
        }
    }

    private OmniAttackState getOrCreateState() {
        if (this.newAttackState == null) {
            this.newAttackState = new OmniAttackState();
        }
        return this.newAttackState;
    }

    /** {@link net.lannefen.liberanimalium.attack.runtime.AttackContext} for the bound non-stream attack,
     *  paying a discrete stamina cost per shot. */
    private net.lannefen.liberanimalium.attack.runtime.AttackContext buildAttackContext() {
        return new net.lannefen.liberanimalium.attack.runtime.AttackContext(
                this.body, this.body.level(), this.attackId, this::getWorldBreathPosition, this::aiAimDirection,
                () -> this.body.getStaminaSystem()
                        .tryConsume(FaunaStaminaSystem.COST_PROJECTILE * this.body.getStatSheet().breathCost()),
                () -> this.body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH),
                () -> {
                    // Every shot opens a fresh 20-tick firing window and restarts the since-fire
                    // counter at 0.
                    this.setFiringTicks(FIRING_WINDOW_TICKS);
                    this.resetFireCooldown();
                    FaunaSoundHelper.playSound(this.body, net.lannefen.liberanimalium.sound.SoundEventKey.SHOOT);
                    if (this.body.getNeedsSystem() != null) {
                        this.body.getNeedsSystem().onProjectileAttack();
                    }
                });
    }

    /** {@link net.lannefen.liberanimalium.attack.runtime.AttackContext} for the bound
     *  STREAM attack. Same shape as {@link #buildAttackContext()} but its
     *  cost is a continuous {@linkplain net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem#drainContinuous
     *  per-tick} drain rather than a discrete {@code tryConsume}. */
    private net.lannefen.liberanimalium.attack.runtime.AttackContext buildStreamAttackContext() {
        return new net.lannefen.liberanimalium.attack.runtime.AttackContext(
                this.body, this.body.level(), this.attackId, this::getWorldBreathPosition,
                this::getBreathDirection,
                () -> this.body.getStaminaSystem()
                        .drainContinuous(FaunaStaminaSystem.COST_BREATH_PER_TICK * this.body.getStatSheet().breathCost()),
                () -> this.body.getSyncedIsFeatureCrippled(CrippledFeature.BREATH),
                () -> {
                    if (this.body.getNeedsSystem() != null) {
                        this.body.getNeedsSystem().onBreathAttack();
                    }
                });
    }

    /** Mirror a running STREAM attack state onto the synced breath data (phase 3 = windup, phase 4 = streaming). */
    private void mirrorStreamState(AttackState state) {
        // Only phases 3 and 4 are mapped. Any other phase clears both windup and breathing.
        boolean windingUp = state.getPhase() == AttackController.PHASE_WINDUP;
        boolean streaming = state.getPhase() == AttackController.PHASE_STREAMING;
        this.setWindupTicks(windingUp ? state.getTimer() : 0);
        this.setBreathing(streaming);
        // Fractional fuel is truncated when mirrored. For example, 12.9 becomes 12.
        this.setCurrentFuel((int) state.getFuel());

        // Outside windup and streaming, the state's timer is written to the full-recharge
        // cooldown.
        if (!windingUp && !streaming) this.setFullRechargeCooldownTicks(state.getTimer());
    }

    /** Brightness for a running attack: a stream ramps up during its windup and holds at peak while
     *  streaming; a charged attack follows its charge scale while charging, then fades over the firing window. */
    private float serverGlow(AttackDefinition def, AttackState state) {
        if (def.delivery() instanceof StreamDelivery stream) {
            if (state.getPhase() == AttackController.PHASE_STREAMING) return 1f;
            if (state.getPhase() == AttackController.PHASE_WINDUP) {
                // The glow rises as the timer falls. With a windup of 20 and a timer of 15, the
                // glow is 1 - 15/20 = 0.25. `max(1, …)` keeps a zero windup from dividing by zero.
                return Mth.clamp(1f - (float) state.getTimer() / Math.max(1, stream.windupTicks()), 0f, 1f);
            }
            return 0f;
        }

        if (this.isCharging() && state.isActive()) return Mth.clamp(state.getChargeScale(), 0f, 1f);
        int firing = this.getFiringTicks();
        // The glow fades linearly over the firing window. With 10 of 20 ticks left, it is 0.5.
        return firing > 0 ? Mth.clamp(firing / (float) FIRING_WINDOW_TICKS, 0f, 1f) : 0f;
    }

    /** Server-side: lights the emission point through {@link LightScribe} every {@code everyTicks} ticks, scaled by
     *  the current glow. Does nothing when the bound attack has no source light or the glow is zero. */
    private void lightMouth(AttackDefinition def, AttackState state) {

        if (def.light().isEmpty() || !def.light().get().source()) return;
        if (!(this.body.level() instanceof ServerLevel level)) return;
        LightConfig light = def.light().get();
        // The light is refreshed only on ticks that are multiples of `everyTicks`.
        if (this.body.tickCount % light.everyTicks() != 0) return;
        float glow = this.serverGlow(def, state);
        if (glow <= 0f) return;
        LightScribe.of(level).illuminate(
                level, this.getWorldBreathPosition(), this.body.getId(), light, glow);
    }

    @Override
    public void clientTick() {
        // Advance the client phase clock from the synced data and publish breath start/end edges.
        AttackDefinition newDef = this.definition();
        if (newDef == null)
            return;
        // The phase is captured before `update` so that the edge between the old and new phase can
        // be detected.
        AttackPhaseClock.Phase before = this.phaseClock.phase();
        this.phaseClock.update(
                new AttackPhaseClock.Inputs(this.isCharging(), this.getFiringTicks(), this.getWindupTicks(), this.isBreathing()),
                clocksOf(newDef), this.body.tickCount);
        this.publishBreathEdges(before, this.phaseClock.phase());
    }

    /** Handles a {@link BreathEmitMessage}: spawns the source-anchored visual emitters that replay this tick at the
     *  body-relative mouth offset, using the entity's run seed. */
    public void emitFromServer(int tick, net.lannefen.liberanimalium.attack.runtime.AttackPhaseClock.Phase phase, float progress, net.minecraft.world.phys.Vec3 mouth, net.minecraft.world.phys.Vec3 direction) {
        AttackDefinition def = this.definition();
        if (def == null) return;
        Vec3 origin = this.body.position().add(mouth);
        Vec3 carried = net.lannefen.liberanimalium.attack.runtime.AttackInvoker.carried(this.body);
        List<EmitterConfig> emitters = def.emitters();
        // An index loop is used because the position `i` in the full emitter list, not in the
        // filtered subset, is passed to the spawner. Skipping a non-visual emitter must not shift
        // the indices of later ones.
        for (int i = 0; i < emitters.size(); i++) {
            if (!(emitters.get(i) instanceof VisualEmitter visual) || !visual.isSourceAnchored()
                    || !replaysThisTick(visual, phase, tick)) continue;
            net.lannefen.liberanimalium.attack.runtime.AttackInvoker.spawnVisualParticles(
                    this.body.level(), origin, direction, this.attackId,
                    visual, i, progress, runSeedOf(this.body), tick, carried);
        }
    }

    /** Fires the BREATH_BEGIN / BREATH_END expression locally when the phase enters or leaves a delivery phase
     *  ({@code RELEASE}/{@code FIRE}). */
    private void publishBreathEdges(AttackPhaseClock.Phase before, AttackPhaseClock.Phase now) {
        // Only crossing into or out of RELEASE/FIRE fires an event. IDLE↔CHARGE and RELEASE↔FIRE
        // are silent.
        if (before == now) return;
        boolean wasDelivering = before == AttackPhaseClock.Phase.RELEASE || before == AttackPhaseClock.Phase.FIRE;
        boolean delivering = now == AttackPhaseClock.Phase.RELEASE || now == AttackPhaseClock.Phase.FIRE;
        if (delivering == wasDelivering) return;
        ExpressionKey.Body moment = delivering ? ExpressionKey.Body.BREATH_BEGIN : ExpressionKey.Body.BREATH_END;
        ExpressionEventClient.fireLocal(this.body, this.body.getId(), ExpressionKey.body(moment).key(), this.body.level().getGameTime());
    }

    /** Per-entity particle seed derived from the entity id. */
    public static long runSeedOf(net.minecraft.world.entity.Entity body) {

        // The int id is widened to long before the multiply, so the product wraps in 64 bits
        // instead of 32. The result depends only on the id, so every call for the same entity gets
        // the same seed.
        return body.getId() * -7046029254386353131L;
    }

    /** Whether a visual emitter emits in the given phase on this tick: {@code CHARGE} plays charge-phase emitters
     *  (throttled to their rate), {@code RELEASE} plays release- and fire-phase emitters, {@code FIRE} plays
     *  fire-phase emitters (throttled), {@code IDLE} plays nothing. */
    public static boolean replaysThisTick(VisualEmitter visual,
                                          AttackPhaseClock.Phase phase, int tick) {
        // The rate is floored at 1 so that the modulo below never divides by zero.
        int rate = Math.max(1, visual.emission().rateTicks());
        return switch (phase) {
            case IDLE -> false;
            case CHARGE -> visual.isChargePhase() && tick % rate == 0;
            // RELEASE is not throttled. It plays both release-phase and fire-phase emitters on
            // every tick it lasts.
            case RELEASE -> visual.isReleasePhase() || visual.isFirePhase();
            case FIRE -> visual.isFirePhase() && tick % rate == 0;
        };
    }

    /** The attack's timing windows as the {@link AttackPhaseClock} needs them, derived from the bound delivery so the
     *  clock walks the same windows on client and server. Only a CHARGED delivery has a charge-up; only a
     *  STREAM has a windup. */
    public static AttackPhaseClock.Clocks clocksOf(AttackDefinition def) {
        // This method is shared by the client and server clocks, so both derive identical windows
        // from the delivery.
        int charge = def.delivery() instanceof ChargedDelivery cd ? cd.chargeTimeTicks() : 0;
        int windup = def.delivery() instanceof StreamDelivery sd ? sd.windupTicks() : 0;
        return new AttackPhaseClock.Clocks(charge, windup, FIRING_WINDOW_TICKS);
    }

    /**
     * A plain mutable holder that is never saved. After a reload, its phase, timer, charge scale
     * and cooldown start from zero.
     */
    private static class OmniAttackState implements AttackState {

        private int cooldown = 0;
        private float chargeScale = 0f;

        private int phase = 0;
        private int timer = 0;
        private boolean active = false;
        private float fuel = 0f;

        @Override
        public int getCooldown() {
            return this.cooldown;
        }

        @Override
        public void setCooldown(int t) {
            this.cooldown = t;
        }

        @Override
        public float getChargeScale() {
            return this.chargeScale;
        }

        @Override
        public void setChargeScale(float s) {
            this.chargeScale = s;
        }

        @Override
        public int getPhase() {
            return this.phase;
        }

        @Override
        public void setPhase(int p) {
            this.phase = p;
        }

        @Override
        public int getTimer() {
            return this.timer;
        }

        @Override
        public void setTimer(int t) {
            this.timer = t;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public void setActive(boolean a) {
            this.active = a;
        }

        @Override
        public float getFuel() {
            return this.fuel;
        }

        @Override
        public void setFuel(float f) {
            this.fuel = f;
        }
    }

    /** The live server-side {@link AttackState} ticked by the attack controller. {@code null} until it is
     *  lazily created. */
    public @Nullable AttackState serverState() {
        return this.newAttackState;
    }

    @Override
    public void save(CompoundTag tag) {
        // Only the synced fuel and the two cooldowns are persisted. The controller state is not.
        tag.putInt("OAH_CurrentFuel", this.getCurrentFuel());
        tag.putInt("OAH_BreathCooldown", this.getBreathCooldownTicks());
        tag.putInt("OAH_FullRechargeCooldown", this.getFullRechargeCooldownTicks());
    }

    @Override
    public void load(CompoundTag tag) {
        // The fuel key acts as the marker for all three values. A tag without it leaves the
        // current values untouched.
        if (tag.contains("OAH_CurrentFuel")) {
            this.setCurrentFuel(tag.getInt("OAH_CurrentFuel"));
            this.getOrCreateState().setFuel(this.getCurrentFuel());
            this.setBreathCooldownTicks(tag.getInt("OAH_BreathCooldown"));
            this.setFullRechargeCooldownTicks(tag.getInt("OAH_FullRechargeCooldown"));
        }
    }
}

package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignalSync;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.SteeringIntent;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.network.FaunaExpressionEventMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping,
    AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {
    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private int wallHitPoseTicks = 0;
    private FaunaMind faunaMind;
    /** The latest movement intent handed over by the mind. */
    @Nullable
    private net.lannefen.liberanimalium.fauna.api.MoveIntent faunaIntent;

    /** Pose flags packed as bits, one per {@code PoseFlag} ordinal. */
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private final FaunaHeadTrackingSystem headTrackingSystem;

    private static final AtomicInteger LOAFERS = new AtomicInteger();
    private int roarTicks;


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
            for (int i = 0; i < 8; i++) {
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

    /** Whether the trigger is held by the mind; only set while no rider steers. */
    private boolean mindTrigger;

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

    /** Ticks until the creature may call again. */
    private int callHold;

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
        roarTicks = 40;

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


}

package net.lannefen.liberanimalium.chassis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.event.EventTable;
import net.lannefen.liberanimalium.anim.rig.RigSpec;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignalSync;
import net.lannefen.liberanimalium.body.anim.binding.AnimationBindingLoader;
import net.lannefen.liberanimalium.body.locomotion.FlightGait;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.SteeringIntent;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.locomotion.WaterEngine;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.locomotion.transition.TakeoffTransition;
import net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.ability.AbilityMoment;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.ranged.OmniAttackHandler;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Armament;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.HeardSound;
import net.lannefen.liberanimalium.fauna.api.Kind;
import net.lannefen.liberanimalium.fauna.api.MoveIntent;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Signals;
import net.lannefen.liberanimalium.fauna.api.SoundKind;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.lannefen.liberanimalium.fauna.sense.SenseTuning;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.network.FaunaExpressionEventMessage;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.render.BoneSpots;
import net.lannefen.liberanimalium.render.vfx.FaunaFlightParticleHelper;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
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

public abstract class FaunaBase extends TamableAnimal implements Saddleable, PlayerRideableJumping, AnimalHandle,
        Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private int wallHitPoseTicks = 0;
    private FaunaMind faunaMind;
    @org.jetbrains.annotations.Nullable
    private MoveIntent faunaIntent;
    private boolean mindTrigger;

    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    private final FaunaHeadTrackingSystem headTrackingSystem;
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

    /**
     * Shared by every instance in the JVM. It moves only on real LOAFING bit changes in setPose,
     * so raising and dropping stay paired.
     */
    private static final AtomicInteger LOAFERS = new AtomicInteger();

    private int callHold;

    @Override
    public @org.jetbrains.annotations.Nullable BlockPos landingSiteNear(BlockPos center, int maxRise) {
        // dy is the horizontal ring radius, stepped by the air lattice size. maxRise bounds how
        // far out the search goes, not height.
        int cW = MoveTuning.airLatticeStep(getBbWidth());
        for (int dy = 0; dy <= maxRise; dy += cW) {
            for (int i = 0; i < 8; i++) {
                // Eight probes at 45° steps. With dy = 4 and i = 1: sin and cos of π/4 times 4 is
                // about 2.83, which rounds to an offset of (3, 0, 3).
                double a = i * (Math.PI / 4);
                BlockPos ask = dy == 0 ? center : center.offset(
                        (int) Math.round(Math.sin(a) * dy), 0, (int) Math.round(Math.cos(a) * dy));
                BlockPos site = findStandableNear(ask);
                if (site != null && canAlightAt(site)) return site;
                // At radius 0 all eight angles give the same cell, so the center is tried once.
                if (dy == 0) break;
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

        float though = (float) Mth.clamp(dirY, -1.0, 1.0);
        float nose = 0f;
        // In the air, forward speed has a floor of 0.1. Climb is carried by nose pitch, clamped to
        // ±65°, so the vertical input is zeroed.
        if (wantAir) {
            fwd = Math.max(fwd, 0.1f);
            nose = Mth.clamp(FlightGait.noseFor(dirY, carriedShare()), -65f, 65f);
            though = 0f;
        }

        lo.tick(new SteeringIntent(
                        fwd, 0f, worldYaw, nose, though, sprint),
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
                        .map(r -> (double) (r + jawSpan()))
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

    private int roarTicks;

    private void roar(UUID about) {
        if (!(level() instanceof ServerLevel sl)) {
            return;
        }
        setRoaring(true);
        // Reach is twice the ROAR loudness, so loudness 16 reaches 32 blocks.
        roarTicks = 40;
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

}

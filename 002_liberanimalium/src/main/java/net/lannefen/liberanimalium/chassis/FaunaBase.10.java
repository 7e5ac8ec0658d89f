package net.lannefen.liberanimalium.chassis;
import java.util.UUID;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.interop.Decks;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;

public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, net.lannefen.liberanimalium.anim.rig.RiggedBody {

    // ==========================================
    // COMPONENTS
    // ==========================================
    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private FaunaMind faunaMind;
    /** While set, a leaving rider's pace is not carried on. */
    @javax.annotation.Nullable
    private net.minecraft.world.phys.Vec3 ridePlace;

    // ==========================================
    // SYNCED DATA ACCESSORS
    // ==========================================
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    // Synced head look: yaw, pitch and the ordinal of the chosen look rung.
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);

    /** Id of the player reporting part hits on this animal. */
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /** Synced remaining cooldown of the secondary ability, in ticks. */
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    private final FaunaHeadTrackingSystem headTrackingSystem;
    protected final FaunaStateContext stateContext;

    // Last courtship rung line, so an ask in the same tick can follow it.
    @Nullable
    private net.minecraft.network.chat.Component courtLine;
    @Nullable
    private UUID courtLineFor;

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
                .scale(0.9).add(0, 0.55, 0);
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

    /** Shared eye state of this animal. */
    private final EyeState eyeState = new EyeState();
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
        if (step.lengthSqr() > 64) step = net.minecraft.world.phys.Vec3.ZERO; // a long jump is a teleport, not a stride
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

package net.lannefen.liberanimalium.chassis;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.locomotion.transition.LocomotionTransition;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CarryComponent;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.FinComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.qte.FaunaQteComponent;
import net.lannefen.liberanimalium.config.WorldRules;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Buck;
import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Ladder;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.progression.FaunaInteractionEvents;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;
import net.lannefen.liberanimalium.qte.QteTuning;
import net.lannefen.liberanimalium.qte.games.TameCircleQte;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.lannefen.liberanimalium.util.Quantum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Abstract base for the mod's animals. Synced state lives in the DATA_ accessors below, and most
 * setters pass values through Quantum.step before writing them.
 */
public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle,
        Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;

    private FaunaProfile profile;

    private FaunaMind faunaMind;

    // Ability State Tracking
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_HEAD_YAW =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEAD_PITCH =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    /** Which rung of the look priorities the animal is following (the LookPriority ordinal), synced. */
    private static final EntityDataAccessor<Byte> DATA_LOOK_RUNG =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);
    /** Id of the player acting as this body's part reporter, synced. */
    private static final EntityDataAccessor<Integer> DATA_PART_REPORTER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    // ── Mount control ────────────────────────────────────────────────────────
    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float>   DATA_YAW_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    /** Synced roll input. */
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    // ── Flight animation ───────────────────────────────────────────────────────
    /** Synced pitch in degrees. */
    public static final EntityDataAccessor<Float>   DATA_SYNCED_PITCH   = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    /** Synced roll in degrees. */
    public static final EntityDataAccessor<Float>   DATA_SYNCED_ROLL    = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    /** Signed roll gain for the dodge flourish. */
    public static final EntityDataAccessor<Float>   DATA_DODGE_ROLL     = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    /** Synced throttle in [0, 2]. */
    public static final EntityDataAccessor<Float>   DATA_THROTTLE_LEVEL = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    private final FaunaHeadTrackingSystem headTrackingSystem;

    /** Last rung line said to a courter, its courter, and (below) the game time it was said. */
    @Nullable
    private Component courtLine;
    @Nullable
    private UUID courtLineFor;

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
        float plan = getStatSheet().diveCap();
        // A stat-sheet cap of 0 or below counts as unset. An aquatic body always uses the flight
        // numbers' dive overdrive cap.
        return (plan > 0f && !isAquatic()) ? plan : flightNumbers().diveOverdriveCap();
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
                !getStaminaSystem().tryConsume(8f)) return;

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

    /** Game time until which the refusal pulse lasts. */
    private long refusalPulseUntilTick;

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
        Vec3 away = Vec3.directionFromRotation(0.0f, getYRot()).scale(0.9).add(0.0, 0.55, 0.0);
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

    /** The animator-facing view of the head and eyes. */
    private final EyeState eyeState = new EyeState();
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
}

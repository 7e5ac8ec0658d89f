package net.lannefen.liberanimalium.chassis;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.ability.FaunaAbility;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.GenotypeComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.lannefen.liberanimalium.sound.VoiceGate;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The base that every fauna entity extends. Shared behaviour is routed
 * through {@link FaunaComponentRegistry}.
 */
public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle,
        Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private FaunaMind faunaMind;

    // ---- Shared Synched Data ----
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    /**
     * Holds TransportMode ordinals, so reordering that enum changes which mode a synced value
     * means.
     */
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    // ---- Dodge Roll ----
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    // ---- Grip ----
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);

    // === STATE / VELOCITY MANAGEMENT FIELDS ===

    private int stateTransitionCooldown = 0;

    // ---- body systems ------------------------------------------------------

    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();
    private FaunaStaminaSystem staminaSystem;
    protected final FaunaStateContext stateContext;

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
        return new Vec3((box.minX + box.maxX) * 0.5, box.maxY + 0.35,
                (box.minZ + box.maxZ) * 0.5);
    }

    /** Spread of the particle burst around {@link #moodPoint()}. */
    public static double moodSpread() {
        return 0.3;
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
        return super.calculateFallDamage(fallDistance - 5.0F, damageMultiplier);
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
        // LOAFERS is one static count shared by every fauna body. It stays correct only if each
        // body entering the loafing pose is counted once and leaves it through exactly one
        // decrement, such as this one on server removal.
        if (!level().isClientSide() && hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.decrementAndGet();
        }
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

    /** Number of loafing bodies, counted server-side. */
    private static final AtomicInteger LOAFERS = new AtomicInteger();
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;
    private static final int ROAR_PULSE_TICKS = 40;
    private int roarTicks;
    private long refusalPulseUntilTick;
    private static final double THROW_PUSH = 0.9;
    private static final double THROW_LIFT = 0.55;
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
}

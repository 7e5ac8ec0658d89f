package net.lannefen.liberanimalium.chassis;
import java.util.UUID;

import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayRegistry;
import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.WaterDepth;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.ability.FaunaAbility;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.GenotypeComponent;
import net.lannefen.liberanimalium.chassis.component.GrowthComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.genetics.Genotype;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.variant.CreatureVariant;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;

/**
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
public abstract class FaunaBase extends TamableAnimal implements 
        AzAnimatorAccessor<UUID, FaunaBase>,
        Saddleable,
        PlayerRideableJumping,
        AnimalHandle,
        Decks.Standing,
        Gullet,

        Wings,
        Arms,
        Halter,
        RiggedBody
        {

    /**
     * The component registry for this fauna entity.
     * Contains all behavioral components (roll, combat, genetics, etc.)
     */
    public final FaunaComponentRegistry componentRegistry;
    /**
     * Read without null checks by setTransportMode, the water tests and restingMode, so it must be
     * set before any of those run; getMaxAirSupply is the only guarded reader.
     */
    private FaunaProfile profile;
    private int flightModeTransitionTimer = 0;
    private float capturedTransitionRoll = 0.0F;
    private FaunaMind faunaMind;
    /**
     * Each defineId takes the next id for this class, so declaration order fixes the ids and must
     * match on client and server.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.INT);
    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> DATA_IS_FREE_LOOKING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> DATA_YAW_SPEED = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_THROTTLE_LEVEL = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING = SynchedEntityData.defineId(FaunaBase.class,
            EntityDataSerializers.BOOLEAN);

    private int stateTransitionCooldown = 0;
    protected final FaunaStateContext stateContext;
    /**
     * Null until applyVariant runs; gameplay() then falls back to the species registry.
     */
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;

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
        return 1;
    }

    /** Growth stage that allows mounting. */
    public int mountStage() {
        return 2;
    }

    /** Growth stage used at spawn. */
    protected int spawnStage() {
        return 2;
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
        float plan = getStatSheet().diveCap();
        // A positive stat-sheet cap applies only out of water; in AQUATIC mode the flight sheet
        // cap always wins.
        return (plan > 0 && !isAquatic()) ? plan : flightNumbers().diveOverdriveCap();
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
    public static float getTransitionDuration() { return 15f; }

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
        if (!this.level().isClientSide && !this.getStaminaSystem().tryConsume(8f)) {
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
    private long refusalPulseUntilTick;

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
}

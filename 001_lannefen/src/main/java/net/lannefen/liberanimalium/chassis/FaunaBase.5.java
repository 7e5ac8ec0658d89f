package net.lannefen.liberanimalium.chassis;
import java.util.List;
import java.util.Optional;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.StatsComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.OmniMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.compat.SyncedDataSink;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager;
import net.lannefen.liberanimalium.sound.VoiceGate;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Base for every animal entity here. Subclasses supply the profile through buildProfile and may
 * add components through registerSpeciesComponents. Shared state lives in the synced entity data
 * declared below.
 */
public abstract class FaunaBase extends TamableAnimal
    implements Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing,
               Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;

    private FaunaProfile profile;
    private final FaunaDispatcher dispatcher;


    /**
     * Stances are stored and synced as enum ordinals, so reordering Stance changes what existing
     * values mean.
     */
    public static final int COMMAND_FREE = Stance.FREE.ordinal();

    /**
     * Every accessor declared in this class must get a default in defineData. The entity data
     * builder rejects an entity whose declared ids were never defined.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.STRING
    );
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );

    private static final EntityDataAccessor<Integer> DATA_COMMAND = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> DATA_ORDER_HELD = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Boolean> DATA_IS_BOOSTING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Boolean> DATA_IS_SPRINTING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.COMPOUND_TAG
    );
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Float> DATA_STAMINA = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_INCAP_FLAGS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Integer> DATA_INCAP_COUNT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    private static final EntityDataAccessor<Float> DATA_INCAP_DEBUFF = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    static final EntityDataAccessor<Boolean> DATA_IS_BRAKING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Float> DATA_YAW_SPEED = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Integer> DATA_LOCK_TARGET = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> DATA_GUARD_TARGET = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> DATA_FINS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<Byte> DATA_GRIP_STATE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BYTE
    );
    public static final EntityDataAccessor<Integer> DATA_GRIP_HELD = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Vector3f> DATA_RIDER_MOTION = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.VECTOR3
    );
    public static final EntityDataAccessor<Vector3f> DATA_GRIP_PULL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.VECTOR3
    );
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    public static final EntityDataAccessor<CompoundTag> DATA_STUCK_ARROWS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.COMPOUND_TAG
    );
    public static final EntityDataAccessor<Float> DATA_THROTTLE_LEVEL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.FLOAT
    );
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> BREATH_CURRENT_FUEL = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> BREATH_IS_BREATHING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> BREATH_COOLDOWN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> BREATH_FULL_RECHARGE_COOLDOWN = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> BREATH_WINDUP_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> PROJ_TICK_SINCE_LAST_FIRE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> PROJ_FIRING_TICKS = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Boolean> PROJ_IS_CHARGING = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.BOOLEAN
    );
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_PHASE = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_SLOT = SynchedEntityData.defineId(
        FaunaBase.class,
        EntityDataSerializers.INT
    );

    /**
     * All three conditions must hold: stance STAY, modifier REST in the low three bits, and the
     * order held. Bits above the low three of the modifier are ignored, so extra flags packed
     * there do not affect the check.
     */
    public boolean getSyncedIsOrderedToSit() {
        int stance = entityData.get(DATA_COMMAND);
        int modifier = (entityData.get(DATA_COMMAND_MODIFIER)) & 7;
        return (
            stance == Stance.STAY.ordinal() &&
            modifier == Modifier.REST.ordinal() &&
            entityData.get(DATA_ORDER_HELD)
        );
    }

    public boolean getSyncedOrderHeld() {
        return entityData.get(DATA_ORDER_HELD);
    }

    public boolean getSyncedIsIncapacitated() {
        // Bit 0 of the incap flags is the incapacitated flag, kept apart from the per-feature
        // bits.
        return (entityData.get(DATA_INCAP_FLAGS) & (1)) != 0;
    }

    /**
     * Returns the value last written by updateIncapSyncData, 0 until then.
     */
    public float getSyncedDebuffFraction() {
        return entityData.get(DATA_INCAP_DEBUFF);
    }

    /**
     * Feature bits start at bit 1, so a feature with ordinal 2 is tested against mask 1 << 3 = 8.
     * Java masks int shift counts to five bits, so only ordinals 0 to 30 get a bit of their own.
     */
    public boolean getSyncedIsFeatureCrippled(CrippledFeature feature) {
        return (entityData.get(DATA_INCAP_FLAGS) & (1 << (feature.ordinal() + 1))) != 0;
    }

    /**
     * Replaces all incap fields at once rather than merging with the old flags. An empty list
     * leaves only bit 0 set or clear. A feature listed twice sets the same bit, so duplicates are
     * harmless.
     */
    public void updateIncapSyncData(
        boolean incapacitated,
        int count,
        float debuffFraction,
        java.util.List<CrippledFeature> crippledFeatures
    ) {
        // Bit 0 marks incapacitation; each crippled feature sets the bit at its ordinal + 1
        int flags = incapacitated ? 1 : 0;
        for (CrippledFeature f : crippledFeatures) {
            flags |= (1 << (f.ordinal() + 1));
        }
        entityData.set(DATA_INCAP_FLAGS, flags);
        entityData.set(DATA_INCAP_COUNT, count);
        entityData.set(DATA_INCAP_DEBUFF, debuffFraction);
    }

    public static EntityDataAccessor<Integer> getCommandData() {
        return DATA_COMMAND;
    }

    public static EntityDataAccessor<Integer> getCommandModifierData() {
        return DATA_COMMAND_MODIFIER;
    }

    public static EntityDataAccessor<CompoundTag> getGenotypeData() {
        return DATA_GENOTYPE;
    }

    public static EntityDataAccessor<Float> getStaminaData() {
        return DATA_STAMINA;
    }

    public static EntityDataAccessor<Float> getMaxStaminaData() {
        return DATA_MAX_STAMINA;
    }

    public boolean isQteActive() {
        return this.entityData.get(DATA_QTE_ACTIVE);
    }

    public void setQteActive(boolean active) {
        this.entityData.set(DATA_QTE_ACTIVE, active);
    }

    public static EntityDataAccessor<Integer> getSecondaryCooldownData() {
        return DATA_SECONDARY_COOLDOWN;
    }

    public static EntityDataAccessor<Integer> getSecondaryCooldownMaxData() {
        return DATA_SECONDARY_COOLDOWN_MAX;
    }

    public static EntityDataAccessor<Integer> getHungerLevelData() {
        return DATA_HUNGER_LEVEL;
    }

    /**
     * Static getters hand out the accessors so component code can read and write these fields
     * without the accessors being public.
     */
    public FaunaDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Generic passthrough to the entity data, for accessors defined here or by subclasses.
     */
    public <T> T getData(EntityDataAccessor<T> accessor) {
        return entityData.get(accessor);
    }

    /**
     * A set on the server is sent to tracking clients. A set on a client changes only that
     * client's copy and is overwritten by the next server update.
     */
    public <T> void setData(EntityDataAccessor<T> accessor, T value) {
        entityData.set(accessor, value);
    }

    private int stateTransitionCooldown = 0;

    private FaunaWingTrailManager wingTrailManager;

    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();

    private FaunaStaminaSystem staminaSystem;

    private final FaunaHeadTrackingSystem headTrackingSystem;
    protected final FaunaStateContext stateContext;

    /**
     * These three calls require a StatsComponent in the registry, because the result of get is
     * dereferenced directly.
     */
    public FaunaStatSheet getStatSheet() {
        return componentRegistry.get(StatsComponent.class).getStatSheet();
    }

    public void recalculateStats() {
        componentRegistry.get(StatsComponent.class).recalculateStats();
    }

    public void applyStats() {
        componentRegistry.get(StatsComponent.class).applyStats();
    }

    private int noSaddleRideTicks = 0;

    protected abstract FaunaProfile buildProfile();

    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {}

    // Reserves a block of consecutive entity ids so the parts can take the ids right after this entity
    private void reservePartIds() {
        int count = getParts().length;
        // With no parts, the id assigned at construction is kept and no ids are consumed.
        if (count == 0) {
            return;
        }
        setId(ENTITY_COUNTER.getAndAdd(count + 1) + 1);
    }

    /**
     * Falls back to an immutable empty list when the entity has no multipart component, so callers
     * never see null.
     */
    public List<FaunaPartEntity> headParts() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? List.of() : multipart.getHeadParts();
    }

    public FaunaProfile profile() {
        return profile;
    }

    /**
     * These checks read the profile, so they must not run before the profile has been assigned.
     */
    public boolean supportsFlying() {
        return profile.hasMode(LocomotionMode.FLY);
    }

    public boolean supportsRiding() {
        return profile.canBeRidden;
    }

    public boolean supportsJumping() {
        return profile.canJump;
    }

    /**
     * Baseline attribute values shared by all species. Only attributes added to the supplier pass
     * the hasAttribute check in onAddedToLevel.
     */
    public static AttributeSupplier.Builder createFaunaAttributes() {
        return TamableAnimal.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.ATTACK_DAMAGE, 2.0)
            .add(Attributes.MOVEMENT_SPEED, 0.2)
            .add(Attributes.FLYING_SPEED, 0.4)
            .add(Attributes.ARMOR, 0.0)
            .add(Attributes.FOLLOW_RANGE, 32.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.0);
    }

    /**
     * AttributeMap.getInstance creates an attribute's instance on first request. Walking the
     * registered attributes makes sure every one the supplier knows about has an instance once the
     * entity is in a level. The returned instance itself is not needed.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        for (Holder<Attribute> attr : Regs.attributes()) {
            if (getAttributes().hasAttribute(attr)) {
                getAttributes().getInstance(attr);
            }
        }
    }

    public boolean abilityLoopActive() { return false; }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
    }

    /**
     * Subclasses extend defineData instead of this method. An override of defineData must call
     * super so the accessors declared here still receive defaults.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        defineData(builder::define);
    }

    /**
     * Each define supplies the starting value a newly created entity syncs to clients. Enum-backed
     * fields start at an ordinal, so they depend on the enum's order.
     */
    protected void defineData(SyncedDataSink data) {
        data.define(DATA_VARIANT_SKIN, "");
        data.define(DATA_VARIANT_ID, "");
        data.define(DATA_GENOTYPE, new CompoundTag());
        data.define(DATA_ART_VERSION, 1);
        // Ordinal of the starting transport mode, read back the same way it is written.
        data.define(DATA_TRANSPORT_MODE, TransportMode.GROUNDED.ordinal());
        data.define(DATA_ATTACK_MOTION, 0);
        data.define(DATA_TEMPERAMENT, 0);
        data.define(DATA_ANIM_SIGNALS, 0);
        data.define(DATA_SOCIAL_SIGNALS, 0);
        data.define(DATA_FAUNA_POSES, 0);
        // Default command is free movement with the GROUND modifier. The order-held flag starts
        // true, so a change of stance alone is enough to make getSyncedIsOrderedToSit true.
        data.define(DATA_COMMAND, COMMAND_FREE);
        data.define(DATA_COMMAND_MODIFIER, Modifier.GROUND.ordinal());
        data.define(DATA_ORDER_HELD, true);
        data.define(DATA_CARRIED_ITEM, ItemStack.EMPTY);
        data.define(DATA_SLEEP_DISTURB_TICKS, 0);
        data.define(DATA_ABILITY_COOLDOWN_TICKS, 0);
        data.define(DATA_IS_BOOSTING, false);
        data.define(DATA_IS_DIVE_BREAKING, false);
        data.define(DATA_IS_SPRINTING, false);
        data.define(DATA_IS_ROARING, false);
        data.define(DATA_HEAD_YAW, 0.0F);
        data.define(DATA_HEAD_PITCH, 0.0F);
        data.define(DATA_LOOK_RUNG, (byte) 0);
        data.define(DATA_PART_REPORTER, -1);
        // Hunger starts at the threshold reported by the needs system rather than at 0.
        data.define(DATA_HUNGER_LEVEL, FaunaNeedsSystem.getHungerThreshold());
        // Stamina starts full, equal to its maximum of 100.
        data.define(DATA_STAMINA, 100.0F);
        data.define(DATA_MAX_STAMINA, 100.0F);
        data.define(DATA_QTE_ACTIVE, false);
        data.define(DATA_SECONDARY_COOLDOWN, 0);
        data.define(DATA_SECONDARY_COOLDOWN_MAX, 0);
        data.define(DATA_INCAP_FLAGS, 0);
        data.define(DATA_INCAP_COUNT, 0);
        data.define(DATA_INCAP_DEBUFF, 0.0F);
        data.define(DATA_ROOST_POS, Optional.empty());
        data.define(BREATH_CURRENT_FUEL, 0);
        data.define(BREATH_IS_BREATHING, false);
        data.define(BREATH_COOLDOWN, 0);
        data.define(BREATH_FULL_RECHARGE_COOLDOWN, 0);
        data.define(BREATH_WINDUP_TICKS, 0);
        data.define(PROJ_TICK_SINCE_LAST_FIRE, 0);
        data.define(PROJ_FIRING_TICKS, 0);
        data.define(PROJ_IS_CHARGING, false);
        data.define(MELEE_ATTACK_PHASE, 0);
        // These handler statics are only assigned here, so they stay unset until the first
        // instance defines its data. Every instance writes the same accessor, so repeated
        // assignment is harmless.
        OmniMeleeAttackHandler.EDA_MELEE_PHASE = MELEE_ATTACK_PHASE;
        data.define(MELEE_ATTACK_SLOT, 0);
        OmniMeleeAttackHandler.EDA_MELEE_SLOT = MELEE_ATTACK_SLOT;
        data.define(DATA_IS_BRAKING, false);
        // Target and held-grip fields start at -1, not 0. Ids handed out by the entity counter
        // start at 1, so -1 never matches a live entity.
        data.define(DATA_LOCK_TARGET, -1);
        data.define(DATA_FINS, false);
        data.define(DATA_GUARD_TARGET, -1);
        data.define(DATA_YAW_SPEED, 0.0F);
        data.define(DATA_ROLL_INPUT, 0.0F);
        data.define(DATA_HORIZONTAL_SPEED, 0.0F);
        data.define(DATA_SYNCED_PITCH, 0.0F);
        data.define(DATA_SYNCED_ROLL, 0.0F);
        data.define(DATA_DODGE_ROLL, 0.0F);
        data.define(DATA_RIDER_MOTION, new Vector3f());
        data.define(DATA_GRIP_STATE, (byte) 0);
        data.define(DATA_GRIP_HELD, -1);
        data.define(DATA_GRIP_PULL, new Vector3f());
        data.define(DATA_GRIP_LOAD, 0.0F);
        data.define(DATA_STUCK_ARROWS, new CompoundTag());
        data.define(DATA_THROTTLE_LEVEL, 0.0F);
        data.define(DATA_IS_ACCELERATING, false);
        data.define(DATA_IS_DECELERATING, false);
    }

}

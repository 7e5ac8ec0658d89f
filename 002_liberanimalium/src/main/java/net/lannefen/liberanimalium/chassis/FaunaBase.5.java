package net.lannefen.liberanimalium.chassis;
import java.util.List;
import java.util.UUID;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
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
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager;
import net.lannefen.liberanimalium.sound.VoiceGate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.joml.Vector3f;

/**
 * Base class for fauna entities.
 */
public abstract class FaunaBase extends TamableAnimal
        implements AzAnimatorAccessor<UUID, FaunaBase>, Saddleable, PlayerRideableJumping, AnimalHandle,
        Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private FaunaProfile profile;
    private final FaunaDispatcher dispatcher;

    /**
     * Stances travel in synced data as ordinals. Reordering the Stance constants changes which
     * stance every stored or synced value means.
     */
    public static final int COMMAND_FREE = Stance.FREE.ordinal();

    private static final EntityDataAccessor<Integer> DATA_GROWTH_STAGE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GROWTH_PROGRESS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SPAWN_SCALE_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ATTACK_MOTION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TEMPERAMENT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ANIM_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SOCIAL_SIGNALS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_FAUNA_POSES =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_COMMAND_MODIFIER =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ORDER_HELD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SLEEP_DISTURB_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ABILITY_COOLDOWN_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    public static EntityDataAccessor<Integer> getGrowthStageData() {return DATA_GROWTH_STAGE;}
    public static EntityDataAccessor<Integer> getGrowthProgressData() {return DATA_GROWTH_PROGRESS;}
    public static EntityDataAccessor<Integer> getSpawnScaleTicksData() {return DATA_SPAWN_SCALE_TICKS;}
    public static EntityDataAccessor<Integer> getCommandData() {return DATA_COMMAND;}
    public static EntityDataAccessor<Integer> getCommandModifierData() {return DATA_COMMAND_MODIFIER;}
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);
    private static final EntityDataAccessor<Integer> DATA_HUNGER_LEVEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MAX_STAMINA =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_QTE_ACTIVE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_SECONDARY_COOLDOWN_MAX =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> DATA_INCAP_FLAGS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_INCAP_COUNT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_INCAP_DEBUFF =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    static final EntityDataAccessor<Boolean> DATA_IS_FREE_LOOKING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Float> DATA_YAW_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Float> DATA_ROLL_INPUT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_PITCH =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_SYNCED_ROLL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<Byte> DATA_GRIP_STATE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Integer> DATA_GRIP_HELD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Vector3f> DATA_RIDER_MOTION =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Vector3f> DATA_GRIP_PULL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.VECTOR3);
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    public static final EntityDataAccessor<CompoundTag> DATA_STUCK_ARROWS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);
    public static final EntityDataAccessor<Float> DATA_THROTTLE_LEVEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);
    static final EntityDataAccessor<Boolean> DATA_IS_ACCELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    static final EntityDataAccessor<Boolean> DATA_IS_DECELERATING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    // --- Breath and projectile sync data accessors ---
    public static final EntityDataAccessor<Integer> BREATH_CURRENT_FUEL =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> BREATH_IS_BREATHING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Integer> BREATH_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> BREATH_FULL_RECHARGE_COOLDOWN =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> BREATH_WINDUP_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> PROJ_TICK_SINCE_LAST_FIRE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> PROJ_FIRING_TICKS =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Boolean> PROJ_IS_CHARGING =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);

    public static final EntityDataAccessor<Integer> MELEE_ATTACK_PHASE =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Integer> MELEE_ATTACK_SLOT =
            SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    public static EntityDataAccessor<CompoundTag> getGenotypeData() {return DATA_GENOTYPE;}
    public static EntityDataAccessor<Float> getStaminaData() {return DATA_STAMINA;}
    public static EntityDataAccessor<Float> getMaxStaminaData() {return DATA_MAX_STAMINA;}

    /**
     * Reads the synced value, so the client sees what the server last set.
     */
    public boolean isQteActive() {return entityData.get(DATA_QTE_ACTIVE);}
    public void setQteActive(boolean active) {entityData.set(DATA_QTE_ACTIVE, active);}

    public static EntityDataAccessor<Integer> getSecondaryCooldownData() {return DATA_SECONDARY_COOLDOWN;}
    public static EntityDataAccessor<Integer> getSecondaryCooldownMaxData() {return DATA_SECONDARY_COOLDOWN_MAX;}
    public static EntityDataAccessor<Integer> getHungerLevelData() {return DATA_HUNGER_LEVEL;}

    /** Bit 0 marks incapacitation; bit {@code ordinal + 1} marks each crippled feature. */
    public void updateIncapSyncData(boolean incapacitated, int count, float debuffFraction,
            List<CrippledFeature> crippledFeatures) {
        // For example, incapacitated with features of ordinal 0 and 2 gives 1 | 2 | 8, so the
        // stored flags are 11.
        int flags = incapacitated ? 1 : 0;
        for (CrippledFeature feature : crippledFeatures) {
            // Feature ordinals must stay at 30 or below. Java masks int shift counts to five bits,
            // so ordinal 31 gives 1 << 32, which is 1 and lands on the incapacitation bit.
            flags |= 1 << (feature.ordinal() + 1);
        }
        entityData.set(DATA_INCAP_FLAGS, flags);
        entityData.set(DATA_INCAP_COUNT, count);
        entityData.set(DATA_INCAP_DEBUFF, debuffFraction);
    }

    public boolean getSyncedIsOrderedToSit() {
        int stance = entityData.get(DATA_COMMAND);
        // Only the low three bits of the modifier are compared. A stored 11 (binary 1011) compares
        // as 3. Modifier ordinals must stay below 8 for this check to be able to match them.
        int modifier = entityData.get(DATA_COMMAND_MODIFIER) & 7;
        // Sitting needs all three together: the STAY stance, the REST modifier and a held order.
        // The defaults, FREE stance with the order held, read as not sitting.
        return stance == Stance.STAY.ordinal() && modifier == Modifier.REST.ordinal()
                && entityData.get(DATA_ORDER_HELD);
    }

    public boolean getSyncedOrderHeld() {return entityData.get(DATA_ORDER_HELD);}

    /**
     * Only bit 0 is tested, so crippled-feature bits never make this true on their own.
     */
    public boolean getSyncedIsIncapacitated() {return (entityData.get(DATA_INCAP_FLAGS) & 1) != 0;}

    public float getSyncedDebuffFraction() {return entityData.get(DATA_INCAP_DEBUFF);}

    public boolean getSyncedIsFeatureCrippled(CrippledFeature feature) {
        // This reads the same bit that updateIncapSyncData writes, at ordinal + 1. Bit 0 belongs
        // to incapacitation.
        return (entityData.get(DATA_INCAP_FLAGS) & (1 << (feature.ordinal() + 1))) != 0;
    }

    public FaunaDispatcher getDispatcher() {return dispatcher;}

    public <T> T getData(EntityDataAccessor<T> accessor) {return entityData.get(accessor);}

    public <T> void setData(EntityDataAccessor<T> accessor, T value) {entityData.set(accessor, value);}

    private int stateTransitionCooldown = 0;
    private FaunaWingTrailManager wingTrailManager;
    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();
    private FaunaStaminaSystem staminaSystem;
    private final FaunaHeadTrackingSystem headTrackingSystem;
    protected final FaunaStateContext stateContext;
    private int noSaddleRideTicks = 0;

    /** The stat sheet held by the stats component. */
    public FaunaStatSheet getStatSheet() {return this.componentRegistry.get(StatsComponent.class).getStatSheet();}
    public void recalculateStats() {this.componentRegistry.get(StatsComponent.class).recalculateStats();}
    public void applyStats() {this.componentRegistry.get(StatsComponent.class).applyStats();}

    /** Subclasses return their fully-declared profile. */
    protected abstract FaunaProfile buildProfile();

    /** Hook for registering species-specific components. Subclasses override to add their components. */
    protected void registerSpeciesComponents(FaunaComponentRegistry registry) {}

    /**
     * Reserves {@code numParts + 1} entity IDs at a single {@link #ENTITY_COUNTER} site and
     * takes the first of them for this entity.
     */
    private void reservePartIds() {
        int numParts = this.getParts().length;
        // With no parts, the id the entity already holds is kept and the counter is left alone.
        if (numParts == 0) return;
        // getAndAdd returns the counter before the jump, so with the counter at 100 and 3 parts
        // the counter moves to 104, this entity takes 101 and 102 to 104 stay free for the parts.
        // The +1 keeps this entity's id above the old counter value.
        this.setId(ENTITY_COUNTER.getAndAdd(numParts + 1) + 1);
    }

    /**
     * The entity's head multipart hit-parts (empty when no multipart component is registered).
     * Delegates to the multipart component in the {@link FaunaComponentRegistry}.
     */
    public java.util.List<FaunaPartEntity> headParts() {
        FaunaMultipartComponent multipart = this.componentRegistry.get(FaunaMultipartComponent.class);
        // List.of() is immutable, so callers must not add to the list returned when no multipart
        // component is registered.
        return multipart == null ? java.util.List.of() : multipart.getHeadParts();
    }

    /** The entity's behavioral/capability blueprint. */
    public FaunaProfile profile() {
        return this.profile;
    }

    /**
     * These read profile directly, so they must not run before profile has been assigned.
     */
    public boolean supportsFlying() {return profile.hasMode(net.lannefen.liberanimalium.body.locomotion.LocomotionMode.FLY);}

    public boolean supportsRiding() {return profile.canBeRidden;}

    public boolean supportsJumping() {return profile.canJump;}

    /** Default attribute values for fauna. */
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

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // ensure fauna-specific attributes are materialized as instances
        // (getInstance creates them lazily, so it is forced here for every custom attribute)
        for (net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr : net.lannefen.liberanimalium.platform.registry.Regs.attributes()) {
            // Attributes the supplier does not declare are skipped, so no instance is created for
            // them.
            if (this.getAttributes().hasAttribute(attr)) {
                // The returned instance is discarded; the call is made only for its side effect of
                // creating the instance.
                this.getAttributes().getInstance(attr);
            }
        }
    }

    /** Whether a species-owned ability loop is running; false by default. */
    public boolean abilityLoopActive() { return false; }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
    }

    /** Registers the synced data through {@link #defineData}. */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Vanilla entries are defined first by super. Every accessor created for this class with
        // defineId needs a default in defineData, or building the synced data fails.
        defineData(builder::define);
    }

    /** Defines every fauna synced data entry with its default value. */
    protected void defineData(SyncedDataSink data) {
        data.define(DATA_VARIANT_SKIN, "");
        data.define(DATA_VARIANT_ID, "");
        data.define(DATA_GROWTH_STAGE, 0);
        data.define(DATA_GROWTH_PROGRESS, 0);
        // A fresh tag per entity keeps entities from sharing one mutable default instance.
        data.define(DATA_GENOTYPE, new net.minecraft.nbt.CompoundTag());
        data.define(DATA_ART_VERSION, 1);
        // New entities start grounded. The mode travels as a TransportMode ordinal.
        data.define(DATA_TRANSPORT_MODE, TransportMode.GROUNDED.ordinal());
        data.define(DATA_ATTACK_MOTION, 0);
        data.define(DATA_TEMPERAMENT, 0);
        data.define(DATA_ANIM_SIGNALS, 0);
        data.define(DATA_SOCIAL_SIGNALS, 0);
        data.define(DATA_FAUNA_POSES, 0);
        data.define(DATA_COMMAND, COMMAND_FREE);
        data.define(DATA_COMMAND_MODIFIER, Modifier.GROUND.ordinal());
        // The held flag defaults to true. It only makes the entity count as sitting when combined
        // with STAY and REST.
        data.define(DATA_ORDER_HELD, true);
        data.define(DATA_CARRIED_ITEM, net.minecraft.world.item.ItemStack.EMPTY);
        data.define(DATA_SLEEP_DISTURB_TICKS, 0);
        data.define(DATA_ABILITY_COOLDOWN_TICKS, 0);
        data.define(DATA_IS_BOOSTING, false);
        data.define(DATA_IS_DIVE_BREAKING, false);
        data.define(DATA_IS_SPRINTING, false);
        data.define(DATA_IS_ROARING, false);
        data.define(DATA_SPAWN_SCALE_TICKS, 0);
        data.define(DATA_HEAD_YAW, 0.0f);
        data.define(DATA_HEAD_PITCH, 0.0f);
        data.define(DATA_LOOK_RUNG, (byte) 0);
        data.define(DATA_PART_REPORTER, -1);
        // Hunger starts at the needs system's threshold value, not at zero.
        data.define(DATA_HUNGER_LEVEL, FaunaNeedsSystem.getHungerThreshold());
        // Stamina starts full, equal to its maximum of 100.
        data.define(DATA_STAMINA, 100.0f);
        data.define(DATA_MAX_STAMINA, 100.0f);
        data.define(DATA_QTE_ACTIVE, false);
        data.define(DATA_SECONDARY_COOLDOWN, 0);
        data.define(DATA_SECONDARY_COOLDOWN_MAX, 0);
        data.define(DATA_INCAP_FLAGS, 0);
        data.define(DATA_INCAP_COUNT, 0);
        data.define(DATA_INCAP_DEBUFF, 0f);
        data.define(DATA_ROOST_POS, java.util.Optional.empty());
        // Breath and projectile attack data
        data.define(BREATH_CURRENT_FUEL, 0);
        data.define(BREATH_IS_BREATHING, false);
        data.define(BREATH_COOLDOWN, 0);
        data.define(BREATH_FULL_RECHARGE_COOLDOWN, 0);
        data.define(BREATH_WINDUP_TICKS, 0);
        data.define(PROJ_TICK_SINCE_LAST_FIRE, 0);
        data.define(PROJ_FIRING_TICKS, 0);
        data.define(PROJ_IS_CHARGING, false);
        // Melee attack data
        data.define(MELEE_ATTACK_PHASE, 0);
        // The handler's static accessor fields are filled from here. They point at these ids only
        // once some fauna has defined its synced data, and each later fauna writes the same
        // accessor again.
        OmniMeleeAttackHandler.EDA_MELEE_PHASE = MELEE_ATTACK_PHASE;
        data.define(MELEE_ATTACK_SLOT, 0);
        // Same as the phase accessor: this is reassigned on every definition with an identical
        // value.
        OmniMeleeAttackHandler.EDA_MELEE_SLOT = MELEE_ATTACK_SLOT;
        data.define(DATA_IS_BRAKING, false);
        data.define(DATA_IS_FREE_LOOKING, false);
        data.define(DATA_YAW_SPEED, 0.0F);
        data.define(DATA_ROLL_INPUT, 0.0F);
        data.define(DATA_HORIZONTAL_SPEED, 0.0F);
        data.define(DATA_SYNCED_PITCH, 0.0F);
        data.define(DATA_SYNCED_ROLL, 0.0F);
        data.define(DATA_DODGE_ROLL, 0.0F);
        // Fresh vectors per entity for the same reason as the tags: the defaults are mutable
        // objects.
        data.define(DATA_RIDER_MOTION, new org.joml.Vector3f());
        data.define(DATA_GRIP_STATE, (byte) 0);
        data.define(DATA_GRIP_HELD, -1);
        data.define(DATA_GRIP_PULL, new org.joml.Vector3f());
        data.define(DATA_GRIP_LOAD, 0.0F);
        // Starts empty so that an entity with no arrows syncs an empty tag.
        data.define(DATA_STUCK_ARROWS, new net.minecraft.nbt.CompoundTag());
        data.define(DATA_THROTTLE_LEVEL, 0.0F);
        data.define(DATA_IS_ACCELERATING, false);
        data.define(DATA_IS_DECELERATING, false);
    }

}

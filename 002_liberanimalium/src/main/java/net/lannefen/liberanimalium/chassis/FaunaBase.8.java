package net.lannefen.liberanimalium.chassis;

import com.mojang.logging.LogUtils;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.StuckArrows;
import net.lannefen.liberanimalium.body.anim.data.BoneAccessCache;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.ModeChangeCause;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.state.BodyStance;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent;
import net.lannefen.liberanimalium.chassis.component.GenotypeComponent;
import net.lannefen.liberanimalium.chassis.component.GripComponent;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaNeedsSystem;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.roost.RoostBlockEntity;
import net.lannefen.liberanimalium.sound.FaunaSoundHelper;
import net.lannefen.liberanimalium.sound.SoundEventKey;
import net.lannefen.liberanimalium.sound.VoiceGate;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.lannefen.liberanimalium.util.SaveKeys;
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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

/**
 * Base class for all fauna bodies.
 * <p>
 * Most behaviour is delegated to the components held in {@link #componentRegistry}.
 * </p>
 */
public abstract class FaunaBase extends TamableAnimal implements AzAnimatorAccessor<UUID, FaunaBase>,
        Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    // --- Components ---
    public final FaunaComponentRegistry componentRegistry;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * May be null; every use in this file checks for it first.
     */
    private FaunaMind faunaMind;

    // --- Synchronized Data ---
    private static final EntityDataAccessor<Integer> DATA_GROWTH_STAGE = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_IS_ROARING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_GENOTYPE = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.COMPOUND_TAG);

    /** The art version the current genetics were generated for. */
    public static final EntityDataAccessor<Integer> DATA_ART_VERSION = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.INT);

    /** The dodge-roll gain, synced so other clients can replay the roll. */
    public static final EntityDataAccessor<Float> DATA_DODGE_ROLL = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    /** The load on the grip, synced to the client. */
    public static final EntityDataAccessor<Float> DATA_GRIP_LOAD = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    // --- Systems ---
    private final BoneAccessCache boneAccessCache = new BoneAccessCache();
    private final VoiceGate voiceGate = new VoiceGate();
    private FaunaStaminaSystem staminaSystem;

    // --- State Context ---
    protected final FaunaStateContext stateContext;

    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        // The incapacitation component may swallow the damage entirely.
        IncapacitationComponent incap = componentRegistry.get(IncapacitationComponent.class);
        // This runs before the fire check, so the component decides first for every source, fire
        // included.
        if (incap != null && incap.shouldBlockDamage(pSource)) {
            return false;
        }

        // Immune to fire
        if (pSource.is(DamageTypeTags.IS_FIRE)) {
            return false;
        }

        // Express hurt (covers all states)
        express(ExpressionKey.body(ExpressionKey.Body.HURT));

        // Being hurt by the one the loot belongs to makes the body drop it.
        UUID robbed = loot();
        // The source entity is compared by UUID against the loot's owner, so damage with no source
        // entity never drops the loot.
        if (robbed != null && pSource.getEntity() != null && robbed.equals(pSource.getEntity().getUUID())) {
            dropLoot();
        }

        // Wake up if dozing
        setSleepDisturbTicks(500);
        // Injury interrupts any ongoing ability
        setAbilityCooldownTicks(100);

        // Interrupt any ongoing locomotion transition
        getLocomotionOrchestrator().interruptTransition(ModeChangeCause.DAMAGE);

        // If in the air, go to free flight
        if (isFlying()) {
            // A hit while airborne forces free flight after any transition is interrupted.
            getLocomotionOrchestrator().requestMode(LocomotionMode.FLY, ModeChangeCause.DAMAGE);
        }

        // Requires a CommandComponent in the registry; get is dereferenced with no null check.
        componentRegistry.get(CommandComponent.class).wakeFromRest();

        // Everything above runs before super.hurt, so the hurt expression, wake-up and cooldowns
        // happen even when vanilla then rejects the damage.
        return StuckArrows.struck(this, pSource, super.hurt(pSource, pAmount));
    }

    /**
     * Applies damage aimed at one of the body sections in {@link FaunaPartEntity}.
     * The default does not care which section was hit.
     */
    public boolean hurtThrough(FaunaPartEntity part, DamageSource source, float amount) {
        // Every section takes full damage through the normal hurt path, with all its side effects.
        return hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource pSource) {
        return super.isInvulnerableTo(pSource);
    }

    /**
     * Whether this body will leave {@code target} alone: the owner, the rider,
     * or another tamed body of the same owner — unless the mind knows the
     * target as someone it is fighting.
     */
    public boolean isFriendlyTarget(Entity target) {
        if (target == null) return false;
        UUID ownerUUID = getOwnerUUID();
        // Without an owner, nothing counts as friendly.
        if (ownerUUID == null) return false;

        // The fighting check comes before the owner check, so even the owner is not friendly once
        // the mind treats them as someone it fights.
        if (faunaMind != null) {
            Representation knowledge = faunaMind.knowledge().of(target.getUUID());
            if (knowledge != null && Bend.isFighting(knowledge.relation().type())) {
                return false;
            }
        }
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) {
            return true;
        }
        // The rider, or anyone aboard.
        if (getPassengers().contains(target)) {
            return true;
        }
        // Another body of the same owner.
        if (target instanceof FaunaBase otherBody && otherBody.isTame()) {
            // Only a tamed other body gets here, and it needs an owner equal to ours.
            java.util.UUID otherOwnerUUID = otherBody.getOwnerUUID();
            return otherOwnerUUID != null && otherOwnerUUID.equals(ownerUUID);
        }
        return false;
    }

    /**
     * Whether {@code shooter} is a tamed body that would count {@code target} as friendly.
     */
    public static boolean isFriendlyFire(Entity shooter, Entity target) {
        // Only tamed bodies can cause friendly fire. A wild shooter always returns false.
        return shooter instanceof FaunaBase body && body.isTame() && body.isFriendlyTarget(target);
    }

    @Override
    public void setTarget(@org.jetbrains.annotations.Nullable LivingEntity pTarget) {
        // A tamed body bites threats, not companions.
        if (isTame() && pTarget instanceof net.minecraft.world.entity.TamableAnimal ally && ally.isTame()) {
            return;
        }
        super.setTarget(pTarget);
    }

    /**
     * The engaged target, resolved from the mind's engaged id against the
     * server level. Null without a mind, on the client, without an engaged
     * id, or when the entity is missing or dead.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity engagedTarget() {
        if (faunaMind == null) return null;
        if (super.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            var engaged = faunaMind.engagedId();
            if (engaged == null) return null;
            // Resolved by UUID each call, so an entity that unloaded or died yields null rather
            // than a stale reference.
            return serverLevel.getEntity(engaged) instanceof LivingEntity living && living.isAlive() ? living : null;
        }
        return null;
    }

    /**
     * The body's current enemy: a scheduled melee attack's committed victim
     * or, when nothing is committed, the mind's engaged target.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity weaponTarget() {
        IMeleeAttackHandler melee = componentRegistry.get(IMeleeAttackHandler.class);
        LivingEntity committed = melee == null ? null : melee.committedVictim();
        // A committed melee victim takes precedence over the mind's engaged target.
        return committed != null ? committed : engagedTarget();
    }

    public boolean doHurtTarget(Entity pEntity) {
        boolean hit = componentRegistry.get(CombatComponent.class).doHurtTarget(pEntity);
        // Requires a CombatComponent in the registry.
        return hit;
    }

    public boolean killedEntity(ServerLevel pLevel, LivingEntity pEntity) {
        return componentRegistry.get(CombatComponent.class).killedEntity(pLevel, pEntity);
    }

    // --- NBT & Data Sync ---

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        saveMind(compound);
        // Any tag that saves a version below 1, or none at all, is migrated on load.
        compound.putInt("FaunaDataVersion", 1);
        compound.putInt("EntityArtVersion", entityData.get(DATA_ART_VERSION));
        componentRegistry.saveAll(compound);
        // When the variant is null the key is omitted, and loading then leaves the variant null.
        if (variantId != null) compound.putString("FaunaVariant", variantId.toString());
        staminaSystem.save(compound);
        compound.putInt("TransportMode", entityData.get(DATA_TRANSPORT_MODE));
        // The three-D fields are saved and loaded only under this same condition, so the two
        // methods must stay in step.
        if (supportsThreeDMedium()) {
            compound.putBoolean("IsGoingDown", isBraking());
            compound.putBoolean("IsFreeLooking", isFreeLooking());
            compound.putFloat("ThrottleLevel", getThrottleLevel());
            RollComponent roll = componentRegistry.get(RollComponent.class);
            if (roll != null) roll.save(compound);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        // variantId is read before the mind, components and genetics are loaded
        this.variantId = compound.contains("FaunaVariant") ? ResourceLocation.tryParse(compound.getString("FaunaVariant")) : null;
        if (this.variantId != null) {
            this.entityData.set(DATA_VARIANT_ID, this.variantId.toString());
            CreatureVariant v = CreatureVariants.get(this.variantId);
            if (v != null) {
                this.entityData.set(DATA_VARIANT_SKIN, v.skin());
                if (v.profile() != null) {
                    // faunaMind is assigned here and nowhere else in this file. It stays null for
                    // variants without a profile.
                    this.faunaMind = new FaunaMind(this);
                }
            }
        }
        loadMind(compound);
        componentRegistry.loadAll(compound);

        // A missing version key reads as 0, which sends the tag to migrateLegacyData instead of
        // the art-version check.
        int dataVersion = compound.getInt(SaveKeys.of(compound, "FaunaDataVersion", "DragonDataVersion"));
        if (dataVersion < 1) {
            migrateLegacyData();
        } else {
            int savedArtVersion = compound.getInt("EntityArtVersion");
            // The saved art version must be in entity data before the check, because
            // checkAndMigrateArtVersion reads it from there.
            this.entityData.set(DATA_ART_VERSION, savedArtVersion);
            checkAndMigrateArtVersion();
        }

        // This runs after any migration, so a saved transport mode replaces the resting mode that
        // migrateLegacyData writes.
        if (compound.contains("TransportMode")) {
            this.entityData.set(DATA_TRANSPORT_MODE, compound.getInt("TransportMode"));
        }
        if (supportsThreeDMedium()) {
            setBraking(compound.getBoolean("IsGoingDown"));
            setFreeLooking(compound.getBoolean("IsFreeLooking"));
            setThrottleLevel(compound.getFloat("ThrottleLevel"));
            RollComponent roll = componentRegistry.get(RollComponent.class);
            if (roll != null) roll.load(compound);
        }
        // Dimensions are refreshed after the variant and components are loaded, because size may
        // depend on them.
        refreshDimensions();
        staminaSystem.load(compound);
    }

    private void migrateLegacyData() {
        String bodyType = speciesId();
        try {
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
            net.lannefen.liberanimalium.genetics.GeneticsSpawner spawner = new net.lannefen.liberanimalium.genetics.GeneticsSpawner(this.random);
            net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult result = spawner.generateWildGenotype(config, bodyType);
            setGenotypeAndDraws(result.genotype, result.paletteDraws);
            LOGGER.debug("[MIGRATION] Successfully updated older body genetics for {}", bodyType);
        } catch (Exception e) {
            // A failure is only logged, and the load continues with the genetics it had.
            LOGGER.error("[MIGRATION ERROR] Failed to regenerate legacy genetics for {}: {}", bodyType, e.getMessage());
        }

        // This writes the resting mode's ordinal, and it runs even when genetics regeneration
        // above failed.
        this.entityData.set(DATA_TRANSPORT_MODE, restingMode().toTransportMode().ordinal());
        componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Modifier.GROUND);
    }

    /**
     * Compare the saved art version with the config's current art version.
     * If older, or if the genetics carry art no loaded pack holds, generate
     * completely new wild genetics.
     */
    private void checkAndMigrateArtVersion() {
        // Server only — genetics are server-authoritative
        if (!hasGenotype() || level().isClientSide()) return;

        String bodyType = speciesId();
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
        int currentConfigVersion = config.getArtVersion();
        int savedArtVersion = entityData.get(DATA_ART_VERSION);

        // A saved gene that names a colour or marking no loaded pack holds
        // anymore has nothing left to paint it — regenerate.
        boolean lostArt = carriesLostArt(bodyType, config);

        // Either an older art version or lost art triggers a fresh wild genotype. The two cases
        // differ only in the log line.
        if (savedArtVersion < currentConfigVersion || lostArt) {
            try {
                net.lannefen.liberanimalium.genetics.GeneticsSpawner spawner = new net.lannefen.liberanimalium.genetics.GeneticsSpawner(this.random);
                net.lannefen.liberanimalium.genetics.GeneticsSpawner.SpawnResult result = spawner.generateWildGenotype(config, bodyType);

                // Replace the genotype and palette draws
                setGenotypeAndDraws(result.genotype, result.paletteDraws);

                // Trigger attribute recalculations since the genetics changed
                recalculateStats();

                if (lostArt) {
                    LOGGER.debug("[GENETICS] Regenerated genetics for {}: a colour or marking it carried is in no loaded pack", bodyType);
                } else {
                    LOGGER.debug("[ART MIGRATION] Regenerated genetics for {} from v{} to v{}", bodyType, savedArtVersion, currentConfigVersion);
                }
            } catch (Exception e) {
                LOGGER.warn("[ART MIGRATION] Failed to regenerate genetics for {}: {}", bodyType, e.getMessage());
            }
        }
    }

    /**
     * Reconciles the live draws against the species config and reports whether
     * they carry art no loaded pack holds. False without draws, config or pools.
     */
    private boolean carriesLostArt(String bodyType,
                                   net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig config) {
        var draws = getPaletteDraws();
        if (draws == null || !net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry.has(bodyType)
                || !net.lannefen.liberanimalium.genetics.PalettePoolRegistry.hasPools(bodyType)) {
            return false;
        }
        // This changes the live draws before the test, so calling carriesLostArt is not a
        // read-only query.
        draws.retainExpressed(config);
        return draws.hasLostArt();
    }

    // --- Synced Data Updates ---

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> pKey) {
        super.onSyncedDataUpdated(pKey);
        // Fields may still be null if a synced value changes before the constructor has assigned
        // them, so these branches check first.
        if (level().isClientSide() && stateContext != null) {
            if (DATA_TRANSPORT_MODE.equals(pKey)) {
                // The mode is synced as an enum ordinal, so reordering TransportMode shifts every
                // synced and saved value, and an out-of-range int throws here.
                var newMode = TransportMode.values()[entityData.get(DATA_TRANSPORT_MODE)];
                stateContext.setTransportMode(newMode);
            } else if (DATA_IS_DIVE_BREAKING.equals(pKey)) {
                stateContext.setDiveBreaking(entityData.get(DATA_IS_DIVE_BREAKING));
            }
        }

        // Growth stage or variant changed — recalculate stats and refresh size
        if (DATA_GROWTH_STAGE.equals(pKey) || DATA_VARIANT_ID.equals(pKey)) {
            // This runs on both sides, so size and stats follow growth or variant changes on the
            // server as well as the client.
            refreshDimensions();
            recalculateStats();
        }

        // Grip load arrived from the server — recompute stats.
        if (DATA_GRIP_LOAD.equals(pKey) && level().isClientSide() && componentRegistry != null) {
            recalculateStats();
        }

        // Replay the dodge roll only on bodies not controlled by this instance.
        if (DATA_DODGE_ROLL.equals(pKey) && level().isClientSide() && componentRegistry != null
                && !this.isControlledByLocalInstance()) {
            float gain = entityData.get(DATA_DODGE_ROLL);
            RollComponent rolls = componentRegistry.get(RollComponent.class);
            if (gain != 0f && rolls != null) {
                // The sign of the gain gives the direction and its magnitude gives the strength.
                // For example, -0.6 replays as direction -1 with strength 0.6. A gain of 0 is
                // ignored.
                rolls.watchDodge(gain > 0f ? 1 : -1, Math.abs(gain));
            }
        }

        if (DATA_GENOTYPE.equals(pKey)) {
            CompoundTag tag = entityData.get(DATA_GENOTYPE);
            componentRegistry.get(GenotypeComponent.class).handleGenotypeSync(tag);
        }

        if (DATA_IS_ROARING.equals(pKey)) {
            if (level().isClientSide && isRoaring()) {
                // The platform check keeps the client-only helper from being reached outside a
                // client.
                if (Services.platform().isClient()) {
                    SoundClientHelper.handleRoarCameraShake(this);
                }
            }
        }

    }

    // --- Event Handling ---

    @Override
    public void handleEntityEvent(byte pId) {
        // Events 18 and 7 show hearts, event 6 shows smoke.
        if (pId == 18 || pId == 7) {
            // Any other id falls through to the vanilla handling.
            showMood(net.minecraft.core.particles.ParticleTypes.HEART);
        } else if (pId == 6) {
            showMood(net.minecraft.core.particles.ParticleTypes.SMOKE);
        } else {
            super.handleEntityEvent(pId);
        }
    }

    /**
     * The point particles rise from: just over the head — the first head part
     * when it has one, else the whole-body box.
     */
    public net.minecraft.world.phys.Vec3 moodPoint() {
        java.util.List<FaunaPartEntity> heads = headParts();
        // Only the first head part is used, even when a body has several.
        AABB box = heads.isEmpty() ? getBoundingBox() : heads.get(0).getBoundingBox();
        // Example: a head box from x 2 to 4, top at y 70, gives x 3 and y 70.35, centred over the
        // box.
        return new net.minecraft.world.phys.Vec3(
                (box.minX + box.maxX) * 0.5, box.maxY + 0.35, (box.minZ + box.maxZ) * 0.5);
    }

    /** The horizontal spread of mood particles. */
    public static double moodSpread() {
        // Matches the 0.3 spread in showMood; change both together.
        return 0.3;
    }

    private void showMood(net.minecraft.core.particles.ParticleOptions particle) {
        net.minecraft.world.phys.Vec3 at = moodPoint();
        // Seven particles spread horizontally with a Gaussian of scale 0.3 and upward from 0 to
        // 0.3, with slight random drift.
        for (int i = 0; i < 7; i++) {
            level().addParticle(particle,
                    at.x + random.nextGaussian() * 0.3,
                    at.y + random.nextDouble() * 0.3,
                    at.z + random.nextGaussian() * 0.3,
                    random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }

    // --- Fall & Death Handling ---

    @Override
    public boolean causeFallDamage(float pFallDistance, float pMultiplier, DamageSource pSource) {
        // The impact expression plays before the damage check, so harmless falls still show it.
        express(ExpressionKey.body(ExpressionKey.Body.FALL_IMPACT));

        if (this.calculateFallDamage(pFallDistance, pMultiplier) <= 0) {
            return false;
        }

        return super.causeFallDamage(pFallDistance, pMultiplier, pSource);
    }

    @Override
    protected int calculateFallDamage(float pFallDistance, float pDamageMultiplier) {
        if (supportsFlying()) return 0;
        // Flying species never take fall damage. Others get five blocks of grace, so a fall of 8
        // is scored as 3 before vanilla's own rules apply.
        return super.calculateFallDamage(pFallDistance - 5, pDamageMultiplier);
    }

    // --- Death & Cleanup ---

    @Override
    public void die(DamageSource pDamageSource) {
        FaunaSoundHelper.playSound(this, SoundEventKey.DEATH);
        BlockPos roost = this.getRoostPosition();
        // The roost is released only when its chunk is loaded. Otherwise the roost keeps this
        // body's id.
        if (roost != null && this.level() instanceof ServerLevel serverLevel && serverLevel.isLoaded(roost)) {
            if (serverLevel.getBlockEntity(roost) instanceof RoostBlockEntity rBe) {
                rBe.release(this.faunaId());
            }
        }
        GripComponent grip = this.grip();
        // The grip is dropped only on the server. remove below still tells the grip on both sides.
        if (grip != null && !this.level().isClientSide()) {
            grip.release(GripComponent.Release.DROP);
        }
        super.die(pDamageSource);
    }

    @Override
    public void remove(Entity.RemovalReason pReason) {
        // Only the server keeps the loafer count.
        if (!this.level().isClientSide() && this.hasFaunaPose(PoseFlag.LOAFING)) {
            LOAFERS.decrementAndGet();
        }
        GripComponent grip = this.grip();
        if (grip != null) {
            grip.bodyRemoved(pReason.shouldDestroy());
        }
        super.remove(pReason);
    }

    /** Null while the component registry is not set up or holds no grip component. */
    @org.jetbrains.annotations.Nullable
    public GripComponent grip() {
        return this.componentRegistry == null ? null : this.componentRegistry.get(GripComponent.class);
    }


    // --- Loafing ---

    /** How many bodies are currently loafing. */
    private static final java.util.concurrent.atomic.AtomicInteger LOAFERS =
            new java.util.concurrent.atomic.AtomicInteger();

    private static final int ROAR_PULSE_TICKS = 40;
    private int roarTicks;
    private long refusalPulseUntilTick;
    private static final double THROW_PUSH = 0.9;
    private static final double THROW_LIFT = 0.55;
    @Nullable
    private Component courtLine;
    @Nullable
    private UUID courtLineFor;

    /** Whether any body (in loaded memory) is loafing. */
    public static boolean anyLoafing() {
        // True while the static count is above zero.
        return LOAFERS.get() > 0;
    }

    // --- Needs & Stamina ---

    /** Exposes the needs system. */
    public FaunaNeedsSystem getNeedsSystem() {
        return componentRegistry.get(FaunaNeedsSystem.class);
    }

    /** Exposes the stamina system for goals (attack cooldown checks). */
    public FaunaStaminaSystem getStaminaSystem() { return staminaSystem; }

    /** Whether the incapacitation component reports the body incapacitated. */
    public boolean isIncapacitated() {
        IncapacitationComponent ic = componentRegistry.get(IncapacitationComponent.class);
        return ic != null && ic.isIncapacitated();
    }

    /** A body unable to act is not a threat to anyone. */
    @Override
    public boolean canBeSeenAsEnemy() {
        return !BodyStance.incapacitated(this)
                && super.canBeSeenAsEnemy();
    }

    /** Under forty percent HP. */
    public boolean isLowHealth() {
        // Example: with a maximum of 50, health below 20 counts as low.
        return getHealth() < getMaxHealth() * 0.4f;
    }

    /**
     * Where the body's mouth is in world space, or null when there is no
     * multipart component or it does not track the point.
     */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.phys.Vec3 trackedMouth() {
        FaunaMultipartComponent multipart = componentRegistry.get(FaunaMultipartComponent.class);
        return multipart == null ? null : multipart.trackedPoint("mouth");
    }

    // --- Bone Access Cache ---

    /**
     * Returns the per-entity bone model part cache.
     */
    public BoneAccessCache getBoneAccessCache() {
        return boneAccessCache;
    }

    /** The rate gate for the cues this body sounds on its own. */
    public VoiceGate voiceGate() { return voiceGate; }

    /** The variant this body was given; authoritative on the server. */
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;

    /**
     * The variant id: the field on the server, the synced value on the client
     * (null when empty).
     */
    @org.jetbrains.annotations.Nullable
    public ResourceLocation variantId() {
        // The server returns its field; the client only sees the synced string.
        if (!level().isClientSide()) {
            return variantId;
        }
        String synced = entityData.get(DATA_VARIANT_ID);
        // An empty string and an unparsable id both give null.
        return synced.isEmpty() ? null : ResourceLocation.tryParse(synced);
    }
}

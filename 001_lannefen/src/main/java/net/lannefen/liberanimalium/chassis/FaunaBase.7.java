package net.lannefen.liberanimalium.chassis;
import java.util.UUID;

import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.data.CrippledFeature;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.body.locomotion.LocomotionOrchestrator;
import net.lannefen.liberanimalium.body.part.FaunaPartEntity;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.stats.FaunaProfile;
import net.lannefen.liberanimalium.chassis.component.CombatComponent;
import net.lannefen.liberanimalium.chassis.component.CommandComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry;
import net.lannefen.liberanimalium.chassis.component.IncapacitationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.command.Modifier;
import net.lannefen.liberanimalium.chassis.component.command.Stance;
import net.lannefen.liberanimalium.chassis.component.melee.IMeleeAttackHandler;
import net.lannefen.liberanimalium.chassis.component.simulation.FaunaStaminaSystem;
import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.ExpressionKey;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.Wings;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.genetics.GeneticsSpawner;
import net.lannefen.liberanimalium.genetics.PaletteDraws;
import net.lannefen.liberanimalium.genetics.PalettePoolRegistry;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfig;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsConfigRegistry;
import net.lannefen.liberanimalium.interop.Decks;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.render.vfx.FaunaWingTrailManager;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;

public abstract class FaunaBase extends TamableAnimal
        implements Saddleable, PlayerRideableJumping, AnimalHandle, Decks.Standing, Gullet, Wings, Arms, Halter, RiggedBody {

    public final FaunaComponentRegistry componentRegistry;
    private static final Logger LOGGER = Logs.get();
    private FaunaProfile profile;
    private FaunaMind faunaMind;

    private static final EntityDataAccessor<String> DATA_VARIANT_SKIN = SynchedEntityData.defineId(
            FaunaBase.class, EntityDataSerializers.STRING);

    private static final EntityDataAccessor<String> DATA_VARIANT_ID = SynchedEntityData.defineId(
            FaunaBase.class, EntityDataSerializers.STRING);

    //=========================================
    // DATA ACCESSORS (Synched for Client)
    //=========================================
    private static final EntityDataAccessor<Integer> DATA_TRANSPORT_MODE = SynchedEntityData.defineId(
            FaunaBase.class,
            EntityDataSerializers.INT
    );

    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_ITEM = SynchedEntityData.defineId(
            FaunaBase.class,
            EntityDataSerializers.ITEM_STACK
    );

    public static final EntityDataAccessor<Integer> DATA_ART_VERSION = SynchedEntityData.defineId(
            FaunaBase.class,
            EntityDataSerializers.INT
    );

    private FaunaWingTrailManager wingTrailManager;
    private FaunaStaminaSystem staminaSystem;

    /**
     * Ticks with no player near enough, as counted by
     * {@link net.lannefen.liberanimalium.spawn.DespawnRule}; persisted so the countdown survives
     * chunk unload. Reset to zero while the body must persist.
     */
    private int unwatchedTicks;
    /**
     * Game time of the last despawn check, so the gap across an unloaded chunk can be folded into
     * {@link #unwatchedTicks}. {@link Long#MIN_VALUE} = never stamped.
     */
    private long lastTicked = Long.MIN_VALUE;
    @org.jetbrains.annotations.Nullable
    private ResourceLocation variantId;


    public void checkDespawn() {
        long now = this.level().getGameTime();
        // The gap is the number of game ticks missed between two checks. A check at 1000 followed
        // by one at 1001 gives 0, and one at 1600 gives 599. The first check after spawn gives 0,
        // and a clock that ran backwards is clamped to 0.
        long gap = lastTicked == Long.MIN_VALUE ? 0 : Math.max(0, now - lastTicked - 1);
        // This is stamped before any early return below, so a later check never folds in time that
        // passed while the body was persistent, event-answered or alone.
        lastTicked = now;

        // The census runs every 100 ticks and comes ahead of every early return, so persistent and
        // event-answered bodies are still counted.
        if (this.tickCount % 100 == 0) {
            net.lannefen.liberanimalium.spawn.Census.note(this.serverLevel(), this);
        }

        // When the event has answered, nothing below runs: the count is neither reset nor
        // advanced, and the body is never discarded here.
        if (net.lannefen.liberanimalium.platform.Services.despawnEventAnswered(this)) return;

        if (this.level().getDifficulty() == Difficulty.PEACEFUL && this.shouldDespawnInPeaceful()) {
            this.discard();
            return;
        }

        if (this.isPersistenceRequired() || this.requiresCustomPersistence()) {
            unwatchedTicks = 0;
            return;
        }

        // A negative range and no filter find the nearest player anywhere in the level.
        net.minecraft.world.entity.player.Player player =
                this.serverLevel().getNearestPlayer(this.getX(), this.getY(), this.getZ(), -1, null);
        // With no player in the level, the countdown holds as it is, and the gap just measured is
        // not folded in later.
        if (player == null) {
            return;
        }

        net.lannefen.liberanimalium.spawn.SpawnSettings.Despawn despawn =
                net.lannefen.liberanimalium.spawn.SpawnSettings.of(
                        net.lannefen.liberanimalium.body.SpeciesAssets.hostOf(this)).despawn();
        double distance = player.distanceTo(this);

        // Missed time counts only when the body is beyond the safe radius now. The survival chance
        // is taken from the count before the gap is added, so keep this order.
        if (gap > 0 && distance > despawn.safeRadius()) {
            double survives = net.lannefen.liberanimalium.spawn.DespawnRule.survives(unwatchedTicks, gap, despawn);
            // The sum is done in long and capped, so a huge gap saturates at Integer.MAX_VALUE
            // instead of wrapping negative.
            unwatchedTicks = (int) Math.min(Integer.MAX_VALUE, (long) unwatchedTicks + gap);
            // removeWhenFarAway takes the squared distance.
            if (random.nextDouble() >= survives && this.removeWhenFarAway(distance * distance)) {
                this.discard();
                return;
            }
        }

        // This is the ordinary per-check update, run whether or not a gap was folded in above.
        unwatchedTicks = net.lannefen.liberanimalium.spawn.DespawnRule.unwatched(unwatchedTicks, distance, despawn);
        if (net.lannefen.liberanimalium.spawn.DespawnRule.timeUp(unwatchedTicks, random.nextDouble(), despawn)
                && this.removeWhenFarAway(distance * distance)) {
            this.discard();
        }
    }

    /**
     * The item the animal is carrying.
     */
    public ItemStack getCarriedItem() {
        return this.entityData.get(DATA_CARRIED_ITEM);
    }

    /**
     * Sets what the animal is carrying; null clears it.
     */
    public void setCarriedItem(ItemStack stack) {
        // The synced slot stores ItemStack.EMPTY rather than null, so getCarriedItem never returns
        // null for a cleared slot.
        this.entityData.set(DATA_CARRIED_ITEM, stack == null ? ItemStack.EMPTY : stack);
    }

    /**
     * Accessor of Wing Trail Manager, created on first use.
     */
    public FaunaWingTrailManager getWingTrailManager() {
        if (this.wingTrailManager == null) {
            this.wingTrailManager = new FaunaWingTrailManager(this);
        }
        return this.wingTrailManager;
    }

    @Override
    public void tame(net.minecraft.world.entity.player.Player pPlayer) {
        super.tame(pPlayer);
        // This drops any path from before the taming.
        this.navigation.stop();
        this.level().broadcastEntityEvent(this, (byte) 7);
    }

    protected BodyRotationControl createBodyControl() {
        return new FaunaBodyControl(this);
    }

    protected PathNavigation createNavigation(Level pLevel) {
        GroundPathNavigation nav = new GroundPathNavigation(this, pLevel);
        nav.setCanOpenDoors(true);
        nav.setCanFloat(true);
        nav.setCanPassDoors(true);
        return nav;
    }

    /**
     * Helper method to acquire orchestrator.
     */

    public LocomotionOrchestrator getLocomotionOrchestrator() {
        return this.componentRegistry.get(LocomotionOrchestrator.class);
    }

    /**
     * @return whether flight is currently available to this body.
     */
    public boolean canFly() {
        return this.isModeAvailable(LocomotionMode.FLY);
    }

    /**
     * Does this body have this locomotion medium available: the medium is part of the species'
     * profile ({@link FaunaProfile#hasMode}) <em>and</em> the body can currently use it.
     */
    public boolean isModeAvailable(LocomotionMode mode) {
        // A mode missing from the species profile is never available, whatever the body's state.
        if (!this.profile.hasMode(mode)) return false;
        return switch (mode) {
            // Crippled flight, incapacitation or sleep ground the body.
            case FLY -> !this.getSyncedIsIncapacitated()
                    && !this.getSyncedIsFeatureCrippled(CrippledFeature.FLYING)
                    && !this.asleep();
            // Swimming and diving stay open to a sleeping body or one with crippled flight; only
            // incapacitation closes them.
            case SWIM, DIVE -> !this.getSyncedIsIncapacitated();
            // A sleeping body can't begin to climb, nor one whose physics sheet has no climb entry.
            case CLIMB -> !this.getSyncedIsIncapacitated() && !this.asleep()
                    && PhysicsSheet.loaded() && PhysicsSheet.of(this).climb() != null;
            // Walking, once in the profile, is always available, even when incapacitated.
            case WALK -> {
                yield true;
            }
        };
    }

    /**
     * Facing of this body's rig, written by {@link FaunaBodyControl}. {@code NaN} until set.
     */
    private float bodyFacing = Float.NaN;
    /** Tick of the last {@link #claimBodyFacingTick} — {@code Integer.MIN_VALUE} = never. */
    private int bodyFacingTick = Integer.MIN_VALUE;

    public float getBodyFacing() {
        return this.bodyFacing;
    }

    public void setBodyFacing(float yaw) {
        this.bodyFacing = yaw;
    }

    /**
     * Returns {@code true} for only the first caller each tick — the one that gets to write
     * {@link #setBodyFacing} this tick.
     */
    public boolean claimBodyFacingTick() {
        int tick = this.tickCount;
        // One claim per tickCount value. Integer.MIN_VALUE as the start lets the first claim
        // succeed even at tick 0.
        if (this.bodyFacingTick == tick) return false;
        this.bodyFacingTick = tick;
        return true;
    }

    //=========================================
    // MASS-RATIO BODY PUSH
    // A lighter body takes more of a push than a heavier one, by the ratio of their mass proxies.
    //=========================================

    /** Volume-like stand-in for mass: bounding-box width × width × height. */
    private static double massProxy(net.minecraft.world.entity.Entity e) {
        // A box 2 wide and 3 high gives 2 × 2 × 3 = 12, and a 1 × 1 box gives 1.
        return e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
    }

    private static final double MOOD_RISE = 0.35;

    private static final double MOOD_SPREAD = 0.3;

    private static final float FALL_SHRUGGED = 5F;

    @Override
    protected void doPush(net.minecraft.world.entity.Entity pEntity) {
        shareOfPush(pEntity, () -> super.doPush(pEntity));
    }

    @Override
    public void push(net.minecraft.world.entity.Entity pEntity) {
        shareOfPush(pEntity, () -> super.push(pEntity));
    }

    /**
     * Runs the vanilla push exchange, then keeps only this body's mass-ratio share of the velocity
     * it received.
     */
    private void shareOfPush(net.minecraft.world.entity.Entity other, Runnable exchange) {
        double massSelf = massProxy(this);
        double massOther = massProxy(other);
        double total = massSelf + massOther;
        // Two zero-size boxes would divide by zero, so the vanilla exchange runs unscaled.
        if (total <= 0) {
            exchange.run();
            return;
        }
        // The share is the other body's part of the total. A body of 12 pushed by one of 1 keeps
        // 1/13 ≈ 0.08 of what it received, and the light body keeps 12/13.
        double share = massOther / total;

        // Only the velocity added by the exchange is scaled. Motion the body already had is kept
        // whole.
        net.minecraft.world.phys.Vec3 velBefore = this.getDeltaMovement();
        exchange.run();
        net.minecraft.world.phys.Vec3 received = this.getDeltaMovement().subtract(velBefore);
        this.setDeltaMovement(velBefore.add(received.scale(share)));
    }

    @Override
    public boolean isPickable() {
        // While the local player rides, the mount is not pickable, so the rider's aim passes
        // through to what lies beyond.
        return super.isPickable() &&
                this.getPassengers().stream()
                        .noneMatch(passenger -> passenger instanceof Player player && player.isLocalPlayer());
    }

    @Override
    public boolean skipAttackInteraction(net.minecraft.world.entity.Entity attacker) {
        // A rider's attacks on its own mount are skipped.
        return this.hasPassenger(attacker) || super.skipAttackInteraction(attacker);
    }

    /**
     * Blocks damage the incapacitation component or the species' immunities reject; otherwise the
     * body reacts to the hit and the damage goes to super.
     */
    @Override
    public boolean hurt(DamageSource pSource, float pAmount) {
        var incap = this.componentRegistry.get(IncapacitationComponent.class);
        // Blocked and immune hits return before any reaction below, so they neither wake the body
        // nor interrupt its locomotion.
        if (incap != null && incap.shouldBlockDamage(pSource)) {
            return false;
        }
        if (profile.immuneTo(pSource) || this.immunity().covers(pSource)) {
            return false;
        }

        this.express(ExpressionKey.body(ExpressionKey.Body.HURT));

        // Hit by the one it robbed: drop the loot.
        java.util.UUID robbed = this.loot();
        // The loot is dropped only when the hit's source entity is the one whose UUID the loot
        // records. Sourceless damage never drops it.
        if (robbed != null && pSource.getEntity() != null && robbed.equals(pSource.getEntity().getUUID())) {
            this.dropLoot();
        }

        // Getting hit disturbs a resting body and delays its abilities.
        this.setSleepDisturbTicks(500);
        this.setAbilityCooldownTicks(100);
        // Damage aborts a committed mode transition.
        this.getLocomotionOrchestrator().interruptTransition(net.lannefen.liberanimalium.body.locomotion.ModeChangeCause.DAMAGE);

        // This runs after the interrupt above, so a body hit in the air asks for flight again,
        // with DAMAGE as the cause.
        if (this.isFlying()) {
            this.getLocomotionOrchestrator().requestMode(LocomotionMode.FLY,
                    net.lannefen.liberanimalium.body.locomotion.ModeChangeCause.DAMAGE);
        }

        // Taking a hit wakes a resting body.
        this.componentRegistry.get(CommandComponent.class).wakeFromRest();

        // Stick the projectiles that actually struck, keyed on super's result.
        return net.lannefen.liberanimalium.body.StuckArrows.struck(this, pSource, super.hurt(pSource, pAmount));
    }

    public boolean hurtThrough(FaunaPartEntity part, DamageSource source, float amount) {
        // Part hits take the same path as hits on the body, with the amount unchanged. The part
        // itself is not used.
        return this.hurt(source, amount);
    }

    //=========================================
    // IMMUNITY
    // What an animal's gameplay profile declares it unharmed by: fire, lava, the berry bush,
    // or damage sources the immunity covers.
    //=========================================

    /**
     * What this species is immune to, or {@link SpeciesGameplayProfile.Immunity#NONE} when it has
     * no gameplay profile.
     */
    public SpeciesGameplayProfile.Immunity immunity() {
        var gameplay = this.gameplay();
        return gameplay == null ? SpeciesGameplayProfile.Immunity.NONE : gameplay.immune();
    }

    /** A fire-immune body never reports itself burning. */
    @Override
    public boolean isOnFire() {
        return !this.immunity().fire() && super.isOnFire();
    }

    /**
     * A fire-immune body never takes fire ticks.
     */
    @Override
    public void setRemainingFireTicks(int ticks) {
        super.setRemainingFireTicks(this.immunity().fire() ? 0 : ticks);
    }

    /**
     * A lava-immune body takes no lava damage.
     */
    @Override
    public void lavaHurt() {
        if (!this.immunity().lava()) {
            super.lavaHurt();
        }
    }

    /**
     * A spike-immune body is not slowed by sweet berry bushes.
     */
    @Override
    public void makeStuckInBlock(BlockState state, Vec3 motionMultiplier) {
        // Only sweet berry bushes are skipped; every other sticking block still slows a
        // spike-immune body.
        if (state.is(Blocks.SWEET_BERRY_BUSH) && this.immunity().spikes()) return;
        super.makeStuckInBlock(state, motionMultiplier);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource pSource) {
        return super.isInvulnerableTo(pSource);
    }

    //=========================================
    // FRIENDLY FIRE PREVENTION UTILITY
    // Central authority for determining if a target is friendly to this animal.
    //=========================================

    /**
     * Determines if a target entity is friendly to this animal. A friendly target is:
     * <ul>
     *     <li>The animal's owner (player that tamed it)</li>
     *     <li>A passenger currently riding this animal</li>
     *     <li>Another FaunaBase with the same owner (co-tamed partner)</li>
     * </ul>
     * An untamed animal has no friendly targets, and one the mind knows as a foe is never friendly.
     *
     * @param target the entity to check friendliness against
     * @return true if the target should NOT be attacked
     */
    public boolean isFriendlyTarget(net.minecraft.world.entity.Entity target) {
        if (target == null) return false;
        UUID ownerUUID = this.getOwnerUUID();
        if (ownerUUID == null) return false; // Untamed: everything is hostile

        // Someone this body is fighting is never friendly.
        if (this.faunaMind != null) {
            // The foe check comes before the owner check, so even the owner is not friendly while
            // the mind records a fight with them.
            net.lannefen.liberanimalium.fauna.know.Representation known = this.faunaMind.knowledge().of(target.getUUID());
            if (known != null && net.lannefen.liberanimalium.fauna.know.Bend.isFighting(known.relation().type())) {
                return false;
            }
        }

        // The animal's own tamer
        if (target instanceof Player player && player.getUUID().equals(ownerUUID)) return true;

        // A currently seated passenger
        if (this.getPassengers().contains(target)) return true;

        // Another tamed animal with the same owner is a friendly wingman or partner
        if (target instanceof FaunaBase body && body.isTame()) {
            UUID otherOwnerUUID = body.getOwnerUUID();
            if (otherOwnerUUID != null && otherOwnerUUID.equals(ownerUUID)) return true;
        }

        return false;
    }

    /**
     * Static utility for projectiles and other entities to check if a shooter's projectile
     * would hit a friendly target. Safe to call with any shooter type (shooters that are not
     * tame fauna all return false).
     *
     * @param shooter the entity that owns the projectile
     * @param target  the entity hit by the projectile
     * @return true if the target is friendly to a tame fauna shooter
     */
    public static boolean isFriendlyFire(net.minecraft.world.entity.Entity shooter, net.minecraft.world.entity.Entity target) {
        // Only a tame fauna shooter can report friendly fire.
        if (shooter instanceof FaunaBase body && body.isTame()) {
            return body.isFriendlyTarget(target);
        }
        return false;
    }

    @Override
    /**
     * A tamed animal never targets another tamed animal.
     */
    public void setTarget(@org.jetbrains.annotations.Nullable LivingEntity pTarget) {
        // A tamed target is ignored without a change, so the previous target stays set. Null still
        // passes through and clears it.
        if (this.isTame() && pTarget instanceof TamableAnimal tamed && tamed.isTame()) {
            return;
        }
        super.setTarget(pTarget);
    }


    /**
     * Who this body's mind is fighting, if that entity is alive — server side; null otherwise
     * (and always null on the client).
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity engagedTarget() {
        if (this.faunaMind == null) return null;
        // On the client this always returns null.
        if (!(super.level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) return null;
        java.util.UUID engaged = this.faunaMind.engagedId();
        if (engaged == null) return null;
        // Null when the entity is unloaded, is not living, or is dead.
        return serverLevel.getEntity(engaged) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    /**
     * The mob the weapon check measures against: the melee handler's committed victim while one
     * is set, otherwise {@link #engagedTarget()}.
     */
    @org.jetbrains.annotations.Nullable
    public LivingEntity weaponTarget() {
        IMeleeAttackHandler melee = this.componentRegistry.get(IMeleeAttackHandler.class);
        LivingEntity committed = melee == null ? null : melee.committedVictim();
        return committed != null ? committed : this.engagedTarget();
    }

    /**
     * Species melee hit dispatch — delegates to the CombatComponent.
     * <p>The actual logic lives in {@link CombatComponent#doHurtTarget(net.minecraft.world.entity.Entity)}.</p>
     */
    public boolean doHurtTarget(net.minecraft.world.entity.Entity pEntity) {
        boolean hit = this.componentRegistry.get(CombatComponent.class).doHurtTarget(pEntity);
        return hit;
    }

    /**
     * Species kill dispatch — delegates to the CombatComponent.
     * <p>The actual logic lives in {@link CombatComponent#killedEntity}.</p>
     */
    public boolean killedEntity(net.minecraft.server.level.ServerLevel pLevel, LivingEntity pEntity) {
        return this.componentRegistry.get(CombatComponent.class).killedEntity(pLevel, pEntity);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);

        this.saveMind(compound);

        // Version 1 is always written. The read side sends any save below 1, including one with no
        // version key, through legacy migration.
        compound.putInt("FaunaDataVersion", 1);
        compound.putInt("EntityArtVersion", this.entityData.get(DATA_ART_VERSION));

        // Component Domain Saves
        this.componentRegistry.saveAll(compound);

        if (this.variantId != null) {
            compound.putString("FaunaVariant", this.variantId.toString());
        }

        compound.putInt("FaunaUnwatched", unwatchedTicks);
        // Left out when never stamped, so a reload restores Long.MIN_VALUE and the first check
        // folds in no gap. When present, the time spent unloaded becomes the next gap.
        if (lastTicked != Long.MIN_VALUE) compound.putLong("FaunaLastTicked", lastTicked);

        this.staminaSystem.save(compound);
        compound.putInt("TransportMode", this.entityData.get(DATA_TRANSPORT_MODE));

        if (this.supportsThreeDMedium()) {
            compound.putBoolean("IsGoingDown", this.isBraking());
            compound.putFloat("ThrottleLevel", this.getThrottleLevel());

            RollComponent roll = this.componentRegistry.get(RollComponent.class);
            if (roll != null) {
                roll.save(compound);
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag compound) {
        super.readAdditionalSaveData(compound);

        // A missing key reads as 0, starting the countdown fresh.
        this.unwatchedTicks = compound.getInt("FaunaUnwatched");
        this.lastTicked = compound.contains("FaunaLastTicked") ? compound.getLong("FaunaLastTicked") : Long.MIN_VALUE;

        // An unparsable id reads as null, so the variant is skipped as if absent.
        this.variantId = compound.contains("FaunaVariant")
                ? ResourceLocation.tryParse(compound.getString("FaunaVariant"))
                : null;
        if (this.variantId != null) {
            this.entityData.set(DATA_VARIANT_ID, this.variantId.toString());
            var variant = net.lannefen.liberanimalium.variant.CreatureVariants.get(this.variantId);
            if (variant != null) {
                this.entityData.set(DATA_VARIANT_SKIN, variant.skin());
                // The mind is created here, ahead of loadMind, so the saved mind data has a mind
                // to load into.
                if (variant.profile() != null) this.faunaMind = new FaunaMind(this);
            }
        }

        this.loadMind(compound);
        this.loadOldBond(compound);

        // Component Domain Loads
        this.componentRegistry.loadAll(compound);

        // Check format upgrades, falling back to the legacy key
        int dataVersion = compound.getInt(net.lannefen.liberanimalium.util.SaveKeys.of(compound, "FaunaDataVersion", "DragonDataVersion"));

        if (dataVersion < 1) {
            this.migrateLegacyData();
        } else {
            // ===== ART VERSION MIGRATION =====
            // Check if existing entity needs genetics regeneration from version bump
            int savedArtVersion = compound.getInt("EntityArtVersion");

            // Update the entity data with saved art version
            this.entityData.set(DATA_ART_VERSION, savedArtVersion);

            // Check if this entity needs migration
            this.checkAndMigrateArtVersion();
        }

        // migrateLegacyData has already set a transport mode. A saved value, when present,
        // overrides it here.
        if (compound.contains("TransportMode")) {
            this.entityData.set(DATA_TRANSPORT_MODE, compound.getInt("TransportMode"));
        }

        // Load Physical Medium States
        if (this.supportsThreeDMedium()) {
            this.setBraking(compound.getBoolean("IsGoingDown"));
            this.setThrottleLevel(compound.getFloat("ThrottleLevel"));

            var roll = this.componentRegistry.get(RollComponent.class);
            if (roll != null) {
                roll.load(compound);
            }
        }

        // The bounding box is resized to match the state just loaded.
        this.refreshDimensions();

        this.staminaSystem.load(compound);
    }

    /**
     * Migrates legacy save data: regenerates wild genetics and resets transport mode and command.
     */
    private void migrateLegacyData() {
        // Genetics are regenerated on the server only.
        if (this.level().isClientSide()) return;

        String bodyType = speciesId();

        try {
            SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
            GeneticsSpawner spawner = new GeneticsSpawner(this.random);
            var result = spawner.generateWildGenotype(config, bodyType);

            this.setGenotypeAndDraws(result.genotype, result.paletteDraws);
            LOGGER.debug("[MIGRATION] Successfully updated older body genetics for {}", bodyType);

        } catch (Exception e) {
            LOGGER.error("[MIGRATION ERROR] Failed to regenerate legacy genetics for {}: {}", bodyType, e.getMessage());
        }

        // Initialize state
        this.entityData.set(DATA_TRANSPORT_MODE, this.restingMode().toTransportMode().ordinal());
        this.componentRegistry.get(CommandComponent.class).setCommandForced(Stance.FREE, Modifier.GROUND);
    }

    /**
     * Checks if this entity's art version is outdated, or it carries art no loaded pack has, and
     * regenerates its genetics if so. Only runs on server side for entities with genetics.
     */
    private void checkAndMigrateArtVersion() {
        // Only check for entities with genetics
        if (!this.hasGenotype() || this.level().isClientSide()) {
            return;
        }

        String bodyType = speciesId();

        // Get current config version
        SpeciesGeneticsConfig config = SpeciesGeneticsConfigRegistry.getConfig(bodyType);
        int currentConfigVersion = config.getArtVersion();
        int savedArtVersion = this.entityData.get(DATA_ART_VERSION);

        // A colour or marking the body carries may no longer be in any loaded pack.
        boolean lostArt = this.carriesLostArt(bodyType, config);

        // Only regenerate if art version is outdated or art was lost.
        if (savedArtVersion < currentConfigVersion || lostArt) {
            try {
                // Generate new genetics
                GeneticsSpawner spawner = new GeneticsSpawner(this.random);
                var result = spawner.generateWildGenotype(config, bodyType);

                // Update both genotype and palette draws, then the stats derived from them.
                this.setGenotypeAndDraws(result.genotype, result.paletteDraws);
                this.recalculateStats();

                if (lostArt) {
                    LOGGER.debug("[GENETICS] Regenerated genetics for {}: a colour or marking it carried is in no loaded pack", bodyType);
                } else {
                    LOGGER.debug("[ART MIGRATION] Regenerated genetics for {} from v{} to v{}",
                            bodyType, savedArtVersion, currentConfigVersion);
                }

            } catch (Exception e) {
                LOGGER.warn("[ART MIGRATION] Failed to regenerate genetics for {}: {}",
                        bodyType, e.getMessage());
            }
        }
    }

    /**
     * Is any colour this body carries no longer expressible by the packs that are actually loaded.
     *
     * <p>Compared after {@link PaletteDraws#retainExpressed}. A species with no genetics config or
     * no palette pools is never reported.</p>
     */
    private boolean carriesLostArt(String bodyType, SpeciesGeneticsConfig config) {
        PaletteDraws palettes = this.getPaletteDraws();
        if (palettes == null || !SpeciesGeneticsConfigRegistry.has(bodyType)) return false;
        if (!PalettePoolRegistry.hasPools(bodyType)) return false;
        palettes.retainExpressed(config);
        return palettes.hasLostArt();
    }

}

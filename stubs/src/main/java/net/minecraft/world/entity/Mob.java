// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what this project calls.
package net.minecraft.world.entity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;

public abstract class Mob extends LivingEntity {
    public int ambientSoundTime;
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    @Nullable private LivingEntity target;
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armorItems = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private ItemStack bodyArmorItem = ItemStack.EMPTY;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean leftHanded;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    @Nullable private Entity leashHolder;
    @Nullable private UUID delayedLeashHolder;
    private BlockPos restrictCenter = BlockPos.ZERO;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = createBodyControl();
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        BlockPos below = pos.below();
        // Any block below with a collision shape counts here, while Minecraft asks that block's
        // isValidSpawn, which can refuse some solid blocks.
        return spawnType == MobSpawnType.SPAWNER || !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    protected BodyRotationControl createBodyControl() {
        return new BodyRotationControl(this);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public float getPathfindingMalus(PathType type) {
        Float malus = pathfindingMalus.get(type);
        return malus != null ? malus : type.getMalus();
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    // ---- target ----

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    public boolean isAggressive() {
        return aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean doHurtTarget(Entity target) {
        // Only the attack-damage attribute is used here, while Minecraft also adds enchantment
        // damage, knockback and fire to the hit.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(damageSources().mobAttack(this), damage);
        if (hit) setLastHurtMob(target);
        return hit;
    }

    // ---- AI ----

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    @Override
    protected boolean isImmobile() {
        return super.isImmobile() || isNoAi();
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    /** Server AI: target and goal selectors, navigation, custom step, then move/look/jump controls. */
    @Override
    protected final void serverAiStep() {
        noActionTime++;
        // Both selectors tick fully on every call here, while Minecraft does so only every other
        // tick, updates just the running goals in between, and also ticks sensing.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    public void aiStep() {
        super.aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (leashHolder != null && (!leashHolder.isAlive() || leashHolder.isRemoved())) dropLeash(true, true);
    }

    @Override
    protected float tickHeadTurn(float bodyTarget, float amount) {
        bodyRotationControl.clientTick();
        return amount;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getMaxHeadYRot() {
        return 75;
    }

    public int getHeadRotSpeed() {
        return 10;
    }

    // ---- sounds ----

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    // ---- spawning / despawning ----

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        // Only handedness is rolled here, while Minecraft also adds a random follow-range bonus.
        setLeftHanded(random.nextFloat() < 0.05F);
        return data;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public void checkDespawn() {
        Level level = level();
        if (level == null) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL && shouldDespawnInPeaceful()) {
            discard();
            return;
        }
        if (isPersistenceRequired() || requiresCustomPersistence()) {
            noActionTime = 0;
            return;
        }
        Player nearest = null;
        double best = Double.MAX_VALUE;
        // Every player is scanned here, spectators included, while Minecraft's nearest-player
        // lookup for despawning skips spectators.
        for (Player p : level.players()) {
            double d = p.distanceToSqr(this);
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null) {
            int far = getType().getCategory().getDespawnDistance();
            if (best > (double) far * far && removeWhenFarAway(best)) discard();
            int near = getType().getCategory().getNoDespawnDistance();
            if (noActionTime > 600 && random.nextInt(800) == 0 && best > (double) near * near && removeWhenFarAway(best)) {
                discard();
            } else if (best < (double) near * near) {
                noActionTime = 0;
            }
        }
    }

    // ---- restriction ----

    public boolean isWithinRestriction() {
        return isWithinRestriction(blockPosition());
    }

    public boolean isWithinRestriction(BlockPos pos) {
        return restrictRadius == -1.0F || restrictCenter.distSqr(pos) < (double) (restrictRadius * restrictRadius);
    }

    public void restrictTo(BlockPos center, int radius) {
        restrictCenter = center;
        restrictRadius = radius;
    }

    public BlockPos getRestrictCenter() {
        return restrictCenter;
    }

    public float getRestrictRadius() {
        return restrictRadius;
    }

    public void clearRestriction() {
        restrictRadius = -1.0F;
    }

    public boolean hasRestriction() {
        return restrictRadius != -1.0F;
    }

    // ---- leash ----

    @Nullable
    public Entity getLeashHolder() {
        return leashHolder;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // Only the holder is stored here and the broadcast flag is ignored, while Minecraft also
        // sends a leash packet when broadcasting.
        leashHolder = holder;
    }

    public void dropLeash(boolean broadcast, boolean dropItem) {
        if (leashHolder != null) {
            leashHolder = null;
            if (dropItem && level() != null && !level().isClientSide()) {
                spawnAtLocation(new ItemStack(net.minecraft.world.item.Items.LEAD));
            }
        }
    }

    // ---- interaction ----

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // Control goes straight to mobInteract here, while Minecraft first handles leads and name
        // tags.
        InteractionResult result = mobInteract(player, hand);
        return result;
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- equipment ----

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return Arrays.asList(armorItems);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()];
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()];
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems[slot.getIndex()] = stack;
            case HUMANOID_ARMOR -> armorItems[slot.getIndex()] = stack;
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    public float getEquipmentDropChance(EquipmentSlot slot) {
        return dropChances.getOrDefault(slot, 0.085F);
    }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            // A stack drops only when its chance is above 1 and never by a random roll, unlike
            // Minecraft.
            if (!stack.isEmpty() && getEquipmentDropChance(slot) > 1.0F) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public boolean isLeftHanded() {
        return leftHanded;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    // ---- riding ----

    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        return !isNoAi() && getFirstPassenger() instanceof Mob mob ? mob : null;
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Equipment, drop chances and other mob fields are not saved here, unlike Minecraft.
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
        if (leashHolder != null) tag.putUUID("LeashUUID", leashHolder.getUUID());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        leftHanded = tag.getBoolean("LeftHanded");
        noAi = tag.getBoolean("NoAI");
        // The UUID is kept in delayedLeashHolder but never reattached in this stub, while
        // Minecraft restores the leash once its holder loads.
        if (tag.hasUUID("LeashUUID")) delayedLeashHolder = tag.getUUID("LeashUUID");
    }
}

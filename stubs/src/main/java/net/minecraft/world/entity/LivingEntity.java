// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    public static final byte EVENT_HURT = 2;
    public static final byte EVENT_DEATH = 3;
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> IS_EXPLOSION = damageTag("is_explosion");
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_ARMOR = damageTag("bypasses_armor");
    private static final net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_RESISTANCE = damageTag("bypasses_resistance");

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    protected Brain<?> brain;
    private float health;
    @Nullable private DamageContainer damageContainer;

    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public int hurtTime, hurtDuration;
    public int deathTime;
    public int swingTime;
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim, oAttackAnim;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float xxa, yya, zza;
    protected boolean jumping;
    private int noJumpDelay;
    protected int noActionTime;
    private float speed;
    protected boolean dead;
    protected int lastHurtByPlayerTime;
    protected float lastHurt;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private boolean fallFlying;
    private boolean autoSpinAttack;
    @Nullable private BlockPos sleepingPos;

    protected int lerpSteps;
    protected double lerpX, lerpY, lerpZ;
    protected double lerpYRot, lerpXRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // When the type has no registered supplier, this stub falls back to a broad mob attribute
        // set, unlike Minecraft, which builds the map from the registered supplier alone.
        AttributeSupplier supplier = type != null && DefaultAttributes.hasSupplier(type)
                ? DefaultAttributes.getSupplier(type) : fallbackAttributes();
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
        this.brain = makeBrain();
        this.yRotO = getYRot();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    private static net.minecraft.tags.TagKey<net.minecraft.world.damagesource.DamageType> damageTag(String path) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace(path));
    }

    private static AttributeSupplier fallbackAttributes() {
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.ATTACK_KNOCKBACK)
                .add(Attributes.FLYING_SPEED).add(Attributes.ARMOR_TOUGHNESS).build();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    /**
     * Defines no synched data, unlike Minecraft, which syncs health, living flags and effect data;
     * here health is a plain field.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- brain ----

    protected Brain.Provider<?> brainProvider() {
        return Brain.provider(List.of(), List.of());
    }

    protected Brain<?> makeBrain() {
        return brainProvider().makeBrain();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    // ---- attributes ----

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.getBaseValue(attribute);
    }

    /**
     * Gives the fallback for an attribute the entity lacks, where Minecraft's lookup throws, so
     * armor, scale, step height, gravity and the like never fail here.
     */
    private double attributeOr(Holder<Attribute> attribute, double fallback) {
        return attributes.hasAttribute(attribute) ? attributes.getValue(attribute) : fallback;
    }

    public int getArmorValue() {
        return Mth.floor(attributeOr(Attributes.ARMOR, 0.0));
    }

    public float getScale() {
        return (float) attributeOr(Attributes.SCALE, 1.0);
    }

    @Override
    public float maxUpStep() {
        // Unlike Minecraft, the step height is not raised to at least one block while a player
        // controls the entity.
        return (float) attributeOr(Attributes.STEP_HEIGHT, 0.6);
    }

    @Override
    protected double getDefaultGravity() {
        return attributeOr(Attributes.GRAVITY, 0.08);
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public final float getMaxHealth() {
        return (float) attributeOr(Attributes.MAX_HEALTH, 20.0);
    }

    /**
     * Unlike NeoForge, no heal event is posted, so listeners cannot change or cancel the amount.
     */
    public void heal(float amount) {
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    /**
     * Always false here, unlike Minecraft, which checks whether the block at the entity's feet is
     * climbable.
     */
    public boolean onClimbable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    public boolean canAttack(LivingEntity target) {
        // Refuses invulnerable players, where Minecraft instead refuses players on peaceful
        // difficulty and leaves invulnerability to the player's canBeSeenAsEnemy.
        return !(target instanceof Player p && p.getAbilities().invulnerable) && target.canBeSeenAsEnemy();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        Level level = level();
        if (level != null && level.isClientSide()) return false;
        if (isDeadOrDying()) return false;
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        this.damageContainer = container;
        noActionTime = 0;
        boolean fullHit = true;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof LivingEntity living) {
            setLastHurtByMob(living);
            if (attacker instanceof Player) lastHurtByPlayerTime = 100;
        }
        if (fullHit) {
            markHurt();
            if (level != null) level.broadcastEntityEvent(this, EVENT_HURT);
            Entity direct = source.getDirectEntity();
            if (direct != null && !source.is(IS_EXPLOSION)) {
                double dx = direct.getX() - getX();
                double dz = direct.getZ() - getZ();
                knockback(0.4, dx, dz);
            }
        }
        this.damageContainer = null;
        if (isDeadOrDying()) {
            SoundEvent death = getDeathSound();
            if (fullHit && death != null) playSound(death, getSoundVolume(), getVoicePitch());
            die(source);
        } else if (fullHit) {
            playHurtSound(source);
        }
        return true;
    }

    /**
     * Unlike Minecraft, no absorption is spent, armor takes no wear, and NeoForge's
     * LivingDamageEvent is not posted before health drops.
     */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = damageContainer != null ? damageContainer : new DamageContainer(source, amount);
        container.setNewDamage(amount);
        float afterArmor = getDamageAfterArmorAbsorb(source, container.getNewDamage());
        container.modifyReduction(DamageContainer.Reduction.ARMOR, container.getNewDamage() - afterArmor);
        float afterEffects = getDamageAfterMagicAbsorb(source, container.getNewDamage());
        container.modifyReduction(DamageContainer.Reduction.MOB_EFFECTS, container.getNewDamage() - afterEffects);
        amount = container.getNewDamage();
        if (amount != 0.0F) setHealth(getHealth() - amount);
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(BYPASSES_ARMOR)) return amount;
        float armor = getArmorValue();
        float toughness = (float) attributeOr(Attributes.ARMOR_TOUGHNESS, 0.0);
        float f = 2.0F + toughness / 4.0F;
        float g = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
        return amount * (1.0F - g / 25.0F);
    }

    /**
     * Only resistance is applied; Minecraft then also reduces the damage by enchantment protection
     * unless the source bypasses enchantments.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(BYPASSES_RESISTANCE)) {
            int level = (resistance.getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        Level level = level();
        if (level != null && !level.isClientSide()) {
            dropAllDeathLoot(source);
            level.broadcastEntityEvent(this, EVENT_DEATH);
        }
        setPose(Pose.DYING);
    }

    /**
     * Only drops equipment, where Minecraft also rolls the loot table and drops experience, and
     * NeoForge gathers the drops into a LivingDropsEvent.
     */
    protected void dropAllDeathLoot(DamageSource source) {
        dropEquipment();
    }

    protected void dropEquipment() {
    }

    protected void tickDeath() {
        deathTime++;
        // Unlike Minecraft, no entity event for the death particles is broadcast before removal.
        if (deathTime >= 20 && !isRemoved()) {
            Level level = level();
            if (level == null || !level.isClientSide()) remove(RemovalReason.KILLED);
        }
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - attributeOr(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        if (strength <= 0.0) return;
        hasImpulse = true;
        Vec3 v = getDeltaMovement();
        // Draws the direction from Math.random, not the entity's own random as in Minecraft, so
        // seeding the entity does not fix the result.
        while (x * x + z * z < 1.0E-5) {
            x = (Math.random() - Math.random()) * 0.01;
            z = (Math.random() - Math.random()) * 0.01;
        }
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(v.x / 2.0 - push.x, onGround() ? Math.min(0.4, v.y / 2.0 + strength) : v.y, v.z / 2.0 - push.z);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // No NeoForge fall event, fall sounds or check for fall-damage-immune entity types, all of
        // which Minecraft applies.
        int damage = calculateFallDamage(distance, multiplier);
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    protected int calculateFallDamage(float distance, float multiplier) {
        double safe = attributeOr(Attributes.SAFE_FALL_DISTANCE, 3.0);
        double scale = attributeOr(Attributes.FALL_DAMAGE_MULTIPLIER, 1.0);
        return Mth.ceil((distance - safe) * multiplier * scale);
    }

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        lastHurtByMob = mob;
        lastHurtByMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) lastHurtMob = living;
        lastHurtMobTimestamp = tickCount;
    }

    @Override
    public void handleEntityEvent(byte event) {
        switch (event) {
            case EVENT_HURT -> {
                hurtDuration = 10;
                hurtTime = hurtDuration;
            }
            case EVENT_DEATH -> {
                setHealth(0.0F);
                dead = true;
            }
            default -> super.handleEntityEvent(event);
        }
    }

    // ---- sounds ----

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.GENERIC_HURT;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_DEATH;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        // Ignores isBaby, unlike Minecraft, which adds 0.5 to the pitch for babies.
        return (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---- effects ----

    public Collection<MobEffectInstance> getActiveEffects() {
        // Both this and getActiveEffectsMap return copies, unlike Minecraft, whose effect
        // collection and map are live, so changes to the result do not reach the entity.
        return Collections.unmodifiableCollection(new ArrayList<>(activeEffects.values()));
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> map = new LinkedHashMap<>();
        for (MobEffectInstance e : activeEffects.values()) map.put(e.getEffect(), e);
        return map;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effect != null && activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effect == null ? null : activeEffects.get(effect.value());
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Accepts every effect, where Minecraft refuses some by entity type, such as poison and
        // regeneration on undead mobs.
        return true;
    }

    public final boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectEvent.Applicable check = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        if (!check.getApplicationResult(canBeAffected(effect))) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect().value());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old == null ? null : new MobEffectInstance(old), effect, source));
        if (old == null) {
            activeEffects.put(effect.getEffect().value(), effect);
            onEffectAdded(effect, source);
            return true;
        }
        if (old.update(effect)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect().value(), effect);
        if (old == null) onEffectAdded(effect, source);
        else onEffectUpdated(effect, true, source);
    }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance present = getEffect(effect);
        if (present != null && NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, present)).isCanceled()) return false;
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectRemoved(removed);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (activeEffects.isEmpty()) return false;
        for (MobEffectInstance e : new ArrayList<>(activeEffects.values())) {
            activeEffects.remove(e.getEffect().value());
            onEffectRemoved(e);
        }
        return true;
    }

    protected void onEffectAdded(MobEffectInstance effect, @Nullable Entity source) {
        Level level = level();
        if (level != null && !level.isClientSide()) {
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.onEffectStarted(this);
        }
        updateEffectFlags();
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean reapply, @Nullable Entity source) {
        Level level = level();
        if (reapply && level != null && !level.isClientSide()) {
            MobEffect e = effect.getEffect().value();
            e.removeAttributeModifiers(attributes);
            e.addAttributeModifiers(attributes, effect.getAmplifier());
        }
        updateEffectFlags();
    }

    protected void onEffectRemoved(MobEffectInstance effect) {
        Level level = level();
        if (level != null && !level.isClientSide()) effect.getEffect().value().removeAttributeModifiers(attributes);
        updateEffectFlags();
    }

    private void updateEffectFlags() {
        setInvisible(hasEffect(MobEffects.INVISIBILITY));
        setGlowingTag(hasEffect(MobEffects.GLOWING));
    }

    protected void tickEffects() {
        Iterator<MobEffect> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            MobEffect key = it.next();
            MobEffectInstance effect = activeEffects.get(key);
            if (effect == null) continue;
            if (!effect.tick(this, () -> onEffectUpdated(effect, true, null))) {
                if (activeEffects.get(key) == effect) {
                    NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, effect));
                    activeEffects.remove(key);
                    onEffectRemoved(effect);
                }
            }
        }
    }

    // ---- equipment ----

    public abstract Iterable<ItemStack> getArmorSlots();

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    @Override
    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // The updateSelf flag is ignored and no swing animation is sent to clients, unlike
        // Minecraft.
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected int getCurrentSwingDuration() {
        // Fixed at six ticks, where Minecraft shortens it with haste and lengthens it with mining
        // fatigue.
        return 6;
    }

    protected void updateSwingTime() {
        int duration = getCurrentSwingDuration();
        if (swinging) {
            swingTime++;
            if (swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / (float) duration;
    }

    public float getAttackAnim(float partialTick) {
        float diff = attackAnim - oAttackAnim;
        if (diff < 0.0F) diff++;
        return oAttackAnim + diff * partialTick;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        // Unlike NeoForge, no use-start event is posted, so the duration cannot be changed or the
        // use cancelled.
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty() && useItemRemaining > 0;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        // Unlike Minecraft, the item's per-tick use callback is not called and the held stack is
        // not rechecked against useItem each tick.
        if (--useItemRemaining == 0) {
            ItemStack result = useItem.finishUsingItem(level(), this);
            InteractionHand hand = getItemInHand(InteractionHand.MAIN_HAND) == useItem ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (result != useItem) setItemInHand(hand, result);
            stopUsingItem();
        }
    }

    // ---- state flags ----

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void setFallFlying(boolean fallFlying) {
        this.fallFlying = fallFlying;
    }

    public boolean isAutoSpinAttack() {
        return autoSpinAttack;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public java.util.Optional<BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    public void startSleeping(BlockPos pos) {
        // Only records the position and pose, unlike Minecraft, which also moves the entity onto
        // the bed and marks the bed occupied.
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }

    @Nullable
    public Direction getBedOrientation() {
        // Always null, unlike Minecraft, which reads the direction from the bed block at the
        // sleeping position.
        return null;
    }

    public boolean isBaby() {
        return false;
    }

    public boolean isSensitiveToWater() {
        return false;
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        yBodyRot = rot;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void setXxa(float v) {
        xxa = v;
    }

    public void setYya(float v) {
        yya = v;
    }

    public void setZza(float v) {
        zza = v;
    }

    protected float getJumpPower() {
        // Reads only the attribute; Minecraft also scales it by the block's jump factor and adds
        // jump boost.
        return (float) attributeOr(Attributes.JUMP_STRENGTH, 0.42);
    }

    public void jumpFromGround() {
        float power = getJumpPower();
        if (power <= 1.0E-5F) return;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, power, v.z);
        if (isSprinting()) {
            float yaw = getYRot() * ((float) Math.PI / 180F);
            addDeltaMovement(new Vec3(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
        hasImpulse = true;
    }

    protected float getFlyingSpeed() {
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.1F : 0.02F;
    }

    // ---- ticking ----

    @Override
    public void baseTick() {
        oAttackAnim = attackAnim;
        super.baseTick();
        // Unlike Minecraft, this tick handles no air supply, drowning or world border damage.
        if (isAlive() && isInWall()) hurt(damageSources().inWall(), 1.0F);
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0 && !(this instanceof Player && ((Player) this).isCreative())) invulnerableTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        tickEffects();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        yRotO = getYRot();
        xRotO = getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        updateSwingTime();
        aiStep();
        double dx = getX() - xo;
        double dz = getZ() - zo;
        float moved = (float) (dx * dx + dz * dz);
        float body = yBodyRot;
        if (moved > 0.0025F) body = (float) Mth.atan2(dz, dx) * (180F / (float) Math.PI) - 90.0F;
        if (attackAnim > 0.0F) body = getYRot();
        tickHeadTurn(body, 0.0F);
        while (getYRot() - yRotO < -180.0F) yRotO -= 360.0F;
        while (getYRot() - yRotO >= 180.0F) yRotO += 360.0F;
        while (yBodyRot - yBodyRotO < -180.0F) yBodyRotO -= 360.0F;
        while (yBodyRot - yBodyRotO >= 180.0F) yBodyRotO += 360.0F;
        while (yHeadRot - yHeadRotO < -180.0F) yHeadRotO -= 360.0F;
        while (yHeadRot - yHeadRotO >= 180.0F) yHeadRotO += 360.0F;
    }

    protected float tickHeadTurn(float bodyTarget, float amount) {
        float diff = Mth.wrapDegrees(bodyTarget - yBodyRot);
        yBodyRot += diff * 0.3F;
        float toHead = Mth.wrapDegrees(getYRot() - yBodyRot);
        float limit = 50.0F;
        if (Math.abs(toHead) > limit) yBodyRot += toHead - Mth.sign(toHead) * limit;
        return amount;
    }

    /** Movement step: AI (server side), jumping, then travel with the current inputs. */
    public void aiStep() {
        if (noJumpDelay > 0) noJumpDelay--;
        if (lerpSteps > 0) {
            double f = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            setYRot(getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
            setXRot(getXRot() + (float) (lerpXRot - getXRot()) * (float) f);
            lerpSteps--;
        }
        Vec3 v = getDeltaMovement();
        double vx = Math.abs(v.x) < 0.003 ? 0.0 : v.x;
        double vy = Math.abs(v.y) < 0.003 ? 0.0 : v.y;
        double vz = Math.abs(v.z) < 0.003 ? 0.0 : v.z;
        setDeltaMovement(vx, vy, vz);
        if (isImmobile()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        if (jumping && isAffectedByFluids() && (isInWater() || isInLava())) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.04, 0.0));
        } else if (jumping && onGround() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        } else if (!jumping) {
            noJumpDelay = 0;
        }
        xxa *= 0.98F;
        zza *= 0.98F;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (getControllingPassenger() instanceof Player player && isAlive()) {
            travelRidden(player, input);
        } else {
            travel(input);
        }
        if (!isEffectiveAi() || level() == null) return;
        pushEntities();
    }

    protected void serverAiStep() {
    }

    public boolean isAffectedByFluids() {
        return true;
    }

    private void travelRidden(Player player, Vec3 input) {
        Vec3 ridden = getRiddenInput(player, input);
        tickRidden(player, ridden);
        if (isControlledByLocalInstance()) {
            setSpeed(getRiddenSpeed(player));
            travel(ridden);
        } else {
            calculateEntityAnimation(false);
            setDeltaMovement(Vec3.ZERO);
        }
    }

    protected void tickRidden(Player player, Vec3 input) {
    }

    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        return input;
    }

    protected float getRiddenSpeed(Player player) {
        return getSpeed();
    }

    /** Moves with the given input (strafe, up, forward) in the facing direction, with gravity and drag. */
    public void travel(Vec3 input) {
        if (isControlledByLocalInstance()) {
            double gravity = getGravity();
            boolean falling = getDeltaMovement().y <= 0.0;
            if (falling && hasEffect(MobEffects.SLOW_FALLING)) gravity = Math.min(gravity, 0.01);
            if (isInWater() && isAffectedByFluids()) {
                double startY = getY();
                moveRelative(0.02F, input);
                move(MoverType.SELF, getDeltaMovement());
                // Water drag is fixed at 0.8, unlike Minecraft, which eases it when sprinting and
                // by water movement efficiency.
                Vec3 v = getDeltaMovement().multiply(0.8, 0.8, 0.8);
                setDeltaMovement(v.x, v.y - gravity / 16.0, v.z);
                if (horizontalCollision && isFree(v.x, v.y + 0.6 - getY() + startY, v.z)) {
                    setDeltaMovement(v.x, 0.3, v.z);
                }
            } else if (isInLava() && isAffectedByFluids()) {
                moveRelative(0.02F, input);
                move(MoverType.SELF, getDeltaMovement());
                Vec3 v = getDeltaMovement().scale(0.5);
                setDeltaMovement(v.x, v.y - gravity / 4.0, v.z);
            } else {
                // Ground friction is fixed at 0.6 here, where Minecraft uses the friction of the
                // block under the entity.
                float blockFriction = onGround() ? 0.6F : 1.0F;
                float friction = blockFriction * 0.91F;
                moveRelative(getFrictionInfluencedSpeed(blockFriction), input);
                move(MoverType.SELF, getDeltaMovement());
                Vec3 v = getDeltaMovement();
                double vy = v.y;
                MobEffectInstance levitation = getEffect(MobEffects.LEVITATION);
                if (levitation != null) {
                    vy += (0.05 * (levitation.getAmplifier() + 1) - vy) * 0.2;
                } else {
                    vy -= gravity;
                }
                setDeltaMovement(v.x * friction, vy * 0.98, v.z * friction);
            }
        }
        calculateEntityAnimation(false);
    }

    private float getFrictionInfluencedSpeed(float friction) {
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : getFlyingSpeed();
    }

    public void calculateEntityAnimation(boolean includeHeight) {
        float dy = includeHeight ? (float) (getY() - yo) : 0.0F;
        float dx = (float) (getX() - xo);
        float dz = (float) (getZ() - zo);
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F;
        walkAnimation.update(Math.min(dist, 1.0F), 0.4F);
    }

    protected void pushEntities() {
        Level level = level();
        if (level == null) return;
        // No cramming damage is applied here, unlike Minecraft, which hurts an entity crowded past
        // the game rule's limit.
        List<Entity> others = level.getEntities(this, getBoundingBox(), EntitySelector.pushableBy(this));
        for (Entity other : others) doPush(other);
    }

    protected void doPush(Entity other) {
        other.push(this);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = steps;
    }

    @Override
    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : getX();
    }

    @Override
    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    @Override
    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    @Override
    public float lerpTargetXRot() {
        return lerpSteps > 0 ? (float) lerpXRot : getXRot();
    }

    @Override
    public float lerpTargetYRot() {
        return lerpSteps > 0 ? (float) lerpYRot : getYRot();
    }

    @Override
    public void rideTick() {
        super.rideTick();
        fallDistance = 0.0F;
    }

    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null && vehicle != getVehicle() && !level().isClientSide()) {
            Vec3 at = vehicle.getDismountLocationForPassenger(this);
            teleportTo(at.x, at.y, at.z);
        }
    }

    @Override
    protected AABB makeBoundingBox() {
        return super.makeBoundingBox();
    }

    // ---- saving ----

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Absorption and brain memories are not saved, unlike Minecraft.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putBoolean("FallFlying", isFallFlying());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance e : activeEffects.values()) list.add(e.save());
            tag.put("active_effects", list);
        }
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("attributes")) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance e = MobEffectInstance.load(list.getCompound(i));
                if (e != null) activeEffects.put(e.getEffect().value(), e);
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
        lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
        setFallFlying(tag.getBoolean("FallFlying"));
        if (tag.contains("SleepingX")) {
            sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
            setPose(Pose.SLEEPING);
        }
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped item stack lying or falling in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int health = 5;
    @Nullable private UUID thrower;
    @Nullable private Entity cachedThrower;
    @Nullable private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
        setYRot(random.nextFloat() * 360.0F);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    /**
     * The stack is a plain field here, where the game keeps it in synched entity data so clients
     * see setItem changes.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        item = stack;
    }

    public void setThrower(Entity entity) {
        thrower = entity.getUUID();
        cachedThrower = entity;
    }

    @Nullable
    public Entity getOwner() {
        if (cachedThrower != null && !cachedThrower.isRemoved()) return cachedThrower;
        if (thrower != null && level() instanceof ServerLevel server) {
            cachedThrower = server.getEntity(thrower);
            return cachedThrower;
        }
        return null;
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Nullable
    public UUID getTarget() {
        return target;
    }

    public int getAge() {
        return age;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public void setNeverPickUp() {
        pickupDelay = 32767;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        age = -32768;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /**
     * Unlike the game, this tick never merges with nearby item stacks and has no lava or
     * fluid-height floating, only water drift and gravity.
     */
    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (isInWater()) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x * 0.99, v.y + (v.y < 0.06 ? 5.0E-4 : 0.0), v.z * 0.99);
        } else {
            applyGravity();
        }
        if (!onGround() || getDeltaMovement().horizontalDistanceSqr() > 1.0E-5 || (tickCount + getId()) % 4 == 0) {
            move(MoverType.SELF, getDeltaMovement());
            float friction = onGround() ? 0.6F * 0.98F : 0.98F;
            setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
            if (onGround()) {
                Vec3 v = getDeltaMovement();
                if (v.y < 0.0) setDeltaMovement(v.multiply(1.0, -0.5, 1.0));
            }
        }
        if (age != -32768) age++;
        if (level() != null && !level().isClientSide() && age >= LIFETIME) discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        health = (int) (health - amount);
        if (health <= 0) discard();
        return true;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Health", (short) health);
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(new CompoundTag()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getShort("Health");
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.hasUUID("Thrower")) thrower = tag.getUUID("Thrower");
        if (tag.hasUUID("Owner")) target = tag.getUUID("Owner");
        item = tag.contains("Item") ? ItemStack.parseOptional(null, tag.getCompound("Item")) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}

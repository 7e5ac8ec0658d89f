// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what this project calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public boolean inGround;
    protected int inGroundTime;
    public Pickup pickup = Pickup.DISALLOWED;
    public int shakeTime;
    private double baseDamage = 2.0;
    private byte pierceLevel;
    private boolean critArrow;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level) {
        this(type, owner.getX(), owner.getEyeY() - 0.1F, owner.getZ(), level);
        setOwner(owner);
    }

    /**
     * Empty in this stub, so crit and pierce level are plain fields; Minecraft's arrow syncs both
     * to clients through entity data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected abstract ItemStack getDefaultPickupItem();

    protected ItemStack getPickupItem() {
        return getDefaultPickupItem().copy();
    }

    public void setBaseDamage(double damage) {
        baseDamage = damage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public byte getPierceLevel() {
        return pierceLevel;
    }

    public void setPierceLevel(byte level) {
        pierceLevel = level;
    }

    public boolean isCritArrow() {
        return critArrow;
    }

    public void setCritArrow(boolean crit) {
        critArrow = crit;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        super.tick();
        if (level() == null) return;
        if (shakeTime > 0) shakeTime--;
        // Here an arrow never leaves the ground, unlike Minecraft, where it falls again once its
        // block is gone.
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide() && ++life >= 1200) discard();
            return;
        }
        inGroundTime = 0;
        HitResult hit = findHit();
        if (hit.getType() != HitResult.Type.MISS) onHit(hit);
        if (isRemoved() || inGround) return;
        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        updateRotation();
        float drag = isInWater() ? 0.6F : 0.99F;
        setDeltaMovement(v.scale(drag));
        applyGravity();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        if (target.hurt(damageSources().arrow(this, owner != null ? owner : this), damage)) {
            if (owner instanceof LivingEntity living) living.setLastHurtMob(target);
            if (pierceLevel <= 0) discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        Vec3 back = getDeltaMovement().normalize().scale(0.05);
        setPos(at.x - back.x, at.y - back.y, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        shakeTime = 7;
        setCritArrow(false);
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        // No pierce check here, unlike Minecraft, which skips entities the arrow already pierced;
        // with a pierce level above zero, this stub may hit the same entity again later.
        return super.canHitEntity(target);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        tag.putByte("PierceLevel", pierceLevel);
        tag.putBoolean("crit", critArrow);
        tag.putShort("life", (short) life);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.byOrdinal(tag.getByte("pickup"));
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        pierceLevel = tag.getByte("PierceLevel");
        critArrow = tag.getBoolean("crit");
        life = tag.getShort("life");
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY;

        public static Pickup byOrdinal(int ordinal) {
            return ordinal < 0 || ordinal >= values().length ? DISALLOWED : values()[ordinal];
        }
    }
}

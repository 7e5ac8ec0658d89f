// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: only what this project calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    @Nullable private ServerPlayer cause;
    private float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.noCulling = true;
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public boolean isVisualOnly() {
        return visualOnly;
    }

    public void setCause(@Nullable ServerPlayer cause) {
        this.cause = cause;
    }

    @Nullable
    public ServerPlayer getCause() {
        return cause;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    @Override
    public void tick() {
        super.tick();
        // Unlike Minecraft, which strikes through each entity's thunderHit over several flashes
        // and sets fire blocks, this stub ignites and hurts the live entities in range once, on
        // the first tick only.
        if (life == 2 && !visualOnly && level() != null && !level().isClientSide()) {
            AABB area = new AABB(getX() - 3.0, getY() - 3.0, getZ() - 3.0, getX() + 3.0, getY() + 9.0, getZ() + 3.0);
            for (Entity e : level().getEntities(this, area, Entity::isAlive)) {
                e.igniteForSeconds(8.0F);
                e.hurt(damageSources().lightningBolt(), damage);
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}

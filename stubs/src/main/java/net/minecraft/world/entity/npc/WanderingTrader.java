// Stand-in for Minecraft's net.minecraft.world.entity.npc.WanderingTrader: only what this project calls.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AbstractVillager {
    private int despawnDelay;
    @Nullable private BlockPos wanderTarget;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /**
     * Empty in this stub, so the trader gets no offers; Minecraft's fills them from the wandering
     * trader trade listings.
     */
    @Override
    protected void updateTrades() {
    }

    public void setDespawnDelay(int delay) {
        despawnDelay = delay;
    }

    public int getDespawnDelay() {
        return despawnDelay;
    }

    public void setWanderTarget(@Nullable BlockPos target) {
        wanderTarget = target;
    }

    @Nullable
    public BlockPos getWanderTarget() {
        return wanderTarget;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level() != null && !level().isClientSide() && despawnDelay > 0 && !isTrading() && --despawnDelay == 0) {
            discard();
        }
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return isTrading() ? SoundEvents.WANDERING_TRADER_TRADE : SoundEvents.WANDERING_TRADER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WANDERING_TRADER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WANDERING_TRADER_DEATH;
    }

    @Override
    protected SoundEvent getTradeUpdatedSound(boolean accepted) {
        return accepted ? SoundEvents.WANDERING_TRADER_YES : SoundEvents.WANDERING_TRADER_NO;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.WANDERING_TRADER_YES;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DespawnDelay", despawnDelay);
        if (wanderTarget != null) {
            tag.putInt("WanderX", wanderTarget.getX());
            tag.putInt("WanderY", wanderTarget.getY());
            tag.putInt("WanderZ", wanderTarget.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        despawnDelay = tag.getInt("DespawnDelay");
        if (tag.contains("WanderX")) wanderTarget = new BlockPos(tag.getInt("WanderX"), tag.getInt("WanderY"), tag.getInt("WanderZ"));
    }
}

// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Tame and sitting-pose bits and the owner UUID sit in synched data; loading sets tameness from
 * whether an Owner UUID was saved.
 */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    public static final byte EVENT_TAME_SUCCESS = 7;
    public static final byte EVENT_TAME_FAIL = 6;

    // Synched like vanilla, so the client's copy knows: flags 4 = tame, 1 = sitting pose; the owner's UUID.
    protected static final net.minecraft.network.syncher.EntityDataAccessor<Byte> DATA_FLAGS_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(TamableAnimal.class, net.minecraft.network.syncher.EntityDataSerializers.BYTE);
    protected static final net.minecraft.network.syncher.EntityDataAccessor<java.util.Optional<UUID>> DATA_OWNERUUID_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(TamableAnimal.class, net.minecraft.network.syncher.EntityDataSerializers.OPTIONAL_UUID);

    private boolean orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLAGS_ID, (byte) 0);
        builder.define(DATA_OWNERUUID_ID, java.util.Optional.empty());
    }

    private boolean flag(int bit) {
        return (getEntityData().get(DATA_FLAGS_ID) & bit) != 0;
    }

    private void setFlag(int bit, boolean on) {
        byte flags = getEntityData().get(DATA_FLAGS_ID);
        getEntityData().set(DATA_FLAGS_ID, (byte) (on ? flags | bit : flags & ~bit));
    }

    public boolean isTame() {
        return flag(4);
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        setFlag(4, tame);
        if (applyTamingSideEffects) applyTamingSideEffects();
    }

    protected void applyTamingSideEffects() {
    }

    /**
     * Unlike vanilla, no taming advancement trigger fires for a server player.
     */
    public void tame(Player player) {
        setTame(true, true);
        setOwnerUUID(player.getUUID());
    }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        return getEntityData().get(DATA_OWNERUUID_ID).orElse(null);
    }

    public void setOwnerUUID(@Nullable UUID uuid) {
        getEntityData().set(DATA_OWNERUUID_ID, java.util.Optional.ofNullable(uuid));
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        if (id == null || level() == null) return null;
        return level().getPlayerByUUID(id);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && entity.getUUID().equals(getOwnerUUID());
    }

    public boolean isInSittingPose() {
        return flag(1);
    }

    public void setInSittingPose(boolean sitting) {
        setFlag(1, sitting);
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        return true;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        return !isOwnedBy(target) && super.canAttack(target);
    }

    @Override
    @Nullable
    public PlayerTeam getTeam() {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (owner != null) return owner.getTeam();
        }
        return super.getTeam();
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        if (isTame()) {
            LivingEntity owner = getOwner();
            if (other == owner) return true;
            if (owner != null) return owner.isAlliedTo(other);
        }
        return super.isAlliedTo(other);
    }

    /**
     * Only the parent's death runs; vanilla also sends a tame animal's death message to its owner.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
    }

    /**
     * Events 6 and 7 spawn no smoke or heart particles here, unlike vanilla.
     */
    @Override
    public void handleEntityEvent(byte event) {
        super.handleEntityEvent(event);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (getOwnerUUID() != null) tag.putUUID("Owner", getOwnerUUID());
        tag.putBoolean("Sitting", orderedToSit);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("Owner")) {
            setOwnerUUID(tag.getUUID("Owner"));
            setTame(true, false);
        } else {
            // Clears the owner, which vanilla leaves as is when no UUID loads; old string Owner
            // names are not converted.
            setOwnerUUID(null);
            setTame(false, false);
        }
        orderedToSit = tag.getBoolean("Sitting");
        setInSittingPose(orderedToSit);
    }
}

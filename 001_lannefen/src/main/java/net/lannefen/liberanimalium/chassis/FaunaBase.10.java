package net.lannefen.liberanimalium.chassis;

import javax.annotation.Nullable;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.Vec3;

public abstract class FaunaBase extends TamableAnimal
        implements net.minecraft.world.entity.Saddleable, net.minecraft.world.entity.PlayerRideableJumping,
        net.lannefen.liberanimalium.fauna.api.AnimalHandle, net.lannefen.liberanimalium.interop.Decks.Standing,
        net.lannefen.liberanimalium.fauna.api.Gullet,
        net.lannefen.liberanimalium.fauna.api.Wings,
        net.lannefen.liberanimalium.fauna.api.Arms,
        net.lannefen.liberanimalium.fauna.api.Halter,
        net.lannefen.liberanimalium.anim.rig.RiggedBody {

    public final net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry componentRegistry;
    private FaunaMind faunaMind;
    @Nullable private Vec3 ridePlace;

    @Override protected void addPassenger(net.minecraft.world.entity.Entity pPassenger) {
        super.addPassenger(pPassenger);
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            // Stops pathing and pins the move target to the current spot, so AI movement does not
            // fight a mounting player.
            this.getNavigation().stop(); this.getMoveControl().setWantedPosition(this.getX(), this.getY(), this.getZ(), 0.0D);
            this.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
            if (faunaMind != null) faunaMind.route().clear();
            recalculateStats();
            handWalkOver();
        }
        handOverOnSubLevel();
    }
    @Override protected void removePassenger(net.minecraft.world.entity.Entity pPassenger) {
        // Captured before super.removePassenger, because once the rider is gone
        // getControllingPassenger no longer returns them. Only the server does this, and only when
        // ridePlace is null and the owner was steering.
        boolean steered = !this.level().isClientSide() && ridePlace == null && steeredByRider() && pPassenger == getControllingPassenger();
        super.removePassenger(pPassenger);
        if (pPassenger instanceof net.minecraft.world.entity.player.Player) {
            this.setSprinting(false); recalculateStats();
        }
        // A steered dismount hands the smoothed pace to physics, and keepRidePace also hands
        // control back to walking. Any other player dismount only hands walking back.
        if (steered) keepRidePace();
        else if (pPassenger instanceof net.minecraft.world.entity.player.Player) handWalkOver();
        handOverOnSubLevel();
    }
    private void handWalkOver() {
        var walk = componentRegistry.get(net.lannefen.liberanimalium.body.locomotion.WalkEngine.class);
        if (walk != null) walk.takeOver();
    }

    // Smoothed per-tick movement while the rider steers; on dismount it is handed to
    // physics so the animal keeps its pace instead of stopping dead.
    private static final double RIDE_PACE_MOST = 8.0;
    private Vec3 ridePace = Vec3.ZERO;
    private void readRidePace() {
        // The pace is read only on the server, matching the server-only handover in
        // removePassenger.
        if (this.level().isClientSide()) return;
        // Clearing rideAt makes the first reading after steering resumes count as zero movement
        // rather than a jump from an old position.
        if (!steeredByRider()) { rideAt = null; ridePace = Vec3.ZERO; return; }
        Vec3 now = this.position();
        Vec3 moved = rideAt == null ? Vec3.ZERO : now.subtract(rideAt);
        // A jump of more than 8 blocks, compared squared (64), counts as no movement, so one
        // teleport cannot fling the animal on dismount.
        if (moved.lengthSqr() > RIDE_PACE_MOST * RIDE_PACE_MOST) moved = Vec3.ZERO; // too far for one tick of riding, e.g. a teleport
        // Halves the sum of the old pace and this tick's movement. Moving 0.4 per tick from rest
        // gives 0.2, then 0.3, then 0.35, approaching 0.4.
        ridePace = ridePace.add(moved).scale(0.5);
        rideAt = now;
    }
    private void keepRidePace() {
        this.setDeltaMovement(ridePace);
        ridePace = Vec3.ZERO;
        rideAt = null;
        handWalkOver();
    }

    public net.lannefen.liberanimalium.body.state.FaunaStateContext getStateContext() {
        return this.stateContext;
    }

    public float getHorizontalSpeed() {
        return this.entityData.get(DATA_HORIZONTAL_SPEED);
    }

    public void setHorizontalSpeed(float speed) {
        this.entityData.set(DATA_HORIZONTAL_SPEED, speed);
    }
    
    // Dive break flag, synced to clients
    private static final EntityDataAccessor<Boolean> DATA_IS_DIVE_BREAKING = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.BOOLEAN);
    protected final net.lannefen.liberanimalium.body.state.FaunaStateContext stateContext;
    public static final EntityDataAccessor<Float> DATA_HORIZONTAL_SPEED = SynchedEntityData.defineId(FaunaBase.class, EntityDataSerializers.FLOAT);

    public void setIsDiveBreaking(boolean diveBreaking) {
        this.entityData.set(DATA_IS_DIVE_BREAKING, diveBreaking);
    }
    
    public boolean isDiveBreaking() {
        return this.entityData.get(DATA_IS_DIVE_BREAKING);
    }
    
    @Nullable private Vec3 rideAt; // Position at the previous ride pace reading

    @org.jetbrains.annotations.Nullable
    @Override
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        net.minecraft.world.entity.Entity first = this.getFirstPassenger();
        if (first instanceof net.minecraft.world.entity.player.Player player) {
            // Only the owner on a saddled animal steers. Any other first-seat player just rides
            // along.
            return (this.isOwnedBy(player) && isSaddled()) ? player : null;
        }
        return null;
    }

    /** The first passenger if it is a player, whether or not it steers. */
    @org.jetbrains.annotations.Nullable
    public net.minecraft.world.entity.player.Player ridingPlayer() {
        return this.getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p ? p : null;
    }

    public boolean canBeControlledBy() {
        net.minecraft.world.entity.Entity e = this.getControllingPassenger();
        return e instanceof net.minecraft.world.entity.player.Player p && this.isOwnedBy(p);
    }

    public boolean steeredByRider() {
        return this.isVehicle() && this.canBeControlledBy();
    }

    protected boolean canAddPassenger(net.minecraft.world.entity.Entity pPassenger) {
        if (this.getSyncedIsIncapacitated()) return false;
        // At most getMaxPassengerCapacity riders, only players, and none while incapacitated.
        if (this.getPassengers().size() >= this.getMaxPassengerCapacity()) return false;
        return pPassenger instanceof net.minecraft.world.entity.player.Player;
    }

    protected int getMaxPassengerCapacity() { return 2; }


    // Saddleable
    public boolean isSaddleable() { return false; }
    public void equipSaddle(@org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {}

    public void equipSaddle(net.minecraft.world.item.ItemStack stack, @org.jetbrains.annotations.Nullable net.minecraft.sounds.SoundSource pSource) {
        equipSaddle(pSource);
    }

    public void onPlayerJump(int pJumpPower) {
        if (pJumpPower < 0) {
            pJumpPower = 0;
        } else {
            playSound(net.minecraft.sounds.SoundEvents.HORSE_JUMP, 0.4F, 1.0F);
            handleStartJump(pJumpPower);
        }
    }

    public boolean canJump() {
        if (!this.isTame() || !this.isSaddled()) return false;
        if (!(this.getControllingPassenger() instanceof net.minecraft.world.entity.player.Player)) return false;
        if (!this.onGround() && !this.isInWater()) return false;
        if (this.isClimbing()) return false;
        if (this.isUnderWater()) return false;
        // Flyers need canFly to jump. Others depend on supportsJumping.
        return this.supportsFlying() ? this.canFly() : this.supportsJumping();
    }

    public void handleStartJump(int pJumpPower) {
        if (pJumpPower < 0) pJumpPower = 0;
        // Jump power is a percentage, so 90 becomes 0.9. Only flyers act on it, by taking off.
        float power = pJumpPower / 100.0F;
        if (this.supportsFlying()) this.executeTakeoff(power);
    }

    public void handleStopJump() {}
    public int getJumpCooldown() { return 0; }

    @Override public boolean isMultipartEntity() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        return mp != null && mp.getParts().length > 0;
    }

    @Override public PartBody<?>[] getParts() {
        var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
        // Without a multipart component there are no parts, and isMultipartEntity is then false.
        return mp != null ? mp.getParts() : new PartBody<?>[0];
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The final field is still null if this runs before the constructor assigns it.
        if (componentRegistry != null) {
            var mp = componentRegistry.get(net.lannefen.liberanimalium.chassis.component.FaunaMultipartComponent.class);
            if (mp != null) {
                var parts = mp.getParts();
                for(int i=0; i<parts.length; i++) {
                    // Part ids follow the body's id, so id 100 with three parts gives 101, 102 and
                    // 103.
                    parts[i].setId(id + i + 1);
                }
            }
        }
    }


    // ======== AnimalHandle ========
    @Override public long gameTime() { return this.level().getGameTime(); }
    @Override public boolean peacefulWorld() { return this.level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL; }
    public boolean isClientSide() { return this.level().isClientSide(); }
    @org.jetbrains.annotations.Nullable public net.minecraft.world.entity.Entity entityById(java.util.UUID id) {
        // Lookup by UUID works only on a server level. On the client it always yields null.
        return this.level() instanceof net.minecraft.server.level.ServerLevel sl ? sl.getEntity(id) : null;
    }
    /** Identifier of this animal's species. */
    public abstract String speciesId();

    // ======== Composition hooks each species fills in ========
    /** Attaches this species' components to the registry. */
    protected void registerHostComponents(net.lannefen.liberanimalium.chassis.component.FaunaComponentRegistry host) {}

    /** The species' weight/size class. */
    public abstract net.lannefen.liberanimalium.body.data.FaunaWeightClass getWeightClass();

    /** Default craving for a food item; species may override. */
    protected float tierCraving(net.minecraft.world.item.ItemStack stack) { return 0.12F; }


}

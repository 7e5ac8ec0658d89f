// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity extends AttachmentHolder implements SyncedDataHolder {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double COLLISION_EPS = 1.0E-7;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = new BlockPos(0, 0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;

    public boolean noPhysics;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    private boolean onGround;
    public boolean noCulling;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;
    public int tickCount;
    public float fallDistance;
    public int boardingCooldown;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;

    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;

    /**
     * These plain fields hold what the game keeps in synced entity data (shared flag bits, custom
     * name, silent, no-gravity, pose), so changes to them never reach the SynchedEntityData built
     * in the constructor.
     */
    @Nullable private Component customName;
    private boolean customNameVisible;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean invisible;
    private boolean swimming;
    private boolean fallFlyingFlag;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new java.util.HashSet<>();
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.getDimensions() : EntityDimensions.scalable(0.6F, 1.8F);
        this.eyeHeight = this.dimensions.eyeHeight();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.airSupply = this.getMaxAirSupply();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() {
        return stringUUID;
    }

    public String getScoreboardName() {
        return stringUUID;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level != null ? level.damageSources() : DamageSources.FALLBACK;
    }

    public RandomSource getRandom() {
        return random;
    }

    public boolean is(Entity other) {
        return this == other;
    }

    // ---- position and rotation ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public final Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public final int getBlockX() {
        return blockPosition.getX();
    }

    public final int getBlockY() {
        return blockPosition.getY();
    }

    public final int getBlockZ() {
        return blockPosition.getZ();
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition);
    }

    public void updateDynamicGameEventListener(java.util.function.BiConsumer<net.minecraft.world.level.gameevent.DynamicGameEventListener<?>, net.minecraft.server.level.ServerLevel> action) {
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(position.x, bb.minY - 0.5000001, position.z);
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public final Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public final Vec3 getEyePosition(float partialTick) {
        return getPosition(partialTick).add(0.0, eyeHeight, 0.0);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /**
     * The game's setPosRaw also reports each move to the level callback and keeps a cached chunk
     * position; here only position and blockPosition change, so the level is not told of the move.
     */
    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position.x, position.y, position.z);
    }

    public final AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB box) {
        this.bb = box;
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float rot) {
    }

    public void setYBodyRot(float rot) {
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public final Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(yaw);
        float sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch);
        float sp = (float) Math.sin(pitch);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(Mth.clamp(x, -3.0E7, 3.0E7), y, Mth.clamp(z, -3.0E7, 3.0E7));
        xo = getX();
        yo = getY();
        zo = getZ();
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z, getYRot(), getXRot());
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) positionRider(passenger);
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public double lerpTargetX() {
        return getX();
    }

    public double lerpTargetY() {
        return getY();
    }

    public double lerpTargetZ() {
        return getZ();
    }

    public float lerpTargetXRot() {
        return getXRot();
    }

    public float lerpTargetYRot() {
        return getYRot();
    }

    // ---- dimensions ----

    public EntityDimensions getDimensions(Pose pose) {
        return type != null ? type.getDimensions() : dimensions;
    }

    public final float getBbWidth() {
        return dimensions.width();
    }

    public final float getBbHeight() {
        return dimensions.height();
    }

    public final float getEyeHeight() {
        return eyeHeight;
    }

    public final float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public void refreshDimensions() {
        EntityDimensions fresh = getDimensions(getPose());
        this.dimensions = fresh;
        this.eyeHeight = fresh.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean shouldRender(double camX, double camY, double camZ) {
        double dx = getX() - camX;
        double dy = getY() - camY;
        double dz = getZ() - camZ;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    public boolean shouldRenderAtSqrDistance(double distSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0;
        return distSqr < size * size;
    }

    public float getViewScale() {
        return 1.0F;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        double dx = getX() - pos.x;
        double dy = getY() - pos.y;
        double dz = getZ() - pos.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(double x, double y, double z) {
        return distanceToSqr(new Vec3(x, y, z));
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 add) {
        setDeltaMovement(getDeltaMovement().add(add));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || this.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Math.max(Math.abs(dx), Math.abs(dz));
        if (max >= 0.01) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double f = Math.min(1.0, 1.0 / max) * 0.05;
            dx *= f;
            dz *= f;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canCollideWith(Entity other) {
        return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other);
    }

    public void moveRelative(float speed, Vec3 input) {
        double len = input.lengthSqr();
        if (len < 1.0E-7) return;
        Vec3 v = (len > 1.0 ? input.normalize() : input).scale(speed);
        float s = (float) Math.sin(getYRot() * ((float) Math.PI / 180F));
        float c = (float) Math.cos(getYRot() * ((float) Math.PI / 180F));
        Vec3 world = new Vec3(v.x * c - v.z * s, v.y, v.z * c + v.x * s);
        setDeltaMovement(getDeltaMovement().add(world));
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * The movement argument is ignored; the game also uses it here to look up the block supporting
     * the entity.
     */
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public final double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double g = getGravity();
        if (g != 0.0) setDeltaMovement(getDeltaMovement().add(0.0, -g, 0.0));
    }

    public void makeStuckInBlock(BlockState state, Vec3 multiplier) {
        resetFallDistance();
        this.stuckSpeedMultiplier = multiplier;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    /** Moves by the given amount, stopping at block collision boxes of the level. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        if (stuckSpeedMultiplier.lengthSqr() > COLLISION_EPS) {
            movement = movement.multiply(stuckSpeedMultiplier.x, stuckSpeedMultiplier.y, stuckSpeedMultiplier.z);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        // The game's move also backs sneaking players off edges, plays step sounds, calls block
        // stepOn and landing callbacks and checks blocks the entity is inside; none of these run
        // here.
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > COLLISION_EPS) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xHit = !Mth.equal(movement.x, allowed.x);
        boolean zHit = !Mth.equal(movement.z, allowed.z);
        horizontalCollision = xHit || zHit;
        minorHorizontalCollision = false;
        verticalCollision = movement.y != allowed.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        setOnGroundWithMovement(verticalCollisionBelow, allowed);
        checkFallDamage(allowed.y, onGround());
        if (horizontalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(xHit ? 0.0 : v.x, v.y, zHit ? 0.0 : v.z);
        }
        if (verticalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, 0.0, v.z);
        }
    }

    /**
     * Calls causeFallDamage directly on landing; the game instead hands the fall to the landed-on
     * block's fallOn, which can change or cancel the damage, before resetting the distance.
     */
    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            }
            resetFallDistance();
        } else if (dy < 0.0) {
            fallDistance -= (float) dy;
        }
    }

    /**
     * Always returns false and does nothing; the game's version also passes the fall on to each
     * passenger.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        // Only block shapes are collided with; the game's collide also adds the shapes of nearby
        // entities that can be collided with and the world border.
        Vec3 plain = movement.lengthSqr() == 0.0 ? movement : collideBoundingBox(this, movement, box, level, List.of());
        boolean xHit = movement.x != plain.x;
        boolean yHit = movement.y != plain.y;
        boolean zHit = movement.z != plain.z;
        boolean grounded = onGround() || (yHit && movement.y < 0.0);
        float step = maxUpStep();
        if (step > 0.0F && grounded && (xHit || zHit)) {
            AABB start = yHit && movement.y < 0.0 ? box.move(0.0, plain.y, 0.0) : box;
            Vec3 up = collideBoundingBox(this, new Vec3(0.0, step, 0.0), start, level, List.of());
            Vec3 across = collideBoundingBox(this, new Vec3(movement.x, 0.0, movement.z), start.move(up), level, List.of());
            Vec3 down = collideBoundingBox(this, new Vec3(0.0, -up.y, 0.0), start.move(up).move(across), level, List.of());
            Vec3 stepped = up.add(across).add(down);
            if (yHit && movement.y < 0.0) stepped = stepped.add(0.0, plain.y, 0.0);
            if (stepped.horizontalDistanceSqr() > plain.horizontalDistanceSqr() + COLLISION_EPS) return stepped;
        }
        return plain;
    }

    /** Clips movement of box against the level's block shapes and the given extra shapes (y first, then the larger horizontal axis). */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> shapes) {
        List<AABB> boxes = new ArrayList<>();
        for (VoxelShape shape : shapes) boxes.addAll(shape.toAabbs());
        if (level != null) {
            for (VoxelShape shape : level.getBlockCollisions(entity, box.expandTowards(movement))) {
                boxes.addAll(shape.toAabbs());
            }
        }
        if (boxes.isEmpty()) return movement;
        double dx = movement.x, dy = movement.y, dz = movement.z;
        AABB moving = box;
        if (dy != 0.0) {
            dy = clipAxis(1, moving, boxes, dy);
            if (dy != 0.0) moving = moving.move(0.0, dy, 0.0);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clipAxis(2, moving, boxes, dz);
            if (dz != 0.0) moving = moving.move(0.0, 0.0, dz);
        }
        if (dx != 0.0) {
            dx = clipAxis(0, moving, boxes, dx);
            if (!zFirst && dx != 0.0) moving = moving.move(dx, 0.0, 0.0);
        }
        if (!zFirst && dz != 0.0) {
            dz = clipAxis(2, moving, boxes, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double clipAxis(int axis, AABB box, List<AABB> others, double offset) {
        for (AABB o : others) {
            if (Math.abs(offset) < COLLISION_EPS) return 0.0;
            double aMin, aMax, oMin, oMax;
            boolean overlap;
            switch (axis) {
                case 0 -> {
                    overlap = o.maxY > box.minY + COLLISION_EPS && o.minY < box.maxY - COLLISION_EPS
                            && o.maxZ > box.minZ + COLLISION_EPS && o.minZ < box.maxZ - COLLISION_EPS;
                    aMin = box.minX; aMax = box.maxX; oMin = o.minX; oMax = o.maxX;
                }
                case 1 -> {
                    overlap = o.maxX > box.minX + COLLISION_EPS && o.minX < box.maxX - COLLISION_EPS
                            && o.maxZ > box.minZ + COLLISION_EPS && o.minZ < box.maxZ - COLLISION_EPS;
                    aMin = box.minY; aMax = box.maxY; oMin = o.minY; oMax = o.maxY;
                }
                default -> {
                    overlap = o.maxX > box.minX + COLLISION_EPS && o.minX < box.maxX - COLLISION_EPS
                            && o.maxY > box.minY + COLLISION_EPS && o.minY < box.maxY - COLLISION_EPS;
                    aMin = box.minZ; aMax = box.maxZ; oMin = o.minZ; oMax = o.maxZ;
                }
            }
            if (!overlap) continue;
            if (offset > 0.0 && oMin >= aMax - COLLISION_EPS) {
                offset = Math.min(offset, oMin - aMax);
            } else if (offset < 0.0 && oMax <= aMin + COLLISION_EPS) {
                offset = Math.max(offset, oMax - aMin);
            }
        }
        return offset;
    }

    /**
     * Counts any block collision at eye height; the game counts only blocks whose state is
     * suffocating, so a non-suffocating solid block would not count there.
     */
    public boolean isInWall() {
        if (noPhysics || level == null) return false;
        float w = dimensions.width() * 0.8F;
        AABB eye = AABB.ofSize(getEyePosition(), w, 1.0E-6, w);
        return !level.noCollision(this, eye);
    }

    /**
     * The game's isFree also returns false when the moved box contains any liquid; this stub
     * checks collision only.
     */
    public boolean isFree(double dx, double dy, double dz) {
        return level.noCollision(this, getBoundingBox().move(dx, dy, dz));
    }

    // ---- ticking ----

    public void tick() {
        baseTick();
    }

    /** Common per-tick bookkeeping; also keeps the previous position and counts ticks. */
    public void baseTick() {
        // The game's baseTick also handles portals, lava contact, powder snow and sprint
        // particles, and skips the fire-tick damage while in lava; only the steps below run in
        // this stub.
        setOldPosAndRot();
        tickCount++;
        if (boardingCooldown > 0) boardingCooldown--;
        if (isPassenger() && getVehicle().isRemoved()) stopRiding();
        updateInWaterState();
        if (remainingFireTicks > 0) {
            if (isInWater() || fireImmune()) {
                remainingFireTicks = Math.max(0, remainingFireTicks - 4);
                if (isInWater()) remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0 && level != null && !level.isClientSide()) {
                    hurt(damageSources().onFire(), 1.0F);
                }
                remainingFireTicks--;
            }
        }
        if (level != null && getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        firstTick = false;
    }

    protected void onBelowWorld() {
        discard();
    }

    /**
     * Samples a single block at y + 0.1; the game compares fluid heights against the whole
     * bounding box and also pushes the entity along flowing water.
     */
    protected void updateInWaterState() {
        if (level == null) return;
        try {
            wasTouchingWater = level.getFluidState(BlockPos.containing(getX(), getY() + 0.1, getZ())).is(net.minecraft.tags.FluidTags.WATER);
        } catch (RuntimeException e) {
            wasTouchingWater = false;
        }
        if (wasTouchingWater) {
            resetFallDistance();
            clearFire();
        }
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public void onAddedToLevel() {
    }

    public void onClientRemoval() {
    }

    public void onRemovedFromLevel() {
    }

    public void checkDespawn() {
    }

    // ---- fluids / environment ----

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        if (level == null) return false;
        try {
            return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(net.minecraft.tags.FluidTags.WATER);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The game also counts rain at the entity's position here, and bubble columns in the next
     * method; this stub checks water only.
     */
    public boolean isInWaterOrRain() {
        return isInWater();
    }

    public boolean isInWaterRainOrBubble() {
        return isInWater();
    }

    public boolean isInLava() {
        if (level == null) return false;
        try {
            return level.getFluidState(blockPosition()).is(net.minecraft.tags.FluidTags.LAVA);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The game also plays a burn sound when the lava hit lands.
     */
    public void lavaHurt() {
        if (!fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
        }
    }

    public boolean fireImmune() {
        return type != null && type.fireImmune();
    }

    /**
     * On the client the game also reports fire from the synced on-fire flag; here only the local
     * fire tick count is used.
     */
    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public boolean displayFireAnimation() {
        return isOnFire() && !isSpectator();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) setRemainingFireTicks(ticks);
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return ticksFrozen >= getTicksRequiredToFreeze();
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxFallDistance() {
        return 3;
    }

    // ---- flags ----

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    /**
     * The game also hides invisibility from players on the same team when that team lets members
     * see friendly invisibles; teams are not consulted here.
     */
    public boolean isInvisibleTo(Player player) {
        if (player != null && player.isSpectator()) return false;
        return isInvisible();
    }

    public boolean isCurrentlyGlowing() {
        return glowing;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    protected boolean getSharedFlagFallFlying() {
        return fallFlyingFlag;
    }

    protected void setSharedFlagFallFlying(boolean flag) {
        this.fallFlyingFlag = flag;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isMultipartEntity() {
        return false;
    }

    @Nullable
    public PartEntity<?>[] getParts() {
        return null;
    }

    public boolean dampensVibrations() {
        return false;
    }

    public boolean shouldBeSaved() {
        return (removalReason == null || removalReason.shouldSave()) && !isPassenger() && (!isVehicle() || !hasExactlyOnePlayerPassenger());
    }

    public boolean hasExactlyOnePlayerPassenger() {
        return passengers.size() == 1 && passengers.get(0) instanceof Player;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    // ---- names ----

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type != null ? type.getDescription() : Component.literal("entity");
    }

    /**
     * The game styles the name with the team's formatting and adds hover and insertion data; this
     * returns the plain name.
     */
    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    public boolean isCustomNameVisible() {
        return customNameVisible;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public boolean shouldShowName() {
        return isCustomNameVisible() && hasCustomName();
    }

    /**
     * Always null, so getTeamColor's fixed white and a false isAlliedTo follow; the game looks the
     * team up on the level's scoreboard by scoreboard name.
     */
    @Nullable
    public PlayerTeam getTeam() {
        return null;
    }

    public int getTeamColor() {
        return 0xFFFFFF;
    }

    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return team != null && team.isAlliedTo(other.getTeam());
    }

    public void sendSystemMessage(Component message) {
    }

    // ---- damage / life ----

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    /**
     * The game also blocks fall damage for entity types tagged as fall-damage immune; that check
     * is absent here.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer())
                || (fireImmune() && source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE));
    }

    /**
     * The game also emits an entity-die game event here.
     */
    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    protected void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity passenger : getPassengers()) passenger.stopRiding();
        // As the game's level callback does: the entity leaves the level's lookup at once.
        if (level != null) level.removeEntityFromLevel(this);
    }

    public void unsetRemoved() {
        removalReason = null;
    }

    public void handleEntityEvent(byte event) {
    }

    public void handleDamageEvent(DamageSource source) {
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * Only compares levels; the game's line-of-sight check traces a ray between the two eye
     * positions against block shapes and gives up beyond 128 blocks.
     */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level;
    }

    // ---- sounds / events ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level != null) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        playSound(sound, 1.0F, 1.0F);
    }

    protected MovementEmission getMovementEmission() {
        return MovementEmission.ALL;
    }

    public void gameEvent(Holder<GameEvent> event) {
        gameEvent(event, this);
    }

    /**
     * Empty body; the game forwards the event to the level at the entity's position with the given
     * cause.
     */
    public void gameEvent(Holder<GameEvent> event, @Nullable Entity cause) {
    }

    // ---- items ----

    @Nullable
    public ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) {
        return spawnAtLocation(new ItemStack(item), 0.0F);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level == null || level.isClientSide()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    @Nullable
    public ItemStack getPickResult() {
        return null;
    }

    public Iterable<ItemStack> getHandSlots() {
        return Collections.emptyList();
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || this.vehicle == vehicle) return false;
        for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) {
            if (v == this) return false;
        }
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) {
        return !isShiftKeyDown() && boardingCooldown <= 0;
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public void removeVehicle() {
        if (vehicle != null) {
            if (!vehicle.isRemoved() && !isRemoved()
                    && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false)).isCanceled()) return;
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    /**
     * The game puts a player first only on the server and only when the current first passenger is
     * not a player, and emits a mount game event; here any player goes to the front.
     */
    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        if (passengers.isEmpty() || !(passenger instanceof Player)) passengers.add(passenger);
        else passengers.add(0, passenger);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public List<Entity> getPassengers() {
        return Collections.unmodifiableList(new ArrayList<>(passengers));
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasControllingPassenger() {
        return getControllingPassenger() != null;
    }

    public boolean isControlledByLocalInstance() {
        LivingEntity driver = getControllingPassenger();
        if (driver instanceof Player player) return player.isLocalPlayer();
        return isEffectiveAi();
    }

    public boolean isEffectiveAi() {
        return level != null && !level.isClientSide();
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction mover) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        mover.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    /**
     * The game reads the passenger attachment from the dimensions' attachment list and rotates it
     * by the vehicle's yaw; here the seat is always straight above the origin at full height, and
     * the vehicle attachment point below is always zero.
     */
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0.0, dims.height() * scale, 0.0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) {
        return Vec3.ZERO;
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- NeoForge extras ----

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- saving ----

    public boolean save(CompoundTag tag) {
        if (isPassenger()) return false;
        return saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public final String getEncodeId() {
        if (type == null || !type.canSerialize()) return null;
        return type.getKeyString();
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 v = getDeltaMovement();
        tag.put("Motion", newDoubleList(v.x, v.y, v.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) getAirSupply());
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", getUUID());
        // Saved as plain text; the game stores the component as JSON, so any styling is lost and
        // load below rebuilds it as a literal.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (glowing) tag.putBoolean("Glowing", true);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attached = level != null ? serializeAttachments(registryAccess()) : null;
        if (attached != null) tag.put(ATTACHMENTS_NBT_KEY, attached);
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : getPassengers()) {
                CompoundTag p = new CompoundTag();
                if (passenger.saveAsPassenger(p)) list.add(p);
            }
            if (!list.isEmpty()) tag.put("Passengers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            double mx = motion.getDouble(0), my = motion.getDouble(1), mz = motion.getDouble(2);
            setDeltaMovement(Math.abs(mx) > 10.0 ? 0.0 : mx, Math.abs(my) > 10.0 ? 0.0 : my, Math.abs(mz) > 10.0 ? 0.0 : mz);
        }
        // The game rejects non-finite positions and rotations with an exception and clamps the
        // loaded position to its world limits; here the values are taken as they are.
        if (pos.size() == 3) {
            double x = pos.getDouble(0), y = pos.getDouble(1), z = pos.getDouble(2);
            setPosRaw(x, y, z);
            xo = xOld = x;
            yo = yOld = y;
            zo = zOld = z;
        }
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) setAirSupply(tag.getShort("Air"));
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        if (tag.contains("CustomName")) {
            String name = tag.getString("CustomName");
            customName = name.isEmpty() ? null : Component.literal(name);
        }
        customNameVisible = tag.getBoolean("CustomNameVisible");
        silent = tag.getBoolean("Silent");
        noGravity = tag.getBoolean("NoGravity");
        glowing = tag.getBoolean("Glowing");
        tags.clear();
        if (tag.contains("Tags")) {
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains(ATTACHMENTS_NBT_KEY) && level != null) deserializeAttachments(registryAccess(), tag.getCompound(ATTACHMENTS_NBT_KEY));
        setBoundingBox(makeBoundingBox());
        readAdditionalSaveData(tag);
    }

    protected static ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double d : values) list.add(DoubleTag.valueOf(d));
        return list;
    }

    protected static ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float f : values) list.add(FloatTag.valueOf(f));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " @ " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }

    // ---- nested types ----

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum MovementEmission {
        NONE(false, false),
        SOUNDS(true, false),
        EVENTS(false, true),
        ALL(true, true);

        final boolean sounds;
        final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }

        public boolean emitsAnything() {
            return sounds || events;
        }

        public boolean emitsEvents() {
            return events;
        }

        public boolean emitsSounds() {
            return sounds;
        }
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}

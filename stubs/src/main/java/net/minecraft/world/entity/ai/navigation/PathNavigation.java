// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: straight-line navigation toward a target.
package net.minecraft.world.entity.ai.navigation;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    @Nullable protected Vec3 target;
    @Nullable protected Entity targetEntity;
    protected float maxDistanceToWaypoint = 0.5F;
    protected int tick;
    private boolean canFloat;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always true and straight-line here, where the game builds a path first and returns false
     * when none is found.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        targetEntity = null;
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        targetEntity = entity;
        target = entity.position();
        speedModifier = speed;
        return true;
    }

    public void setSpeedModifier(double speed) {
        speedModifier = speed;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return target == null ? null : BlockPos.containing(target.x, target.y, target.z);
    }

    public boolean isDone() {
        return target == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        target = null;
        targetEntity = null;
    }

    public void tick() {
        tick++;
        if (target == null) return;
        if (targetEntity != null) {
            if (!targetEntity.isAlive()) {
                stop();
                return;
            }
            target = targetEntity.position();
        }
        double dx = target.x - mob.getX();
        double dz = target.z - mob.getZ();
        double reach = Math.max(maxDistanceToWaypoint, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(target.y - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(target.x, target.y, target.z, speedModifier);
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    /**
     * Fixed true here, where the game checks that the block below is solid.
     */
    public boolean isStableDestination(BlockPos pos) {
        return true;
    }
}

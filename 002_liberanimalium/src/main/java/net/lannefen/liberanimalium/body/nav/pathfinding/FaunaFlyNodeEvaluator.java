package net.lannefen.liberanimalium.body.nav.pathfinding;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.Vec3;

/**
 * A {@link FlyNodeEvaluator} that installs the {@link WorkerPathTypeCache} on
 * its context, pads the body's box by one block, can start from a given
 * position ({@link #startAt}) instead of the mob's own, and exposes its nodes
 * by grid coordinate ({@link #nodeAt}).
 */
public class FaunaFlyNodeEvaluator extends FlyNodeEvaluator {

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        // super must run first because it sets currentContext and the entity sizes that are
        // overwritten below.
        super.prepare(level, mob);
        WorkerPathTypeCache.install(this.currentContext);
        // The body's box rounded up, plus one block on each axis.
        this.entityWidth = Mth.ceil(mob.getBbWidth()) + 1;
        this.entityHeight = Mth.ceil(mob.getBbHeight()) + 1;
        // Depth is taken from the width, since the box is square in plan: width 0.6 gives 1 + 1 =
        // 2.
        this.entityDepth = Mth.ceil(mob.getBbWidth()) + 1;
    }

    /** The position to start from instead of the mob's own, or {@code null} for the mob's. */
    @Nullable
    private Vec3 startAt;

    public void startAt(@Nullable Vec3 at) {
        // Stays in effect for later searches until it is reset with null.
        this.startAt = at;
    }

    private Vec3 from() {
        // mob is set by prepare, so this is valid only after prepare has run.
        return startAt != null ? startAt : mob.position();
    }

    @Override
    public Node getStart() {
        net.minecraft.world.phys.Vec3 at = from();
        // y is rounded to the nearest block, so y = 64.5 starts from block 65.
        int y = Mth.floor(at.y + 0.5D);
        return this.getStartNode(
            new net.minecraft.core.BlockPos(Mth.floor(at.x), y, Mth.floor(at.z)));
    }

    /** The evaluator's node at a grid coordinate. */
    public Node nodeAt(int x, int y, int z) {
        return this.getNode(x, y, z);
    }
}

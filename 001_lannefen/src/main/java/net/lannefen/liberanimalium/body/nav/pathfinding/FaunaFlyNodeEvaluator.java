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
 * Stock 3D fly evaluation with the {@link WorkerPathTypeCache} installed, a padded body size, and a start node
 * aligned to the body's cell grid.
 */
public class FaunaFlyNodeEvaluator extends FlyNodeEvaluator {

    /**
     * Stays in effect for later starts until set back to null.
     */
    @Nullable
    private Vec3 startAt;

    @Override
    public void prepare(PathNavigationRegion level, Mob mob) {
        super.prepare(level, mob);
        // Installed after super.prepare, which sets up currentContext.
        WorkerPathTypeCache.install(this.currentContext);
        // Body size in whole blocks, padded by one on each axis.
        this.entityWidth = net.minecraft.util.Mth.ceil(mob.getBbWidth()) + 1;
        this.entityHeight = net.minecraft.util.Mth.ceil(mob.getBbHeight()) + 1;
        this.entityDepth = net.minecraft.util.Mth.ceil(mob.getBbWidth()) + 1;
    }

    /** The position the next start node is taken from; null uses the mob's own position. */
    public void startAt(@Nullable Vec3 at) {
        this.startAt = at;
    }

    private Vec3 from() {
        return this.startAt != null ? this.startAt : this.mob.position();
    }

    @Override
    public Node getStart() {
        // Node on the body's cell grid, at the start position's rounded height.
        Vec3 at = from();
        // Rounds to the nearest whole height: 64.4 gives 64, 64.6 gives 65.
        int y = net.minecraft.util.Mth.floor(at.y + 0.5);
        int cells = net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit.cells(this.mob.getBbWidth());
        // X and Z use BodyFit.node so the start lies on the same cell grid BodyFit tests against.
        return this.getStartNode(new BlockPos(
                net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit.node(at.x, cells),
                y,
                net.lannefen.liberanimalium.body.nav.pathfinding.BodyFit.node(at.z, cells)));
    }

    /** The fly node at one exact cell, without the grid alignment {@link #getStart} applies. */
    public Node nodeAt(int x, int y, int z) {
        return this.getNode(x, y, z);
    }
}

// Stand-in for Minecraft's net.minecraft.world.level.Explosion: only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** A sphere of the given radius: collects the blocks it breaks and the entities inside it. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator calculator;
    private final double x, y, z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();
    private final List<Entity> hitEntities = new ArrayList<>();
    private final Map<Player, Vec3> hitPlayers = new HashMap<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.calculator = calculator == null ? new ExplosionDamageCalculator() : calculator;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos centre = BlockPos.containing(x, y, z);
        if (interactsWithBlocks()) {
            for (int dx = -r; dx <= r; dx++)
                for (int dy = -r; dy <= r; dy++)
                    for (int dz = -r; dz <= r; dz++) {
                        // Each block inside the sphere is tested on its own. The game instead
                        // casts rays whose power block resistance wears down, so blocks shielded
                        // by strong ones survive there.
                        if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                        BlockPos pos = centre.offset(dx, dy, dz);
                        var state = level.getBlockState(pos);
                        if (calculator.shouldBlockExplode(this, level, pos, state, radius)) toBlow.add(pos);
                    }
        }
        double reach = radius * 2.0;
        for (Entity e : level.getEntities(source, new net.minecraft.world.phys.AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach), e -> true)) {
            if (e.distanceToSqr(x, y, z) > reach * reach) continue;
            hitEntities.add(e);
            if (e instanceof Player p && !p.isSpectator()) hitPlayers.put(p, Vec3.ZERO);
        }
    }

    /** Hurts and pushes the entities still in the list once the Detonate event has had its say, by their nearness. */
    public void finalizeExplosion(boolean spawnParticles) {
        double reach = radius * 2.0;
        DamageSource hurt = damageSource != null ? damageSource : level.damageSources().explosion(source, getIndirectSourceEntity());
        for (Entity e : hitEntities) {
            Vec3 away = e.position().subtract(x, y, z);
            double impact = 1.0 - away.length() / reach;
            if (impact <= 0) continue;
            // There is no exposure factor here, while the game scales impact by how much of the
            // entity the blast can reach.
            e.hurt(hurt, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            Vec3 push = away.lengthSqr() > 1.0E-8 ? away.normalize().scale(impact) : Vec3.ZERO;
            e.setDeltaMovement(e.getDeltaMovement().add(push));
            if (hitPlayers.containsKey(e)) hitPlayers.put((Player) e, push);
        }
        // Blocks become air with no drops, and fire and spawnParticles are ignored, where the game
        // drops items and may place fire.
        for (BlockPos pos : toBlow) level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public Entity getDirectSourceEntity() { return source; }

    public LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }

    public DamageSource getDamageSource() { return damageSource; }

    public Map<Player, Vec3> getHitPlayers() { return hitPlayers; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public List<Entity> getHitEntities() { return hitEntities; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public float radius() { return radius; }

    public boolean fire() { return fire; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}

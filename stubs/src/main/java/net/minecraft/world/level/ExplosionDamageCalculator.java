// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ExplosionDamageCalculator {
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
        // The game's default returns true for every block.
        return !state.isAir() && state.getBlock().getExplosionResistance() < 1200.0F;
    }
}

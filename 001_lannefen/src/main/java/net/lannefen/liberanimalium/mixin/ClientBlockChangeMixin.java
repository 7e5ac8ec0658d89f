/*
 * Runs after a chunk's block setter returns and passes the changed position to BlockChanges.
 * Positions are recorded only on the client's level, and only when the setter reports a previous
 * state.
 */
package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the positions of block changes in the client's level. Any change is recorded, not only
 * one the player makes.
 */
@Mixin(LevelChunk.class)
public abstract class ClientBlockChangeMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void liberanimalium$recordChange(BlockPos pos, BlockState state, boolean moving,
                                             CallbackInfoReturnable<BlockState> cir) {
        // The vanilla setter returns null when it applied no change, for example when the state
        // was already the same, so nothing is recorded.
        if (cir.getReturnValue() == null) {
            return;
        }
        // Server-side chunks run the same method; their changes are dropped here.
        if (!((LevelChunk) (Object) this).getLevel().isClientSide()) {
            return;
        }
        BlockChanges.record(pos.getX(), pos.getY(), pos.getZ());
    }
}

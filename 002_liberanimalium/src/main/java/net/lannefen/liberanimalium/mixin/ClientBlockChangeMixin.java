/*
 * Records the x, y and z of each client-side block change in BlockChanges by running after
 * LevelChunk.setBlockState returns.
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

@Mixin(LevelChunk.class)
public abstract class ClientBlockChangeMixin {

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void liberanimalium$recordChange(BlockPos pos, BlockState state, boolean isMoving, CallbackInfoReturnable<BlockState> cir) {
        // setBlockState returns null when it left the chunk unchanged, such as when the new state
        // equals the old one, so those calls record nothing.
        if (cir.getReturnValue() == null) return;
        // Server-side chunks are skipped.
        if (!((LevelChunk)(Object)this).getLevel().isClientSide()) return;
        BlockChanges.record(pos.getX(), pos.getY(), pos.getZ());
    }
}

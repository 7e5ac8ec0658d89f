// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    RandomSource getRandom();

    MinecraftServer getServer();

    long getGameTime();

    long getDayTime();

    Difficulty getDifficulty();

    boolean setBlock(BlockPos pos, BlockState state, int flags);

    /**
     * In this stub recursionLeft is ignored and the call goes straight to the three-argument form;
     * in Minecraft it caps how far neighbour shape updates cascade.
     */
    default boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        return setBlock(pos, state, flags);
    }

    boolean removeBlock(BlockPos pos, boolean isMoving);

    void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz);
}

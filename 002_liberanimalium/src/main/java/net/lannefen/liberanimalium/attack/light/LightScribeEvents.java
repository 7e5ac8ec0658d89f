package net.lannefen.liberanimalium.attack.light;

import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Wires the {@link LightScribe} to the loader-neutral event streams of
 * {@link CommonEvents}, through typed named methods:
 *
 * <ul>
 *   <li>{@link #onLevelTick} ticks the scribe at the end of each server level tick.</li>
 *   <li>{@link #onChunkLoad} reclaims the loaded chunk.</li>
 *   <li>{@link #onChunkUnload} reverts the scribe's light in the unloading chunk.</li>
 *   <li>{@link #onLevelUnload} / {@link #onServerStopping} revert everything and
 *       drop the scribe's state.</li>
 * </ul>
 */
public final class LightScribeEvents {
	private LightScribeEvents() {}

	public static void init() {
		CommonEvents.LEVEL_TICK_END.register(LightScribeEvents::onLevelTick);

		CommonEvents.CHUNK_LOAD.register(LightScribeEvents::onChunkLoad);

		CommonEvents.CHUNK_UNLOAD.register(LightScribeEvents::onChunkUnload);

		// Dimension teardown: revert and drop the per-level scribe.
		CommonEvents.LEVEL_UNLOAD.register(LightScribeEvents::onLevelUnload);

		// Server stop: revert every level, then forget all scribes.
		CommonEvents.SERVER_STOPPING.register(LightScribeEvents::onServerStopping);
	}

	/** Runs the scribe once per server level tick. */
	public static void onLevelTick(Level ticked) {
		// Only server levels carry a scribe; client level ticks are ignored.
		if (!(ticked instanceof ServerLevel level)) return;
		LightScribe.of(level).tick(level);
	}

	public static void onChunkLoad(LevelAccessor accessor, ChunkAccess chunk) {
		if (!(accessor instanceof ServerLevel level)) return;
		LightScribe.of(level).reclaim(level, chunk.getPos());
	}

	public static void onChunkUnload(LevelAccessor accessor, ChunkAccess chunk) {
		if (!(accessor instanceof ServerLevel level)) return;
		LightScribe.of(level).revertChunk(level, chunk);
	}

	public static void onLevelUnload(LevelAccessor accessor) {
		// Client-side accessors never reach the scribe.
		if (!(accessor instanceof ServerLevel level)) return;
		// Revert must run before forget, because both reach the level's scribe through of().
		LightScribe.of(level).revertAll(level);
		LightScribe.forget(level);
	}

	public static void onServerStopping(MinecraftServer server) {
		// Every level is reverted before any scribe is dropped; forgetAll runs once, after the
		// loop.
		for (ServerLevel level : server.getAllLevels()) {
			LightScribe.of(level).revertAll(level);
		}
		// Clears all scribes in one call, so each level is not forgotten separately.
		LightScribe.forgetAll();
	}
}

/*
 * Places and removes temporary light blocks in a server level. Each dimension has one instance,
 * which holds a LightLedger of live points and a queue of saved positions. illuminate writes a
 * light block and records it both in the ledger and in LightScribeData. release, tick,
 * revertChunk, revertAll and purge take lights back out. Saved positions the ledger no longer
 * knows about are queued by reclaim and reverted by tick once their block is loaded.
 */
package net.lannefen.liberanimalium.attack.light;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class LightScribe {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int CAPACITY_PER_LEVEL = 256;

    /**
     * Keyed by dimension, so one instance serves that dimension until forget or forgetAll drops
     * it, together with its ledger and pending queue.
     */
    private static final Map<ResourceKey<Level>, LightScribe> BY_LEVEL = new HashMap<>();

    private final LightLedger ledger = new LightLedger(CAPACITY_PER_LEVEL);
    // Saved light positions queued by reclaim; reverted on tick once their block is loaded.
    private final LongList pending = new LongArrayList();

    private LightScribe() {}

    public static LightScribe of(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level.dimension(), k -> new LightScribe());
    }

    public void illuminate(ServerLevel level, Vec3 at, int owner, LightConfig config, float intensity) {
        illuminate(level, at, owner, owner, config, intensity);
    }

    public void illuminate(ServerLevel level, Vec3 at, int owner, int source, LightConfig config, float intensity) {
        int lightLevel = config.levelAt(intensity);
        // Non-positive levels and unloaded positions return early without touching the ledger.
        if (lightLevel <= 0) {
            return;
        }
        BlockPos pos = BlockPos.containing(at);
        if (!level.isLoaded(pos)) {
            return;
        }
        // Game time is cut to an int before the lifetime is added, and tick compares against the
        // same truncated time.
        int expiry = (int) level.getGameTime() + config.ttlTicks();
        LightLedger.Verdict verdict = ledger.request(pos.asLong(), owner, source, lightLevel, expiry, config.maxPoints(), config.spacing());
        LightLedger.Entry entry = ledger.get(pos.asLong());
        // A missing entry here means the request was rejected.
        if (entry == null) {
            return;
        }
        if (verdict == LightLedger.Verdict.PLACED) {
            BlockState there = level.getBlockState(pos);
            // Only air is ever replaced, because any other block removes the entry that was just
            // placed. As a result, replaced always holds some form of air.
            if (!there.isAir()) {
                ledger.remove(pos.asLong());
                return;
            }
            entry.replaced = there; // remember the original block so a later revert restores it exactly
            LightScribeData.of(level).add(pos.asLong()); // persist; cleared again on revert
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(pos, lit(lightLevel), Block.UPDATE_CLIENTS);
        } else if (verdict == LightLedger.Verdict.REFRESHED) {
            BlockState there = level.getBlockState(pos);
            // A refresh only brightens: the block is rewritten when the stored level exceeds the
            // one in the world. It is never dimmed, and it is not recreated if something else now
            // occupies the spot.
            if (there.is(Blocks.LIGHT) && there.getValue(LightBlock.LEVEL) < entry.level) {
                level.setBlock(pos, lit(entry.level), Block.UPDATE_CLIENTS);
            }
        }
    }

    public void release(ServerLevel level, int source) {
        // Reverts every entry whose latest source matches, whatever its owner.
        for (LightLedger.Removed removed : ledger.drainSource(source)) {
            revert(level, removed.pos(), removed.entry());
        }
    }

    public void tick(ServerLevel level) {
        int now = (int) level.getGameTime();
        // Expired entries go first, then pending positions. Pending ones revert without an entry,
        // so they become plain air.
        for (LightLedger.Removed removed : ledger.expire(now)) {
            revert(level, removed.pos(), removed.entry());
        }
        if (!pending.isEmpty()) {
            LongList keep = new LongArrayList();
            for (long pos : pending) {
                if (level.isLoaded(BlockPos.of(pos))) {
                    revert(level, pos, null);
                } else {
                    // Positions that are still unloaded stay queued for a later tick.
                    keep.add(pos);
                }
            }
            pending.clear();
            pending.addAll(keep);
        }
    }

    // Queue saved (persisted) light in this chunk for revert, unless the ledger still tracks it.
    public void reclaim(ServerLevel level, ChunkPos chunk) {
        LightScribeData data = LightScribeData.of(level);
        if (data.size() == 0) {
            return;
        }
        for (long pos : data.inChunk(chunk.x, chunk.z)) {
            // Skips positions the ledger still holds, since expiry or release will revert those,
            // and positions already queued. The contains check scans the whole queue.
            if (ledger.get(pos) == null && !pending.contains(pos)) {
                pending.add(pos);
            }
        }
    }

    // Revert the ledger's light blocks in this chunk directly on the chunk, and drop them from the saved data.
    public void revertChunk(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        LightScribeData data = LightScribeData.of(level);
        for (LightLedger.Removed removed : ledger.drainChunk(pos.x, pos.z)) {
            BlockPos at = BlockPos.of(removed.pos());
            // Edits the chunk directly with no loaded check. The saved record is dropped even if
            // the block is no longer light.
            if (chunk.getBlockState(at).is(Blocks.LIGHT)) {
                chunk.setBlockState(at, airOf(removed.entry()), false);
            }
            data.remove(removed.pos());
        }
    }

    public void revertAll(ServerLevel level) {
        int n = 0;
        for (LightLedger.Removed removed : ledger.drainAll()) {
            revert(level, removed.pos(), removed.entry());
            n++;
        }
        if (n > 0) {
            LOGGER.debug("[LightScribe] reverted {} light blocks in {}", n, level.dimension().location());
        }
    }

    public int size() {
        return ledger.size();
    }

    public enum Provenance { LEDGER, SAVED, ORPHAN }

    public record Found(BlockPos pos, int level, Provenance provenance) {}

    // Scan a cube for light blocks and say where each came from (live ledger / saved data / orphan).
    public List<Found> scan(ServerLevel level, BlockPos center, int radius) {
        List<Found> out = new ArrayList<>();
        LightScribeData data = LightScribeData.of(level);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Checks a cube of side 2 * radius + 1, so radius 2 checks 125 positions and a negative
        // radius checks none.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    cursor.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    if (!level.isLoaded(cursor)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(cursor);
                    if (!state.is(Blocks.LIGHT)) {
                        continue;
                    }
                    long key = cursor.asLong();
                    // Ledger membership takes precedence over saved data.
                    Provenance p = ledger.get(key) != null ? Provenance.LEDGER
                            : data.contains(key) ? Provenance.SAVED : Provenance.ORPHAN;
                    // The cursor is reused on every step, so an immutable copy is stored.
                    out.add(new Found(cursor.immutable(), state.getValue(LightBlock.LEVEL), p));
                }
            }
        }
        return out;
    }

    // Remove every light block in the cube (clears ledger + saved data). Returns count.
    public int purge(ServerLevel level, BlockPos center, int radius) {
        LightScribeData data = LightScribeData.of(level);
        int n = 0;
        // Clears every light block found, orphans included, to plain air rather than to the
        // remembered original.
        for (Found found : scan(level, center, radius)) {
            long key = found.pos().asLong();
            level.setBlock(found.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            ledger.remove(key);
            data.remove(key);
            n++;
        }
        return n;
    }

    public static void forgetAll() {
        BY_LEVEL.clear();
    }

    public static void forget(ServerLevel level) {
        BY_LEVEL.remove(level.dimension());
    }

    private void revert(ServerLevel level, long key, LightLedger.Entry entry) {
        BlockPos at = BlockPos.of(key);
        // An unloaded position keeps its saved record, so reclaim can queue it later, but a ledger
        // entry drained before this call is already gone.
        if (!level.isLoaded(at)) {
            return;
        }
        // Only a light block is cleared, so any block placed there since is left alone. The saved
        // record is dropped either way.
        if (level.getBlockState(at).is(Blocks.LIGHT)) {
            level.setBlock(at, airOf(entry), Block.UPDATE_CLIENTS);
        }
        LightScribeData.of(level).remove(key);
    }

    // The block to leave behind — the original air if we replaced air, else plain air.
    private static BlockState airOf(LightLedger.Entry entry) {
        // Uses replaced only when it is an air state. A null entry or a null replaced yields
        // default air.
        return (entry != null && entry.replaced instanceof BlockState replaced && replaced.isAir())
                ? replaced : Blocks.AIR.defaultBlockState();
    }

    private static BlockState lit(int lightLevel) {
        // LightBlock.LEVEL accepts 0 to 15, and setValue throws for anything else.
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel);
    }
}

package net.lannefen.liberanimalium.attack.light;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.attack.data.LightConfig;
import net.lannefen.liberanimalium.platform.Logs;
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

/**
 * La main qui fixe les blocs de lumière d'un niveau et répond de chacun d'eux.
 *
 * <p>Tout bloc posé est tracé (le {@link LightLedger} en mémoire, {@link LightScribeData} en
 * miroir persisté) et rendu à l'air : au TTL, au lâcher de sa source, au déchargement du chunk,
 * et au retour du chunk pour ce que la mémoire a perdu.
 */
public final class LightScribe {

    private static final Logger LOGGER = Logs.get();

    /** Plafond de blocs de lumière tenus par niveau. */
    public static final int CAPACITY_PER_LEVEL = 256;

    /**
     * There is one scribe per dimension key, and it stays until forget or forgetAll is called.
     */
    private static final Map<ResourceKey<Level>, LightScribe> BY_LEVEL = new HashMap<>();

    /**
     * The ledger lives only in memory. After a restart it is empty, and the saved records are
     * recovered through reclaim.
     */
    private final LightLedger ledger = new LightLedger(CAPACITY_PER_LEVEL);
    /** Positions sauvegardées à rendre à l'air dès que leur chunk est chargé. */
    private final LongList pending = new LongArrayList();

    private LightScribe() {}

    public static LightScribe of(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level.dimension(), k -> new LightScribe());
    }

    /**
     * Fixe une lumière à la position de l'impact ; elle s'éteindra à la TTL ou au lâcher.
     *
     * @param owner propriétaire à borner, qui sert aussi de source
     * @param intensity normalisée, le niveau vient de {@link LightConfig#levelAt(float)}
     */
    public void illuminate(ServerLevel level, Vec3 at, int owner, LightConfig config, float intensity) {
        illuminate(level, at, owner, owner, config, intensity);
    }

    /**
     * Cas général : {@code owner} porte la borne, {@code source} étiquette l'entrée pour le
     * lâcher d'une lumière tenue.
     */
    public void illuminate(ServerLevel level, Vec3 at, int owner, int source,
            LightConfig config, float intensity) {
        int lightLevel = config.levelAt(intensity);
        // A level of 0 or less places nothing and never reaches the ledger.
        if (lightLevel <= 0) return;

        BlockPos pos = BlockPos.containing(at);
        // On n'éclaire pas un monde non chargé.
        if (!level.isLoaded(pos)) return;

        // On réclame le droit d'éclairer auprès du ledger (borne, TTL, espacement).
        int expiry = (int) level.getGameTime() + config.ttlTicks();
        LightLedger.Verdict verdict = ledger.request(pos.asLong(), owner, source, lightLevel, expiry,
                config.maxPoints(), config.spacing());

        LightLedger.Entry entry = ledger.get(pos.asLong());
        if (entry == null) return; // refusée par l'accounting

        if (verdict == LightLedger.Verdict.PLACED) {
            // Un bloc non vide n'accueille pas une lumière : on n'y touche pas et on oublie l'entrée.
            BlockState there = level.getBlockState(pos);
            // An occupied block never gets a light. Its entry is dropped at once, so a later
            // revert cannot overwrite a real block with air.
            if (!there.isAir()) {
                ledger.remove(pos.asLong());
                return;
            }
            // Premier placement : on retient ce qu'il y avait, le bloc, pour le rendre en s'éteignant.
            entry.replaced = there;
            // L'encre suit la pierre : aucun bloc de lumière sans son enregistrement en face.
            LightScribeData.of(level).add(pos.asLong());
            // UPDATE_CLIENTS only: clients see the change, but no neighbour updates are triggered.
            level.setBlock(pos, lit(lightLevel), Block.UPDATE_CLIENTS);
        } else if (verdict == LightLedger.Verdict.REFRESHED) {
            // Rafraîchie : on ne relève le niveau que si un bloc de lumière plus faible est en place.
            BlockState there = level.getBlockState(pos);
            // A refresh only raises the level. If the light block has since been replaced by
            // something else, nothing is placed.
            if (there.is(Blocks.LIGHT)
                    && there.getValue(LightBlock.LEVEL) < entry.level) {
                level.setBlock(pos, lit(entry.level), Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Lâche tout ce que CETTE SOURCE tient ; une autre source de la même borne le garde. */
    public void release(ServerLevel level, int source) {
        // drainSource returns only this source's entries. Entries from other sources under the
        // same owner keep their lights.
        for (LightLedger.Removed removed : ledger.drainSource(source)) {
            revert(level, removed.pos(), removed.entry());
        }
    }

    /** Éteint les lumières expirées ; à l'appeler en tick serveur. */
    public void tick(ServerLevel level) {
        // 1) Les entrées expirées.
        for (LightLedger.Removed removed : ledger.expire((int) level.getGameTime())) {
            // These entries are already drained from the ledger. If their chunk is unloaded,
            // revert skips them and keeps the saved record, so reclaim will queue them later.
            revert(level, removed.pos(), removed.entry());
        }
        // 2) Les repères en attente dont le chunk est de retour.
        if (!pending.isEmpty()) {
            // The pending list is rebuilt instead of having items removed during iteration.
            // Positions that are still unloaded carry over to the next tick.
            LongList keep = new LongArrayList();
            for (long pos : pending) {
                // The entry is unknown here, so the block goes back to default air.
                if (level.isLoaded(BlockPos.of(pos))) revert(level, pos, null);
                else keep.add(pos);
            }
            pending.clear();
            pending.addAll(keep);
        }
    }

    /**
     * Chunk revenu : met en attente d'extinction les positions sauvegardées que le ledger ne
     * connaît plus.
     */
    public void reclaim(ServerLevel level, ChunkPos chunk) {
        LightScribeData data = LightScribeData.of(level);
        if (data.size() == 0) return;
        for (long pos : data.inChunk(chunk.x, chunk.z)) {
            // Positions still in the ledger are left to normal expiry. The contains check keeps
            // pending free of duplicates.
            if (ledger.get(pos) == null && !pending.contains(pos)) pending.add(pos);
        }
    }

    /**
     * Le chunk se décharge : on éteint aussitôt ses lumières et on draine du ledger les entrées
     * de ce chunk.
     */
    public void revertChunk(ServerLevel level, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        LightScribeData data = LightScribeData.of(level);
        for (LightLedger.Removed removed : ledger.drainChunk(pos.x, pos.z)) {
            BlockPos at = BlockPos.of(removed.pos());
            // The light is cleared through the chunk itself, without level updates, and only if
            // the block is still a light block.
            if (chunk.getBlockState(at).is(Blocks.LIGHT)) {
                chunk.setBlockState(at, airOf(removed.entry()), false);
            }
            // The saved record is dropped too, so a later reclaim of this chunk will not queue the
            // position again.
            data.remove(removed.pos());
        }
    }

    /** Extinction totale : l'air se fait à chaque lumière tenue. */
    public void revertAll(ServerLevel level) {
        int n = 0;
        for (LightLedger.Removed removed : ledger.drainAll()) {
            revert(level, removed.pos(), removed.entry());
            n++;
        }
        if (n > 0) LOGGER.debug("[LightScribe] reverted {} light blocks in {}", n,
                level.dimension().location());
    }

    public int size() {
        return ledger.size();
    }

    /**
     * D'où vient une lumière repérée. ORPHAN = sans enregistrement ni en mémoire ni persisté.
     */
    public enum Provenance { LEDGER, SAVED, ORPHAN }

    public record Found(BlockPos pos, int level, Provenance provenance) {}

    /**
     * Tout bloc de lumière dans le cube autour de {@code center}, dans les chunks chargés :
     * posé par les attaques ou non. Ne crée rien.
     */
    public List<Found> scan(ServerLevel level, BlockPos center, int radius) {
        List<Found> out = new ArrayList<>();
        LightScribeData data = LightScribeData.of(level);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    cursor.set(center.getX() + x, center.getY() + y, center.getZ() + z);
                    // On ne lit pas les chunks non chargés.
                    if (!level.isLoaded(cursor)) continue;
                    BlockState state = level.getBlockState(cursor);
                    if (!state.is(Blocks.LIGHT)) continue;
                    long key = cursor.asLong();
                    // A position that is both in the ledger and saved is reported as LEDGER.
                    Provenance p = ledger.get(key) != null ? Provenance.LEDGER
                            : data.contains(key) ? Provenance.SAVED : Provenance.ORPHAN;
                    // The cursor is reused on every step, so an immutable copy is stored.
                    out.add(new Found(cursor.immutable(), state.getValue(LightBlock.LEVEL), p));
                }
            }
        }
        return out;
    }

    /**
     * Détruit chaque lumière trouvée, en posant l'air par défaut, et l'efface du ledger et de son
     * miroir persisté.
     */
    public int purge(ServerLevel level, BlockPos center, int radius) {
        LightScribeData data = LightScribeData.of(level);
        int n = 0;
        for (Found found : scan(level, center, radius)) {
            long key = found.pos().asLong();
            // Every light block in the cube is cleared, including ORPHAN ones not placed by this
            // scribe. Default air is set, not the recorded replaced state.
            level.setBlock(found.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            ledger.remove(key);
            data.remove(key);
            n++;
        }
        return n;
    }

    /** Oublie tous les niveaux. */
    public static void forgetAll() {
        // Forgetting drops the ledger and pending list without reverting any block. The saved
        // records remain.
        BY_LEVEL.clear();
    }

    /** Oublie un niveau. */
    public static void forget(ServerLevel level) {
        BY_LEVEL.remove(level.dimension());
    }

    private void revert(ServerLevel level, long key, LightLedger.Entry entry) {
        BlockPos at = BlockPos.of(key);
        // Chunk non chargé : l'extinction se fera au retour du chunk, pas ici.
        if (!level.isLoaded(at)) return;

        // Only a light block is cleared. Anything else now at this position is left untouched.
        if (level.getBlockState(at).is(Blocks.LIGHT)) {
            level.setBlock(at, airOf(entry), Block.UPDATE_CLIENTS);
        }
        // Le bloc est rendu : on retire son enregistrement.
        LightScribeData.of(level).remove(key);
    }

    /** L'état remis à l'extinction : l'air d'origine s'il est connu, sinon l'air par défaut. */
    private static BlockState airOf(LightLedger.Entry entry) {
        // A recorded state is restored only if it is some kind of air; any other state falls back
        // to default air.
        return entry != null && entry.replaced instanceof BlockState state && state.isAir()
                ? state : Blocks.AIR.defaultBlockState();
    }

    private static BlockState lit(int lightLevel) {
        return Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, lightLevel);
    }
}

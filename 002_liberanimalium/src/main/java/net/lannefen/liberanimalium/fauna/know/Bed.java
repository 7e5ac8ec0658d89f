package net.lannefen.liberanimalium.fauna.know;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * A place a body sleeps at.
 *
 * <ul>
 *   <li>{@link Source#ROOST} — a spot inside the body's roost.</li>
 *   <li>{@link Source#FOUND} — a roofed spot the body found and scored.</li>
 * </ul>
 *
 * @param at     the bed's block position
 * @param score  what {@link net.lannefen.liberanimalium.fauna.api.ShelterProbe} measured there
 * @param source where the bed came from
 * @param seen   the game time the score was taken
 */
public record Bed(BlockPos at, float score, Bed.Source source, long seen) {

    /**
     * One bed per tag; saving again overwrites the earlier entry.
     */
    private static final String KEY = "Bed";

    public static final float MAX_SCORE = 4.0F;

    public enum Source {
        /** A spot inside the roost. */
        ROOST,
        /** A bed the body found and scored. */
        FOUND
    }

    /** Whether this bed lies in the roost. */
    public boolean isRoost() {
        return source == Source.ROOST;
    }

    /** Bottom centre of the bed block. */
    public Vec3 centre() {
        return Vec3.atBottomCenterOf(at);
    }

    // --- Persistence. ---------------------------------------------------------------

    /** Writes this bed under {@link #KEY} into {@code tag}. */
    public void save(CompoundTag tag) {
        CompoundTag out = new CompoundTag();
        out.putInt("X", at.getX());
        out.putInt("Y", at.getY());
        out.putInt("Z", at.getZ());
        out.putFloat("Score", score);
        // Stored by constant name, so renaming a Source constant makes older saves load with no
        // bed.
        out.putString("Source", source.name());
        out.putLong("Seen", seen);
        tag.put(KEY, out);
    }

    /** Reads a bed back from {@code tag}, or {@code null} if none is stored or its source is
     *  unknown. */
    @Nullable
    public static Bed load(CompoundTag tag) {
        if (!tag.contains(KEY)) return null;
        CompoundTag in = tag.getCompound(KEY);
        Source source;
        try {
            // valueOf is case-sensitive and throws on an unmatched name, including a missing
            // entry.
            source = Source.valueOf(in.getString("Source"));
        } catch (IllegalArgumentException ignored) {
            return null; // unknown source: no bed
        }
        // Coordinates are restored exactly, and score and seen time are kept as saved, not
        // re-probed.
        return new Bed(new BlockPos(in.getInt("X"), in.getInt("Y"), in.getInt("Z")),
                in.getFloat("Score"), source, in.getLong("Seen"));
    }
}

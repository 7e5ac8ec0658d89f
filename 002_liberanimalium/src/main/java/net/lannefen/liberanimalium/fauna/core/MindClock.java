package net.lannefen.liberanimalium.fauna.core;

import net.minecraft.nbt.CompoundTag;

/** The mind's tick pacing — the game-time gap between ticks, saved with the rest of the mind. */
final class MindClock {

    /** Marks that no tick has been recorded yet. */
    private static final long NEVER = Long.MIN_VALUE;
    private long lastTicked = NEVER;

    /** The ticks elapsed since the last tick, at least 1. */
    long step(long now) {
        // The first step after construction, or after a load without LastTicked, counts as 1.
        long elapsed = lastTicked == NEVER ? 1L : now - lastTicked;
        lastTicked = now;
        // A repeated or backward game time still yields 1.
        return Math.max(1L, elapsed);
    }

    void save(net.minecraft.nbt.CompoundTag tag, long age) {
        tag.putLong("Age", age);
        if (lastTicked != NEVER) {
            tag.putLong("LastTicked", lastTicked);
        }
    }

    /** Restores pacing and returns the saved age. */
    long load(net.minecraft.nbt.CompoundTag tag) {
        lastTicked = tag.contains("LastTicked") ? tag.getLong("LastTicked") : NEVER;
        return tag.getLong("Age");
    }
}

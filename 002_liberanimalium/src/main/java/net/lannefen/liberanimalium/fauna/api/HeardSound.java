package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record HeardSound(
        SoundKind kind,
        Vec3 position,
        /// The emitter's id, or null.
        @Nullable UUID sourceId,
        long tick,
        float distance,
        /// The classified emitter, or null when unclassified.
        @Nullable Kind source,
        /// The one the sound is about, or null.
        @Nullable UUID about) {

    /// A heard sound about nobody in particular.
    public HeardSound(SoundKind kind, Vec3 position, @Nullable UUID sourceId, long tick,
                      float distance, @Nullable Kind source) {
        // Leaves about null.
        this(kind, position, sourceId, tick, distance, source, null);
    }

    /// Whether the emitter shares the hearer's species. Unclassified reads false.
    ///
    /// @return the emitter is the hearer's own kind
    public boolean sameSpecies() {
        // An unclassified emitter, with source null, never counts as the same species.
        return source != null && source.sameSpecies();
    }

    /// Whether this sound announces something: needs a classified emitter with an id; a
    /// [SoundKind#CALL] or [SoundKind#VOCAL] counts only from the same species, any other
    /// kind only when it is a [SoundKind#ROAR].
    ///
    /// @return whether the sound announces something
    public boolean announces() {
        // Example: a CALL from another species announces nothing, while a ROAR from any classified
        // emitter with an id does.
        if (source == null || sourceId == null) return false;
        if (kind == SoundKind.CALL || kind == SoundKind.VOCAL) return source.sameSpecies();
        return kind == SoundKind.ROAR;
    }
}

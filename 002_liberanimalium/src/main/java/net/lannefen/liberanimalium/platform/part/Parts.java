package net.lannefen.liberanimalium.platform.part;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * Entity-part helpers.
 *
 * <p>On NeoForge a part is itself a {@link net.neoforged.neoforge.entity.PartEntity}
 * that points back at its parent mob, so "is this a part?" is an instanceof and
 * the parent is read off the part itself. The lookups live in {@link PartBody}.
 */
public final class Parts {

    private Parts() {
    }

    /** Whether the entity is a part of another entity. */
    public static boolean isPart(Entity entity) {
        return PartBody.isPart(entity);
    }

    /** The mob a part reports back to, or null when asked of a whole entity. */
    @Nullable
    public static Entity parentOf(Entity entity) {
        // Checks isPart first, so PartBody.parentOf's cast is never reached with a whole entity.
        return PartBody.isPart(entity) ? PartBody.parentOf(entity) : null;
    }

    /**
     * Answers from the entity's own report, independently of whether partsOf returns an array.
     */
    public static boolean isMultipart(Entity entity) {
        return PartBody.isMultipart(entity);
    }

    /**
     * May be null, so callers must check before looping; isMultipart tells whether the entity
     * claims parts at all.
     */
    @Nullable
    public static Entity[] partsOf(Entity entity) {
        return PartBody.partsOf(entity);
    }

}

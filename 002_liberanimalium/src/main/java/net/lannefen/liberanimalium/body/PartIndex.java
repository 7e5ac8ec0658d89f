package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Indexes part-parents by the bounds of their parts, so queries near no part can skip them. */
public final class PartIndex {

    private final List<Holder> holders = new ArrayList<>();

    public void add(Holder holder) {
        // A repeated add is ignored, so partCount never counts a parent twice.
        if (!this.holders.contains(holder)) this.holders.add(holder);
    }

    public void remove(Holder holder) {
        this.holders.remove(holder);
    }

    /** Parents the index knows. */
    public int size() {
        return this.holders.size();
    }

    /** Parts across those parents. */
    public int partCount() {
        int total = 0;
        for (int i = 0; i < this.holders.size(); i++) {
            total += this.holders.get(i).parts().length;
        }
        return total;
    }

    /**
     * The parts whose parent's parts-union intersects {@code query} - a superset, so the caller
     * re-checks exact part bounds. When the index does not cover exactly as many parts as
     * {@code fallback} holds, returns {@code fallback} unchanged.
     */
    @SuppressWarnings("unchecked")
    public <P extends Entity> Collection<P> near(AABB query, Collection<P> fallback) {
        // If the index covers a different number of parts than the caller's collection, it falls
        // back to the whole collection rather than risk missing a part.
        if (fallback.size() != partCount()) return fallback;
        List<P> result = null;
        for (int i = 0; i < this.holders.size(); i++) {
            Holder holder = this.holders.get(i);
            if (holder.partsUnion().intersects(query)) {
                if (result == null) result = new ArrayList<>();
                for (PartBody<?> part : holder.parts()) {
                    // The cast is unchecked. A caller asking for a P its parts are not fails only
                    // when it reads the elements.
                    result.add((P) part);
                }
            }
        }
        // When nothing intersects, the result is an immutable empty list.
        return result == null ? List.of() : result;
    }

    /** The union of a parent's part AABBs. */
    public static AABB unionOf(PartBody<?>[] parts) {
        // The array must hold at least one part; an empty one throws.
        AABB union = parts[0].getBoundingBox();
        for (int i = 1; i < parts.length; i++) {
            union = union.minmax(parts[i].getBoundingBox());
        }
        return union;
    }

    /** What the index needs to know of a parent: its parts, and their union. */
    public interface Holder {
        PartBody<?>[] parts();

        AABB partsUnion();
    }
}

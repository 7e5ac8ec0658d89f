package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.lannefen.liberanimalium.platform.part.PartBody;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Indexes part holders so a box query can skip every holder whose part union misses the box. When
 * the caller's collection does not match the indexed part count, the index is not trusted and the
 * whole collection is returned.
 */
public final class PartIndex {
    //A list; add() keeps it free of duplicates
    private final List<Holder> holders = new ArrayList<>();

    /**
     * contains() uses the holder's equals and walks the whole list, so adding is linear in the
     * holder count.
     */
    public void add(Holder holder) {
        if (!holders.contains(holder)) {
            holders.add(holder);
        }
    }

    public void remove(Holder holder) {
        // Removing a holder not in the index does nothing.
        holders.remove(holder);
    }

    /** The number of holders. */
    public int size() {
        return holders.size();
    }

    /** The number of parts the index covers. */
    public int partCount() {
        // Recounted on every call, so it reflects each holder's current parts array.
        int count = 0;
        for (int i = 0; i < holders.size(); i++) {
            count += holders.get(i).parts().length;
        }
        return count;
    }

    /**
     * The parts whose holder's union crosses the box, or the whole collection when the index cannot
     * be trusted.
     * @param all every part the caller would have walked itself
     * @param box the box to test holders against
     * @return the parts worth testing against {@code box}
     * @param <P> the concrete part class
     */
    @SuppressWarnings("unchecked")
    public <P extends Entity> Collection<P> near(AABB box, Collection<P> all) {
        //A size disagreement means the index is out of step: answer in full
        if (all.size() != partCount()) {
            // Only the counts are compared; a collection with equal size but different members is
            // not detected.
            return all;
        }
        //A new list is built only once a second holder matches; a single match returns its parts directly
        Holder only = null;
        List<P> out = null;
        for (int i = 0; i < holders.size(); i++) {
            Holder holder = holders.get(i);
            // A part outside its holder's union is never returned, even when it meets the box.
            if (holder.partsUnion().intersects(box)) {
                if (only == null) {
                    only = holder;
                } else {
                    if (out == null) {
                        out = new ArrayList<>();
                        for (PartBody<?> part : only.parts()) {
                            // Unchecked: P must be the holders' real part class, or a
                            // ClassCastException surfaces where the caller reads the element.
                            out.add((P) part);
                        }
                    }
                    for (PartBody<?> part : holder.parts()) {
                        out.add((P) part);
                    }
                }
            }
        }
        if (out != null) {
            return out;
        }
        // The single-match list is a fixed-size view over the holder's own array, and List.of() is
        // immutable. Callers treat the result as read-only.
        return only == null ? List.of() : (List<P>) Arrays.asList(only.parts());
    }

    /**
     * The union of the parts' bounding boxes.
     * @param parts the parts of one holder; must not be empty
     * @return the covering union
     */
    public static AABB unionOf(PartBody<?>[] parts) {
        // An empty array throws here.
        AABB union = parts[0].getBoundingBox();
        for (int i = 1; i < parts.length; i++) {
            union = union.minmax(parts[i].getBoundingBox());
        }
        return union;
    }

    /** Something that owns parts the index can skip as a whole. */
    public interface Holder {
        /** Every part this holder owns. */
        PartBody<?>[] parts();

        /** The union of the parts' boxes; it must contain every one of them. */
        AABB partsUnion();
    }
}

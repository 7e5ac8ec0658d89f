package net.lannefen.liberanimalium.platform.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * A listener bus with priority bands.
 *
 * <p>{@code register} appends to a band under the instance lock and publishes fresh copies of
 * the band arrays and of the flattened, band-ordered {@link #all()} array through volatile
 * fields, so readers see a consistent snapshot without locking.
 */
public final class Event<T> {

    /** Priority bands, in dispatch order. */
    public enum Priority {
        /** Ordered before every other band. */
        HIGHEST,
        /** The default band, between {@link #HIGHEST} and {@link #LOWEST}. */
        NORMAL,
        /** Ordered after every other band. */
        LOWEST
    }

    /** Per-band listener arrays, indexed by {@link Priority#ordinal()}; replaced on each register. */
    private volatile T[][] bands;

    /** Flattened, band-ordered snapshot of every {@link #bands} entry. */
    private volatile T[] all;

    /** Build an empty bus for the given listener type. */
    public Event(final Class<? super T> type) {
        //noinspection unchecked
        this.bands = (T[][]) Array.newInstance(type, Priority.values().length, 0);
        //noinspection unchecked
        this.all = (T[]) Array.newInstance(type, 0);
    }

    /** Register a listener at {@link Priority#NORMAL}. */
    public void register(final T listener) {
        // Listeners registered without a priority run in the middle band, between HIGHEST and
        // LOWEST.
        register(Priority.NORMAL, listener);
    }

    /**
     * Register a listener at the given {@link Priority}.
     *
     * <p>{@code synchronized} so concurrent writers do not lose appends; both {@link #bands} and
     * {@link #all} are rebuilt and republished.
     */
    public synchronized void register(final Priority priority, final T listener) {
        // A null priority or listener throws here, before any state changes, so the bus stays as
        // it was.
        final Priority checked = Objects.requireNonNull(priority, "priority");
        final T accepted = Objects.requireNonNull(listener, "listener");
        // Copies only the outer array; the unchanged band arrays are shared with the old snapshot
        // and never written.
        final T[][] copy = bands.clone();
        final T[] old = copy[checked.ordinal()];
        // Grows the band by one and puts the new listener last. A band of 2 becomes 3, so order
        // within a band is registration order.
        final T[] next = Arrays.copyOf(old, old.length + 1);
        next[old.length] = accepted;
        copy[checked.ordinal()] = next;

        int total = 0;
        for (final T[] band : copy) {
            total += band.length;
        }
        // Starts with band 0 padded to the full length. For bands of 1, 2 and 0 the total is 3,
        // and band 1 then fills offsets 1 and 2.
        final T[] uni = Arrays.copyOf(copy[0], total);
        int offset = copy[0].length;
        for (int index = 1; index < copy.length; index++) {
            System.arraycopy(copy[index], 0, uni, offset, copy[index].length);
            offset += copy[index].length;
        }
        // The two fields are written one after the other, so a reader between the writes can
        // briefly see new bands with the old all array.
        bands = copy;
        all = uni;
    }

    /** The snapshot registered under {@code priority}. */
    public T[] listeners(final Priority priority) {
        // Returns the stored array without a copy; writing into it changes what every other reader
        // sees.
        return bands[priority.ordinal()];
    }

    /**
     * The flattened view of every registered listener, in band order.
     */
    public T[] all() {
        // Returned without a copy, so callers must not write into it.
        return all;
    }

}

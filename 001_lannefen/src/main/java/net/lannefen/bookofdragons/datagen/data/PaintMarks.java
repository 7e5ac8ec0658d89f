package net.lannefen.bookofdragons.datagen.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * Paint marks on dragons, saved with the registry so they persist across restarts.
 */
public final class PaintMarks {

    /**
     * The most marks one player may follow. Painting past it drops the player from their oldest
     * marks; for example, a 33rd mark drops them from the one with the earliest paintedAt.
     */
    public static final int PER_PLAYER = 32;
    private static final String TAKEN_OFF = "taken_off";

    /**
     * A mark is active while ended is empty. Once ended, it lingers until the tick in gone.
     */
    public static final class Mark {
        public final UUID dragon;
        public String species = "";
        public int rgb;
        /** Whether the paint glows. */
        public boolean glow;
        public long paintedAt;
        public long until;
        public double x, y, z;
        public String dimension = "";
        /** Why the mark ended. "" = active. */
        public String ended = "";
        public long endedAt;
        public long gone;
        /** Players following this mark, oldest first. */
        public final List<UUID> painters = new ArrayList<>();

        Mark(UUID dragon) {
            this.dragon = dragon;
        }

        public boolean on() {
            return ended.isEmpty();
        }
    }

    private final Map<UUID, Mark> marks = new LinkedHashMap<>();
    /**
     * Called after every change so the owning registry is marked dirty. A change made without it
     * is not saved.
     */
    private final Runnable changed;

    PaintMarks(Runnable changed) {
        this.changed = changed;
    }

    /**
     * Records fresh paint on the dragon by this painter, reviving the mark if it had ended.
     */
    public void painted(UUID dragon, String species, int rgb, boolean glow, long now, long until, UUID painter,
                        double x, double y, double z, String dimension) {
        // Any existing mark is reused. Clearing ended, endedAt and gone makes an ended or
        // taken-off mark active again.
        Mark mark = marks.computeIfAbsent(dragon, Mark::new);
        mark.species = species;
        mark.rgb = rgb;
        mark.glow = glow;
        mark.paintedAt = now;
        mark.until = until;
        mark.ended = "";
        mark.endedAt = 0;
        mark.gone = 0;
        place(mark, x, y, z, dimension);

        // Removing then adding moves a returning painter to the end, keeping painters oldest first
        // and without duplicates.
        mark.painters.remove(painter);
        mark.painters.add(painter);
        // This runs after paintedAt is set to now, so the mark just painted sorts among the newest
        // and is kept.
        trim(painter);
        changed.run();
    }

    /** Updates the place of an active mark. */
    public void moved(UUID dragon, double x, double y, double z, String dimension) {
        Mark mark = marks.get(dragon);
        // Ended marks keep the place where they ended.
        if (mark == null || !mark.on()) return;
        place(mark, x, y, z, dimension);
        changed.run();
    }

    /**
     * Ends an active mark. It lingers for keepTicks; 0 ticks or less removes it right away.
     */
    public void ended(UUID dragon, String why, long now, long keepTicks) {
        Mark mark = marks.get(dragon);
        if (mark == null || !mark.on()) return;
        if (keepTicks <= 0) {
            marks.remove(dragon);
            changed.run();
            return;
        }
        mark.ended = why;
        mark.endedAt = now;
        // For example, now 1000 and keepTicks 200 give gone 1200, and of drops the mark from tick
        // 1200 on.
        mark.gone = now + keepTicks;
        changed.run();
    }

    /** Drops the player from the mark; the mark goes when no painters remain. */
    public void forget(UUID dragon, UUID player) {
        Mark mark = marks.get(dragon);
        // Unlike letGo, this removes even an active mark once its last painter leaves.
        if (mark == null || !mark.painters.remove(player)) return;
        if (mark.painters.isEmpty()) marks.remove(dragon);
        changed.run();
    }

    /** Takes the player's paint off. The mark stays for any other painters. */
    public void letGo(UUID dragon, UUID player) {
        Mark mark = marks.get(dragon);
        if (mark == null || !mark.painters.remove(player)) return;
        if (mark.painters.isEmpty()) {
            if (mark.on()) {
                // No painters left: an active mark is taken off and lingers until it would have expired.
                mark.ended = TAKEN_OFF;
                // The mark now lingers until its paint's own expiry, and of removes it once now
                // reaches until.
                mark.gone = mark.until;
            } else {
                marks.remove(dragon);
            }
        }
        changed.run();
    }

    public boolean takenOff(UUID dragon) {
        Mark mark = marks.get(dragon);
        return mark != null && TAKEN_OFF.equals(mark.ended);
    }

    public void tookOff(UUID dragon) {
        // Only marks ended by letGo are removed here; others are left alone.
        if (!takenOff(dragon)) return;
        marks.remove(dragon);
        changed.run();
    }

    public @Nullable Mark mark(UUID dragon) {
        return marks.get(dragon);
    }

    public List<UUID> painters(UUID dragon) {
        Mark mark = marks.get(dragon);
        // Returns a copy, so callers cannot change the painter order.
        return mark == null ? List.of() : List.copyOf(mark.painters);
    }

    /**
     * The marks this player follows, active or ended.
     * Ended marks whose linger time has passed are dropped first.
     */
    public List<Mark> of(UUID player, long now) {
        // This prunes expired ended marks for every player, not only this one, and marks dirty
        // only if any went.
        if (marks.values().removeIf(mark -> !mark.on() && now >= mark.gone)) {
            changed.run();
        }
        List<Mark> out = new ArrayList<>();
        for (Mark mark : marks.values()) {
            if (mark.painters.contains(player)) out.add(mark);
        }
        return out;
    }

    private static void place(Mark mark, double x, double y, double z, String dimension) {
        mark.x = x;
        mark.y = y;
        mark.z = z;
        mark.dimension = dimension;
    }

    /** Drops the painter from their oldest marks beyond the per-player cap. */
    private void trim(UUID painter) {
        List<Mark> followed = new ArrayList<>();
        for (Mark mark : marks.values()) {
            if (mark.painters.contains(painter)) followed.add(mark);
        }
        if (followed.size() <= PER_PLAYER) return;
        // Oldest paint comes first. Ties keep map insertion order, since List.sort is stable.
        followed.sort(Comparator.comparingLong(m -> m.paintedAt));
        // For example, with 35 followed marks, the first 3 lose this painter.
        for (int i = 0; i < followed.size() - PER_PLAYER; i++) {
            Mark old = followed.get(i);
            old.painters.remove(painter);
            // A mark left with no painters is removed outright, even if it is still active.
            if (old.painters.isEmpty()) marks.remove(old.dragon);
        }
    }

    ListTag save() {
        ListTag list = new ListTag();
        for (Mark mark : marks.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Dragon", mark.dragon);
            tag.putString("Species", mark.species);
            tag.putInt("Rgb", mark.rgb);
            tag.putBoolean("Glow", mark.glow);
            tag.putLong("PaintedAt", mark.paintedAt);
            tag.putLong("Until", mark.until);
            tag.putDouble("X", mark.x);
            tag.putDouble("Y", mark.y);
            tag.putDouble("Z", mark.z);
            tag.putString("Dimension", mark.dimension);
            tag.putString("Ended", mark.ended);
            tag.putLong("EndedAt", mark.endedAt);
            tag.putLong("Gone", mark.gone);
            ListTag painters = new ListTag();
            for (UUID painter : mark.painters) painters.add(NbtUtils.createUUID(painter));
            tag.put("Painters", painters);
            list.add(tag);
        }
        return list;
    }

    void load(ListTag list) {
        // Replaces any marks already held.
        marks.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            Mark mark = new Mark(tag.getUUID("Dragon"));
            mark.species = tag.getString("Species");
            mark.rgb = tag.getInt("Rgb");
            mark.glow = tag.getBoolean("Glow");
            mark.paintedAt = tag.getLong("PaintedAt");
            mark.until = tag.getLong("Until");
            mark.x = tag.getDouble("X");
            mark.y = tag.getDouble("Y");
            mark.z = tag.getDouble("Z");
            mark.dimension = tag.getString("Dimension");
            mark.ended = tag.getString("Ended");
            mark.endedAt = tag.getLong("EndedAt");
            mark.gone = tag.getLong("Gone");
            ListTag painters = tag.getList("Painters", Tag.TAG_INT_ARRAY); // 11 = UUID intarray
            for (int p = 0; p < painters.size(); p++) mark.painters.add(NbtUtils.loadUUID(painters.get(p)));
            // A mark without painters is kept only when it was taken off.
            if (!mark.painters.isEmpty() || TAKEN_OFF.equals(mark.ended)) marks.put(mark.dragon, mark);
        }
    }
}

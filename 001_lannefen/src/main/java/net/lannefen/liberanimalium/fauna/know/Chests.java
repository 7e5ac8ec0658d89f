package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.ContainerOpened;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The chests the animal has seen opened, and by whom. Belief in a chest halves every
 * {@link KnowTuning#CHEST_HALF_LIFE_TICKS} since it was last opened, and the chest is forgotten
 * after {@link KnowTuning#CHEST_FORGET_TICKS}; at most {@link KnowTuning#CHESTS_KEPT} are kept.
 */
public final class Chests implements Faculty {

    /**
     * A chest the animal knows of: where it stands, who last opened it and when.
     */
    public record Chest(BlockPos at, UUID opener, long openedAt) {

        /** How much the animal still believes in the chest at {@code now}, 1 when just opened. */
        public float belief(long now) {
            long age = Math.max(0L, now - openedAt);
            return (float) Math.pow(0.5, age / (double) KnowTuning.CHEST_HALF_LIFE_TICKS);
        }
    }

    private final List<Chest> chests = new ArrayList<>();

    @Override
    public String id() {
        return "chests";
    }

    @Override
    public void integrate(FacultyContext ctx) {
        for (ContainerOpened opened : ctx.stimuli(ContainerOpened.class)) {
            note(opened.at(), opened.opener(), ctx.now());
        }
    }

    @Override
    public void settle(FacultyContext ctx) {
        long now = ctx.now();
        chests.removeIf(c -> now - c.openedAt() >= KnowTuning.CHEST_FORGET_TICKS);
    }

    /** Records an opening; a chest already known is refreshed rather than added again. */
    public void note(BlockPos at, UUID opener, long now) {
        BlockPos pos = at.immutable();
        chests.removeIf(c -> c.at().equals(pos));
        chests.add(new Chest(pos, opener, now));
        // The oldest opening is dropped once past the cap.
        while (chests.size() > KnowTuning.CHESTS_KEPT) {
            chests.remove(0);
        }
    }

    /** Every chest known, oldest opening first. */
    public List<Chest> all() {
        return List.copyOf(chests);
    }

    /** Forgets the chest at {@code at}, e.g. one that could not be reached. */
    public void forget(BlockPos at) {
        Iterator<Chest> it = chests.iterator();
        while (it.hasNext()) {
            if (it.next().at().equals(at)) it.remove();
        }
    }

    @Override
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Chest c : chests) {
            CompoundTag e = new CompoundTag();
            e.putLong("At", c.at().asLong());
            e.putUUID("Opener", c.opener());
            e.putLong("Opened", c.openedAt());
            list.add(e);
        }
        tag.put("Chests", list);
    }

    @Override
    public void load(CompoundTag tag) {
        chests.clear();
        ListTag list = tag.getList("Chests", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            if (!e.hasUUID("Opener")) continue;
            chests.add(new Chest(BlockPos.of(e.getLong("At")), e.getUUID("Opener"), e.getLong("Opened")));
        }
    }
}

package net.lannefen.liberanimalium.body;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;

/** Arrows stuck in a fauna body, kept as a synced NBT list of (bone, seed) entries.
    They fall out over time, oldest first. The tag helpers are pure and return copies. */
public final class StuckArrows {
    private StuckArrows() {}

    /** Most arrows kept at once; older ones are dropped past this. */
    public static final int MOST = 24;

    private static final String LIST = "arrows";

    private static final String BONE = "bone";

    private static final String SEED = "seed";

    /** One stuck arrow: the bone it is attached to and a per-arrow seed. */
    public record Arrow(String bone, int seed) {}

    /** A copy of {@code tag} with one more arrow added, the oldest dropped past {@link #MOST}. */
    public static CompoundTag with(CompoundTag tag, String bone, int seed) {
        // getList yields an empty list when the key is missing or holds another type; the copy
        // leaves the tag held in entity data unchanged.
        ListTag list = tag.getList(LIST, Tag.TAG_COMPOUND).copy();
        CompoundTag one = new CompoundTag();
        one.putString(BONE, bone);
        one.putInt(SEED, seed);
        list.add(one);
        while (list.size() > MOST) list.remove(0);
        // The result holds only the list; any other keys in the input are not carried over.
        CompoundTag out = new CompoundTag();
        out.put(LIST, list);
        return out;
    }

    /** A copy of {@code tag} with the oldest arrow removed. */
    public static CompoundTag withoutOldest(CompoundTag tag) {
        ListTag list = tag.getList(LIST, Tag.TAG_COMPOUND).copy();
        // An empty list passes through unchanged.
        if (!list.isEmpty()) list.remove(0);
        CompoundTag out = new CompoundTag();
        out.put(LIST, list);
        return out;
    }

    public static int count(CompoundTag tag) {
        return tag.getList(LIST, Tag.TAG_COMPOUND).size();
    }

    public static List<Arrow> read(CompoundTag tag) {
        ListTag list = tag.getList(LIST, Tag.TAG_COMPOUND);
        if (list.isEmpty()) return List.of();
        var out = new ArrayList<Arrow>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.getCompound(i);
            // Missing keys read back as an empty bone and seed 0.
            out.add(new Arrow(one.getString(BONE), one.getInt(SEED)));
        }
        return out;
    }

    /** The bone being struck during the current {@link #through} call; empty otherwise. */
    private static String through = "";

    /** Runs {@code blow} with {@code bone} recorded as the struck bone, restoring the previous one after. */
    public static boolean through(String bone, BooleanSupplier blow) {
        // Saving and restoring lets a nested call hand the outer bone back; the field is static,
        // so every body shares it.
        String was = through;
        through = bone;
        try { return blow.getAsBoolean(); } finally { through = was; }
    }

    /** On a landed server-side hit by a plain arrow (not a trident, not piercing), adds one
        stuck arrow at the bone being struck. Returns {@code landed} unchanged. */
    public static boolean struck(FaunaBase body, DamageSource source, boolean landed) {
        // Only the server changes the data; clients receive it through sync.
        if (!landed || body.level().isClientSide()) return landed;
        if (!(source.getDirectEntity() instanceof AbstractArrow arrow)
                || arrow instanceof ThrownTrident
                || arrow.getPierceLevel() > 0) return landed;
        // Outside a through call, the arrow is recorded with an empty bone.
        body.getEntityData().set(FaunaBase.DATA_STUCK_ARROWS, with(body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS), through, body.getRandom().nextInt()));
        return landed;
    }

    /** Drops the oldest arrow on a cadence derived from the current count, offset by entity id.
        The cadence slows as the pile thins. */
    public static void tick(FaunaBase body) {
        CompoundTag stuck = body.getEntityData().get(FaunaBase.DATA_STUCK_ARROWS);
        int have = count(stuck);
        // The entity id staggers bodies so their piles do not shed on the same tick.
        if (have > 0 && (body.tickCount + body.getId()) % fallTicks(have) == 0)
            body.getEntityData().set(FaunaBase.DATA_STUCK_ARROWS, withoutOldest(stuck));
    }

    /** Ticks between arrows falling out: 20 × (30 − count), at least 20. */
    public static int fallTicks(int have) {
        // Never below 20, so the modulo never divides by zero: 24 arrows give 120 ticks, and one
        // arrow gives 580.
        return 20 * Math.max(1, 30 - have);
    }
}

package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * One loose item a fauna can see - the item-side of {@link SensedBody}. It carries only whether the
 * item is edible and how much the fauna wants it; it names no item.
 *
 * @param id       the item entity's uuid
 * @param position where the item is
 * @param edible   whether the item can be eaten
 * @param craving  how much this fauna wants to eat it
 * @param holder   the player holding this item out, or {@code null} for an item lying loose
 * @param giver    who the item is given by, or {@code null}
 */
public record SensedItem(UUID id, Vec3 position, boolean edible, float craving,
                         @Nullable UUID holder, @Nullable UUID giver) {

    /** An item with no holder and no giver. */
    public SensedItem(UUID id, Vec3 position, boolean edible, float craving) {
        // Both holder and giver are null, so offered() is false.
        this(id, position, edible, craving, null, null);
    }

    /** Whether this is an offer: something a person is holding out. */
    public boolean offered() {
        // Only the holder decides this: an item with a giver but no holder is not an offer.
        return holder != null;
    }
}

package net.lannefen.liberanimalium.chassis.component;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.StackIO;
import net.lannefen.liberanimalium.fauna.api.Delivery;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The carried item — at most one. Items picked up off the ground award bond to
 * the entity that owned them; items grabbed from a victim remember whom they
 * were taken from.
 */
public class CarryComponent implements IFaunaComponent {

    /**
     * Set by onAttach. Every method reads it, so calling any of them before attach throws.
     */
    private FaunaBase body;

    /** Persistent-data key marking item entities this body stashed. */
    public static final String KEY_HOARD = "LiberAnimaliumHoard";

    /** Whom the carried item was taken from, when known. */
    @Nullable
    private UUID victim;

    private static final String KEY_CARRIED = "CarriedItem";
    private static final String KEY_VICTIM = "CarriedFrom";

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    /** Whether the body holds a non-empty item. */
    public boolean isCarrying() {
        return !body.getCarriedItem().isEmpty();
    }

    /** Take an item entity off the ground. If its owner is a living entity,
     *  that owner is credited with a gift. Fails when already carrying. */
    public boolean take(ItemEntity item) {
        if (item == null || !item.isAlive() || isCarrying()) {
            return false;
        }
        // The carried stack is a copy, kept apart from the entity that is discarded below.
        ItemStack stack = item.getItem().copy();
        if (stack.isEmpty()) {
            return false;
        }
        var owner = item.getOwner();
        // When the item has no living owner, no gift is awarded, but the item is still taken.
        if (owner instanceof LivingEntity keeper) {
            body.awardGift(keeper, stack, Delivery.GIFT);
        }
        body.setCarriedItem(stack);
        victim = null;
        // The entity is removed only after the carry is set, so the item always exists somewhere.
        item.discard();
        return true;
    }

    /** Drop the carried item at the body's feet, marked as its hoard. Only on
     *  the server, and only for items not taken from a victim. */
    public void stash() {
        // Items taken from a victim are never stashed. On the client this does nothing.
        if (!isCarrying() || victim != null || body.level().isClientSide()) return;
        ItemStack carry = body.getCarriedItem();
        // The carry is cleared before the drop spawns, so the item is never both held and on the
        // ground.
        body.setCarriedItem(ItemStack.EMPTY);
        var at = body.position();
        ItemEntity dropped = new ItemEntity(
                body.level(), at.x, at.y + 0.25, at.z, carry);
        dropped.setDeltaMovement(Vec3.ZERO);
        dropped.setPickUpDelay(20);
        // Mark the stack as this body's hoard.
        dropped.getPersistentData().putUUID(KEY_HOARD, body.getUUID());
        body.level().addFreshEntity(dropped);
    }

    /** Take a single item out of a victim's stack. */
    public boolean takeFrom(ItemStack stack, UUID from) {
        if (stack == null || stack.isEmpty() || isCarrying()) return false;
        // split(1) takes one item out of the caller's stack and leaves the rest with the caller.
        body.setCarriedItem(stack.split(1));
        // Recorded as given, even when from is null.
        victim = from;
        return true;
    }

    /** Whom the carried item was taken from; {@code null} when nothing is
     *  carried. */
    @Nullable
    public UUID victim() { return isCarrying() ? victim : null; }

    /** Clear the carried item without dropping it. */
    public void swallowed() {
        body.setCarriedItem(ItemStack.EMPTY);
        // Nothing is spawned, so the item is simply gone.
        victim = null;
    }

    /** Spill the carried item as a world stack at {@code spot} (server side
     *  only). Clears the carry and the victim in any case. */
    public void dropAt(Vec3 spot) {
        ItemStack stack = body.getCarriedItem();
        body.setCarriedItem(ItemStack.EMPTY);
        // Cleared before the side check, so on the client the carry and victim reset too, with no
        // drop spawned.
        victim = null;
        if (stack.isEmpty() || body.level().isClientSide()) return;
        ItemEntity dropped = new ItemEntity(
                body.level(), spot.x, spot.y + 0.25, spot.z, stack);
        dropped.setDeltaMovement(Vec3.ZERO);
        dropped.setPickUpDelay(20);
        body.level().addFreshEntity(dropped);
    }

    /** Spill in place — {@link #dropAt} with the body's own position. */
    public void dropHere() { if (isCarrying()) dropAt(body.position()); }

    // ── Persistence ────────────────────────────────────────────────────────

    @Override
    public void save(CompoundTag tag) {
        ItemStack stack = body.getCarriedItem();
        if (!stack.isEmpty()) {
            tag.put(KEY_CARRIED, StackIO.save(body, stack, new CompoundTag()));
        }
        // The victim belongs to the item; save it only when the carry persists too.
        if (!stack.isEmpty() && victim != null) {
            tag.putUUID(KEY_VICTIM, victim);
        }
    }

    @Override
    public void load(CompoundTag tag) {
        // Unconditional writers: a full assignment is not a merge.
        body.setCarriedItem(tag.contains(KEY_CARRIED) ? StackIO.load(body, tag.getCompound(KEY_CARRIED)) : ItemStack.EMPTY);
        // Read on its own, so a missing key clears any earlier victim.
        victim = tag.hasUUID(KEY_VICTIM) ? tag.getUUID(KEY_VICTIM) : null;
    }
}

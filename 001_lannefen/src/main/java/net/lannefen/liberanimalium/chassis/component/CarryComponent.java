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
 * Lets a body carry one item: picking it up, stashing it as a hoard, laying it, dropping it, and saving it.
 */
public class CarryComponent implements IFaunaComponent {

	private FaunaBase body;
	/** Who the carried item was taken from, if it was taken from someone. */
	@Nullable
	private UUID victim;

	@Override
	public void onAttach(FaunaBase host) {
		body = host;
	}

	public boolean isCarrying() {
		return !body.getCarriedItem().isEmpty();
	}

	/**
	 * Picks up a whole item entity, if nothing is carried yet. An item dropped by a living owner counts as a gift.
	 */
	public boolean take(ItemEntity item) {
		if (item == null || !item.isAlive() || isCarrying()) return false;
		// A copy, so the carried stack does not depend on the entity that is discarded below.
		ItemStack taken = item.getItem().copy();
		if (taken.isEmpty()) return false;

		// The gift is awarded before the item is carried and the entity removed.
		if (item.getOwner() instanceof LivingEntity giver) {
			body.awardGift(giver, taken, Delivery.GIFT);
		}
		body.setCarriedItem(taken);
		victim = null;
		item.discard();
		return true;
	}

	/**
	 * Puts the carried item down where the body stands, marked as this body's hoard. A stolen item is not stashed.
	 */
	public void stash() {
		// A stolen item stays carried. On the client nothing changes, so the server alone spawns
		// the hoard.
		if (!isCarrying() || victim != null || body.level().isClientSide()) return;
		ItemStack carrying = body.getCarriedItem();
		body.setCarriedItem(ItemStack.EMPTY);
		Vec3 at = body.position();
		ItemEntity dropped = new ItemEntity(body.level(), at.x, at.y + 0.25D, at.z, carrying);
		dropped.setDeltaMovement(Vec3.ZERO);
		// 20 ticks is one second before the stashed item can be picked up.
		dropped.setPickUpDelay(20);
		// Tags the item with this body's UUID so it can be recognised as its hoard.
		dropped.getPersistentData().putUUID(KEY_HOARD, body.getUUID());
		body.level().addFreshEntity(dropped);
	}

	/**
	 * Takes a single item off {@code drop} and remembers who it came from.
	 */
	public boolean takeFrom(ItemStack drop, UUID from) {
		if (drop == null || drop.isEmpty() || isCarrying()) return false;
		// split takes one item out of the caller's stack and shrinks that stack by one.
		body.setCarriedItem(drop.split(1));
		victim = from;
		return true;
	}

	/** Who the carried item was taken from, or null when nothing is carried. */
	@Nullable
	public UUID victim() {
		// The stored victim can outlive the item, so it is reported only while something is
		// carried.
		return isCarrying() ? victim : null;
	}

	/** The carried item is gone without being dropped. */
	public void swallowed() {
		body.setCarriedItem(ItemStack.EMPTY);
		victim = null;
	}

	/**
	 * Puts the carried item down at {@code at}, marked as laid.
	 */
	public void layAt(Vec3 at) {
		ItemStack egg = body.getCarriedItem();
		body.setCarriedItem(ItemStack.EMPTY);
		// The carried item is cleared on both sides; only the server spawns the laid item.
		if (egg.isEmpty() || body.level().isClientSide()) return;
		ItemEntity dropped = new ItemEntity(body.level(), at.x, at.y + 0.25D, at.z, egg);
		dropped.setDeltaMovement(Vec3.ZERO);
		dropped.getPersistentData().putBoolean(KEY_LAID, true);
		body.level().addFreshEntity(dropped);
	}

	/**
	 * Drops the carried item at {@code at} and forgets where it came from.
	 */
	public void dropAt(Vec3 at) {
		ItemStack stack = body.getCarriedItem();
		body.setCarriedItem(ItemStack.EMPTY);
		victim = null;
		// Cleared before the side check so client and server both end up empty-handed.
		if (stack.isEmpty() || body.level().isClientSide()) return;
		ItemEntity dropped = new ItemEntity(body.level(), at.x, at.y + 0.25D, at.z, stack);
		dropped.setDeltaMovement(Vec3.ZERO);
		dropped.setPickUpDelay(20);
		body.level().addFreshEntity(dropped);
	}

	public void dropHere() {
		if (isCarrying()) dropAt(body.position());
	}

	private static final String KEY_CARRIED = "CarriedItem";
	private static final String KEY_VICTIM = "CarriedFrom";
	/** Persistent-data key naming the body that stashed an item. */
	public static final String KEY_HOARD = "LiberAnimaliumHoard";
	/** Persistent-data key marking an item as laid. */
	public static final String KEY_LAID = "LiberAnimaliumLaid";
	@Override
	public void save(CompoundTag tag) {
		ItemStack carried = body.getCarriedItem();
		if (!carried.isEmpty()) tag.put(KEY_CARRIED, StackIO.save(body, carried, new CompoundTag()));
		// A victim is saved only alongside a carried item.
		if (!carried.isEmpty() && victim != null) tag.putUUID(KEY_VICTIM, victim);
	}

	@Override
	public void load(CompoundTag tag) {
		// A tag without the key loads as empty, replacing whatever was carried.
		body.setCarriedItem(tag.contains(KEY_CARRIED)
				? StackIO.load(body, tag.getCompound(KEY_CARRIED)) : ItemStack.EMPTY);
		victim = tag.hasUUID(KEY_VICTIM) ? tag.getUUID(KEY_VICTIM) : null;
	}
}

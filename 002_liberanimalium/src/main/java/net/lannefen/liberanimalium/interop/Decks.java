package net.lannefen.liberanimalium.interop;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Finds the sub-level deck a body stands on and maps positions between the world and that deck's plot. A {@code null} deck or
 *  position means the world frame is used. */
public final class Decks {

	private Decks() {
	}

	private static final int HOLD_DEPTH = 3;

	/** The deck under a server-side, unmounted, locally controlled body, or {@code null} for the world. */
	@Nullable
	public static Object of(Entity body) {
		// Client-side, mounted or remotely controlled bodies always use the world frame.
		if (body.level().isClientSide() || body.isPassenger() || !body.isControlledByLocalInstance()) {
			return null;
		}
		Object under = SubLevels.under(body);
		// The remembered place and the first-tick lookup apply only to Standing bodies with no
		// deck found under them.
		if (under == null && body instanceof Standing stacked) {
			Vec3 place = stacked.subLevelPlace();
			if (place != null) {
				// The remembered place is in plot space, so the deck is looked up there.
				return SubLevels.at(body.level(), place);
			}
			// Without a remembered place, only look beneath the body during its first tick.
			return body.tickCount <= 1 ? SubLevels.beneath(body) : null;
		}
		return under;
	}

	/** The world position in the deck's plot space, or {@code null}. */
	@Nullable
	public static Vec3 place(Object deck, Vec3 world) {
		return SubLevels.plot(deck, world);
	}

	/** The plot position in world space, or {@code null}. */
	@Nullable
	public static Vec3 world(Object deck, Vec3 place) {
		return SubLevels.world(deck, place);
	}

	/** A kept position outside any plot is returned as it is; one inside a plot is mapped back to the world through the deck there,
	 *  or {@code null} when there is none. */
	@Nullable
	public static Vec3 now(Level level, Vec3 kept) {
		if (!SubLevels.inPlot(level, kept)) {
			return kept;
		}
		Object deck = SubLevels.at(level, kept);
		return deck == null ? null : SubLevels.world(deck, kept);
	}

	/** Whether the deck has a block with collision at the position, or up to {@link #HOLD_DEPTH} blocks below it. */
	public static boolean holds(Level level, Object deck, Vec3 world) {
		Vec3 place = place(deck, world);
		if (place == null) {
			return false;
		}
		// containing floors each coordinate; with y = 64.2 the loop checks y 64, 63, 62 and 61,
		// four blocks in all.
		BlockPos.MutableBlockPos at = BlockPos.containing(place).mutable();
		for (int down = 0; down <= HOLD_DEPTH; down++) {
			if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) {
				return true;
			}
			at.move(0, -1, 0);
		}
		return false;
	}

	/** The position in the plot space of the body's deck when that deck holds it; otherwise, or when it is already in a plot, the
	 *  position as given. */
	public static Vec3 keep(Entity body, Vec3 world) {
		// A position already in a plot is returned as it is and never mapped twice.
		if (SubLevels.inPlot(body.level(), world)) return world;
		Object deck = of(body);
		if (deck == null) return world;
		// A deck that does not hold the position leaves the body in the world frame, so standing
		// beside a deck does not tie it there.
		if (!holds(body.level(), deck, world)) return world;
		Vec3 place = place(deck, world);
		return place == null ? world : place;
	}

	/** An entity that remembers its place inside a sub-level plot. */
	public interface Standing {
		@Nullable
		Vec3 subLevelPlace();
	}

}

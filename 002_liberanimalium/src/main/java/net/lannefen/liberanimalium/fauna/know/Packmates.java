package net.lannefen.liberanimalium.fauna.know;

import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.minecraft.world.phys.Vec3;

/**
 * The place of a <b>pack</b>.
 */
public final class Packmates {

	private Packmates() {
	}

	/**
	 * The centre of the animal's pack, from where {@code estimate} places each pack-mate; a pack-mate {@code skip}
	 * accepts is left out. {@code null} when no pack-mate counts.
	 */
	@Nullable
	public static Vec3 centroid(final Iterable<Representation> known, final Function<Representation, Vec3> estimate,
			final Predicate<UUID> skip) {
		Vec3 sum = Vec3.ZERO;
		int n = 0;
		for (Representation r : known)
			if (r.relation().type() == RelationType.PACK && !skip.test(r.id())) {
				sum = sum.add(estimate.apply(r));
				n++;
			}
		// A plain mean: mates estimated at x=0 and x=10 give x=5. The result is null for an empty
		// pack, never ZERO.
		return n == 0 ? null : sum.scale(1.0 / n);
	}
}

/*
 * Reads a dragon's fauna mind and names what it has seen as a lore keyword. The engaged target is
 * checked first and yields seen:prey or seen:foe when Lore.kind maps its relation to either.
 * Otherwise, while the mind's holder has the id threat, the first known creature related as afraid
 * yields seen:fear. Players and the dragon's own species never count.
 */
package net.lannefen.bookofdragons.discovery;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.bookofdragons.entity.base.dragon.DragonBase;
import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.core.FaunaMind;
import net.lannefen.liberanimalium.fauna.know.Representation;

public final class Witness {
    private Witness() {}

    /** The lore keyword of the dragon's current subject, or null when there is none. */
    @Nullable
    public static String seen(DragonBase self) {
        FaunaMind mind = self.faunaMind();
        if (mind == null) return null;
        UUID target = mind.engagedId();
        if (target != null) {
            Representation rep = mind.knowledge().of(target);
            String kind = rep != null && !rep.isPlayer() && !rep.sameSpecies()
                ? Lore.kind(rep.staticRelation().type()) : null;
            if ("prey".equals(kind) || "foe".equals(kind)) return "seen:" + kind;
        }
        if (mind.holder() != null && "threat".equals(mind.holder().id())) {
            for (Representation rep : mind.knowledge().all()) {
                // Only visible creatures count in this scan, while the engaged target above is
                // checked whether it is visible or not.
                if (!rep.visible() || rep.isPlayer() || rep.sameSpecies()) continue;
                if (rep.staticRelation().type() == RelationType.AFRAID) return "seen:fear";
            }
        }
        return null;
    }
}

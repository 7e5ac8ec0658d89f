package net.lannefen.liberanimalium.fauna.know;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The field of liked company a creature is drawn toward: each liked, tied individual it still
 * believes in is a source at its last known place, weighted by liking, tie, belief and the
 * creature's own pull toward company.
 */
public final class Company {

    private Company() {}

    /**
     * One body drawing the creature.
     *
     * @param id     who draws it
     * @param at     where it is believed to be
     * @param weight how strongly it draws, at its own place
     * @param reach  how far its draw carries, falling off linearly to nothing there
     */
    public record Source(UUID id, Vec3 at, float weight, double reach) {

        /** This source's draw on {@code point}. */
        public double at(Vec3 point) {
            if (reach <= 0.0) return 0.0;
            double near = 1.0 - point.distanceTo(at) / reach;
            return near <= 0.0 ? 0.0 : weight * near;
        }
    }

    /** How strongly company draws a creature of this sympathy: half at none, 1.5 at full. */
    public static float pull(float sympathy) {
        return Mth.lerp(Mth.clamp(sympathy, 0f, 1f), 0.5f, 1.5f);
    }

    /**
     * The company sources among {@code known}: only those liked above neutral and tied, with a
     * belief left at {@code now}.
     */
    public static List<Source> sources(Collection<Representation> known, SocialBook social, long now, float pull,
            double reach, ToDoubleFunction<Representation> tie) {
        List<Source> out = new ArrayList<>();
        if (pull <= 0f) return out;
        for (Representation rep : known) {
            float like = Mth.clamp(social.of(rep.id()).like(), 0f, 1f);
            if (like <= 0f) continue;
            double tied = tie.applyAsDouble(rep);
            if (tied <= 0.0) continue;
            float found = rep.find(now);
            if (found <= 0f) continue;
            out.add(new Source(rep.id(), rep.lastKnownPos(), (float) (pull * like * tied * found), reach));
        }
        return out;
    }

    /** The summed draw of every source on {@code point}. */
    public static double score(Vec3 point, List<Source> sources) {
        double sum = 0.0;
        for (Source s : sources) sum += s.at(point);
        return sum;
    }
}
